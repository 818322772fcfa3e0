/*
 * Shows one order's details: client, receive time, order type, note and meal list, plus a
 * status-coloured header and, in simple mode, action buttons that write a new status through
 * AppHelpers.sendStatusToDatabase. newInstance puts the order in the arguments. onCreateView
 * inflates orderView, and onViewCreated then reads the order and the display mode, binds the views
 * and draws them with updateOrderView. onResume starts the receive-time display and a Firestore
 * listener on the order document; the listener swaps in a new Order and redraws when important
 * data changes. onPause and onDestroyView stop the time refresh, the print threads and the
 * listener. Views bound only in simple mode or with print permission stay null otherwise, so most
 * uses check viewMode or permissions first.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import app.menu.adapters.OrderListAdapter;
import app.menu.adapters.OrderSummaryAdapter;
import app.auth.FirebaseHelper;
import app.auth.DebouncedClickListener;
import app.auth.AppHelpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.models.Coordinate;
import project.iobird.menutiumchef.models.Order;

public class OrderDetailsFragment extends Fragment {
    /**
     * Built in onViewCreated from the order's generated meal list. onPause empties it, and
     * onResume refills it when it reports zero items.
     */
    public OrderSummaryAdapter mealsAdapter;
    /**
     * Bound only in simple mode. Its click listener is attached or cleared per status in
     * updateOrderView.
     */
    public TextView assignButton;
    public TextView infoMessage;
    /**
     * Created by updateReceiveTime when dates are not fixed. The runnable posts itself again every
     * 30 seconds until onPause or onDestroyView removes it.
     */
    public Handler handler;
    public Runnable refreshRunnable;
    /**
     * Bound only when the POS print permission is present; without it these stay null.
     */
    public TextView kitchenPrintButton;
    public TextView cashierPrintButton;
    /**
     * Bound only in simple mode. Each status branch of updateOrderView decides which are visible
     * and which click handler each one gets.
     */
    public TextView cancelButton, acceptButton, finishButton;
    /**
     * Created only with POS print permission. Its completion listener re-enables the print buttons
     * after a ticket is printed.
     */
    public OrderTicketUtils ticketUtils;
    /**
     * These header views and the icons below are bound in onViewCreated only when an order and an
     * activity are present.
     */
    public TextView clientNameText;
    public TextView receiveTimeText;
    public TextView tableNumberText;
    public TextView phoneNumberText;
    public TextView orderTypeText;
    public TextView userCommentText;
    public LinearLayout header;
    public TextView nameIcon,timeIcon,tableNumberIcon,phoneNumberIcon,orderTypeIcon,userCommentIcon;
    /**
     * Comes from the fragment arguments in onViewCreated. The snapshot listener later replaces it
     * with new Order(updatedOrder).
     */
    public Order order = null; //Current copy of the order, replaced when important data changes in the database
    /**
     * Set on a delivery-location click and cleared only in onPause and onDestroyView.
     */
    public boolean busy = false;// Set while the delivery location is being opened; blocks the phone call dialog
    /**
     * Stays CLASSIC_MODE until onViewCreated reads the saved preference.
     */
    public byte viewMode = OrderListAdapter.CLASSIC_MODE;
    /**
     * Used with String.matches, which must match the whole status. So "canceled" or "returned"
     * match, while "in_progress" or "validated" do not.
     */
    public final String statusFilterRegex = "\\b(received|canceled|returned)\\b";
    /**
     * Created on the first phone tap that has a number; later taps show this same dialog.
     */
    public AlertDialog phoneCallDialog;
    public View orderView;
    /**
     * Holds the registration from listenToOrder. onPause and onDestroyView remove it, and onResume
     * registers a new one.
     */
    public ListenerRegistration snapshotListener;

    /**
     * Stores the order as a Serializable under the "order" key, where onViewCreated reads it.
     */
    public static OrderDetailsFragment newInstance(Order order) {
        OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", order);
        orderDetailsFragment.setArguments(bundle);
        return orderDetailsFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key is removed after reading. A later onViewCreated on the same instance then finds
        // no key and keeps the order already held in the field.
        if (getArguments() != null && getArguments().containsKey("order")) {
            order = (Order) getArguments().getSerializable("order");
            getArguments().remove("order");
        }
        //Read if show all buttons or not
        try {
            // A null activity or an unbound orderView throws here. The catch then leaves viewMode
            // at its previous value and the buttons unbound.
            SharedPreferences preferences=getActivity().getPreferences(Context.MODE_PRIVATE);
            String mode=preferences.getString(getString(R.string.mode), getString(R.string.simple));
            // The classic mode gives CLASSIC_MODE; any other stored value, including the simple
            // default, gives SIMPLE_MODE. Only SIMPLE_MODE shows the action container and binds the
            // action buttons, so in classic mode those fields stay null and every use is guarded by
            // viewMode == SIMPLE_MODE.
            viewMode = mode.equals(getString(R.string.classic)) ? OrderListAdapter.CLASSIC_MODE : OrderListAdapter.SIMPLE_MODE;
            // Only this branch makes the action container visible and binds the buttons used by
            // updateOrderView and showOrderMessage.
            if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                orderView.findViewById(R.id.order_actions_container).setVisibility(View.VISIBLE);//order_actions_container
                cancelButton = orderView.findViewById(R.id.cancel_order);
                acceptButton = orderView.findViewById(R.id.validate_order);
                finishButton = orderView.findViewById(R.id.finish_order);
                assignButton = orderView.findViewById(R.id.assign_order_btn);
                infoMessage = orderView.findViewById(R.id.order_info_message);
            }else {
                orderView.findViewById(R.id.order_actions_container).setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        // Everything below needs both an order and an activity. Otherwise an error banner is shown
        // for 6000 ms when the host is a ProMainActivity.
        if (order != null && getActivity() != null) {
            ((ProMainActivity) getActivity()).setBackButtonEnabled(true);
            getActivity().setTitle(getString(R.string.order_details_number, order.getOrderNumber()));
            //check preferences
            if(ProMainActivity.preferences == null){ProMainActivity.initPreferences(getContext());}
            //Bind views
            clientNameText = orderView.findViewById(R.id.client_name);
            receiveTimeText = orderView.findViewById(R.id.order_receive_time);
            orderTypeText = orderView.findViewById(R.id.order_type);
            tableNumberText = orderView.findViewById(R.id.table_number);
            phoneNumberText = orderView.findViewById(R.id.phone_number);
            userCommentText = orderView.findViewById(R.id.user_comment);
            header = orderView.findViewById(R.id.header);
            //Bind textViews icons
            nameIcon = orderView.findViewById(R.id.name_icon);
            timeIcon = orderView.findViewById(R.id.time_icon);
            tableNumberIcon = orderView.findViewById(R.id.table_number_icon);
            phoneNumberIcon = orderView.findViewById(R.id.phone_number_icon);
            orderTypeIcon = orderView.findViewById(R.id.order_type_icon);
            userCommentIcon = orderView.findViewById(R.id.user_comment_icon);
            // Order types other than these three keep the icon and text from the layout.
            if (order.getOrderType() != null) {
                switch (order.getOrderType()) {
                    case "togo":
                        orderTypeIcon.setText(R.string.togo_icon);
                        orderTypeText.setText(getString(R.string.togo));
                        break;
                    case "delivery":
                        orderTypeIcon.setText(R.string.delivery_icon);
                        orderTypeText.setText(getString(R.string.delivery));
                        // The location row appears only for delivery orders. Its click opens
                        // DeliveryLocationFragment in the drawer container.
                        orderView.findViewById(R.id.delivery_location).setVisibility(View.VISIBLE);
                        orderView.findViewById(R.id.delivery_location).setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onSingleClick() {
                                //open the delivery location screen
                                busy = true;
                                // The coordinates string is read as "lat,lng". For example,
                                // "48.85,2.35" splits into two parts that parse into a Coordinate.
                                if (order == null || TextUtils.isEmpty(order.getUserCoordinates())) {
                                    try {
                                        ((ProMainActivity) getActivity()).showTopMessage(R.string.no_position_found, R.color.red, 3000);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else {
                                    try {   //Show progress dialog to show that a background task is loading
                                        ((ProMainActivity) getActivity()).showProgressBar(true);
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        // With no comma, parts has one element, and parts[1]
                                        // throws an index exception that the outer catch records.
                                        String[] parts = order.getUserCoordinates().split(",");
                                        Coordinate coordinate = null;
                                        try {
                                            // When a part is not a number, the exception is
                                            // recorded and coordinate stays null, yet it is still
                                            // passed to newInstance below.
                                            coordinate = new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                                        } catch (NumberFormatException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                        // Navigation happens only when a store id is known. With
                                        // no store id, the click only sets busy and shows the
                                        // progress bar.
                                        if (!TextUtils.isEmpty(ProMainActivity.storeId)) {
                                            DeliveryLocationFragment locationFragment = DeliveryLocationFragment.newInstance(coordinate, ProMainActivity.storeId, order);
                                            if (locationFragment != null) {
                                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                                ft.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                                        .replace(R.id.drawer_container, locationFragment).addToBackStack(null).commit();
                                            }
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                        });
                        break;
                    case "in_store":
                        orderTypeIcon.setText(R.string.restaurant_icon);
                        orderTypeText.setText(getString(R.string.in_store));
                        try {
                            // The table row is shown only for in-store orders. A failure to format
                            // the table number is recorded and leaves the row as far as it got.
                            orderView.findViewById(R.id.tableNumber_layout).setVisibility(View.VISIBLE);
                            tableNumberText.setText(getString(R.string.table_number_x, order.getTableNumber()));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        break;
                }
            }

            // An empty or null note hides the comment row entirely.
            if (!TextUtils.isEmpty(order.getNote())) {
                userCommentText.setText(order.getNote());
                orderView.findViewById(R.id.user_comment_layout).setVisibility(View.VISIBLE);
            } else {
                orderView.findViewById(R.id.user_comment_layout).setVisibility(View.GONE);
            }
            //Convert all meals arrays to one correct meals arrayList
            order.generateMealsList();
            //Set views content
            clientNameText.setText(order.getUserName());
            phoneNumberText.setText(order.getUserPhone());
            // Tapping the phone row goes through onPhoneClick, which does nothing while busy is
            // set.
            orderView.findViewById(R.id.phone_number_layout).setOnClickListener(this::onPhoneClick);
            //Update views with content after generating correct meals array
            mealsAdapter = new OrderSummaryAdapter(getContext(), order.getMyMealsList(), order, viewMode);
            final RecyclerView itemsRecyclerView = orderView.findViewById(R.id.meals_recyclerView);
            itemsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            itemsRecyclerView.setAdapter(mealsAdapter);
            //Check buttons visibility
            if (ProMainActivity.permissions == null || !ProMainActivity.permissions.isPosPrint()) {
                orderView.findViewById(R.id.cashier_print_btn).setVisibility(View.GONE);
                orderView.findViewById(R.id.kitchen_print_btn).setVisibility(View.GONE);
            } else if (ProMainActivity.permissions.isPosPrint()) {
                // An existing ticketUtils is reused, for example when the view is created again.
                if (ticketUtils == null) ticketUtils = new OrderTicketUtils(getActivity());
                // The listener re-enables the print buttons once a ticket finishes printing.
                ticketUtils.setOnTicketPrintCompleteListener(this::onViewPrintComplete);
                cashierPrintButton = orderView.findViewById(R.id.cashier_print_btn);
                kitchenPrintButton = orderView.findViewById(R.id.kitchen_print_btn);
                cashierPrintButton.setOnClickListener(this::onCashierPrintClick);
                kitchenPrintButton.setOnClickListener(this::onKitchenPrintClick);
            }
            // First draw. false is passed because no status change has been seen yet.
            updateOrderView(false);
        } else if (getActivity() != null && getActivity() instanceof ProMainActivity) {
            ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database, R.color.red_message, 6000);
        }
    }

    /**
     * Detaches the view kept from an earlier creation from its old parent, then inflates a fresh
     * one.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (orderView != null) {
            ViewGroup parent = (ViewGroup) orderView.getParent();
            if (parent != null) {
                parent.removeView(orderView);
            }
        }
        try {
            // If inflation throws, the exception is recorded and the previous orderView, possibly
            // null, is returned.
            orderView = inflater.inflate(R.layout.order_details_layout_lite, container, false);
        } catch (Exception e) {FirebaseCrashlytics.getInstance().recordException(e);}
        return orderView;
    }

    /**
     * Tears down the same things as onPause, in case the view is destroyed without a matching
     * pause.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null && refreshRunnable!=null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (mealsAdapter != null) mealsAdapter.clearItems();
        busy = false;
        if (ticketUtils != null) {
            ticketUtils.stopBackgroundThreads();
            ticketUtils.setOnTicketPrintCompleteListener(null);
        }
        try {
            // snapshotListener is null when listenToOrder never registered. The resulting
            // exception is ignored.
            snapshotListener.remove();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the time refresh, print threads, print callback and Firestore listener, so none of
     * them touch views while the fragment is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && refreshRunnable!=null) {
            handler.removeCallbacks(refreshRunnable);
        }
        // Emptying the adapter is what makes onResume's zero-item check rebuild the list.
        if (mealsAdapter != null) mealsAdapter.clearItems();
        busy = false;
        if (ticketUtils != null) {
            ticketUtils.stopBackgroundThreads();
            // The callback is cleared here, and onResume sets it again when it refills the list.
            ticketUtils.setOnTicketPrintCompleteListener(null);
        }
        try {
            snapshotListener.remove();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts what onPause stopped: the receive-time display, the order listener and, when the
     * adapter is empty, the meal list and print callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (order != null) updateReceiveTime();
        //Disable print buttons for received or canceled orders
        if (order != null && (order.getStatus().equals("received") || order.getStatus().equals("canceled"))) {
            setPrintButtonsEnabled(false);
        }
        listenToOrder();
        // Zero items usually means onPause cleared the adapter. An order with no meals also
        // matches and is simply rebuilt.
        if (mealsAdapter != null && mealsAdapter.getItemCount() == 0) {
            if (ProMainActivity.permissions.isPosPrint()) {
                // onPause set the print listener to null, so it is restored here. Without it, the
                // print buttons would stay disabled after the next print.
                ticketUtils.setOnTicketPrintCompleteListener(this::onResumePrintComplete);
            }
            order.generateMealsList();
            mealsAdapter.updateData(getContext(), order.getMyMealsList(), order, viewMode);
        }
    }

    /**
     * Cancels a received order by sending "canceled" with 0 as the last argument. The two handlers
     * below send the same values and differ only in the status branch that binds them.
     */
    private void onCancelReceivedClick(View view) {
        //Cancel order from database
        AppHelpers.sendStatusToDatabase((ProMainActivity) getActivity(), ticketUtils, order, "canceled", 0);
    }

    private void onCancelAcceptedClick(View view) {//Cancel order
        //Cancel order from database
        AppHelpers.sendStatusToDatabase((ProMainActivity) getActivity(), ticketUtils, order, "canceled", 0);
    }

    private void onCancelValidatedClick(View view) {
        AppHelpers.sendStatusToDatabase((ProMainActivity) getActivity(), ticketUtils, order, "canceled", 0);
    }

    /**
     * Shows AcceptOrderDialog with "in_progress" as the target status and grays out the print
     * buttons at once.
     */
    private void onAcceptClick(View view) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        AcceptOrderDialog acceptDialog = AcceptOrderDialog.newInstance(ticketUtils, order, "in_progress");
        acceptDialog.show(transaction, "AlertDialog");
        setPrintButtonsEnabled(false);
    }

    /**
     * Moves the order to "validated" and disables printing.
     */
    private void onFinishOrderClick(View view) {//Finish the order as ready to deliver
        //Send to database
        AppHelpers.sendStatusToDatabase((ProMainActivity) getActivity(), ticketUtils, order, "validated", 0);
        setPrintButtonsEnabled(false);
    }

    /**
     * Posts the navigation to a new main-thread Handler, so the fragment transaction runs after
     * the click callback returns.
     */
    private void onAssignButtonClick(View view) {
        new Handler().post(() -> {
            openDrawerFragment();
        });
    }

    /**
     * Replaces the drawer container with DeliveryAgentsFragment, adding it to the back stack. A
     * detached activity makes requireNonNull throw, and that is ignored.
     */
    private void openDrawerFragment() {
        try {
        Fragment drawerFragment = DeliveryAgentsFragment.newInstance(false, order);
        FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, drawerFragment).addToBackStack(null).commit();
        }catch (Exception ignored){}
    }

    /**
     * Shared by the in_progress, validated and picked branches, which show the assign button for
     * delivery orders with no delivery partner.
     */
    public final void bindAssignButton(){
        assignButton.setOnClickListener(this::onAssignButtonClick);
    }

    /**
     * Registers on orders/<orderId>. A null order throws inside the try, which is recorded, and an
     * error banner is shown instead.
     */
    public final void listenToOrder() {
        try {
            //Listen to order status changed
            snapshotListener = FirebaseFirestore.getInstance()
                    .collection("orders")
                    .document(order.getOrderId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            // An error only shows the banner. Processing then continues with
                            // whatever snapshot came along.
                            if (e != null && getActivity() != null && getActivity() instanceof ProMainActivity) {
                                ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database, R.color.red_message, 6000);
                            }
                            if (documentSnapshot != null && documentSnapshot.exists()) {
                                Order updatedOrder = documentSnapshot.toObject(Order.class);
                                // Updates that isImportantDataChanged rejects leave the order and
                                // the view untouched.
                                if (updatedOrder != null && order.isImportantDataChanged(updatedOrder)) {
                                    // The old status is kept to work out statusChanged. For
                                    // example, "in_progress" becoming "validated" passes true.
                                    String originalStatus = order.getStatus();
                                    order = new Order(updatedOrder);
                                    // Received and canceled orders get their print buttons
                                    // disabled, as in onResume.
                                    if (order.getStatus().equals("received") || order.getStatus().equals("canceled")) {
                                        setPrintButtonsEnabled(false);
                                    }
                                    updateOrderView(!originalStatus.equals(order.getStatus()));
                                }
                            } else if (getActivity()!=null && getActivity() instanceof ProMainActivity) {
                                ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database, R.color.red_message, 6000);
                            }
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database, R.color.red_message, 6000);
            }
        }
    }

    /**
     * Redraws the view for the current status. A detached fragment (no context) or a null status
     * returns before any view is touched.
     */
    public final void updateOrderView(boolean statusChanged) {
        if (getContext() == null || order.getStatus() == null) return;
        try {
            // All action buttons are hidden first, and cancel and finish enabled again after an
            // earlier showOrderMessage. The status branch below then shows only the ones that
            // status needs.
            if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                // In simple mode every action button is hidden first, and cancel and finish are
                // enabled again after an earlier showOrderMessage. A status not handled below
                // therefore leaves all of them hidden.
                infoMessage.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                finishButton.setVisibility(View.GONE);
                finishButton.setEnabled(true);
                assignButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        // The print buttons are non-null only when this permission was present in onViewCreated.
        if (ProMainActivity.permissions.isPosPrint()) {
            if (order.getStatus().matches(statusFilterRegex)) {//Hide print buttons for received, canceled or returned orders
                cashierPrintButton.setVisibility(View.GONE);
                kitchenPrintButton.setVisibility(View.GONE);
            } else {
                cashierPrintButton.setVisibility(View.VISIBLE);
                kitchenPrintButton.setVisibility(View.VISIBLE);
            }
        }
        // Each case sets the header colour and text colours. In simple mode it then chooses the
        // buttons, their handlers and the info text.
        switch (order.getStatus()) {
            // A received order can be accepted through the dialog or canceled.
            case "received":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.received));
                setTextColors(getContext(),R.color.white,R.color.received);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    acceptButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    finishButton.setVisibility(View.GONE);
                    assignButton.setVisibility(View.GONE);
                    acceptButton.setOnClickListener(this::onAcceptClick);
                    cancelButton.setOnClickListener(this::onCancelReceivedClick);
                    infoMessage.setText(R.string.order_is_received);
                }
                break;
            case "in_progress":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.accept));
                setTextColors(getContext(),R.color.white,R.color.accept);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    // A closed order gets only the closed message, and its cancel and finish stay
                    // hidden and disabled.
                    if (!order.isClosed()) {
                        // Processing by another member is checked before validation by another
                        // member. When neither applies, the plain accepted text is used.
                        if (ProMainActivity.currentCashier!=null && order.isProcessedByOtherMember(ProMainActivity.currentCashier)) {
                            infoMessage.setText(getString(R.string.order_is_accepted_by, order.getProcessedBy().getName()));
                        } else if (ProMainActivity.currentCashier!=null && order.isValidatedByOtherMember(ProMainActivity.currentCashier)) {
                            infoMessage.setText(getString(R.string.order_is_accepted_by, order.getValidatedBy().getName()));
                        } else {
                            infoMessage.setText(getString(R.string.order_is_accepted));
                        }
                        //add assign driver info
                        if (!TextUtils.isEmpty(order.getDeliveryAgentId()) && !TextUtils.isEmpty(order.getDeliveryAssignmentStatus()) && !TextUtils.isEmpty(order.getDeliveryAgentName())) {//if order is assigned and not rejected
                            if (!order.getDeliveryAssignmentStatus().equals("rejected")) {//if order is assigned and not rejected
                                    infoMessage.setText(infoMessage.getText() + "\n" + getString(R.string.order_is_assigned_to, order.getDeliveryAgentName()));
                            }
                        }
                        acceptButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                        finishButton.setVisibility(View.VISIBLE);
                        cancelButton.setOnClickListener(this::onCancelAcceptedClick);
                        finishButton.setOnClickListener(this::onFinishOrderClick);
                    } else {
                        showOrderMessage(getString(R.string.order_is_closed));
                    }
                    // Assignment is offered for delivery orders with an empty delivery partner id,
                    // whether or not the order is closed.
                    if ("delivery".equals(order.getOrderType()) && TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                        assignButton.setVisibility(View.VISIBLE);
                        bindAssignButton();
                    } else {
                        assignButton.setVisibility(View.GONE);
                        assignButton.setOnClickListener(null);
                    }
                }
                break;
            case "canceled":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.cancel));
                setTextColors(getContext(),R.color.white,R.color.cancel);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    // A canceller whose id is set and whose store id is null or differs from the
                    // current store counts as external. The message then names the client or the
                    // delivery partner; any other id leaves the info text as it was.
                    if (order.getCanceledBy()!=null && order.getCanceledBy().getId()!=null && (order.getCanceledBy().getStoreID()==null || !order.getCanceledBy().getStoreID().equals(ProMainActivity.storeId))) {
                        //message for user if cancelled by client or driver (not another user)
                        if (order.getCanceledBy().getId().equals(order.getUserUid())) {
                            showOrderMessage(getString(R.string.order_is_canceled_by_client, order.getCanceledBy().getName()));
                        } else if (order.getCanceledBy().getId().equals(order.getDeliveryPartnerId())) {
                            showOrderMessage(getString(R.string.order_is_canceled_by, order.getCanceledBy().getName()));
                        }
                    } else {
                        // Cancellations from this store, or with no canceller id, land here.
                        if (!order.isClosed()) {
                            //disable buttons if order was canceled by others
                            if (ProMainActivity.currentCashier!=null && order.isCanceledByOtherMember(ProMainActivity.currentCashier)) {//canceled by other members
                                showOrderMessage(getString(R.string.order_is_canceled_by, order.getCanceledBy().getName()));
                            } else {
                                // An open order canceled by the current member turns the finish
                                // button into a reopen action that sets the status back to
                                // "validated".
                                acceptButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                                finishButton.setVisibility(View.VISIBLE);
                                finishButton.setOnClickListener(this::onReopenOrderClick);
                                assignButton.setVisibility(View.GONE);
                                assignButton.setOnClickListener(null);
                                infoMessage.setText(R.string.order_is_canceled);

                            }
                        } else {
                            showOrderMessage(getString(R.string.order_is_closed));
                        }
                    }
                }
                break;
            case "validated":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ready));
                setTextColors(getContext(),R.color.white,R.color.ready);
                // A validated order can still be canceled, and delivery orders without a partner
                // can be assigned.
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    if (!order.isClosed()) {
                        if (ProMainActivity.currentCashier!=null && order.isValidatedByOtherMember(ProMainActivity.currentCashier)) {
                            showOrderMessage(getString(R.string.order_is_validated_by, order.getValidatedBy().getName()));
                        } else {
                            acceptButton.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.VISIBLE);
                            finishButton.setVisibility(View.GONE);
                            cancelButton.setOnClickListener(this::onCancelValidatedClick);
                            //show assign button if no delivery partner is set
                            if ("delivery".equals(order.getOrderType()) && TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                                assignButton.setVisibility(View.VISIBLE);
                                bindAssignButton();
                            } else {
                                assignButton.setVisibility(View.GONE);
                                assignButton.setOnClickListener(null);
                            }
                            if (ProMainActivity.currentCashier!=null && order.isValidatedByOtherMember(ProMainActivity.currentCashier)) {
                                infoMessage.setText(getString(R.string.order_is_confirmed_ready_by, order.getValidatedBy().getName()));
                            } else {
                                infoMessage.setText(R.string.order_is_ready);
                            }
                            //add assign driver info
                            if (!TextUtils.isEmpty(order.getDeliveryAgentId()) && !TextUtils.isEmpty(order.getDeliveryAssignmentStatus()) && !TextUtils.isEmpty(order.getDeliveryAgentName())) {//if order is assigned and not rejected
                                if (!order.getDeliveryAssignmentStatus().equals("rejected")) {//if order is assigned and not rejected
                                    infoMessage.setText(infoMessage.getText() + "\n" + getString(R.string.order_is_assigned_to, order.getDeliveryAgentName()));
                                }
                            }
                        }
                    } else {
                        showOrderMessage(getString(R.string.order_is_closed));
                    }
                }
                break;
            // A picked order has no cancel or finish action. The text names the delivery agent
            // when one is known.
            case "picked":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
                setTextColors(getContext(),R.color.white,R.color.colorPrimaryDark);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    if (!TextUtils.isEmpty(order.getDeliveryAgentName())) {
                        infoMessage.setText(getString(R.string.order_is_picked_by,order.getDeliveryAgentName()));
                    } else {
                        infoMessage.setText(getString(R.string.order_is_picked));
                    }

                    acceptButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.GONE);

                    if ("delivery".equals(order.getOrderType()) && TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                        assignButton.setVisibility(View.VISIBLE);
                        bindAssignButton();
                    } else {
                        assignButton.setVisibility(View.GONE);
                        assignButton.setOnClickListener(null);
                    }
                }
                break;
            case "delivered":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
                setTextColors(getContext(),R.color.white,R.color.colorPrimaryDark);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    //Hide buttons
                    acceptButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.GONE);
                    assignButton.setVisibility(View.GONE);
                    // Names the delivery agent, or the delivery partner when the agent name is
                    // empty.
                    infoMessage.setText(getString(R.string.order_is_delivered_by,TextUtils.isEmpty(order.getDeliveryAgentName())? order.getDeliveryPartnerName(): order.getDeliveryAgentName()));
                }
                break;
            // Returned orders show only a message. Their print buttons were already hidden by
            // statusFilterRegex.
            case "returned":
                header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
                setTextColors(getContext(),R.color.white,R.color.colorPrimaryDark);
                if (viewMode == OrderListAdapter.SIMPLE_MODE) {
                    //Hide buttons
                    acceptButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.GONE);
                    assignButton.setVisibility(View.GONE);
                    infoMessage.setText(R.string.order_is_returned);
                }
                break;
        }
    }

    /**
     * In fixed mode, shows the creation time shifted back by lastUpdateTime: a short time when it
     * is on the same day as the shifted current time, otherwise date and time. In the other mode,
     * it starts a refresh loop.
     */
    public final void updateReceiveTime() {
        if (FirebaseHelper.FIXED_DATE_DISPLAY) {
            boolean sameDay = DateUtils.isSameDay(order.getCreatedAt(), new Date(System.currentTimeMillis() - ProMainActivity.lastUpdateTime));
            Date date = new Date(order.getCreatedAt().getTime() - ProMainActivity.lastUpdateTime);
            if (sameDay) {
                receiveTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
            } else {
                receiveTimeText.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
            }
        } else {
            //start refresh
            handler = new Handler();
            refreshRunnable = this::updateTimeAgo;
            handler.post(refreshRunnable);
        }
    }

    /**
     * diff is in minutes: (now − lastUpdateTime − createdAt) / 60000. For example, 1500 gives 1
     * day, 130 gives 2 hours and 10 minutes, and 45 gives 45 minutes. A negative diff falls
     * through to the minutes branch. The finally block reposts the runnable even after an
     * exception, so refreshing goes on until removeCallbacks runs.
     */
    private void updateTimeAgo() {
        try {
            long actualTime = System.currentTimeMillis() - ProMainActivity.lastUpdateTime;
            long receive = order.getCreatedAt().getTime();
            long diff = TimeUnit.MILLISECONDS.toMinutes(actualTime - receive);
            if (TimeUnit.MINUTES.toDays(diff) > 0) {
                setTimeAgoText(R.plurals.time_ago_days, (short) TimeUnit.MINUTES.toDays(diff), null);
            } else if (TimeUnit.MINUTES.toHours(diff) > 0) {
                // Hours here are 1 to 23, which fits in a byte. The remaining minutes are diff
                // minus whole hours.
                byte hours = (byte) TimeUnit.MINUTES.toHours(diff);
                short minutes = (short) (diff - TimeUnit.HOURS.toMinutes(hours));
                setTimeAgoText(R.plurals.time_ago_hours, hours, minutes);
            } else {
                // Converting minutes to minutes returns diff unchanged.
                setTimeAgoText(R.plurals.time_ago_minutes, (short) TimeUnit.MINUTES.toMinutes(diff), null);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            //rerun update every 30 seconds
            handler.postDelayed(refreshRunnable, 30000);
        }
    }

    /**
     * textColor is used for most header texts and icons. The comment text and its icon use
     * statusColor, which callers set to the status color.
     */
    public final void setTextColors(Context context,int textColor,int statusColor) {
        // textColor and statusColor are colour resource ids, which ContextCompat.getColor turns
        // into colour values.
        clientNameText.setTextColor(ContextCompat.getColor(context,textColor));
        receiveTimeText.setTextColor(ContextCompat.getColor(context,textColor));
        orderTypeText.setTextColor(ContextCompat.getColor(context,textColor));
        tableNumberText.setTextColor(ContextCompat.getColor(context,textColor));
        phoneNumberText.setTextColor(ContextCompat.getColor(context,textColor));
        userCommentText.setTextColor(ContextCompat.getColor(context,statusColor));
        nameIcon.setTextColor(ContextCompat.getColor(context,textColor));
        timeIcon.setTextColor(ContextCompat.getColor(context,textColor));
        orderTypeIcon.setTextColor(ContextCompat.getColor(context,textColor));
        tableNumberIcon.setTextColor(ContextCompat.getColor(context,textColor));
        phoneNumberIcon.setTextColor(ContextCompat.getColor(context,textColor));
        userCommentIcon.setTextColor(ContextCompat.getColor(context,statusColor));
    }

    /**
     * Any cancel or finish button left visible is disabled and loses its listener. An empty
     * message still does this but keeps the old info text. updateOrderView enables them again on
     * the next redraw.
     */
    public final void showOrderMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(message);
        }
        this.cancelButton.setOnClickListener(null);
        this.cancelButton.setEnabled(false);
        this.finishButton.setOnClickListener(null);
        this.finishButton.setEnabled(false);
    }

    /**
     * The quantity only chooses the plural form: 1 for units 0 or 1, and 10 for 2 or more. The
     * real numbers are the format arguments. A non-null minutes value selects the two-argument
     * hours format.
     */
    public final void setTimeAgoText(int plurals, short units, Short minutes) {
        if (minutes != null) {
            if (units < 2) {
                receiveTimeText.setText(getResources().getQuantityString(plurals, 1, units, minutes));
            } else {
                receiveTimeText.setText(getResources().getQuantityString(plurals, 10, units, minutes));
            }
        } else {
            if (units < 2) {
                receiveTimeText.setText(getResources().getQuantityString(plurals, 1, units));
            } else {
                receiveTimeText.setText(getResources().getQuantityString(plurals, 10, units));
            }
        }
    }

    /**
     * Ignored while busy. The first tap with a phone number only builds the dialog through the
     * helper; later taps show the stored dialog. With no number and no dialog, nothing happens.
     */
    private void onPhoneClick(View view){
        if (!busy) {
            if (phoneCallDialog == null && !TextUtils.isEmpty(this.order.getUserPhone()))
                phoneCallDialog = AppHelpers.createPhoneCallDialog(getActivity(), order.getUserPhone());
            else if (phoneCallDialog != null) phoneCallDialog.show();
        }
    }

    /**
     * Gray background and disabled, or primary-dark and enabled. Without print permission the
     * buttons are null, so the exception is recorded and nothing changes.
     */
    public final void setPrintButtonsEnabled(boolean enabled){
        try {
            if(enabled){
                cashierPrintButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                kitchenPrintButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            }else {
                cashierPrintButton.setBackgroundColor(getResources().getColor(R.color.gray));
                kitchenPrintButton.setBackgroundColor(getResources().getColor(R.color.gray));
            }
            kitchenPrintButton.setEnabled(enabled);
            cashierPrintButton.setEnabled(enabled);
        }catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
    }

    /**
     * Disabling first blocks repeated prints until the completion listener enables the buttons
     * again.
     */
    private void onCashierPrintClick(View view) {
        setPrintButtonsEnabled(false);
        ticketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.CASHIER);
    }

    private void onKitchenPrintClick(View view) {
        setPrintButtonsEnabled(false);
        ticketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.KITCHEN);
    }

    /**
     * Registered in onViewCreated. The method below does the same job for the listener set again
     * in onResume.
     */
    private void onViewPrintComplete() {
        setPrintButtonsEnabled(true);
    }

    private void onResumePrintComplete() {
        setPrintButtonsEnabled(true);
    }

    /**
     * Sends "validated" for an order this member had canceled, then disables printing.
     */
    private void onReopenOrderClick(View view) {//used to reopen order from canceled state
        //Send status to database
        AppHelpers.sendStatusToDatabase((ProMainActivity) getActivity(), ticketUtils, order, "validated", 0);
        setPrintButtonsEnabled(false);
    }

}
