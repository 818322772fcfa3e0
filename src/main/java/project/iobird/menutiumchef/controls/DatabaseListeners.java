/*
 * Keeps an in-memory list of one store's orders in step with the Firestore "orders" collection and
 * reports each change through an OrdersListener. loadAllOrdersPerPart fetches a first page of up
 * to 25 orders, newest first by created_at. loadMoreOrders pages on from the last document seen,
 * and a snapshot listener then streams later changes. requestOrdersFromDatabase and
 * loadOrdersAccordingToDate are other ways to fill the same list. Every result passes through
 * SnapshotProcessor, which builds Order objects on a background thread and then, on the main
 * thread, publishes them in static fields and runs the caller's Callable that merges them into
 * ordersList. Snapshot registrations are tracked under a single key in registrationMap and
 * detached by removeOrdersListener.
 */
package project.iobird.menutiumchef.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import app.auth.FirebaseHelper;
import app.auth.AppHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.models.Order;

public class DatabaseListeners {
    /**
     * Key under which the order snapshot registration is stored in registrationMap; both
     * snapshot-listening methods use it.
     */
    private final String TAG_ORDERS_LISTENER = "OListener";
    /**
     * The merged list handed to the listener, null until the first load or snapshot. The merge
     * callables change it in place, so an index passed to a callback refers to its state at that
     * moment.
     */
    private List<Order> ordersList;
    private Context context;
    private OrdersListener mOrdersListener;
    /**
     * Last document of the most recent page. loadMoreOrders starts after it, and a non-null value
     * together with a non-empty list tells loadAllOrdersPerPart that the first page is already
     * loaded.
     */
    private DocumentSnapshot lastLoadedOrder;
    /**
     * Paging query, built by loadAllOrdersPerPart and narrowed by each loadMoreOrders call, so
     * loadMoreOrders needs loadAllOrdersPerPart to have run first.
     */
    private Query query25Orders;
    private Map<String, Task<QuerySnapshot>> mFireStoreListeners = new HashMap<>();
    /**
     * Holds the active snapshot registration so that removeOrdersListener can detach it and
     * loadAllOrdersPerPart can tell whether one is already running.
     */
    private Map<String, ListenerRegistration> registrationMap = new HashMap<>();
    private FirebaseFirestore mFireStore;
    /**
     * Shared by every SnapshotProcessor. Each onPostExecute sets them to its own snapshot's lists
     * just before its callable reads them, on the main thread.
     */
    private static volatile List<DocumentChange> temporaryDocumentChanges;
    private static volatile List<Order> temporaryOrdersList;
    private static volatile List<Order> fullTemporaryOrdersList;

    public DatabaseListeners(Context context) {
        this.context = context;
        mFireStore = FirebaseFirestore.getInstance();
    }

    /**
     * Removes from ordersList each order that SnapshotProcessor converted but then dropped (a
     * received order with a delivery partner that has not accepted it), so an order that stops
     * qualifying leaves the list. Matching uses Order's equals through contains and indexOf. It
     * must run inside a callable, after onPostExecute has set the static lists.
     */
    private void checkOrdersThatArentAcceptedByPartner() {
        // n is the number of dropped orders. With 5 converted and 3 kept, n is 2 and the loop
        // returns once both are found.
        int n = fullTemporaryOrdersList.size() - temporaryOrdersList.size();
        if (n > 0) {
            for (Order order : fullTemporaryOrdersList) {
                if (!temporaryOrdersList.contains(order)) {
                    //this is the order that is not accepted by partner
                    //or other reason, then remove it (if it exists) - it will not be added to the ordersList
                    int i = ordersList.indexOf(order);
                    if (i > -1) {
                        ordersList.remove(i);
                        if (mOrdersListener != null)
                            mOrdersListener.onSingleOrderRemoved(i,order);
                    }

                    n--;
                    if (n <= 0) return;
                }
            }
        }
    }

