/*
 * Builds a store income report for a chosen date range. Two date fields open pickers that set a
 * window from 06:00 on the start day to 05:59:59.999 on the day after the end day, and the start
 * button loads the store's orders for that window through the shared DatabaseListeners. Each
 * loaded order is folded into fragment fields: per-category, per-product statistics, delivery fee,
 * discount and loyalty totals, and commission sums keyed by rate. Once categories are available,
 * renderReport rebuilds the container with category and product rows, then counts, commissions,
 * subtotal, deductions and total. The loading flag blocks overlapping reports, and the branches
 * that end a report clear it and hide the activity's progress bar.
 */
package app.ui.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.DebouncedClickListener;
import app.auth.AppHelpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.CategoriesDownloadListener;
import project.iobird.menutiumchef.controls.DatabaseListeners;
import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.ProductStatistic;

/**
 * Holds the state of one report across the asynchronous order load, the optional category download
 * and rendering. Instances need no arguments and are created empty through newInstance.
 */
public class OrderIncomeFragment extends Fragment {

    private View rootView;
    /**
     * Epoch milliseconds used as the earliest selectable day in both date pickers, so neither
     * bound of the range can fall before it.
     */
    private final long MIN_DATE = 1580515200000L;//Αντιστοιχεί στις 01/02/2020

    private LayoutInflater layoutInflater;
    /**
     * Category id mapped to product id mapped to that product's accumulated statistic.
     * addOrderStatistics fills it and renderReport reads it. Whether it is empty decides if a load
     * produced a report and if the same range can be shown again without reloading.
     */
    private Map<String, Map<String, ProductStatistic>> productStatistics = new HashMap<>();
    private List<DrawerItemCategory> categories;
    /**
     * Running sums over valid orders only, meaning orders whose status is not received, canceled
     * or returned. They are boxed and set to 0.0 at the start of each non-empty load, before
     * addOrderTotals adds to them.
     */
    private Double deliveryFeeTotal;
    private Double loyaltyTotal;
    private Double discountTotal;
    /**
     * Sum of every product's valid cash amount, recomputed from 0.0 on each render.
     */
    private Double subtotal;
    /**
     * Commission rate in percent mapped to the summed commission amount. Orders with no delivery
     * partner id go to storeCommissions and the rest to partnerCommissions. Each non-empty load
     * makes fresh maps.
     */
    private Map<Double, Double> storeCommissions;
    private Map<Double, Double> partnerCommissions;
    /**
     * Sum of all commission amounts in both maps, reset to 0.0 per load; addCommission also copes
     * with it still being null.
     */
    private Double commissionTotal;

    private EditText startDateInput, endDateInput;
    private DatePickerDialog startDatePicker, endDatePicker;
    private View startButton;

    private LinearLayout calculationContainer;

    /**
     * Epoch milliseconds of the chosen window. Zero means that bound has not been picked yet,
     * which the start button checks.
     */
    private long startDate, endDate;
    /**
     * Range of the most recent requested load, compared with the current range to decide whether
     * existing statistics can be reused.
     */
    private long lastStartDate, lastEndDate;//Το timestamp του τελευταίου φορτώματος
    /**
     * Orders with status received, canceled or returned count as invalid; a null or any other
     * status counts as valid.
     */
    private long validOrderCount, invalidOrderCount;

    /**
     * Set by loadOrders and cleared when the report renders or an error popup is shown; while it
     * is set, the start button only warns.
     */
    private boolean loading;

    public OrderIncomeFragment() {
        // required empty public constructor
    }

    public static OrderIncomeFragment newInstance() {
        return new OrderIncomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_income, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the rendered rows are dropped; the aggregated fields live on the fragment instance,
        // so a later render can rebuild the rows from them.
        calculationContainer.removeAllViews();
    }

