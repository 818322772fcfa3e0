/*
 * Handles the end of the order update started by ConfirmOrderClickListener. On success it shows a
 * toast naming the chosen agent; otherwise it shows a failure toast. In both cases it hides the
 * fragment's progress bar and pops the back stack to leave the agent list. Toast errors are
 * recorded so they never skip that cleanup.
 */
package app.ui.fragments;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;

import project.iobird.menutiumchef.R;

public class OrderRequestCompleteListener implements OnCompleteListener<Void> {

    public final ConfirmOrderClickListener clickListener;

    public OrderRequestCompleteListener(ConfirmOrderClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            try {
                AppHelpers.showToast(clickListener.fragment.getActivity(),
                        clickListener.fragment.getString(R.string.order_request_sent,clickListener.profile.getName()));
            } catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            try {
                AppHelpers.showToast(clickListener.fragment.getActivity(), R.string.order_request_failed);
            } catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        clickListener.fragment.setProgressVisible(false);
        // Without an attached activity the pop is skipped, and the fragment stays on screen with
        // its progress bar hidden.
        if (clickListener.fragment.getActivity() != null) {
            clickListener.fragment.getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