    /**
     * Attaches a snapshot listener for orders of the store whose updated_at is after a start date,
     * and merges each batch of changes into ordersList. With no date, the start comes from
     * ProMainActivity.lastUpdateTime, which first has to be set from the Realtime Database
     * "timestamp" node.
     */
    private void listenToNewOrdersInRealTime(Date dateToStartAfter, String storeId) {
        // When there is neither a date nor a stored offset, the offset is fetched first and the
        // method calls itself again once it is known; no Firestore listener is attached in this
        // pass.
        if (dateToStartAfter == null && ProMainActivity.lastUpdateTime == 0) {
            FirebaseHelper.dbRef().child("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        long lastTimestamp = (long) dataSnapshot.getValue();
                        if (lastTimestamp > 0) {
                            // Stores local time minus the read value. If the read at local time
                            // 1,000,000 returns 999,400, the offset is 600, and a later start at
                            // local time 1,000,050 becomes 999,450. When the value is not
                            // positive, nothing retries.
                            ProMainActivity.lastUpdateTime = System.currentTimeMillis() - lastTimestamp;
                            listenToNewOrdersInRealTime(dateToStartAfter,storeId);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            // The server fills in its own current time for the "timestamp" node; the single-value
            // read above is registered before this write.
            FirebaseHelper.dbRef().child("timestamp").setValue(ServerValue.TIMESTAMP);
            return;
        }
        // The ascending updated_at order with startAfter means only orders updated after the start
        // instant are streamed, not the page already shown.
        Query query = mFireStore.collection("orders").
                whereEqualTo("store_id", storeId).
                orderBy("updated_at")
                .startAfter(dateToStartAfter != null ? dateToStartAfter : new Date
                        (System.currentTimeMillis() - ProMainActivity.lastUpdateTime));

        // put replaces any registration already stored under the same key in the map.
        registrationMap.put(TAG_ORDERS_LISTENER, query.addSnapshotListener((queryDocumentSnapshots, e) -> {
            // A snapshot with no document changes is ignored here, so an empty first result causes
            // no callback.
            if (queryDocumentSnapshots != null && queryDocumentSnapshots.getDocumentChanges().size() > 0) {
                if (ordersList == null)
                    ordersList = new ArrayList<>();
                new SnapshotProcessor(queryDocumentSnapshots, new Callable<Void>() {
                    @Override
                    public Void call() {
                        // Null lists mean conversion failed in SnapshotProcessor, and the batch is
                        // dropped.
                        if (temporaryDocumentChanges == null || temporaryOrdersList == null)
                            return null;
                        // Orders that fail the partner check are removed before the kept ones are
                        // merged, so their indexes are not mixed up with the loop below.
                        checkOrdersThatArentAcceptedByPartner();
                        for (int i = 0; i < temporaryOrdersList.size(); i++) {
                            Order changedOrder = temporaryOrdersList.get(i);
                            int index = ordersList.indexOf(changedOrder);
                            // A closed order is only ever removed, whatever the type of the
                            // change.
                            if (changedOrder.isClosed()) {
                                //determine if the order exists in our ordersList and remove it
                                if (index >= 0) {
                                    ordersList.remove(index);
                                    if (mOrdersListener != null)
                                        mOrdersListener.onSingleOrderRemoved(index, changedOrder);
                                }
                            } else {
                                // Change i belongs to order i because SnapshotProcessor fills
                                // keptChanges in step with orders.
                                switch (temporaryDocumentChanges.get(i).getType()) {
                                    case ADDED:
                                    case MODIFIED:
                                        // An order already in the list is replaced in place, so
                                        // its position does not move. The listener hears of it
                                        // only when isImportantDataChanged reports a difference
                                        // from the old copy.
                                        if (index >= 0) {
                                            //check if this order already exists in the list, remove it and insert this one
                                            if (mOrdersListener != null &&
                                                    ordersList.get(index).isImportantDataChanged(changedOrder)) {
                                                mOrdersListener.onSingleOrderUpdated(index, changedOrder);
                                            }
                                            ordersList.set(index, changedOrder);
                                        } else {
                                            //check first if ordersList is empty... in this case add the first order
                                            if (ordersList.isEmpty()) {
                                                ordersList.add(0, changedOrder);
                                                if (mOrdersListener != null)
                                                    mOrdersListener.onSingleOrderLoaded(changedOrder);
                                            } else {
                                                //find index that this order should be added
                                                for (int j = 0; j < ordersList.size(); j++) {
                                                    // The new order goes before the first entry for
                                                    // which compareTo returns exactly 1; other positive
                                                    // values do not count.
                                                    if (changedOrder.compareTo(ordersList.get(j)) == 1) {
                                                        //add to this index
                                                        ordersList.add(j, changedOrder);
                                                        if (mOrdersListener != null)
                                                            mOrdersListener.onOrderAddedToPosition(j, changedOrder);
                                                        break;
                                                    } else if (j == ordersList.size() - 1) { //order is the last, so add it last
                                                        ordersList.add(changedOrder);
                                                        if (mOrdersListener != null)
                                                            mOrdersListener.onSingleOrderLoaded(changedOrder);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case REMOVED:
                                        if (index >= 0) {
                                            ordersList.remove(index);
                                            if (mOrdersListener != null)
                                                mOrdersListener.onSingleOrderRemoved(index, changedOrder);
                                        }
                                        break;
                                }
                            }
                        }
                        return null;
                    }
                }).execute();
            }
        }));
    }

    /**
     * Returns a new list holding the same Order references, so callers can reorder or trim it
     * without touching ordersList; changing an Order still shows in both lists.
     */
    public List<Order> getOrdersList() {
        return new ArrayList<Order>() {{
            addAll(ordersList);
        }};
    }

    /**
     * Returns 0 before anything has been loaded, when ordersList is still null.
     */
    public int getOrdersListSize() {
        return ordersList != null ? ordersList.size() : 0;
    }

    /**
     * Loads the newest 25 orders of the store once and then keeps them current through
     * listenToNewOrdersInRealTime. A repeated call with a page already loaded re-sends the list
     * instead of querying again.
     */
    public void loadAllOrdersPerPart(String storeId) {
        // onNoOrdersFound and the early return happen only when a listener is set; with no
        // listener, execution goes on with the empty id.
        if (TextUtils.isEmpty(storeId)) {
            if (mOrdersListener != null) {
                mOrdersListener.onNoOrdersFound();
                return;
            }
        }
        // A page counts as loaded only when both the cursor and a non-empty list exist, so after
        // removeOrdersListener(true) the query runs again.
        if (lastLoadedOrder != null && ordersList != null && !ordersList.isEmpty()) {
            //orders have already been loaded... onOrdersLoaded is called as acknowledgment that the orders are loaded successfully
            if (mOrdersListener != null)
                mOrdersListener.onOrdersLoaded(ordersList);

            // A listener is started only when none is registered. It starts after the updated_at
            // of the head of the list, so already shown orders are not streamed again.
            if (registrationMap.get(TAG_ORDERS_LISTENER) == null){
                //do also, listen to every new order
                if (ordersList != null && !ordersList.isEmpty()) {
                    listenToNewOrdersInRealTime(AppHelpers.isListEmpty(ordersList) ?
                                    temporaryOrdersList.get(0).getUpdatedAt() : ordersList.get(0).getUpdatedAt(), storeId);
                } else {
                    listenToNewOrdersInRealTime(null, storeId);
                }
            }
            return;
        }
        //else, load the latest 25 orders of the store
        query25Orders = FirebaseFirestore.getInstance().collection("orders").
                whereEqualTo("store_id", storeId)
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(25L);
        query25Orders.get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // An empty page leaves the cursor null, which makes loadMoreOrders repeat
                        // the unnarrowed query.
                        lastLoadedOrder = !task.getResult().getDocuments().isEmpty() ? task.getResult()
                                .getDocuments().get(task.getResult().getDocuments().size() - 1) : null;
                        new SnapshotProcessor(task.getResult(), new Callable<Void>() {
                            @Override
                            public Void call() {
                                if (temporaryDocumentChanges != null && temporaryOrdersList != null) {
                                    // The list is rebuilt from scratch here, and closed orders are
                                    // left out.
                                    ordersList = new ArrayList<>();
                                    for (Order order : temporaryOrdersList) {
                                        if (!order.isClosed())
                                            ordersList.add(order);
                                    }
                                    if (mOrdersListener != null)
                                        mOrdersListener.onOrdersLoaded(ordersList);

                                    // The stream starts after created_at of the first kept order,
                                    // the newest of the page; with no kept orders it falls back to
                                    // the timestamp path.
                                    if (registrationMap.get(TAG_ORDERS_LISTENER) == null)
                                        //do also, listen to every new order, only if listener is null
                                        listenToNewOrdersInRealTime(temporaryOrdersList.isEmpty() ? null
                                                : temporaryOrdersList.get(0).getCreatedAt(), storeId);
                                } else {
                                    // When conversion failed, the stream is still started, using
                                    // the timestamp offset.
                                    listenToNewOrdersInRealTime(null, storeId);
                                }
                                return null;
                            }
                        }).execute();
                    } else {
                        //even if no orders were loaded, listen if there are any new
                        listenToNewOrdersInRealTime(null, storeId);
                    }
                });
    }

    /**
     * Loads the next page after lastLoadedOrder and appends its open orders to ordersList. It
     * needs loadAllOrdersPerPart to have set query25Orders and ordersList.
     */
    public void loadMoreOrders() {
        //specify the starting point in order to load more orders as requested from the user
        if (lastLoadedOrder != null) {
            // The stored query is replaced by one that starts after the previous page's last
            // document, so each call moves one page further.
            query25Orders = query25Orders.startAfter(lastLoadedOrder);
        }

        query25Orders.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The cursor moves only on a non-empty page; an empty or failed result
                        // reports onNoMoreOrders and leaves the query as it was.
                        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                            lastLoadedOrder = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);
                            new SnapshotProcessor(task.getResult(), new Callable<Void>() {
                                @Override
                                public Void call() {
                                    if (temporaryOrdersList != null) {
                                        List<Order> currentlyLoadedOrders = new ArrayList<Order>();
                                        for (Order order : temporaryOrdersList) {
                                            if (!order.isClosed()) {
                                                // Pages come newest-first, so appending keeps the
                                                // list in descending created_at order.
                                                ordersList.add(order);
                                                currentlyLoadedOrders.add(order);
                                            }
                                        }
                                        // When every order on the page is closed, no callback is
                                        // made at all, although the cursor has still moved.
                                        if (mOrdersListener != null && !currentlyLoadedOrders.isEmpty())
                                            mOrdersListener.onMoreOrdersLoaded(currentlyLoadedOrders);
                                    } else if (mOrdersListener != null)
                                        mOrdersListener.onNoMoreOrders();
                                    return null;
                                }
                            }).execute();
                        } else if (mOrdersListener != null) {
                            // A failed fetch is reported the same way as the end of the data.
                            mOrdersListener.onNoMoreOrders();
                        }
                    }
                });
    }

    /**
     * Both dates are inclusive. The result replaces ordersList. Closed orders are kept: the
     * reports that call this cover services that a closure has already closed.
     */
    public void loadOrdersAccordingToDate(String storeId, Date startDate, Date endDate) {
        // As in loadAllOrdersPerPart, the early return happens only when a listener is set.
        if (TextUtils.isEmpty(storeId)) {
            if (mOrdersListener != null) {
                mOrdersListener.onNoOrdersFound();
                return;
            }
        }
        mFireStore.collection("orders").
                whereEqualTo("store_id", storeId)
                .whereGreaterThanOrEqualTo("created_at", startDate)
                .whereLessThanOrEqualTo("created_at", endDate)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // An empty result or a failed task is reported as onNoOrdersFound.
                        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                            new SnapshotProcessor(task.getResult(), new Callable<Void>() {
                                @Override
                                public Void call() {
                                    if (temporaryOrdersList != null) {
                                        // The list is replaced wholesale. Orders dropped by the
                                        // partner check are left out, but closed orders stay.
                                        ordersList = new ArrayList<>(temporaryOrdersList);

                                        // If every order was dropped by the partner check, the
                                        // list becomes empty and no callback is made.
                                        if (mOrdersListener != null && !ordersList.isEmpty())
                                            mOrdersListener.onOrdersLoaded(ordersList);
                                    } else if (mOrdersListener != null) {
                                        mOrdersListener.onNoOrdersFound();
                                    }
                                    return null;
                                }
                            }).execute();
                        } else if (mOrdersListener != null) {
                            mOrdersListener.onNoOrdersFound();
                        }
                    }
                });
    }

    /**
     * Detaches the snapshot listener and can also forget the loaded data. The callback object is
     * cleared only when a registration existed.
     */
    public void removeOrdersListener(boolean resetData) {
        if (registrationMap.get(TAG_ORDERS_LISTENER) != null) {
            registrationMap.get(TAG_ORDERS_LISTENER).remove();
            registrationMap.remove(TAG_ORDERS_LISTENER);
            mOrdersListener = null;
        }
        // The list is cleared rather than set to null, and the cursor is reset, so the next
        // loadAllOrdersPerPart queries afresh.
        if (resetData) {
            if (ordersList != null)
                ordersList.clear();
            lastLoadedOrder = null;
        }
    }

    /**
     * Streams every order of the store created at or after lastUpdateTime, oldest first, and
     * chooses between one change at a time and a full reload for the listener.
     */
    public void requestOrdersFromDatabase(long lastUpdateTime,String storeId) {
        if (TextUtils.isEmpty(storeId)) {
            if (mOrdersListener != null) {
                mOrdersListener.onNoOrdersFound();
                return;
            }
        }
        try {
            Query query = FirebaseFirestore.getInstance().collection("orders").
                    whereEqualTo("store_id", storeId)
                    .whereGreaterThanOrEqualTo("created_at", new Date(lastUpdateTime))
                    .orderBy("created_at", Query.Direction.ASCENDING);

            // The registration is stored under the same key as the one from
            // listenToNewOrdersInRealTime, so removeOrdersListener detaches whichever was stored
            // last.
            registrationMap.put(TAG_ORDERS_LISTENER, query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                    if (queryDocumentSnapshots != null && queryDocumentSnapshots.getDocumentChanges().size() > 0) {
                        if (ordersList == null)
                            ordersList = new ArrayList<>();
                        new SnapshotProcessor(queryDocumentSnapshots, new Callable<Void>() {
                            @Override
                            public Void call() {
                                if (temporaryDocumentChanges == null || temporaryOrdersList == null)
                                    return null;
                                //true: each change is reported on its own; false: the whole list is reloaded
                                boolean flagNoDataChanged = true;
                                // Counts new orders and orders with important changes, stopping at
                                // 2; the byte is enough because only 0, 1, 2 or a value up to 127
                                // is ever stored.
                                byte howManyChangedOrders = 0;
                                // On a non-empty list, orders that are present and unchanged in
                                // important data are skipped. A second counted order sets the flag
                                // to false so that one full reload replaces many single callbacks.
                                if (!ordersList.isEmpty()) {
                                    checkOrdersThatArentAcceptedByPartner();
                                    for (Order order : temporaryOrdersList) {
                                        int index = ordersList.indexOf(order);
                                        //count new orders and orders with important changes
                                        if (index >= 0 && !ordersList.get(index).isImportantDataChanged(order))
                                            continue;
                                        howManyChangedOrders++;
                                        if (howManyChangedOrders > 1) {
                                            flagNoDataChanged = false;
                                            break;
                                        }
                                    }
                                } else {
                                    // On an empty list every order counts. The count is capped at
                                    // Byte.MAX_VALUE so that the cast cannot wrap: 200 orders give
                                    // 127, not -56, and any count over 1 turns on full reload.
                                    howManyChangedOrders = (byte) (temporaryOrdersList.size() == 1 ?
                                            1 : (temporaryOrdersList.size() > Byte.MAX_VALUE ? Byte.MAX_VALUE :
                                            temporaryOrdersList.size()));
                                    if (howManyChangedOrders > 1) {
                                        flagNoDataChanged = false;
                                    }
                                }

                                // Zero counted orders, for example only unchanged modifications,
                                // report onNoUpdatesFound and leave the list as it is.
                                if (howManyChangedOrders > 0) {
                                    Order onlyChangedOrder = null;
                                    int changedOrderIndex = -1;
                                    for (int i = 0; i < temporaryOrdersList.size(); i++) {
                                        Order changedOrder = temporaryOrdersList.get(i);
                                        int index = ordersList.indexOf(changedOrder);
                                        // Removal of a closed order is always reported at once,
                                        // even in full-reload mode.
                                        if (changedOrder.isClosed()) {
                                            //determine if the order exists in our ordersList and remove it
                                            if (index >= 0) {
                                                ordersList.remove(index);
                                                if (mOrdersListener != null)
                                                    mOrdersListener.onSingleOrderRemoved(index, changedOrder);
                                            }
                                        } else {
                                            switch (temporaryDocumentChanges.get(i).getType()) {
                                                case ADDED:
                                                case MODIFIED:
                                                    if (index >= 0) {
                                                        //check if this order already exists in the list, remove it and insert this one
                                                        if (ordersList.get(index).isImportantDataChanged(changedOrder) &&
                                                                flagNoDataChanged) {
                                                            onlyChangedOrder = new Order(changedOrder);
                                                            changedOrderIndex = index;
                                                        }
                                                        ordersList.set(index, changedOrder);
                                                    } else {
                                                        //check first if ordersList is empty... in this case add the first order
                                                        if (ordersList.isEmpty()) {
                                                            ordersList.add(0, changedOrder);
                                                            // In full-reload mode the insertion is silent,
                                                            // because onOrdersLoaded after the loop delivers the
                                                            // whole list.
                                                            if (flagNoDataChanged && mOrdersListener != null)
                                                                mOrdersListener.onSingleOrderLoaded(changedOrder);
                                                        } else {
                                                            //find index that this order should be added
                                                            for (int j = 0; j < ordersList.size(); j++) {
                                                                if (changedOrder.compareTo(ordersList.get(j)) == 1) {
                                                                    //add to this index
                                                                    ordersList.add(j, changedOrder);
                                                                    if (flagNoDataChanged && mOrdersListener != null)
                                                                        mOrdersListener.onOrderAddedToPosition(j, changedOrder);
                                                                    break;
                                                                } else if (j == ordersList.size() - 1) { //order is the last, so add it last
                                                                    ordersList.add(changedOrder);
                                                                    if (flagNoDataChanged && mOrdersListener != null)
                                                                        mOrdersListener.onSingleOrderLoaded(changedOrder);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case REMOVED:
                                                    if (index >= 0) {
                                                        ordersList.remove(index);
                                                        if (flagNoDataChanged && mOrdersListener != null)
                                                            mOrdersListener.onSingleOrderRemoved(index, changedOrder);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    // At most one update is remembered, and later ones overwrite
                                    // earlier ones. If none was, full-reload mode sends the whole
                                    // list.
                                    if (changedOrderIndex > -1 && mOrdersListener != null) {
                                        //this means one of the updated orders have had important data modified
                                        mOrdersListener.onSingleOrderUpdated(changedOrderIndex, onlyChangedOrder);
                                    } else if (!flagNoDataChanged && mOrdersListener != null)
                                        mOrdersListener.onOrdersLoaded(ordersList);
                                } else if (mOrdersListener != null)
                                    mOrdersListener.onNoUpdatesFound();
                                return null;
                            }
                        }).execute();
                    } else { //no changes found
                        // A snapshot with no changes, such as an empty first result, reports
                        // onNoOrdersFound only while nothing is loaded.
                        if (getOrdersListSize() == 0 && mOrdersListener != null)
                            mOrdersListener.onNoOrdersFound();
                    }
                }
            }));
        } catch (Exception e) {
            // Errors while building or attaching the query are only logged and recorded, and no
            // callback reaches the listener.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The listener may be null; every callback site checks for that.
     */
    public void setOrdersListener(OrdersListener listener) {
        this.mOrdersListener = listener;
    }

    /**
     * Callbacks for changes to ordersList. An index is the order's position in ordersList at the
     * moment of the change, and for removals it is the position before removal. The callbacks
     * reached through SnapshotProcessor run in onPostExecute on the main thread.
     */
    public interface OrdersListener {
        void onNoOrdersFound();

        void onOrdersLoaded(List<Order> orders);

        void onSingleOrderLoaded(Order order);

        void onNoUpdatesFound();

        void onSingleOrderRemoved(int index, Order order);

        void onOrderAddedToPosition(int index, Order order);

        void onMoreOrdersLoaded(List<Order> newOrders);

        void onNoMoreOrders();

        void onSingleOrderUpdated(int position,Order order);
    }

    /**
     * Converts a QuerySnapshot's document changes into Order objects off the main thread, then
     * publishes them through the outer class's static fields and runs the given callable. Each
     * instance is run once through execute().
     */
    public static class SnapshotProcessor extends AsyncTask<Object, Void, Boolean> {
        private QuerySnapshot querySnapshot;
        private Callable<Void> callable;
        private List<DocumentChange> changes, keptChanges;
        private List<Order> orders, fullOrders;

        public SnapshotProcessor(QuerySnapshot querySnapshot, Callable<Void> callable) {
            this.querySnapshot = querySnapshot;
            this.callable = callable;
        }

        /**
         * Builds three lists: fullOrders holds every converted change, and orders and keptChanges
         * hold those that pass the partner check. Always returns true, so onPostExecute runs the
         * callable even after a failure.
         */
        @Override
        public final Boolean doInBackground(Object... params) {
            try {
                // If the change list cannot be read, every list stays null and the callables treat
                // the batch as empty.
                changes = querySnapshot.getDocumentChanges();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                changes = null;
            }
            try {
                if (changes != null) {
                    orders = new ArrayList<>();
                    fullOrders = new ArrayList<>();
                    keptChanges = new ArrayList<>();
                    for (DocumentChange dc : changes) {
                        Order order = dc.getDocument().toObject(Order.class);
                        fullOrders.add(order);
                        try {
                            // An order is dropped when its status is "received", its delivery
                            // partner id is not empty and its acceptedByPartner is explicitly
                            // false. With four changes and one such order, orders holds 3 and
                            // fullOrders 4.
                            if (order.getStatus().equals("received")) {
                                if (!TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                                    if (order.getAcceptedByPartner() != null && !order.getAcceptedByPartner()) {
                                        continue;
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                        // An exception in the check above, such as a null status, is ignored and
                        // the order is kept.
                        orders.add(order);
                        // Kept in step with orders, so change i belongs to order i.
                        keptChanges.add(dc);
                    }
                } else
                    orders = null;

            } catch (Exception e) {
                // A conversion failure leaves orders null, which every callable
                // treats as "no data".
                orders = null;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }

        /**
         * Runs on the main thread, where the static fields are set right before the callable reads
         * them, so no two callables see each other's lists.
         */
        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                try {
                    temporaryDocumentChanges = keptChanges;
                    temporaryOrdersList = orders;
                    fullTemporaryOrdersList = fullOrders;
                    callable.call();
                } catch (Exception e) {
                    // A failure inside the callable is logged and recorded, and the caller gets no
                    // further callback.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
