/*
 * Commits the service report node unchanged and, once that finishes, runs a second transaction on
 * the same node through CashFundTransactionHandler. That handler reads fragment and openServiceBtn
 * from here, through package-private fields, to write the fund and update the UI.
 */
package app.ui.fragments;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import project.iobird.menutiumchef.ProMainActivity;

public class SaveReportHandler implements Transaction.Handler {
    final OrdersFragment fragment;
    final TextView openServiceBtn;

    public SaveReportHandler(OrdersFragment fragment, TextView openServiceBtn) {
        this.fragment = fragment;
        this.openServiceBtn = openServiceBtn;
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
        // Nothing is changed here, so the node keeps its stored value, or stays empty for a new
        // report.
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
        // write the report with its starting cash fund
        fragment.dbRef.child("stores_service_reports").child(ProMainActivity.storeId).child(fragment.report.getId())
                .runTransaction(new CashFundTransactionHandler(this));
    }
}