    /**
     * Hiding the progress bar here neither cancels the pending order request nor clears the
     * loading flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        //Πρέπει να το αποκρύπτουμε όταν κάνουμε pause το fragment
        if (getActivity() != null && getActivity() instanceof ProMainActivity) {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            layoutInflater = LayoutInflater.from(getActivity());
            getActivity().setTitle(R.string.drawer_income);

            ((ProMainActivity) getActivity()).setBackButtonEnabled(false);
        }

        calculationContainer = rootView.findViewById(R.id.calculation_container);
        startDateInput = rootView.findViewById(R.id.start_date_input);
        endDateInput = rootView.findViewById(R.id.end_date_input);
        startButton = rootView.findViewById(R.id.start_button);

        // TYPE_NULL keeps the soft keyboard from editing the field, so its text comes only from
        // the picker.
        startDateInput.setInputType(InputType.TYPE_NULL);
        // A tap that only moves focus into the field is forwarded as a click, so the picker also
        // opens on that first tap.
        startDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startDateInput.performClick();
                }
            }
        });
        startDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens on today's date. The same Calendar instance is then reused by
                // onDateSet to build the chosen start time in the device's time zone.
                Calendar calendar = Calendar.getInstance();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                startDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        //The report starts at 06:00:00.000 of the selected day
                        calendar.set(year, month, dayOfMonth);
                        calendar.set(Calendar.HOUR_OF_DAY, 6);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        // Example: picking day D stores D at 06:00:00.000 local time as epoch
                        // milliseconds, so orders between midnight and 06:00 of D belong to the
                        // previous day's report.
                        startDate = calendar.getTimeInMillis();

                        // SHORT uses the locale's short date pattern; the text is for display
                        // only, and the range itself comes from startDate.
                        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
                        String formattedDate = formatter.format(calendar.getTime());

                        startDateInput.setText(formattedDate);
                    }
                }, year, month, day);
                // Dismissal, whether after choosing or cancelling, hides the keyboard and drops
                // the dialog reference; cancelling leaves startDate at its previous value.
                startDatePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppHelpers.hideSoftKeyboard(getActivity());
                        startDatePicker = null;
                    }
                });

                // Earlier days are disabled; no maximum date is set, so future days can be chosen.
                startDatePicker.getDatePicker().setMinDate(MIN_DATE);

                startDatePicker.show();
            }
        });

        endDateInput.setInputType(InputType.TYPE_NULL);
        endDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    endDateInput.performClick();
                }
            }
        });
        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                calendar.set(year, month, day, 0, 0);

                endDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        //The report ends at 05:59:59.999 of the day after the selected one
                        calendar.set(year, month, dayOfMonth);
                        calendar.set(Calendar.HOUR_OF_DAY, 5);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 999);

                        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
                        String formattedDate = formatter.format(calendar.getTime());

                        // The field shows the selected day because the text is formatted before
                        // the extra day is added below.
                        endDateInput.setText(formattedDate);

                        // Example: selecting day D gives D at 05:59:59.999, and adding 86,400,000
                        // ms moves it to D+1 at 05:59:59.999. A range of D to D therefore covers
                        // exactly one business day starting at D 06:00.
                        endDate = calendar.getTimeInMillis();
                        endDate += 24 * 60 * 60 * 1000;//Προσθέτουμε ολόκληρη την επόμενη ημέρα
                    }
                }, year, month, day);
                // As with the start picker, cancelling leaves endDate unchanged, and either way
                // the keyboard is hidden and the reference dropped.
                endDatePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppHelpers.hideSoftKeyboard(getActivity());
                        endDatePicker = null;
                    }
                });

                // Uses the same lower bound as the start picker.
                endDatePicker.getDatePicker().setMinDate(MIN_DATE);

                endDatePicker.show();
            }
        });

        // While a report is in progress, a press only shows a warning, so two loads never write
        // into the shared fields at once.
        startButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                if (loading) {
                    AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.report), getResources().getString(R.string.another_report_being_generated), null);
                } else if (startDate > 0L && endDate > 0) {

                    //Αν έχει ζητηθεί το ίδιο χρονικό εύρος και υπάρχουν στατιστικές
                    //δεν χρειάζεται να κάνει εκ νέου φόρτωμα παραγγελιών
                    if (startDate == lastStartDate && endDate == lastEndDate && !AppHelpers.isMapEmpty(productStatistics)) {
                        // Reuses the statistics, counts, totals and commissions from the previous
                        // load of this exact range and only rebuilds the views.
                        loadCategoriesThenRender();
                    } else {

                        // These are recorded before the load completes, so they mark the range
                        // last requested rather than one that succeeded.
                        lastStartDate = startDate;
                        lastEndDate = endDate;

                        // The counts are reset only here, because onOrdersLoaded adds to them
                        // without clearing. The statistics are cleared too, so a load that finds
                        // no orders leaves none for the same-range check above.
                        validOrderCount = 0;
                        invalidOrderCount = 0;
                        productStatistics.clear();
                        loadOrders(startDate, endDate);
                    }
                } else {
                    // Reached when either date is still zero, meaning it has not been picked since
                    // this fragment instance was created.
                    AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.specify_date_first), null);
                }
            }
        });
    }

    /**
     * Marks a report as in progress, shows the progress bar, installs an OrdersListener on the
     * activity's static DatabaseListeners and then asks it for the store's orders between the two
     * dates. The listener is installed before the request is made. Only onOrdersLoaded and
     * onNoOrdersFound act; the other callbacks are empty.
     */
    private void loadOrders(long startDate, long endDate) {
        loading = true;

        if (getActivity() != null && getActivity() instanceof ProMainActivity) {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        }

        // The shared DatabaseListeners is created on demand, using the activity, if it does not
        // exist yet.
        if (ProMainActivity.databaseListeners == null) {
            ProMainActivity.databaseListeners = new DatabaseListeners(getActivity());
        }
        ProMainActivity.databaseListeners.setOrdersListener(new DatabaseListeners.OrdersListener() {
            @Override
            public void onOrdersLoaded(List<Order> orders) {
                try {
                    if (orders.size() > 0) {
                        // A non-empty result starts the statistics, money totals and commission
                        // maps from scratch, so they describe this result only.
                        productStatistics.clear();
                        deliveryFeeTotal = 0.0;
                        discountTotal = 0.0;
                        loyaltyTotal = 0.0;

                        storeCommissions = new HashMap<>();
                        partnerCommissions = new HashMap<>();
                        commissionTotal = 0.0;

                        for (Order order : orders) {
                            if (order != null) {
                                String orderStatus = order.getStatus();

                                // These three statuses mark an order invalid for the counts,
                                // totals and commissions. addOrderStatistics still records such an
                                // order and passes its status on to ProductStatistic.
                                if (orderStatus != null && (orderStatus.equals("received") || orderStatus.equals("canceled") || orderStatus.equals("returned"))) {
                                    invalidOrderCount++;
                                } else {
                                    validOrderCount++;
                                }

                                addOrderStatistics(order);//Με το που τελειώσει το φορτίο των παραγγελιών
                                //θα έχει μαζέψει όλες τις στατιστικές στο Hashmap
                                //Θα αρκεί να το εμφανίσει
                                addOrderTotals(order);
                                addCommission(order);
                            }

                        }

                        // Orders can exist yet yield no statistics, for example when none has
                        // meals in its list or each one failed inside addOrderStatistics. That
                        // case is reported as a failed report instead of rendering an empty one.
                        if (AppHelpers.isMapEmpty(productStatistics)) {
                            loading = false;

                            if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                                ((ProMainActivity) getActivity()).showProgressBar(false);
                            }

                            AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.error_creating_report), null);
                        } else {
                            // Statistics exist, so rendering goes ahead, after downloading
                            // categories if they are not loaded yet.
                            loadCategoriesThenRender();
                        }
                    } else {
                        // An empty list ends the report with the same message as onNoOrdersFound.
                        loading = false;

                        if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                            ((ProMainActivity) getActivity()).showProgressBar(false);
                        }

                        AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.err_no_orders_to_create_report), null);
                    }
                } catch (Exception e) {
                    // Any exception while aggregating, including from a null orders list, ends the
                    // report with the generic error popup.
                    loading = false;

                    if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                        ((ProMainActivity) getActivity()).showProgressBar(false);
                    }

                    AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.error_creating_report), null);
                }
            }

            @Override
            public void onSingleOrderLoaded(Order order) {

            }

            @Override
            public void onMoreOrdersLoaded(List<Order> orders) {

            }

            @Override
            public void onNoOrdersFound() {
                // The no-orders path: the loading flag is cleared, the bar hidden and the user
                // told there is nothing to report.
                loading = false;

                if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                }

                AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.err_no_orders_to_create_report), null);
            }

            @Override
            public void onNoMoreOrders() {

            }

            @Override
            public void onOrderAddedToPosition(int position, Order order) {

            }

            @Override
            public void onSingleOrderUpdated(int position, Order order) {

            }

            @Override
            public void onSingleOrderRemoved(int position, Order order) {

            }

            @Override
            public void onNoUpdatesFound() {

            }
        });
        // The bounds are passed as java.util.Date values built from the epoch milliseconds, for
        // the store in the static ProMainActivity.storeId.
        ProMainActivity.databaseListeners.loadOrdersAccordingToDate(ProMainActivity.storeId, new Date(startDate), new Date(endDate));
    }

    /**
     * Adds each meal of the order into productStatistics under its category id and product id. A
     * missing category gets a new inner map, a missing product gets a new ProductStatistic built
     * from the meal and order status, and an existing product is updated through
     * addProductStatistic. An exception is sent to Crashlytics and swallowed, so that order's
     * remaining meals are skipped but the load continues.
     */
    private void addOrderStatistics(Order order) {

        try {
            //Εκεί προσθέτουμε στις στατιστικές των προϊόντων τα ποσά του curr προϊόντος
            order.generateMealsList();//Για να είναι σίγουρο ότι έχει δημιουργηθεί η mealsList

            if (order.getMyMealsList() != null && order.getMyMealsList().size() > 0) {
                for (Meal item : order.getMyMealsList()) {

                    //Αν το εκάστοτε category είναι null
                    if (productStatistics.get(item.getCategoryID()) == null) {
                        Map<String, ProductStatistic> tempMap = new HashMap<>();
                        tempMap.put(item.getProductId(), new ProductStatistic(order.getStatus(), item));

                        productStatistics.put(item.getCategoryID(), tempMap);
                    } else if (Objects.requireNonNull(productStatistics.get(item.getCategoryID())).get(item.getProductId()) == null) {

                        Map<String, ProductStatistic> tempMap = productStatistics.get(item.getCategoryID());
                        tempMap.put(item.getProductId(), new ProductStatistic(order.getStatus(), item));
                    } else {
                        // Example: two orders, each with product P in category C, create C → {P:
                        // statistic} on the first order and call addProductStatistic on that
                        // statistic for the second.
                        productStatistics.get(item.getCategoryID()).get(item.getProductId()).addProductStatistic(order.getStatus(), item);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adds the delivery fee, loyalty payment and discount of a valid-status order to the running
     * totals. It needs onOrdersLoaded to have set the totals to 0.0 first. A failure reading or
     * unboxing the delivery fee is ignored by the try, while exceptions from the other two getters
     * reach onOrdersLoaded's catch.
     */
    public void addOrderTotals(Order order) {

        if (!"received".equals(order.getStatus()) && !"canceled".equals(order.getStatus()) && !"returned".equals(order.getStatus())) {
            //The delivery fee counts only when the store delivered the order
            if (TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                try {
                    deliveryFeeTotal += order.getDeliveryFee();
                } catch (Exception e) {

                }
            }
            loyaltyTotal += order.getPaidWithLoyalty();
            discountTotal += order.getTotalDiscount();
        }
    }

    /**
     * Works out the order's commission amount and percentage rate for valid statuses, then adds
     * the amount to commissionTotal and to the store or partner map under that rate. A positive
     * stored value takes precedence, with its rate taken from the order or derived from the price.
     * Otherwise a positive stored rate gives the amount from the price. With neither, amount and
     * rate are both 0.0, so the order still adds a 0.0 entry under rate 0.0.
     */
    private void addCommission(Order order) {

        //Δεν θα πρέπει να αφαιρέσουμε την προμήθεια αν έχει ακυρωθεί ή επιστραφεί ή παραληφθεί από το κατάστημα
        if (!"received".equals(order.getStatus())
                && !"canceled".equals(order.getStatus())
                && !"returned".equals(order.getStatus())) {

            double totalCommission;
            Double rate = 0.0;

            // A value or rate counts only when it is non-null and greater than zero.
            Double commissionValue = order.getCommissionValue();//Το ποσό της προμήθειας
            if (commissionValue != null && order.getCommissionValue() > 0) {
                totalCommission = order.getCommissionValue();

                //Εφόσον υπάρχει το ποσό κι όχι το %
                //Θα υπολογιστεί το %
                if (order.getCommissionRate() == null || order.getCommissionRate() <= 0) {

                    double priceToUse = order.getTotalPrice();

                    //Αν υπάρχει μεταφορικός
                    if (order.getDeliveryFee() != null && order.getDeliveryFee() > 0) {
                        priceToUse -= order.getDeliveryFee();
                    }
                    // Example: value 3.00 on a total of 32.00 with a delivery fee of 2.00 gives
                    // priceToUse 30.00 and a rate of 3.00 / 30.00 × 100 = 10.0.
                    rate = totalCommission / priceToUse;
                    rate *= 100;
                } else
                    rate = order.getCommissionRate();
            } else if (order.getCommissionRate() != null && order.getCommissionRate() > 0) {
                //Υπολογισμός προμήθειας από το % κατά την παραγγελία
                rate = order.getCommissionRate();

                double priceToUse = order.getTotalPrice();

                //Αν υπάρχει μεταφορικός
                if (order.getDeliveryFee() != null && order.getDeliveryFee() > 0) {
                    priceToUse -= order.getDeliveryFee();
                }

                // Example: rate 15 on a total of 22.00 with no delivery fee gives 22.00 × 15 / 100
                // = 3.30. The delivery fee is excluded from the base, as in the derived-rate
                // branch.
                totalCommission = (priceToUse * rate) / 100;
            } else {
                totalCommission = 0.0;
            }

            //Προσθήκη στο σύνολο του τιμολογίου
            if (commissionTotal == null) {
                commissionTotal = totalCommission;
            } else {
                commissionTotal += totalCommission;
            }

            // Orders without a delivery partner id count as store-delivered. Rates are Double
            // keys, so amounts group only when rates are exactly equal; a derived 9.999… and a
            // stored 10.0 form separate entries.
            if (TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                //Store was responsible for delivering
                if (storeCommissions.containsKey(rate)) {
                    try {
                        //We extract the old value and add the current amount
                        double oldAmount = storeCommissions.get(rate);
                        oldAmount += totalCommission;

                        storeCommissions.put(rate, oldAmount);
                    } catch (Exception e) {

                    }
                } else {
                    // The first order at a given rate creates the entry; later ones add to it
                    // above.
                    storeCommissions.put(rate, totalCommission);
                }
            } else {
                //Partner was responsible for delivering
                if (partnerCommissions.containsKey(rate)) {
                    try {
                        //We extract the old value and add the current amount
                        double oldAmount = partnerCommissions.get(rate);
                        oldAmount += totalCommission;

                        partnerCommissions.put(rate, oldAmount);
                    } catch (Exception e) {

                    }
                } else {
                    partnerCommissions.put(rate, totalCommission);
                }
            }
        }
    }

    //We enter this method after pressing the "Display report" button
    //Us having loaded orders from db
    //And having a map with our productstatistics
    private void loadCategoriesThenRender() {
        //If the categories are not loaded yet, download them before rendering
        if (ProMainActivity.drawerCategories == null) {
            // Categories come from the activity's static drawerCategories. When that map is null,
            // a download listener is registered before loadCategories is called, so completion
            // renders and failure ends the report with a message. If the activity is not a
            // ProMainActivity, the report ends silently.
            if (getActivity() instanceof ProMainActivity) {
                ((ProMainActivity) getActivity()).setCategoriesDownloadListener(new CategoriesDownloadListener() {
                    @Override
                    public void onDownloadComplete(List<DrawerItemCategory> categoryList) {
                        categories = categoryList;

                        renderReport();
                    }

                    @Override
                    public void onDownloadFailed() {
                        AppHelpers.createWarningPopup(getActivity(), getActivity().getResources().
                                getString(R.string.error), getActivity().getResources().
                                getString(R.string.no_categories_found_for_report), null);
                        loading = false;

                        if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                            ((ProMainActivity) getActivity()).showProgressBar(false);
                        }
                    }
                });

                ((ProMainActivity) getActivity()).loadCategories();
            } else {
                loading = false;

                if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                    ((ProMainActivity) getActivity()).showProgressBar(false);
                }
            }
        } else {
            // Categories are already present, so the report renders immediately.
            renderReport();
        }
    }

    /**
     * Rebuilds calculationContainer from scratch. Each category gets a header row followed by one
     * row per product with its invalid and valid serving counts and valid cash amount. After these
     * come the order counts, commission rows, subtotal, delivery fee, the deductions in red, and
     * the total. Rows follow HashMap iteration order, so they are not sorted. An empty
     * productStatistics shows an error popup instead. Both outcomes clear loading and hide the
     * progress bar.
     */
    private void renderReport() {

        calculationContainer.removeAllViews();

        if (!AppHelpers.isMapEmpty(productStatistics)) {

            subtotal = 0.0;

            //Iterate the product statistics
            //productStatistics has an entry for each category
            //Each category entry is <CategoryID,Products>
            for (Map.Entry<String, Map<String, ProductStatistic>> categoryStatsMap : productStatistics.entrySet()) {

                //We declare the default category title & id
                String categoryTitle = getString(R.string.removed_category);
                // The header's tag is the map key unless the fallback loop below replaces it with
                // a product's own category id.
                String currID = categoryStatsMap.getKey();

                //We check for Preloaded Categories having the same id as the current product we are looking for

                if (ProMainActivity.drawerCategories.get(categoryStatsMap.getKey()) == null) {

                    // When the id is not among the loaded categories, the title falls back to the
                    // first non-empty category name stored in a product statistic, otherwise it
                    // stays the removed-category string. currID tracks the last product visited,
                    // which is the named one when the loop breaks.
                    for (Map.Entry<String, ProductStatistic> statsMap : categoryStatsMap.getValue().entrySet()) {
                        currID = statsMap.getValue().getCategoryID();

                        if (!TextUtils.isEmpty(statsMap.getValue().getCategoryName())) {
                            categoryTitle = statsMap.getValue().getCategoryName();
                            break;
                        }
                    }
                } else {
                    categoryTitle = ProMainActivity.drawerCategories.get(categoryStatsMap.getKey()).getName();
                }

                SpannableStringBuilder entry = new SpannableStringBuilder();
                entry.append("• ");
                entry.append(categoryTitle);
                // The underline starts at index 2, so the bullet and its space stay plain; for "•
                // Drinks" only "Drinks" is underlined.
                entry.setSpan(new UnderlineSpan(), 2, entry.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                View categoryView = View.inflate(getContext(), R.layout.order_income_item, null);
                categoryView.setTag(currID);
                categoryView.setBackgroundResource(R.color.almost_white);
                ((TextView) categoryView.findViewById(R.id.product_name)).setText(entry);

                calculationContainer.addView(categoryView);

                //Printing the products under the current category

                //Iterate through the products based the following map
                //Map key is the id of the product
                //Map value is the statistic(i.e. selling price & quantity)
                for (Map.Entry<String, ProductStatistic> productStatistic : categoryStatsMap.getValue().entrySet()) {
                    //Each product is an XML
                    View productView = View.inflate(getContext(), R.layout.order_income_item, null);

                    //Set productName in Textview
                    ((TextView) productView.findViewById(R.id.product_name)).setText("  - " + productStatistic.getValue().getName());

                    //Set invalidServings in Textview
                    ((TextView) productView.findViewById(R.id.invalid_count)).setText(String.valueOf(productStatistic.getValue().getInvalidServingCount()));

                    //Set validServings in Textview
                    ((TextView) productView.findViewById(R.id.valid_count)).setText(String.valueOf(productStatistic.getValue().getValidServingCount()));

                    //Set priceSold in Textview
                    ((TextView) productView.findViewById(R.id.product_price)).setText(AppHelpers.getCurrencyFormat(productStatistic.getValue().getValidProductsCashAmount(), true));

                    calculationContainer.addView(productView);

                    //Τα invalid δεν περιέχονται στο priceSold
                    subtotal += productStatistic.getValue().getValidProductsCashAmount();
                }
            }

            calculationContainer.addView(View.inflate(getContext(), R.layout.horizontal_line_item, null));

            //Printing invalid orders count
            View invalidOrderCountElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
            ((TextView) invalidOrderCountElement.findViewById(R.id.title)).setText(R.string.report_invalid_orders);
            ((TextView) invalidOrderCountElement.findViewById(R.id.price_value)).setText(String.valueOf(invalidOrderCount));
            calculationContainer.addView(invalidOrderCountElement);

            //Printing valid orders count
            View validOrderCountElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
            ((TextView) validOrderCountElement.findViewById(R.id.title)).setText(R.string.report_valid_orders);
            ((TextView) validOrderCountElement.findViewById(R.id.price_value)).setText(String.valueOf(validOrderCount));
            calculationContainer.addView(validOrderCountElement);

            //Printing the commissions, if any
            if (!AppHelpers.isMapEmpty(partnerCommissions) || !AppHelpers.isMapEmpty(storeCommissions)) {

                calculationContainer.addView(View.inflate(getContext(), R.layout.horizontal_line_item, null));
                if (!AppHelpers.isMapEmpty(partnerCommissions)) {
                    calculationContainer.addView(createCommissionRow(partnerCommissions, R.string.report_delivery_partner_commission));
                }
                if (!AppHelpers.isMapEmpty(storeCommissions)) {
                    calculationContainer.addView(createCommissionRow(storeCommissions, R.string.report_store_commission));
                }
            }


            calculationContainer.addView(View.inflate(getContext(), R.layout.horizontal_line_item, null));

            //Printing the subtotal
            View subtotalElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
            ((TextView) subtotalElement.findViewById(R.id.title)).setText(R.string.report_sub_total);
            ((TextView) subtotalElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(subtotal, true));
            calculationContainer.addView(subtotalElement);

            //Printing delivery fee, commission, discount & loyalty
            if (deliveryFeeTotal > 0) {
                View deliveryFeeElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
                ((TextView) deliveryFeeElement.findViewById(R.id.title)).setText(R.string.report_delivery_fee);
                ((TextView) deliveryFeeElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(deliveryFeeTotal, true));
                calculationContainer.addView(deliveryFeeElement);
            }

            // The commission is displayed negated and in red as information.
            if (commissionTotal != null && commissionTotal > 0) {
                View commissionElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
                ((TextView) commissionElement.findViewById(R.id.title)).setText(R.string.report_total_commission_value);
                ((TextView) commissionElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(-1 * commissionTotal, true));
                ((TextView) commissionElement.findViewById(R.id.price_value)).setTextColor(getResources().getColor(R.color.red_message));
                calculationContainer.addView(commissionElement);
            }

            if (discountTotal > 0) {
                View discountElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
                ((TextView) discountElement.findViewById(R.id.title)).setText(R.string.report_discount);
                ((TextView) discountElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(-1 * discountTotal, true));
                ((TextView) discountElement.findViewById(R.id.price_value)).setTextColor(getResources().getColor(R.color.red_message));
                calculationContainer.addView(discountElement);
            }
            if (loyaltyTotal > 0) {
                View loyaltyElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
                ((TextView) loyaltyElement.findViewById(R.id.title)).setText(R.string.report_loyalty);
                ((TextView) loyaltyElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(-1 * loyaltyTotal, true));
                ((TextView) loyaltyElement.findViewById(R.id.price_value)).setTextColor(getResources().getColor(R.color.red_message));
                calculationContainer.addView(loyaltyElement);
            }

            // Example: subtotal 100.00, discount 5.00, loyalty 2.00 and delivery 3.00 give 96.00;
            // the commissions shown above are not part of this sum.
            double total = subtotal - discountTotal - loyaltyTotal + deliveryFeeTotal;

            //Printing Total
            View totalElement = View.inflate(getContext(), R.layout.order_income_price_item, null);
            ((TextView) totalElement.findViewById(R.id.title)).setText(R.string.report_total);
            ((TextView) totalElement.findViewById(R.id.price_value)).setText(AppHelpers.getCurrencyFormat(total, true));
            calculationContainer.addView(totalElement);

            loading = false;

            if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                ((ProMainActivity) getActivity()).showProgressBar(false);
            }

        } else {
            AppHelpers.createWarningPopup(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.error_creating_report), null);

            loading = false;

            if (getActivity() != null && getActivity() instanceof ProMainActivity) {
                ((ProMainActivity) getActivity()).showProgressBar(false);
            }
        }
    }

    /**
     * Builds one row titled by the given string resource. Its value is the map's summed amount,
     * followed in parentheses by the rate when there is a single rate, or by each amount with its
     * rate joined with " + " when there are several. Example: {10.0: 4.00, 15.0: 3.00} gives 7.00
     * (4.00 (10.0%) + 3.00 (15.0%)), with amounts formatted by AppHelpers.getCurrencyFormat and
     * entries in map iteration order. renderReport only calls it with non-empty maps, which the
     * single-rate branch relies on.
     */
    private View createCommissionRow(Map<Double, Double> commissions, int title) {

        View row = View.inflate(getContext(), R.layout.order_income_price_item, null);
        ((TextView) row.findViewById(R.id.title)).setText(title);

        StringBuilder commissionText = new StringBuilder();

        double totalAmount = sumCommissions(commissions);
        commissionText.append(AppHelpers.getCurrencyFormat(totalAmount, true));

        //Show details
        if (commissions.size() > 1) {
            commissionText.append(" (");
            Iterator<Map.Entry<Double, Double>> it = commissions.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Double, Double> entry = it.next();

                commissionText.append(AppHelpers.getCurrencyFormat(entry.getValue(), true));

                commissionText.append(" (");
                // The Double key is appended through its string form, so a rate of 10 shows as
                // 10.0 and a derived rate can show many decimals.
                commissionText.append(entry.getKey());
                commissionText.append("%)");

                if (it.hasNext()) {
                    commissionText.append(" + ");
                } else
                    commissionText.append(")");
            }
        } else {
            commissionText.append(" (");
            // Exactly one entry here, so the first key is the only rate.
            commissionText.append(commissions.keySet().iterator().next());
            commissionText.append("%)");
        }
        ((TextView) row.findViewById(R.id.price_value)).setText(commissionText);

        return row;
    }

    /**
     * Adds every value of the map, unboxing each Double; an empty map gives 0.0.
     */
    private double sumCommissions(Map<?, Double> mapCommissions) {
        double sum = 0.0;
        for (double amount : mapCommissions.values()) {
            sum += amount;
        }
        return sum;
    }
}
