/*
 * Shows a store's orders in a list fed by callbacks from the shared
 * ProMainActivity.databaseListeners object, with spinners for a time window and a status filter
 * and a sort toggle. Choosing a time window runs applyOrdersFilter, which swaps in a fresh orders
 * listener and then either syncs server time and requests orders newer than a cutoff, or loads all
 * orders in parts and asks for more as the user scrolls near the end. With POS print permission,
 * onResume hides the list until loadCurrentReport finds the latest service report open with the
 * current cashier's starting fund; otherwise a cashier panel asks to open the service. Confirming
 * a cash amount saves the report through SaveReportHandler, whose completion runs
 * CashFundTransactionHandler, and both handlers read and update this fragment through its public
 * fields.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import app.auth.AppHelpers;
import app.auth.AuthUtils;
import app.auth.FirebaseHelper;
import app.menu.adapters.OrderListAdapter;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.DatabaseListeners;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.PinCodeConnectionListener;
import project.iobird.menutiumchef.models.ServiceReport;
import project.iobird.menutiumchef.models.WrapContentLinearLayoutManager;

public class OrdersFragment extends Fragment {
    @SuppressWarnings("FieldCanBeLocal")
    public RecyclerView ordersView;
    public WrapContentLinearLayoutManager layoutManager;
    public OrderListAdapter adapter;
    @SuppressWarnings("FieldCanBeLocal")
    public MaterialSpinner statusSpinner;
    /**
     * Set in onCreateView; every later view lookup in the fragment goes through it, so those
     * lookups only work once the view has been inflated.
     */
    public View rootView;
    /**
     * Created lazily in onViewCreated or setupOfflineSync and kept for the fragment's lifetime, so
     * it survives view recreation.
     */
    public DatabaseReference dbRef;
    public MediaPlayer soundPlayer;
    /**
     * timeFilterIndex lets onTimeFilterSelected skip a reload when the same window is picked
     * again; statusIndex is written back into statusSpinner in onResume and onCreateOptionsMenu.
     */
    public int timeFilterIndex = 0, statusIndex = 0;
    public Boolean ascending = true;
    /**
     * Set when the scroll listener asks for another page and cleared by onMoreOrdersLoaded or
     * onNoMoreOrders, so only one page request is in flight at a time.
     */
    public boolean loadingMore = false;
    /**
     * Null means no open service report is known; set by loadCurrentReport or onOpenServiceClicked
     * and read by the two report transaction handlers.
     */
    public ServiceReport report;
    /**
     * Static, so it holds a listener built in onResume when no cashier is connected; its callback
     * loads the report only while the fragment is visible.
     */
    public static PinCodeConnectionListener cashierListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_prolite_orders, container, false);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        if (getActivity() != null)
            ((ProMainActivity) getActivity()).setBackButtonEnabled(false);
        // With no linked store only the message is shown and the app bar is hidden; the list,
        // spinners and sort icon are never set up, so ordersView and statusSpinner stay null.
        if (ProMainActivity.storeId == null) {
            rootView.findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.message_for_user)).setText(R.string.no_restaurant_linked_to_this_account);
            rootView.findViewById(R.id.category_appbar_layout).setVisibility(View.GONE);
        } else {
            if (dbRef == null) dbRef = FirebaseHelper.dbRef();
            if (soundPlayer == null) {
                soundPlayer = new MediaPlayer();
                // MediaPlayer.create returns an already prepared player, which replaces the one
                // made on the line above and is the one used by addOrderToAdapter.
                soundPlayer = MediaPlayer.create(getContext(), R.raw.order_sound);
                soundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                soundPlayer.setLooping(false);
            }
            ordersView = rootView.findViewById(R.id.orders_recyclerView);
            // A new layout manager is made each time because it belongs to the newly inflated
            // RecyclerView, while the adapter may be kept from an earlier view.
            layoutManager = new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            ordersView.setLayoutManager(layoutManager);
            // The adapter survives view recreation, so it is configured and given its observer
            // only once; a kept adapter is just told to rebind its data to the new list.
            if (adapter == null) {
                adapter = new OrderListAdapter(((ProMainActivity) getActivity()), null, ProMainActivity.agentProfiles);
                // The list's scroll position is restored only after the adapter has items, so an
                // empty adapter waiting for data does not swallow the saved position.
                adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
                // RecyclerView.Adapter refuses to change stable ids once an observer is
                // registered, so this call has to come before the observer below and before
                // setAdapter.
                adapter.setHasStableIds(true);
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        // Inserting an order scrolls smoothly to it; for example, an insert at
                        // position 0 brings the top of the list into view.
                        layoutManager.smoothScrollToPosition(ordersView, null, positionStart);
                    }
                });
                ordersView.setHasFixedSize(true);     //size of the RecycleView will not change
                ordersView.setItemViewCacheSize(20);   // 20 offscreen views
                // remove old listeners if any
                ProMainActivity.databaseListeners.removeOrdersListener(true);
            } else {
                adapter.notifyDataSetChanged();
            }
            ordersView.setAdapter(adapter);
            MaterialSpinner timeSpinner = rootView.findViewById(R.id.spinner_time);
            // Items are filled only when the spinner has none, so existing items are not replaced.
            if (timeSpinner.getItems() == null) {
                timeSpinner.setItems(getResources().getStringArray(R.array.time_filter));
            }
            // Listeners are attached on every view creation because the spinners are new views
            // each time.
            timeSpinner.setOnItemSelectedListener((s, index, id, item) -> onTimeFilterSelected(s, index, id, item));
            statusSpinner = rootView.findViewById(R.id.spinner_status);
            if (statusSpinner.getItems() == null) {
                statusSpinner.setItems(getResources().getStringArray(R.array.status_filter));
            }
            statusSpinner.setOnItemSelectedListener((s, index, id, item) -> onStatusFilterSelected(s, index, id, item));
            ImageView sortIcon = rootView.findViewById(R.id.sort_icon);
            sortIcon.setOnClickListener(v -> onSortClicked(sortIcon, v));
        }
        // Runs whether or not a store is linked, as long as the permissions allow POS printing.
        if (ProMainActivity.permissions != null && ProMainActivity.permissions.isPosPrint())
            setupOfflineSync();
    }

    private void onTimeFilterSelected(MaterialSpinner spinner, int index, long id, Object item) {
        // Reloads only with a data connection and a different index; picking the current window
        // again does nothing, and the adapter is emptied before the new request so old and new
        // windows never mix.
        if (AuthUtils.isDataConnected(getActivity()) && timeFilterIndex != index) {
            timeFilterIndex = index;
            if (adapter != null) adapter.clearOrders();
            applyOrdersFilter(index, true);
        }
    }

    /**
     * Filtering by status happens in the adapter on already loaded orders without a database
     * request; an index outside 0 to 8 updates statusIndex but leaves the adapter's filter as it
     * was.
     */
    private void onStatusFilterSelected(MaterialSpinner spinner, int index, long id, Object item) {
        statusIndex = index;
        switch (index) {
            case 0:
                adapter.setFilter("All");
                break;
            case 1:
                adapter.setFilter("Relevant");
                break;
            case 2:
                adapter.setFilter("received");
                break;
            case 3:
                adapter.setFilter("in_progress");
                break;
            case 4:
                adapter.setFilter("canceled");
                break;
            case 5:
                adapter.setFilter("validated");
                break;
            case 6:
                adapter.setFilter("picked");
                break;
            case 7:
                adapter.setFilter("delivered");
                break;
            case 8:
                adapter.setFilter("returned");
                break;
        }
    }

    /**
     * The sort is applied in onAnimationEnd, so the icon and the order change only after the click
     * animation finishes.
     */
    private void onSortClicked(ImageView sortIcon, View v) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.button_clicked);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // For example, ascending true becomes false, the icon switches to sort_desc and
                // the adapter sorts descending.
                ascending = !ascending;
                if (ascending)
                    sortIcon.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.sort_asc));
                else
                    sortIcon.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.sort_desc));
                // Apply the changes
                adapter.sortOrders(ascending);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // View.findViewById returns the view itself when its own id matches, so this animates
        // sortIcon.
        sortIcon.findViewById(R.id.sort_icon).startAnimation(animation);
    }

    public final void applyOrdersFilter(int index, boolean accessCentralDatabase) {
        // Removes the paging listener that loadAllOrders may have added, so a time window never
        // triggers loadMoreOrders.
        ordersView.clearOnScrollListeners();
        // The old orders listener is removed before the new one is set, so callbacks from an
        // earlier filter do not reach this fragment.
        ProMainActivity.databaseListeners.removeOrdersListener(accessCentralDatabase);
        ProMainActivity.databaseListeners.setOrdersListener(new DatabaseListeners.OrdersListener() {
            @Override
            public void onOrderAddedToPosition(int position, Order order) {
                addOrderToAdapter(position, order);
            }

            @Override
            public void onSingleOrderRemoved(int position, Order order) {
                try {
                    adapter.removeOrder(position, order);
                    // After a removal, an empty list in the database listener brings back the
                    // no-orders message.
                    if (ProMainActivity.databaseListeners.getOrdersListSize() == 0) {
                        rootView.findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.message_for_user)).setText(R.string.no_orders_until_now);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSingleOrderUpdated(int position, Order order) {
                // Each callback hides the progress indicator first, in its own try block, so a
                // missing activity does not stop the list update that follows.
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                try {
                    adapter.updateOrder(position, order);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSingleOrderLoaded(Order order) {
                // Position -1 makes addOrderToAdapter append instead of inserting at a position.
                addOrderToAdapter(-1, order);
            }

            @Override
            public void onOrdersLoaded(List<Order> ordersList) {
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                try {
                    // Only the first order is checked: an empty list, a null first entry or a
                    // closed first order are all treated as having no orders.
                    if (AppHelpers.isListEmpty(ordersList) || ordersList.get(0) == null || ordersList.get(0).isClosed()) {
                        onNoOrdersFound();
                    } else {
                        adapter.setOrders(ordersList);
                        // The no-orders message is hidden as soon as orders are shown.
                        if (rootView.findViewById(R.id.message_for_user).getVisibility() == View.VISIBLE)
                            rootView.findViewById(R.id.message_for_user).setVisibility(View.GONE);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onNoOrdersFound() {
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                try {
                    adapter.clearOrders();
                    // show that there are no orders
                    rootView.findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.message_for_user)).setText(R.string.no_orders_until_now);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onNoUpdatesFound() {
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                // Unlike onNoOrdersFound, this leaves the adapter as it is and shows the message
                // only when the listener's list is empty.
                if (ProMainActivity.databaseListeners.getOrdersListSize() == 0) {
                    // show that there are no orders
                    rootView.findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.message_for_user)).setText(R.string.no_orders_until_now);
                }
            }

            @Override
            public void onMoreOrdersLoaded(List<Order> morePastOrders) {
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                try {
                    adapter.appendOrders(morePastOrders);
                    // Cleared after appending so the next scroll near the end can ask for another
                    // page.
                    loadingMore = false;
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onNoMoreOrders() {
                try {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                } catch (Exception ignore) {
                }
                AppHelpers.showToast(getActivity(), R.string.no_more_orders_found);
                // Cleared here too, so a later scroll can ask again after the user was told
                // nothing more was found.
                loadingMore = false;
            }
        });
        try {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        } catch (Exception ignore) {
        }
        // Indexes 0 to 4 are windows in milliseconds, for example 31 days is 31 × 86,400,000 =
        // 2,678,400,000; index 5 loads everything with paging; any other index requests nothing.
        switch (index) {
            case 0:
                syncTimeThenLoad(10800000L);   // 3 hours
                break;
            case 1:
                syncTimeThenLoad(43200000L);   // 12 hours
                break;
            case 2:
                syncTimeThenLoad(86400000L);   // 24 hours
                break;
            case 3:
                syncTimeThenLoad(2678400000L); // 31 days
                break;
            case 4:
                syncTimeThenLoad(5270400000L); // 61 days
                break;
            case 5:
                loadAllOrders();
                break;
        }
    }

    /**
     * Server time is taken by writing ServerValue.TIMESTAMP to "timestamp" and reading it back.
     * The write comes before the listener is attached, so its first value is the new time and not
     * one cached from an earlier sync. If the value is missing or
     * 0, nothing is loaded and the progress indicator shown by applyOrdersFilter stays on.
     */
    public final void syncTimeThenLoad(long timePeriod) {
        dbRef.child("timestamp").setValue(ServerValue.TIMESTAMP);
        dbRef.child("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Removing the listener on its first callback makes this a one-shot read of the
                // freshly written timestamp.
                dbRef.child("timestamp").removeEventListener(this);
                if (snapshot.getValue() != null) {
                    // The database returns whole numbers as Long, so the cast reads the server
                    // time in milliseconds.
                    long dbServerTime = (long) snapshot.getValue();
                    // Stores device time minus server time; for example, device 1,000,500 and
                    // server 1,000,000 give 500, which onOpenServiceClicked later subtracts to get
                    // a server-aligned start date.
                    ProMainActivity.lastUpdateTime = System.currentTimeMillis() - dbServerTime;
                    if (dbServerTime != 0) { // we could get the server time successfully
                        long cutoffTime;
                        // For index 0 and server time 1,000,000,000,000, the cutoff is
                        // 1,000,000,000,000 − 10,800,000 = 999,989,200,000.
                        cutoffTime = dbServerTime - timePeriod;
                        loadOrdersFromDatabase(cutoffTime);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public final void loadOrdersFromDatabase(long cutoffTime) {
        try {
            // A failure is only recorded to Crashlytics; the user sees nothing beyond the progress
            // indicator.
            ProMainActivity.databaseListeners.requestOrdersFromDatabase(cutoffTime, ProMainActivity.storeId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void loadAllOrders() {
        ProMainActivity.databaseListeners.loadAllOrdersPerPart(ProMainActivity.storeId);
        // applyOrdersFilter clears scroll listeners before each reload, so at most one paging
        // listener is attached at a time.
        ordersView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With 50 items and first visible position 41, 41 + 10 = 51 exceeds 50 and one
                // more page is requested; loadingMore blocks repeats until that page answers.
                if (dy > 0  // only when scrolling down
                        && (layoutManager.findFirstVisibleItemPosition() + 10 > layoutManager.getItemCount())
                        && !loadingMore) {
                    loadingMore = true;
                    try {
                        ((ProMainActivity) getActivity()).showProgressBar(true);
                    } catch (Exception ignore) {
                    }
                    ProMainActivity.databaseListeners.loadMoreOrders();
                }
            }
        });
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps items added by the activity or a previous inflation from appearing
        // twice.
        menu.clear();
        inflater.inflate(R.menu.orders_menu, menu);
        try {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The saved mode defaults to the simple title; it becomes the menu item's title and
            // the adapter's view mode.
            String currentViewMode = prefs.getString(getString(R.string.mode), getString(R.string.simple));
            menu.findItem(R.id.display_mode).setTitle(currentViewMode);
            if (adapter != null) adapter.setViewMode(currentViewMode);
            // Restores the status choice; when no store is linked statusSpinner is null and the
            // exception is recorded.
            statusSpinner.setSelectedIndex(statusIndex);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.display_mode && adapter != null) {
            adapter.toggleViewMode();
            String newViewMode;
            // The item's title holds the current mode, so a simple title switches to classic and
            // any other title switches to simple.
            if (item.getTitle().equals(getResources().getString(R.string.simple))) {
                newViewMode = getResources().getString(R.string.classic);
            } else {
                newViewMode = getResources().getString(R.string.simple);
            }
            item.setTitle(newViewMode);
            try {
                // saving the preference into local memory
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                // Saved in the activity's private preferences under the mode key, which
                // onCreateOptionsMenu reads back.
                editor.putString(getString(R.string.mode), item.getTitle().toString());
                editor.apply();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Each mode forces a status filter: simple selects Relevant at index 1, classic
            // selects All at index 0, replacing the user's previous status choice in the adapter.
            if (newViewMode.equals(getResources().getString(R.string.simple))) {
                statusSpinner.setSelectedIndex(1);
                adapter.setFilter("Relevant");
            } else {
                statusSpinner.setSelectedIndex(0);
                adapter.setFilter("All");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With POS print permission, orders stay hidden until loadCurrentReport has checked for an
        // open report with this cashier's fund.
        if (ProMainActivity.permissions != null && ProMainActivity.permissions.isPosPrint()) {
            try {
                ordersView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ProMainActivity.currentCashier != null) {
                loadCurrentReport();
            } else {
                // No cashier yet, so the report check waits for onCashierConnected and runs only
                // if the fragment is still visible then.
                cashierListener = new PinCodeConnectionListener() {
                    @Override
                    public void onCashierConnected() {
                        if (isVisible()) {
                            loadCurrentReport();
                        }
                    }
                };
            }
        } else {
            try {
                ordersView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Created here if missing because applyOrdersFilter below depends on it.
        if (ProMainActivity.databaseListeners == null)
            ProMainActivity.databaseListeners = new DatabaseListeners(getContext());
        try {
            // statusSpinner is null when no store is linked; in that case the activity is
            // finished.
            statusSpinner.setSelectedIndex(statusIndex);
        } catch (Exception e) {
            try {
                getActivity().finish();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        try {
            // Reloads the current time window on every resume, passing false as
            // removeOrdersListener's flag.
            applyOrdersFilter(timeFilterIndex, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadCurrentReport() {
        // Asks for the single report with the greatest start_date; the result arrives as a map
        // from report key to report.
        dbRef.child("stores_service_reports").child(ProMainActivity.storeId).
                orderByChild("start_date").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    try {
                        Map<String, ServiceReport> reportsBySnap = snapshot.getValue(new GenericTypeIndicator<Map<String, ServiceReport>>() {
                        });
                        if (reportsBySnap != null) {
                            for (String key : reportsBySnap.keySet()) {
                                ServiceReport reportRetrieved = reportsBySnap.get(key);
                                if (reportRetrieved != null) {
                                    report = reportRetrieved;
                                    // The database key becomes the report's id, which
                                    // saveServiceReport later uses as the node to write.
                                    report.setId(key);
                                    reportRetrieved.setId(key);
                                    // A closed report is dropped, so the panel offers to open a
                                    // new service; an open report the current cashier has not
                                    // funded keeps the report and asks for the starting cash.
                                    if (reportRetrieved.isCashReportClosed()) {
                                        // a report was found but it was closed
                                        report = null;
                                        showCashierPanel(true);
                                    } else if (!reportRetrieved.isCashierEnteredCashFund(ProMainActivity.currentCashier)) {
                                        // a report was found and it's still opened but the current cashier didn't enter the starting fund
                                        showCashierPanel(true);
                                    } else {
                                        // all is good
                                        // hide cashier panel and show the orders
                                        showCashierPanel(false);
                                        ordersView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // no report in the snapshot
                                    // show cashier panel and hide orders
                                    report = null;
                                    showCashierPanel(true);
                                }
                            }
                        } else {
                            // no report in the snapshot
                            // show cashier panel and hide orders
                            showCashierPanel(true);
                        }
                    } catch (Exception ex) {
                        // If the reports cannot be read, the failure is recorded and the orders
                        // list is shown anyway.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ordersView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // no report in the snapshot
                    // show cashier panel and hide orders
                    showCashierPanel(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        } catch (Exception ignore) {
        }
        // Detaches the orders callbacks from this view, and the adapter's time updaters are
        // stopped; the adapter itself is kept for the next view.
        if (ProMainActivity.databaseListeners != null)
            ProMainActivity.databaseListeners.removeOrdersListener(false);
        try {
            if (adapter != null)
                adapter.stopTimeUpdaters();
        } catch (Exception ignore) {
        }
    }

    public final void addOrderToAdapter(int position, Order newOrder) {
        try {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        } catch (Exception ignore) {
        }
        try {
            // Any position above -1 inserts there; -1 appends.
            if (position > -1) {
                adapter.insertOrder(position, newOrder);
            } else {
                adapter.addOrder(newOrder);
            }
            if (rootView.findViewById(R.id.message_for_user).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.message_for_user).setVisibility(View.GONE);
            // play the sound only for orders created in the last 5 minutes
            if (!soundPlayer.isPlaying() && System.currentTimeMillis() - newOrder.getCreatedAt().getTime() <= 300000L) {
                soundPlayer.start();
            }
        } catch (Exception ignore) {
        }
    }

    public final void bindOpenButton() {
        TextView openServiceBtn = rootView.findViewById(R.id.open_cashier_btn);
        // Bound each time the panel is shown; showCashierPanel(false) removes the click listener
        // again.
        openServiceBtn.setOnClickListener(v -> onOpenServiceClicked(openServiceBtn, v));
    }

    @SuppressLint("SetTextI18n")
    public final void showCashierPanel(boolean show) {
        if (show) {
            // hide the orders
            rootView.findViewById(R.id.orders_recyclerView).setVisibility(View.GONE);
            // hide the message for the user
            rootView.findViewById(R.id.message_for_user).setVisibility(View.GONE);
            // show the open cashier register panel
            if (report != null && report.getStartDate() != null) {
                // A cash report is already created
                ((TextView) rootView.findViewById(R.id.open_cashier_btn)).setText(R.string.starting_cash_amount);
                rootView.findViewById(R.id.open_service_msg).setVisibility(View.GONE);
                rootView.findViewById(R.id.open_service_msg2).setVisibility(View.GONE);
            } else {
                // A new cash report has to be created and fill the starting fund
                ((TextView) rootView.findViewById(R.id.open_cashier_btn)).setText(R.string.open_service);
            }
            rootView.findViewById(R.id.open_cashier_container).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams animationParams = rootView.findViewById(R.id.open_service_anim).getLayoutParams();
            // Width and height both take the cell height, keeping the animation square.
            animationParams.width = animationParams.height = FirebaseHelper.getCellHeight(getContext());
            bindOpenButton();
        } else {
            // hide the open cashier register panel
            rootView.findViewById(R.id.open_cashier_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.open_cashier_btn).setOnClickListener(null);
            // show the orders
            rootView.findViewById(R.id.orders_recyclerView).setVisibility(View.VISIBLE);
            if (ProMainActivity.databaseListeners.getOrdersListSize() <= 0)
                // show the message for the user
                rootView.findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
        }
    }

    private void onOpenServiceClicked(TextView openServiceBtn, View v) {
        AppHelpers.hideSoftKeyboard(Objects.requireNonNull(getActivity()));
        // The button is disabled for the whole flow; every failure path and the dialog's cancel
        // re-enable it.
        styleButton(openServiceBtn, false);
        if (report == null) {
            // there is no report yet and the cashier did not enter the starting fund yet
            String reportID = dbRef.push().getKey();
            if (!TextUtils.isEmpty(reportID)) {
                report = new ServiceReport(reportID);
                // Device time minus the stored offset; for example, device 1,000,500 minus 500
                // gives a start date of 1,000,000.
                report.setStartDate(System.currentTimeMillis() - ProMainActivity.lastUpdateTime);
                showCashAmountDialog(getActivity(), openServiceBtn);
            } else {
                styleButton(openServiceBtn, true);
                ((ProMainActivity) Objects.requireNonNull(getActivity())).showTopMessage(R.string.communication_error, R.color.yellow_message, 6000);
            }
        } else {
            showCashAmountDialog(getActivity(), openServiceBtn);
        }
    }

    public final void showCashAmountDialog(Activity activity, TextView openServiceBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams") View dialogView = View.inflate(getActivity(), R.layout.cash_amount_dialog_layout, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(activity.getString(R.string.open_service));
        TextView negativeMessage = dialogView.findViewById(R.id.negative_message);
        negativeMessage.setText(R.string.cancel);
        TextView positiveMessage = dialogView.findViewById(R.id.positive_message);
        positiveMessage.setText(R.string.confirm);
        TextInputLayout cashAmountInputLayout = dialogView.findViewById(R.id.cash_amount_input);
        try {
            cashAmountInputLayout.getEditText().setHint(activity.getResources().getString(R.string.amount_in_currency, ProMainActivity.storeProfile.getCurrency()));
        } catch (Exception ignore) {
        }
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        positiveMessage.setOnClickListener(v -> onCashAmountConfirmed(cashAmountInputLayout, openServiceBtn, alertDialog, activity, v));
        negativeMessage.setOnClickListener(v -> onCancelDialog(alertDialog, openServiceBtn, v));
        // Not cancelable, so only Cancel or Confirm closes it, and both paths restore or continue
        // the button's state.
        alertDialog.setCancelable(false);
        alertDialog.show();
        try {
            // Set after show(); for a 1080-pixel-wide screen the dialog becomes 648 pixels wide.
            alertDialog.getWindow().setLayout(Double.valueOf(FirebaseHelper.getScreenSize(activity).widthPixels * 0.6).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignore) {
        }
    }

    private void onCashAmountConfirmed(TextInputLayout cashAmountInputLayout, TextView openServiceBtn, AlertDialog alertDialog,
                                       Activity activity, View v) {
        String amount = AppHelpers.getTextFromInputLayout(cashAmountInputLayout);
        // Invalid text keeps the dialog open with an error; any exception after a valid check,
        // including one from parsing, dismisses it, re-enables the button and shows the
        // communication error.
        if (NumberUtils.isCreatable(amount)) {
            cashAmountInputLayout.setErrorEnabled(false);
            try {
                // The fund is added only when a cashier is connected, but the report is saved
                // either way.
                if (ProMainActivity.currentCashier != null) {
                    report.addStartingCashFund(ProMainActivity.currentCashier.getId(), Double.parseDouble(amount));
                }
                // save the service report
                saveServiceReport(openServiceBtn);
                alertDialog.dismiss();
            } catch (Exception ex) {
                alertDialog.dismiss();
                styleButton(openServiceBtn, true);
                ((ProMainActivity) Objects.requireNonNull(getActivity())).showTopMessage(R.string.communication_error, R.color.yellow_message, 6000);
            }
        } else {
            cashAmountInputLayout.setErrorEnabled(true);
            cashAmountInputLayout.setError(activity.getString(R.string.wrong_cash_amount));
        }
    }

    private void onCancelDialog(AlertDialog alertDialog, TextView openServiceBtn, View v) {
        alertDialog.dismiss();
        styleButton(openServiceBtn, true);
    }

    public final void saveServiceReport(TextView openServiceBtn) {
        try {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        } catch (Exception ignore) {
        }
        try {
            // initiate the report in the database in path stores_service_reports
            dbRef.child("stores_service_reports").child(ProMainActivity.storeId).child(report.getId())
                    .runTransaction(new SaveReportHandler(this, openServiceBtn));
        } catch (Exception ex) {
            // Reached if the transaction cannot even start, for example with no store id; the
            // button is re-enabled and an error is shown.
            FirebaseCrashlytics.getInstance().recordException(ex);
            styleButton(openServiceBtn, true);
            ((ProMainActivity) Objects.requireNonNull(getActivity())).showTopMessage(R.string.communication_error, R.color.yellow_message, 6000);
        }
    }

    public final void styleButton(TextView openServiceBtn, boolean state) {
        // False greys and disables the button to block repeated taps; true restores the brown
        // selector and enables it.
        if (state) {
            openServiceBtn.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.button_selector_brown));
        } else {
            openServiceBtn.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        openServiceBtn.setEnabled(state);
    }


    public final void setupOfflineSync() {
        if (dbRef == null)
            dbRef = FirebaseHelper.dbRef();
        // syncing the data in the integration offline mode
        try {
            // The database throws if persistence is enabled after it has already been used, which
            // the empty catch absorbs.
            dbRef.getDatabase().setPersistenceEnabled(true);
        } catch (Exception ignore) {
        }
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When the data is just cached locally, it will get synced with firebase as soon as an internet connection exists
                dbRef.runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        // Returns the data unchanged, so the commit writes back what the root
                        // already holds.
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
}
