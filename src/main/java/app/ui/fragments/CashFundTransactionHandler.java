package app.ui.fragments;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.ServiceReport;

/**
 * Second step of saving a service report. It writes the starting cash fund to the report node and
 * updates the fragment's UI with the outcome.
 */
public class CashFundTransactionHandler implements Transaction.Handler {
    private final SaveReportHandler handler;

    public CashFundTransactionHandler(SaveReportHandler handler) {
        this.handler = handler;
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
        // The stored copy read here receives the fund and is written back, so what others changed
        // in it since the fragment read it is kept. A new report has no stored copy and is written
        // from the fragment.
        ServiceReport report = mutableData.getValue(ServiceReport.class);
        if (report != null)
            report.setStartingCashFund(handler.fragment.report.getStartingCashFund());
        mutableData.setValue(report != null ? report : handler.fragment.report);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
        // Success is decided by error alone; committed is not checked. DatabaseError codes are
        // negative, so any reported error takes the else branch.
        if (error == null || error.getCode() >= 0) {
            // opening the service is a success
            handler.fragment.showCashierPanel(false);
            handler.fragment.ordersView.setVisibility(View.VISIBLE);
            handler.fragment.styleButton(handler.openServiceBtn, true);
        } else {
            // opening the service request was not a success
            FirebaseCrashlytics.getInstance().log("ServiceReport : " + handler.fragment.getString(R.string.err_saving_service_report, error.getCode(), error.getMessage()));
            handler.fragment.styleButton(handler.openServiceBtn, true);
            if (handler.fragment.getActivity() != null)
                ((ProMainActivity) handler.fragment.getActivity()).showTopMessage(R.string.communication_error, R.color.yellow_message, 6000);
        }
        // The progress indicator is hidden after both success and failure.
        try {
            ((ProMainActivity) handler.fragment.getActivity()).showProgressBar(false);
        } catch (Exception ignore) {
        }
    }
}
