/*
 * Produces the end-of-service reports for the current store: a Z report that closes the newest
 * open service, an X report that sums up that service while leaving it open, and a reprint of a
 * report passed in. Each path starts with a confirmation dialog or a direct call. It finds the
 * newest service report in the Realtime Database, loads the orders and then the order tickets
 * between its start and closure times, and waits for the shared category list if that list is
 * empty. The loaded data fills a copy of the report with per-cashier and per-product breakdowns,
 * and a background task sends that copy to the printer whose IP is kept in preferences. The steps
 * share fields, so mServiceReport, mOrdersList and ordersTicketsMap must be filled in that order
 * before calculateOrdersIncome runs, and the printer sends its result back through onPtrReceive.
 */
package project.iobird.menutiumchef.controls;

import static project.iobird.menutiumchef.ProMainActivity.currentCashier;
import static project.iobird.menutiumchef.ProMainActivity.drawerCategories;
import static project.iobird.menutiumchef.ProMainActivity.lastUpdateTime;
import static project.iobird.menutiumchef.ProMainActivity.preferences;
import static project.iobird.menutiumchef.ProMainActivity.storeId;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import app.auth.FirebaseHelper;
import app.auth.AppHelpers;
import app.auth.XReportCheckTask;
import app.auth.ServiceClosureCheckTask;
import app.auth.ReportPrintingTask;
import app.cart.model.TicketSummary;
import app.cart.model.OrderTicket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.ProductStatistic;
import project.iobird.menutiumchef.models.ResponsibleStaffMember;
import project.iobird.menutiumchef.models.ServiceReport;
import project.iobird.menutiumchef.printer.ReportPrintUtils;

/**
 * Serves as the printer's ReceiveListener, so the result of every ReportPrintTask started here
 * arrives in onPtrReceive on this same instance. Each run overwrites the report, order, ticket and
 * statistics fields.
 */
public class ServiceReportsUtils implements ReceiveListener {
    /**
     * Used as the Android context and, through casts, as ProMainActivity for the progress bar,
     * categories and messages; each of those casts sits inside a try block.
     */
    private Activity mActivity;
    /**
     * Set true only by performServiceClosure. When true, calculateOrdersIncome hides the indicator
     * and asks before printing instead of printing at once.
     */
    private boolean askUserBeforePrinting;
    private DatabaseReference mDatabase;
    private ReportPrintUtils mReportPrintUtils;
    /**
     * The task started last; createReportPrintingThread cancels it before starting a new one.
     */
    private ReportPrintTask mReportPrintThread;
    /**
     * Orders from the date-range load. onOrdersLoaded replaces it with a new list, and
     * calculateOrdersIncome reads it.
     */
    private List<Order> mOrdersList;
    /**
     * The report being closed, summarized or reprinted. Its start and closure times bound both the
     * order query and the ticket query.
     */
    private ServiceReport mServiceReport;
    /**
     * Tickets keyed by order id. calculateCashierIncome checks these first to credit the staff
     * member who printed an order's ticket.
     */
    private Map<String, OrderTicket> ordersTicketsMap;
    /**
     * Kept as a field because getCategories takes no listener argument and reports its result
     * through this one.
     */
    private CategoriesDownloadListener onCategoriesDownloadListener;
    /**
     * A copy of mServiceReport that receives the totals and breakdowns, so the loaded report keeps
     * its stored values. This copy is the one that gets a title and is printed.
     */
    private ServiceReport tempServiceReport;
    /**
     * Cashier id mapped to that cashier's summary. It is cleared at the start of each calculation,
     * so a second run on this instance does not add to the first run's totals.
     */
    private Map<String, TicketSummary> cashiersStatisticsMap = new HashMap<>();
    /**
     * Chooses between the Z and X titles in createReportPrintingThread.
     */
    private boolean isZReport = true;

