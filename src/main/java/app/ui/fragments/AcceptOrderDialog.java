/*
 * Dialog that lets the user choose how many minutes from now an order should take a given status,
 * then sends that choice once. The order, its status and an OrderTicketUtils arrive through the
 * arguments bundle and are read in onCreate. onViewCreated stores the root view and wires every
 * button to the single onClick. Preset buttons set the delay and send at once, while the
 * other-time button reveals a counter seeded at 30 that the user adjusts before pressing confirm.
 * The handled flag turns every click after the first send into a no-op, and the dialog dismisses
 * itself after sending.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.fragment.app.DialogFragment;

import app.auth.AppHelpers;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.models.Order;

/**
 * Fragment implementing dialog displaying options for order status acceptation.
 */

public class AcceptOrderDialog extends DialogFragment implements View.OnClickListener {

    public Button rightNowButton;
    public Button in5MinButton;
    public Button in10MinButton;
    public Button in15MinButton;
    public Button in20MinButton;
    public Button otherButton;
    public Button confirmButton;
    public LinearLayout customTimeContainer;
    public TextView customTimeValue;
    public ImageView customTimeDecrease;
    public ImageView customTimeIncrease;

    /**
     * Filled from the arguments in onCreate and passed unchanged to
     * AppHelpers.sendStatusToDatabase.
     */
    public OrderTicketUtils ticketUtils;
    public Order order;
    public String orderStatus;

    public int minutes = 0;  // Delay in minutes chosen in onClick
    public View rootView;

    /**
     * Set to true just before a send; onClick returns immediately while it is true, so a double
     * tap cannot send twice.
     */
    public boolean handled = false;

    /**
     * Public no-argument constructor so the framework can recreate the dialog; its state travels
     * through the bundle built in newInstance.
     */
    public AcceptOrderDialog() {}

    /**
     * Creates fragment instance.
     *
     * @param ticketUtils Order ticket utilities
     * @param order Order model
     * @param orderStatus Order status to set
     * @return Fragment instance.
     */
    public static AcceptOrderDialog newInstance(OrderTicketUtils ticketUtils, Order order, String orderStatus) {

        // The keys used here must match those read back in onCreate.
        AcceptOrderDialog acceptingOrderFragment = new AcceptOrderDialog();
        Bundle args = new Bundle();
        args.putSerializable("ticketUtils", ticketUtils);
        args.putSerializable("order", order);
        args.putString("status", orderStatus);
        acceptingOrderFragment.setArguments(args);
        return acceptingOrderFragment;
    }

    /**
     * Needs rootView to be set first, which onViewCreated does; all nine clickable views share
     * this fragment as their listener.
     */
    public final void bindViews() {

        rightNowButton = rootView.findViewById(R.id.right_now_button);
        in5MinButton = rootView.findViewById(R.id.in_5min_button);
        in10MinButton = rootView.findViewById(R.id.in_10min_button);
        in15MinButton = rootView.findViewById(R.id.in_15min_button);
        in20MinButton = rootView.findViewById(R.id.in_20min_button);
        otherButton = rootView.findViewById(R.id.other_button);
        confirmButton = rootView.findViewById(R.id.confirm_button);

        customTimeContainer = rootView.findViewById(R.id.custom_time_container);
        customTimeValue = rootView.findViewById(R.id.custom_time_value);
        customTimeDecrease = rootView.findViewById(R.id.custom_time_decrease);
        customTimeIncrease = rootView.findViewById(R.id.custom_time_increase);

        rightNowButton.setOnClickListener(this);
        in5MinButton.setOnClickListener(this);
        in10MinButton.setOnClickListener(this);
        in15MinButton.setOnClickListener(this);
        in20MinButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        customTimeDecrease.setOnClickListener(this);
        customTimeIncrease.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (handled) return;

        // Each preset only sets minutes and falls through to the send below; for example, the
        // 10-minute button sends a delay of 10.
        if (id == R.id.right_now_button) {

            minutes = 0;
        } else if (id == R.id.in_5min_button) {

            minutes = 5;
        } else if (id == R.id.in_10min_button) {

            minutes = 10;
        } else if (id == R.id.in_15min_button) {

            minutes = 15;
        } else if (id == R.id.in_20min_button) {

            minutes = 20;
        } else if (id == R.id.other_button) {

            // Returns without sending: confirm and the custom counter become visible, the counter
            // starts at 30, and the other-time button hides so it cannot reset the value.
            confirmButton.setVisibility(View.VISIBLE);
            customTimeContainer.setVisibility(View.VISIBLE);
            minutes = 30;
            customTimeValue.setText(String.valueOf(30));
            otherButton.setVisibility(View.GONE);
            handled = false;
            return;
        } else if (id == R.id.custom_time_decrease) {

            // Steps the custom delay by one and shows it; after the other-time button, two taps
            // here show 28. No send happens until confirm.
            minutes--;
            customTimeValue.setText(String.valueOf(minutes));
            handled = false;
            return;
        } else if (id == R.id.custom_time_increase) {

            minutes++;
            customTimeValue.setText(String.valueOf(minutes));
            handled = false;
            return;
        }

        // Reached by the presets and by the confirm button, which matches no branch above and so
        // sends the current minutes value.
        handled = true;

        // Only a ProMainActivity host can send. Any other attached host gets an error toast, and
        // with no host nothing is shown, but the dialog is dismissed in every case.
        if (getActivity() instanceof  ProMainActivity) {

            AppHelpers.sendStatusToDatabase((ProMainActivity)getActivity(), ticketUtils, order, orderStatus, minutes);
        } else if (getActivity() != null) {

            AppHelpers.showToast(getActivity(), R.string.internal_error);
        }

        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments the dialog closes itself; any exception from dismissing this early is
        // swallowed.
        if (getArguments() != null && !getArguments().isEmpty()) {

            ticketUtils = (OrderTicketUtils) getArguments().getSerializable("ticketUtils");
            order = (Order) getArguments().getSerializable("order");
            orderStatus = getArguments().getString("status");
        } else {

            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_accepting_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must come before bindViews, which looks up every view through rootView.
        this.rootView = view;
        bindViews();
    }
}