    /**
     * Category id mapped to a map of product id to statistic. calculateProductsIncome builds it,
     * and it is cleared together with the cashier map.
     */
    private Map<String, Map<String, ProductStatistic>> productsStatisticsMap = new HashMap<>();

    public ServiceReportsUtils(Activity activity) {
        // getting the context
        mActivity = activity;

        // Fields start null in a new instance, so this test always passes and the root reference
        // always comes from FirebaseHelper.
        if (mDatabase == null)
            mDatabase = FirebaseHelper.dbRef();
    }

    /**
     * Shows the indicator before the asynchronous lookup. The failure branches of
     * checkRestaurantServiceOpen hide it again.
     */
    private Void serviceClosureCheckStep() {
        // Checking if the restaurant service is already open
        displayLoading(true);
        checkRestaurantServiceOpen();

        return null;
    }

    private Void xReportCheckStep() {
        // Checking if the restaurant service is already open
        displayLoading(true);
        checkRestaurantServiceForXReport();

        return null;
    }

    private Void reportPrintingStep() {
        // Creating print thread to execute in background
        createReportPrintingThread();

        return null;
    }

    // Method to display closure confirmation dialog
    public void performServiceClosure() {
        // A Z report asks twice: once here before closing, and once before printing, because
        // askUserBeforePrinting is true.
        isZReport = true;
        askUserBeforePrinting = true;
        // The task object is built on this instance, so the confirmed action can come back to it.
        AppHelpers.createConfirmationDialog(mActivity, R.string.confirm_service_closure, new ServiceClosureCheckTask(this), 0, 0);
    }

    // Method to display X report confirmation dialog
    public void printXReport() {
        // An X report prints as soon as its data is ready, with no second dialog, and gets the
        // report_x title.
        isZReport = false;
        askUserBeforePrinting = false;

        AppHelpers.createConfirmationDialog(mActivity, R.string.confirm_printing_x_report, new XReportCheckTask(this), 0, 0);
    }

    // Checking if the restaurant service is already open
    private void checkRestaurantServiceOpen() {
        // Sorts the store's service reports by start_date and keeps only the last one. The newest
        // service is therefore the one checked, and the loop below runs at most once.
        mDatabase.child("stores_service_reports").child(storeId).orderByChild("start_date").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    try {
                        // Firebase returns query results as a map keyed by node id, even when
                        // there is only one result.
                        Map<String, ServiceReport> mServiceReports = snapshot.getValue(new GenericTypeIndicator<Map<String, ServiceReport>>() {
                        });

                        if (mServiceReports != null) {
                            for (String id : mServiceReports.keySet()) {
                                mServiceReport = mServiceReports.get(id);

                                // A null entry, or one whose cash report is already closed, means
                                // there is nothing to close. The user is warned and the flow stops
                                // here.
                                if (mServiceReport == null || mServiceReport.isCashReportClosed()) {
                                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_report_to_close), null);
                                    displayLoading(false);
                                } else {
                                    // The node key is not part of the stored value, so it is
                                    // copied in before saveServiceClosureDate writes the report
                                    // back under that same id.
                                    mServiceReport.setId(id);
                                    saveServiceClosureDate();
                                }
                            }
                        } else {
                            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_report_to_close), null);
                            displayLoading(false);
                        }
                    } catch (Exception ex) {
                        // Catches failures from parsing and from the closure save that starts
                        // above, records them, and shows a closing error.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.excep_title), mActivity.getResources().getString(R.string.err_closing_service), null);
                        displayLoading(false);
                    }
                } else {
                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_report_to_close), null);
                    displayLoading(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read only hides the indicator and shows no popup.
                displayLoading(false);
            }
        });
    }


    // Called once the user confirmed the service closure
    public Void runServiceClosureCheck() {
        serviceClosureCheckStep();

        return null;
    }

    // Called once the user confirmed the X report printing
    public Void runXReportCheck() {
        xReportCheckStep();

        return null;
    }

    // Called once the user confirmed the printing of the created report
    public Void runReportPrintingThread() {
        reportPrintingStep();

        return null;
    }

    // Checking if the restaurant service is already open
    private void checkRestaurantServiceForXReport() {
        // Runs the same lookup as the closure check, but on success the service stays open. The
        // closure date below is set only on the in-memory report and is not written back, so it
        // only marks the end of the X report's time window.
        mDatabase.child("stores_service_reports").child(storeId).orderByChild("start_date").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    try {
                        Map<String, ServiceReport> mServiceReports = snapshot.getValue(new GenericTypeIndicator<Map<String, ServiceReport>>() {
                        });

                        if (mServiceReports != null) {
                            for (String id : mServiceReports.keySet()) {
                                mServiceReport = mServiceReports.get(id);

                                // A closed or missing newest report means no service is running,
                                // so there is nothing to summarize.
                                if (mServiceReport == null || mServiceReport.isCashReportClosed()) {
                                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_open_service), null);
                                    displayLoading(false);
                                } else {
                                    mServiceReport.setId(id);
                                    // The end time is the device time minus lastUpdateTime. For
                                    // example, with a clock of 50,000 ms and lastUpdateTime of
                                    // 2,000, the window ends at 48,000.
                                    mServiceReport.setClosureDate(System.currentTimeMillis() - lastUpdateTime);

                                    // Only an admin cashier is recorded as the one who made the
                                    // closure. Otherwise the field keeps whatever value the report
                                    // already had.
                                    if (currentCashier != null && currentCashier.isAdmin())
                                        mServiceReport.setClosureMadeBy(new ResponsibleStaffMember(true));

                                    // Getting all orders received during this service !
                                    getAllReceivedOrdersDuringThisService((Long) mServiceReport.getStartDate(), (Long) mServiceReport.getClosureDate(), false);
                                }
                            }
                        } else {
                            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_open_service), null);
                            displayLoading(false);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.excep_title), mActivity.getResources().getString(R.string.err_no_open_service), null);
                        displayLoading(false);
                    }
                } else {
                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_open_service), null);
                    displayLoading(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Unlike the closure check, a cancelled read here also shows a communication
                // error.
                AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.communication_error), null);
                displayLoading(false);
            }
        });
    }

    // Saving the closure date of the service report in the Database
    private void saveServiceClosureDate() {

        try {
            // Uses the same time arithmetic as the X report. Here the result is saved, which is
            // what marks the service as closed.
            mServiceReport.setClosureDate(System.currentTimeMillis() - lastUpdateTime);

            if (currentCashier != null && currentCashier.isAdmin())
                mServiceReport.setClosureMadeBy(new ResponsibleStaffMember(true));

            // Writes the whole report node with its new closure date and closer. Loading orders
            // and closing orders happen only after this write succeeds.
            mDatabase.child("stores_service_reports").child(storeId).child(mServiceReport.getId()).setValue(mServiceReport).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // isReportReadyForCalculations decides whether statistics are built.
                    // confirmClosure true makes an empty order range show as a finished closure
                    // rather than an error.
                    if (mServiceReport.isReportReadyForCalculations()) {
                        // Getting all orders received during this service !
                        getAllReceivedOrdersDuringThisService((Long) mServiceReport.getStartDate(), (Long) mServiceReport.getClosureDate(), true);
                    }
                    else {
                        AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_unprintable_report), null);
                        displayLoading(false);
                    }

                    // Runs after every successful save, whether or not the report could be
                    // calculated, so orders are marked closed even when the printout is refused.
                    closeOrdersReceivedDuringThisService();
                }
                else {
                    // The save failed, so nothing later in the closure runs: no orders are loaded
                    // and none are marked closed.
                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_closing_service), null);
                    displayLoading(false);
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.excep_title), mActivity.getResources().getString(R.string.err_closing_service), null);
            displayLoading(false);
        }
    }

    // Method to close all orders that were marked as received during
    // the on going restaurant service
    private void closeOrdersReceivedDuringThisService() {
        // Firestore query for this store's orders created between the service start and the
        // current time. The upper bound is the current time, not the closure date that was just
        // saved.
        FirebaseFirestore.getInstance()
                .collection("orders")
                .whereEqualTo("store_id", storeId)
                .whereGreaterThanOrEqualTo("created_at", new Date((Long) mServiceReport.getStartDate()))
                .whereLessThanOrEqualTo("created_at", new Date()).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A failed or empty query ends here without a popup or a retry.
                        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                            List<Order> ordersList = task.getResult().toObjects(Order.class);
                            if (ordersList != null) {
                                Map<String, Object> timeUpdates;
                                // One timestamp, shifted by lastUpdateTime like the closure date,
                                // is used for every order updated in this pass.
                                long updateDate = System.currentTimeMillis() - lastUpdateTime;

                                // Each order gets its own update call. No listener is attached, so
                                // a failed update is not reported.
                                for (Order order : ordersList) {
                                    // A new map is built for each order, so each update call has
                                    // its own map.
                                    timeUpdates = new HashMap<>();
                                    timeUpdates.put("updated_at", new Date(updateDate));
                                    timeUpdates.put("closed", true);

                                    FirebaseFirestore.getInstance()
                                            .collection("orders")
                                            .document(order.getOrderId())
                                            .update(timeUpdates);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reprints a stored report using its own dates. It asks nothing before printing and gives the
     * printout the Z title.
     */
    public void printServiceReport(ServiceReport serviceReport) {
        isZReport = true;
        mServiceReport = serviceReport;
        askUserBeforePrinting = false;

        // A report that is not ready for calculations gets a warning. Otherwise orders load with
        // confirmClosure true, so an empty range shows as finished.
        if (mServiceReport.isReportReadyForCalculations()) {
            // Getting all orders received during this service !
            getAllReceivedOrdersDuringThisService((Long) mServiceReport.getStartDate(), (Long) mServiceReport.getClosureDate(), true);
        }
        else {
            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_unprintable_report), null);
            displayLoading(false);
        }
    }

    // Method to get all ORDERS RECEIVED during this restaurant service
    private void getAllReceivedOrdersDuringThisService(long startDateMillis, long endDateMillis, boolean confirmClosure) {
        // A listeners object of its own, so the orders screen's shared one keeps its live
        // listener and its list while the report loads.
        DatabaseListeners databaseListeners = new DatabaseListeners(mActivity);

        // Only onOrdersLoaded and onNoOrdersFound do anything. The other callbacks are empty, so
        // live additions, updates, removals and later pages do not change the report.
        databaseListeners.setOrdersListener(new DatabaseListeners.OrdersListener() {
            @Override
            public void onSingleOrderLoaded(Order item) {
            }

            @Override
            public void onOrdersLoaded(List<Order> orderList) {
                // Starts empty on each run, as the reports list reuses this instance for every
                // reprint. Only the batch passed to onOrdersLoaded is counted, because
                // onMoreOrdersLoaded ignores its list.
                mOrdersList = new ArrayList<>();
                mOrdersList.addAll(orderList);

                // Continues the chain. Tickets are fetched only after the orders arrive, and
                // calculateOrdersIncome needs both.
                getAllPrintedOrdersTicketsDuringThisService();
            }

            @Override
            public void onOrderAddedToPosition(int position, Order item) {
            }

            @Override
            public void onSingleOrderUpdated(int position, Order item) {
            }

            @Override
            public void onSingleOrderRemoved(int position, Order item) {
            }

            @Override
            public void onMoreOrdersLoaded(List<Order> orderList) {
            }

            @Override
            public void onNoMoreOrders() {
            }

            @Override
            public void onNoOrdersFound() {
                // confirmClosure true means the service was already closed and saved, so an empty
                // range is a finished result. For an X report, an empty range leaves nothing to
                // print and is shown as an error.
                if (confirmClosure)
                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.finished), mActivity.getResources().getString(R.string.closed_report_but_no_orders), null);
                else {
                    AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.err_no_orders_to_create_report), null);
                }

                displayLoading(false);
            }

            @Override
            public void onNoUpdatesFound() {
            }
        });

        // Starts the load with the report's start and closure times converted to Date.
        databaseListeners.loadOrdersAccordingToDate(storeId, new Date(startDateMillis), new Date(endDateMillis));
    }

    // Method to get all ORDERS TICKETS matching the ORDERS RECEIVED during this restaurant service
    private void getAllPrintedOrdersTicketsDuringThisService() {
        // Getting all orders tickets with start and end date interval
        mDatabase.child("orders_tickets").orderByChild("created_at").startAt((Long) mServiceReport.getStartDate()).endAt((Long) mServiceReport.getClosureDate()).addListenerForSingleValueEvent(new ValueEventListener() {
            // Tickets come from orders_tickets, ordered by created_at and limited to the report's
            // start and closure times. Firebase startAt and endAt include both ends.
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    try {
                        // A parse failure is ignored and leaves ordersTicketsMap as it was. An
                        // empty snapshot sets it to an empty map.
                        ordersTicketsMap = snapshot.getValue(new GenericTypeIndicator<Map<String, OrderTicket>>() {
                        });
                    } catch (Exception ignored) { }
                }
                else
                    ordersTicketsMap = new HashMap<>();

                // drawerCategories is the shared static category map. When it is null, the
                // calculation waits for a download; otherwise it runs right away.
                if (drawerCategories == null) {
                    // Either callback ends the wait. On success the downloaded list argument is
                    // not read; the callback only starts the calculation.
                    onCategoriesDownloadListener = new CategoriesDownloadListener() {
                        @Override
                        public void onDownloadComplete(List<DrawerItemCategory> categoriesList) {
                            // Processing all the data together
                            calculateOrdersIncome();
                        }

                        @Override
                        public void onDownloadFailed() {
                            // User display enlightenment
                            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.no_categories_found_for_report), null);
                            displayLoading(false);
                        }
                    };

                    // Inside ProMainActivity, the download goes through that activity's
                    // loadCategories with this listener set on it. Any other activity uses
                    // getCategories.
                    if (mActivity instanceof ProMainActivity) {
                        ((ProMainActivity) mActivity).setCategoriesDownloadListener(onCategoriesDownloadListener);
                        ((ProMainActivity) mActivity).loadCategories();
                    } else
                        getCategories();
                } else
                    calculateOrdersIncome();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    // Method to calculate all statistics and report data from orders and cashiers statistics
    private void calculateOrdersIncome() {
        try {
            // Copying keeps the calculation off mServiceReport, so each recalculation starts again
            // from the stored values.
            tempServiceReport = new ServiceReport(mServiceReport);
            cashiersStatisticsMap.clear();
            productsStatisticsMap.clear();

            // The ticket count set after this loop uses the full list size, so null and returned
            // orders count as tickets but add nothing to the totals. For example, 10 orders with 2
            // returned give a count of 10 but totals from 8.
            for (Order order : mOrdersList) {
                // Null orders and returned orders are left out of the cashier, product and total
                // figures.
                if (order != null && !order.getStatus().equals("returned")) {

                    // Calculate cashier performance stats
                    if (order.getProcessedBy() != null || order.getValidatedBy() != null || order.getCanceledBy() != null)
                        calculateCashierIncome(order);

                    // Calculate products stats
                    calculateProductsIncome(order);

                    // Calculate the totals!
                    tempServiceReport.calculateDiscountAndLoyalty(order);
                }
            }

            // Setting the count of tickets received during this service
            tempServiceReport.setTicketsCount(mOrdersList.size());

            // Saving the list of statistics for cashiers that worked on this service
            tempServiceReport.setBreakdownByCashier(cashiersStatisticsMap);

            // Saving the list of statistics for all the products sold for this service
            tempServiceReport.setBreakdownByProduct(productsStatisticsMap);

            // True only on the closure path.
            if (askUserBeforePrinting) {
                // Opening print dialog; the print task shows the indicator again if confirmed
                displayLoading(false);
                // The confirmed task leads to createReportPrintingThread, which prints the
                // tempServiceReport built above. Another calculation on this instance before the
                // user answers would replace that report.
                AppHelpers.createConfirmationDialog(mActivity, R.string.print_created_report, new ReportPrintingTask(this), 0, 0);
            }
            else
                createReportPrintingThread();
        }
        catch (Exception ex) {
            // Any error during the calculation stops the report: nothing is printed, and the
            // indicator is hidden.
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.excep_title), mActivity.getResources().getString(R.string.error_creating_report), null);
            displayLoading(false);
        }
    }

    // Method to create cashier performance statistics
    private void calculateCashierIncome(Order order) {
        // Credits each order to one cashier, in this order: the staff member who printed its
        // ticket, then the canceller of a canceled order, then the validator, then whoever
        // processed it. For example, an order with no ticket, status "canceled", canceledBy A and
        // validatedBy B counts for A; with any other status it counts for B.
        try {
            // cashierID stays null when no source applies, and the order is then credited to no
            // one.
            String cashierID = null, cashierName;

            // First checking the order tickets for cashier info
            if (ordersTicketsMap.get(order.getOrderId()) != null && ordersTicketsMap.get(order.getOrderId()).getPrintedBy() != null) {
                // Cashier info for data collecting
                cashierID = ordersTicketsMap.get(order.getOrderId()).getPrintedBy().getId();

                // Checking if this cashier is already in the statistics map
                if (cashiersStatisticsMap.get(cashierID) == null) {
                    // The name comes from the first order seen for this id. Later orders with the
                    // same id add to that existing summary.
                    cashierName = ordersTicketsMap.get(order.getOrderId()).getPrintedBy().getName();
                    cashiersStatisticsMap.put(cashierID, new TicketSummary(cashierID, cashierName));
                }
            } else if (order.getProcessedBy() != null || order.getValidatedBy() != null || order.getCanceledBy() != null) {
                // If no order ticket found, go look for the info in the Order object
                if (order.getStatus().equals("canceled") && order.getCanceledBy() != null) {
                    // Cashier info for data collecting
                    cashierID = order.getCanceledBy().getId();

                    // Checking if this cashier is already in the statistics map
                    if (cashiersStatisticsMap.get(cashierID) == null) {
                        cashierName = order.getCanceledBy().getName();
                        cashiersStatisticsMap.put(cashierID, new TicketSummary(cashierID, cashierName));
                    }
                } else {
                    // Cashier info for data collecting
                    cashierID = order.getValidatedBy() != null ? order.getValidatedBy().getId() : order.getProcessedBy().getId();

                    // Checking if this cashier is already in the statistics map
                    if (cashiersStatisticsMap.get(cashierID) == null) {
                        // Follows the same order as the id above, so the validator's name is used
                        // ahead of the processor's.
                        cashierName = order.getValidatedBy() != null ? order.getValidatedBy().getName() : order.getProcessedBy().getName();
                        cashiersStatisticsMap.put(cashierID, new TicketSummary(cashierID, cashierName));
                    }
                }
            }

            // Registering data for the current order
            if (cashierID != null)
                cashiersStatisticsMap.get(cashierID).countThisOrder(order);

        } catch (Exception ex) {
            // A failure skips this order for cashier figures only. The caller still counts its
            // products and totals.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    // Method to generate product category statistics
    private void calculateProductsIncome(Order order) {
        // generateMealsList runs first so that getMyMealsList holds this order's meals. Each meal
        // is then added under its category and product. For example, two orders that each contain
        // product P in category C: the first creates the entry for C with P in it, and the second
        // calls addProductStatistic on that same entry.
        try {
            order.generateMealsList();

            if (order.getMyMealsList() != null && order.getMyMealsList().size() > 0) {
                for (Meal meal : order.getMyMealsList()) {
                    // Checking if the category doesn't exist in the initial map
                    if (productsStatisticsMap.get(meal.getCategoryID()) == null) {
                        // Initializing the category map and product map with the initial order data
                        Map<String, ProductStatistic> tempMap = new HashMap<String, ProductStatistic>() {{
                            // Double-brace initialization builds this one-entry map as an
                            // anonymous HashMap subclass.
                            put(meal.getProductId(), new ProductStatistic(order.getStatus(), meal));
                        }};

                        // Putting the newly created map in the stats map
                        productsStatisticsMap.put(meal.getCategoryID(), tempMap);
                    } else {
                        // Checking if the product map doesn't exist in the initial category map
                        if (productsStatisticsMap.get(meal.getCategoryID()).get(meal.getProductId()) == null) {
                            // We only have to add the new product map
                            productsStatisticsMap.get(meal.getCategoryID()).put(meal.getProductId(), new ProductStatistic(order.getStatus(), meal));
                        } else {
                            // Adding the product number to the statistics object
                            productsStatisticsMap.get(meal.getCategoryID()).get(meal.getProductId()).addProductStatistic(order.getStatus(), meal);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // On failure, products already added from this order stay counted, and the rest of its
            // meals are skipped.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Loads categories when the activity is not ProMainActivity. It fills the shared static
     * drawerCategories, so later reports skip the download, and then reports through
     * onCategoriesDownloadListener.
     */
    private void getCategories() {
        mDatabase.child("stores_categories").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        List<DrawerItemCategory> categoriesList = new ArrayList<>();

                        // Assigns the static field directly, so any other code reading
                        // drawerCategories sees this result too.
                        drawerCategories = snapshot.getValue(new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {
                        });

                        if (drawerCategories != null) {
                            // Each category prepares its products with fillList and receives its
                            // key as its id. The list is then sorted by the categories' natural
                            // order.
                            for (String id : drawerCategories.keySet()) {
                                // Preparing navigation menu products
                                drawerCategories.get(id).fillList();

                                // Saving the id in the category itself for orders management and updates
                                drawerCategories.get(id).setId(id);

                                categoriesList.add(drawerCategories.get(id));
                            }

                            // We sort categories
                            Collections.sort(categoriesList);
                        }

                        if (onCategoriesDownloadListener != null)
                            onCategoriesDownloadListener.onDownloadComplete(categoriesList);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        if (onCategoriesDownloadListener != null)
                            onCategoriesDownloadListener.onDownloadFailed();
                    }
                } else {
                    // A missing categories node counts as a failure, which shows the no-categories
                    // popup and stops the report.
                    if (onCategoriesDownloadListener != null)
                        onCategoriesDownloadListener.onDownloadFailed();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (onCategoriesDownloadListener != null)
                    onCategoriesDownloadListener.onDownloadFailed();
            }
        });
    }

    // Showing or hiding the loading indicator of the main activity
    private void displayLoading(boolean show) {
        // The cast throws for any activity that is not ProMainActivity. The exception is caught,
        // so showing or hiding the indicator then does nothing.
        try {
            if (show)
                ((ProMainActivity) mActivity).showProgressBar(true);
            else
                ((ProMainActivity) mActivity).showProgressBar(false);
        } catch (Exception ignored) {
        }
    }

    // Method to create print thread and execute background task
    private void createReportPrintingThread() {
        // Creating print utils object
        if (mReportPrintUtils == null)
            mReportPrintUtils = new ReportPrintUtils(mActivity, preferences.getString("cashier_printer_ip", " - "));

        // Canceling if the thread was already running
        if (mReportPrintThread != null)
            AppHelpers.cancelAsyncTask(mReportPrintThread);

        // isZReport starts true, is set false by printXReport and true by printServiceReport and
        // performServiceClosure.
        if (isZReport)
            tempServiceReport.setReportTitle(mActivity.getString(R.string.report_z));
        else
            tempServiceReport.setReportTitle(mActivity.getString(R.string.report_x));

        // Printing the report in a separate thread
        mReportPrintThread = new ReportPrintTask(this, tempServiceReport);
        // The printer helper is created once per instance from the saved IP, or " - " when none is
        // saved, so a later change of that preference is not picked up here. The task needs
        // tempServiceReport from calculateOrdersIncome and gets this instance as its receive
        // listener.
        mReportPrintThread.execute();
    }

    // Canceling the print task
    public void cancelReportPrintProcess() {
        // Cancels only after a printer helper exists, since the helper is created before the first
        // task.
        if (mReportPrintUtils != null)
            AppHelpers.cancelAsyncTask(mReportPrintThread);
    }

    /**
     * Called by the Epson ePOS2 printer when a print job finishes, and the result is moved to the
     * UI thread. On success a green message shows for 3000 ms; any other code shows the helper's
     * error for that code and status. The printer is disconnected in both cases, after the
     * message.
     */
    @Override
    public void onPtrReceive(final Printer printer, final int code, final PrinterStatusInfo status, final String printJobId) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        if (code == Epos2CallbackCode.CODE_SUCCESS)
                            ((ProMainActivity) mActivity).showTopMessage(R.string.printing_success, R.color.green_message, 3000);
                        else
                            mReportPrintUtils.displayPrinterErrorMessage(mActivity, code, status);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                    mReportPrintUtils.disconnectPrinter();
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // This class allows us to print in background
    @SuppressLint("StaticFieldLeak")
    public class ReportPrintTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Passed to the printer when it is initialized. createReportPrintingThread sets it to the
         * enclosing ServiceReportsUtils.
         */
        public ReceiveListener receiveListener;
        /**
         * The report to print, fixed when the task is built.
         */
        public ServiceReport serviceReport;

        public ReportPrintTask(ReceiveListener receiveListener, ServiceReport serviceReport) {
            this.receiveListener = receiveListener;
            this.serviceReport = serviceReport;
        }

        /**
         * Runs on the UI thread before doInBackground and shows the indicator. A failed cast is
         * ignored.
         */
        @Override
        public void onPreExecute() {
            try {
                ((ProMainActivity) mActivity).showProgressBar(true);
            } catch (Exception ignored) {
            }
        }


        @Override
        public Boolean doInBackground(String... ignored) {
            Boolean result = true;

            try {
                // The printer series comes from preferences, with 6 used when none is saved, and
                // is passed to initializeObjectFailed.
                int series = preferences.getInt("cashier_printer_series", 6);
                // Both error fields are reset to -1 before each attempt, so values left from an
                // earlier print do not carry into this one.
                mReportPrintUtils.exceptionCode = -1;
                mReportPrintUtils.exceptionStringId = -1;

                // Initializing object and connecting the printer
                if (mReportPrintUtils.initializeObjectFailed(receiveListener, series))
                    result = false;
                else {
                    // If the first connect fails, it retries once after 100 ms. A second failure
                    // ends the run as failed.
                    if (!mReportPrintUtils.connectPrinter()) {
                        Thread.sleep(100L);
                        if (!mReportPrintUtils.connectPrinter())
                            result = false;
                    }

                    // Report data is built and printed only after a successful connection. A
                    // failure in either step sets result to false.
                    if (result) {
                        // Generating data of this report
                        if (mReportPrintUtils.createServiceReportDataFailed(serviceReport))
                            result = false;
                        else if (!mReportPrintUtils.printData())
                            result = false;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                result = false;
            }

            // false makes onPostExecute show a printer error. true leaves the final message to
            // onPtrReceive once the printer answers.
            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                ((ProMainActivity) mActivity).showProgressBar(false);
            } catch (Exception ignored) {
            }

            // A failed run passes code -1 and no status to the helper's error display.
            if (!result) {
                try {
                    mReportPrintUtils.displayPrinterErrorMessage(mActivity, -1, null);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }
}
