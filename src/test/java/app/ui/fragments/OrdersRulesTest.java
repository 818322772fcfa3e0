/*
 * Robolectric tests for the rules behind the order screens: status filters and sort order, live
 * updates against an active filter, which actions each status offers, cancel-reason checks,
 * cash-amount input, cart quantity limits, and screens rebuilt after restore or rotation. They
 * reuse OrdersJobsTest's static helpers and the same sample data, loaded before each test.
 * boardWithEveryStatus adds picked, delivered, returned and canceled orders before signing in as
 * staff-1, so several tests see every status at once.
 */
package app.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.cart.model.CartItem;
import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.OrderCreationFragment;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

import static app.ui.fragments.OrdersJobsTest.board;
import static app.ui.fragments.OrdersJobsTest.fragment;
import static app.ui.fragments.OrdersJobsTest.latestDialogView;
import static app.ui.fragments.OrdersJobsTest.rows;
import static app.ui.fragments.OrdersJobsTest.setDb;
import static app.ui.fragments.OrdersJobsTest.text;
import static app.ui.fragments.OrdersJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.AppTestSupport.fsOrder;
import static project.iobird.menutiumchef.AppTestSupport.openBoard;
import static project.iobird.menutiumchef.AppTestSupport.openOrder;
import static project.iobird.menutiumchef.AppTestSupport.orderRow;
import static project.iobird.menutiumchef.AppTestSupport.pick;
import static project.iobird.menutiumchef.AppTestSupport.putOrder;
import static project.iobird.menutiumchef.AppTestSupport.settle;
import static project.iobird.menutiumchef.AppTestSupport.typePin;

/** The rules the orders jobs rest on: filters and sorting, actions per status, cancel reasons, cash amount, cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class OrdersRulesTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from the sample data rather than from what an earlier test wrote or
        // changed.
        AppTestSupport.loadSampleData();
    }

    static ProMainActivity boardWithEveryStatus() {
        // Orders 51 to 54 cover the picked, delivered, returned and canceled statuses, alongside
        // the sample's 38, 39 and 40.
        putOrder("order-3001", 51, "picked", "delivery", 40, null);
        putOrder("order-3002", 52, "delivered", "delivery", 30, null);
        putOrder("order-3003", 53, "returned", "delivery", 20, null);
        putOrder("order-3004", 54, "canceled", "in_store", 5, null);
        return openBoard("1234");
    }

    @Test
    public void statusFiltersKeepTheirStatusesAndSortIconFlipsTheFilteredList() {
        ProMainActivity activity = boardWithEveryStatus();
        // With no filter, every order is listed in this order; it is restored at the end of the
        // test.
        List<String> all = Arrays.asList("54", "38", "53", "39", "52", "51", "40");
        assertEquals(all, rows(activity));
        pick(board(activity).statusSpinner, 2);
        assertEquals(Arrays.asList("38"), rows(activity));
        // Status choice 1 drops the canceled 54, returned 53 and delivered 52, and keeps 38, 39,
        // 51 and 40 in their unfiltered order.
        pick(board(activity).statusSpinner, 1);
        List<String> relevant = Arrays.asList("38", "39", "51", "40");
        assertEquals(relevant, rows(activity));

        View sortIcon = board(activity).rootView.findViewById(R.id.sort_icon);
        // The reversed order is checked only after runAnimation has drawn the icon through its
        // click animation; a second click brings the original order back.
        sortIcon.performClick();
        runAnimation(sortIcon);
        assertEquals(Arrays.asList("40", "51", "39", "38"), rows(activity));
        sortIcon.performClick();
        runAnimation(sortIcon);
        assertEquals(relevant, rows(activity));
        pick(board(activity).statusSpinner, 0);
        assertEquals(all, rows(activity));
    }

    @Test
    public void liveChangeTakesAnOrderOutOfTheActiveFilter() {
        ProMainActivity activity = boardWithEveryStatus();
        pick(board(activity).statusSpinner, 1);
        // Order-1002 is row 39; becoming delivered takes it out of the status-1 filter at once.
        updateOrder("order-1002", "status", "delivered");
        assertEquals(Arrays.asList("38", "51", "40"), rows(activity));
    }

    static void updateOrder(String id, String field, Object value) {
        Map<String, Object> update = new java.util.HashMap<>();
        update.put(field, value);
        // Each update also stamps updated_at with the current time, next to the changed field.
        update.put("updated_at", new java.util.Date());
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("orders").document(id).update(update);
        settle(1);
    }

    @Test
    public void filteredBoardShowsOnlyTheOrdersOfItsFilterAsTheyComeAndGo() {
        ProMainActivity activity = openBoard("1234");
        // The timer runnable for order-1001 (row 38) is taken before filtering. Once the filter is
        // applied it is no longer posted on the adapter's handler, even though row 38 is still
        // shown.
        Runnable timer = board(activity).adapter.timeUpdaters.get("order-1001");
        pick(board(activity).statusSpinner, 2);
        assertEquals(Arrays.asList("38"), rows(activity));
        assertFalse(board(activity).adapter.handler.hasCallbacks(timer));
        // Clearing the status removes row 38 from the received filter, leaving the list empty.
        updateOrder("order-1001", "status", null);
        assertEquals(Arrays.asList(), rows(activity));
        putOrder("order-2003", 44, "received", "togo", 1, null);
        assertEquals(Arrays.asList("44"), rows(activity));
        // Order-1003 is row 40; moving it to received makes it join the filtered list, after the
        // newer row 44.
        updateOrder("order-1003", "status", "received");
        assertEquals(Arrays.asList("44", "40"), rows(activity));
    }

    /** Draws the view as the screen would until its click animation ends. */
    static void runAnimation(View view) {
        // The view is drawn, the main looper is advanced two seconds, then the view is drawn
        // again, so the animation starts, runs and finishes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view.draw(canvas);
        settle(1);
    }

    @Test
    public void rowsOfferTheActionsOfTheirStatus() {
        ProMainActivity activity = boardWithEveryStatus();
        OrdersJobsTest.classicMode(activity);
        // order number -> validate, cancel, finish shown
        String[][] expected = {{"38", "validate", "cancel"}, {"39", "cancel", "finish"}, {"40", "cancel"},
                {"54", "finish"}, {"51"}, {"52"}, {"53"}};
        // The first entry of each array is the row's order number and doubles as the failure
        // message; the rest are the expected buttons in validate, cancel, finish order.
        for (String[] number : expected) assertEquals(number[0], Arrays.asList(number).subList(1, number.length), actions(orderRow(activity, number[0])));
    }

    @Test
    public void validatedOrderOfAnotherCashierShowsOnlyWhoValidatedIt() {
        // Giving staff-2 a cash fund in report-2 opens the board straight to orders for PIN 5678,
        // without the cash prompt seen in j9.
        setDb("stores_service_reports/tn-store-1/report-2/starting_cash_fund/staff-2", 50.0);
        ProMainActivity activity = openBoard("5678");
        OrdersJobsTest.classicMode(activity);
        View row = orderRow(activity, "40");
        assertEquals(Arrays.asList(), actions(row));
        // Row 40 was validated by Leila, so another cashier sees no buttons, only a message naming
        // her.
        assertEquals(activity.getString(R.string.order_is_validated_by, "Leila"), text(row, R.id.order_info_message));

        // canceled after Leila validated it, with no canceller recorded; and orders without status or type
        updateOrder("order-1003", "status", "canceled");
        putOrder("order-3005", 55, null, "delivery", 6, null);
        putOrder("order-3006", 56, "picked", null, 7, null);
        // Once row 40 is canceled with no canceller recorded, it offers finish again.
        assertEquals(Arrays.asList("finish"), actions(orderRow(activity, "40")));
        // An order with no status shows the no_status message, and an order with no type shows
        // no_order_type in its type field.
        assertEquals(activity.getString(R.string.no_status), text(orderRow(activity, "55"), R.id.order_info_message));
        assertEquals(activity.getString(R.string.no_order_type), text(orderRow(activity, "56"), R.id.order_type));
    }

    @Test
    public void detailsActionsComeBackWhenAnotherCashiersOrderIsAcceptedAgain() {
        setDb("stores_service_reports/tn-store-1/report-2/starting_cash_fund/staff-2", 50.0);
        ProMainActivity activity = openBoard("5678");
        openOrder(activity, "40");
        View details = fragment(activity, OrderDetailsFragment.class).getView();
        // Setting the open order back to in_progress brings back enabled cancel and finish buttons
        // on the details screen that is already showing.
        updateOrder("order-1003", "status", "in_progress");
        assertEquals(Arrays.asList("cancel", "finish"), actions(details));
        assertTrue(details.findViewById(R.id.cancel_order).isEnabled());
        assertTrue(details.findViewById(R.id.finish_order).isEnabled());
    }

    @Test
    public void inProgressOrderWithoutTypeShowsItsDetails() {
        putOrder("order-2001", 42, "in_progress", null, 0, null);
        ProMainActivity activity = openBoard("1234");
        openOrder(activity, "42");
        View details = fragment(activity, OrderDetailsFragment.class).getView();
        // The in_progress message shows even without an order type, and the assign button is
        // hidden.
        assertEquals(activity.getString(R.string.order_is_accepted), text(details, R.id.order_info_message));
        assertEquals(View.GONE, details.findViewById(R.id.assign_order_btn).getVisibility());
    }

    static List<String> actions(View row) {
        List<String> shown = new ArrayList<>();
        // Checks the buttons in a fixed validate, cancel, finish order, which the expected arrays
        // follow.
        if (row.findViewById(R.id.validate_order).getVisibility() == View.VISIBLE) shown.add("validate");
        if (row.findViewById(R.id.cancel_order).getVisibility() == View.VISIBLE) shown.add("cancel");
        if (row.findViewById(R.id.finish_order).getVisibility() == View.VISIBLE) shown.add("finish");
        return shown;
    }

    @Test
    public void cancelNeedsAReasonAndOtherNeedsDetails() {
        ProMainActivity activity = openBoard("1234");
        OrdersJobsTest.classicMode(activity);
        View row = orderRow(activity, "38");
        row.findViewById(R.id.header).performClick();
        row.findViewById(R.id.cancel_order).performClick();
        settle(1);
        View sheet = fragment(activity, CancelOrderDialog.class).getView();
        // Confirming with no reason chip picked writes nothing, so the order stays received.
        sheet.findViewById(R.id.confirmBtn).performClick();
        settle(1);
        assertEquals("received", fsOrder("order-1001").get("status"));

        ViewGroup chips = sheet.findViewById(R.id.canceling_choice_group);
        // Chip index 3 is saved as "Other", which also needs details: an empty input gets the
        // required-field error and still writes nothing.
        chips.getChildAt(3).performClick();
        sheet.findViewById(R.id.confirmBtn).performClick();
        settle(1);
        EditText details = sheet.findViewById(R.id.canceling_cause_input);
        assertEquals(activity.getString(R.string.error_field_required), details.getError().toString());
        assertEquals("received", fsOrder("order-1001").get("status"));

        details.setText("Client left");
        sheet.findViewById(R.id.confirmBtn).performClick();
        settle(1);
        Map<String, Object> order = fsOrder("order-1001");
        assertEquals("canceled", order.get("status"));
        assertEquals("Other", order.get("cancel_reason"));
        assertEquals("Client left", order.get("cancel_details"));
    }

    @Test
    public void cancelConfirmedAsTheScreenCloses() {
        ActivityController<ProMainActivity> main = AppTestSupport.openMainScreen();
        ProMainActivity activity = main.get();
        typePin(activity, "1234");
        openOrder(activity, "38");
        fragment(activity, OrderDetailsFragment.class).getView().findViewById(R.id.cancel_order).performClick();
        settle(1);
        View sheet = fragment(activity, CancelOrderDialog.class).getView();
        ((ViewGroup) sheet.findViewById(R.id.canceling_choice_group)).getChildAt(1).performClick();
        // The activity is destroyed right after confirming; the cancel write must still reach the
        // order.
        sheet.findViewById(R.id.confirmBtn).performClick();
        main.pause().stop().destroy();
        settle(1);
        assertEquals("canceled", fsOrder("order-1001").get("status"));
    }

    /** The board brought back by the system before the store is known (as after the app's process ended). */
    @Test
    public void displayModeOnABoardRestoredBeforeItsStore() {
        ActivityController<ProMainActivity> main = AppTestSupport.openMainScreen();
        typePin(main.get(), "1234");
        Bundle state = new Bundle();
        // The saved Bundle is kept, and the static storeId is cleared, so the rebuilt activity
        // starts from saved state without a known store.
        main.saveInstanceState(state).pause().stop().destroy();
        ProMainActivity.storeId = null;
        ProMainActivity activity = Robolectric.buildActivity(ProMainActivity.class).setup(state).get();
        settle(1);
        OrdersJobsTest.classicMode(activity);
        // After the mode switch, the stored mode reads as simple, the same value passed as the
        // default, so no classic choice was saved.
        assertEquals(activity.getString(R.string.simple), activity.getPreferences(0).getString(activity.getString(R.string.mode), activity.getString(R.string.simple)));
    }

    @Test
    public void cashAmountMustBeANumberAndJoinsTheOpenReport() {
        ProMainActivity activity = openBoard("5678");
        View root = board(activity).rootView;
        // Report-2 is open but holds no fund for staff-2, so the button asks for a starting cash
        // amount instead of opening a service.
        assertEquals(activity.getString(R.string.starting_cash_amount), text(root, R.id.open_cashier_btn));
        root.findViewById(R.id.open_cashier_btn).performClick();
        settle(1);
        View dialog = latestDialogView();
        TextInputLayout input = dialog.findViewById(R.id.cash_amount_input);
        // An empty value, letters and a comma decimal are each rejected with wrong_cash_amount;
        // the input is passed as the failure message.
        for (String wrong : new String[]{"", "abc", "12,5"}) {
            input.getEditText().setText(wrong);
            dialog.findViewById(R.id.positive_message).performClick();
            settle(1);
            assertEquals(wrong, activity.getString(R.string.wrong_cash_amount), String.valueOf(input.getError()));
        }
        assertNull(((Map<?, ?>) AppTestSupport.dbValue("stores_service_reports/tn-store-1/report-2/starting_cash_fund")).get("staff-2"));

        // tickets_count is written while the dialog is open. This checks that the later fund write
        // merges into report-2, keeping this field and staff-1's 150.
        setDb("stores_service_reports/tn-store-1/report-2/tickets_count", 5L);
        input.getEditText().setText("80");
        dialog.findViewById(R.id.positive_message).performClick();
        settle(1);
        Map<?, ?> report = (Map<?, ?>) AppTestSupport.dbValue("stores_service_reports/tn-store-1/report-2");
        Map<?, ?> fund = (Map<?, ?>) report.get("starting_cash_fund");
        assertEquals(150.0, ((Number) fund.get("staff-1")).doubleValue(), 0.001);
        assertEquals(80.0, ((Number) fund.get("staff-2")).doubleValue(), 0.001);
        assertEquals(5L, ((Number) report.get("tickets_count")).longValue());
        // No new report is created: the amount joins the open report, so the store still has two.
        assertEquals(2, ((Map<?, ?>) AppTestSupport.dbValue("stores_service_reports/tn-store-1")).size());
        assertEquals(Arrays.asList("38", "39", "40"), rows(activity));
    }

    @Test
    public void menuTabsRebuiltAfterRotationKeepTheirCategoryAndCart() {
        ActivityController<ProMainActivity> main = AppTestSupport.openMainScreen();
        AppTestSupport.typePin(main.get(), "1234");
        AppTestSupport.openDrawer(main.get(), R.id.nav_new_order);
        // Recreating rebuilds the fragments, so the drinks tab is reached through the child
        // fragment manager rather than the old pager adapter.
        main.recreate();
        settle(2);
        OrderCreationFragment screen = fragment(main.get(), OrderCreationFragment.class);
        RecyclerView drinks = ((MenuListFragment) screen.getChildFragmentManager().getFragments().get(0)).recyclerView;
        assertEquals(Arrays.asList("Citronnade"), texts(drinks, R.id.menu_item_name));
        drinks.getChildAt(0).performClick();
        settle(1);
        // A tap on the rebuilt tab's item must still reach the screen's cart, which then holds one
        // product.
        assertEquals(1, screen.cart.getProductCount());
    }

    @Test
    public void cartQuantityStaysWithin1And99AndRemovesOnConfirm() {
        // With discount_price at 4.5, 99 units come to 99 × 4.5 = 445.5.
        setDb("products/tn-store-1/prod-citronnade/discount_price", 4.5);
        ProMainActivity activity = openBoard("1234");
        // Opens the new-order screen by handing the drawer item straight to the activity's
        // selection handler.
        activity.onNavigationItemSelected(ProMainActivity.getNavigationView(activity).getMenu().findItem(R.id.nav_new_order));
        settle(1);
        OrderCreationFragment screen = fragment(activity, OrderCreationFragment.class);
        RecyclerView drinks = ((MenuListFragment) screen.pagerAdapter.getItem(0)).recyclerView;
        assertEquals(Arrays.asList("Citronnade"), texts(drinks, R.id.menu_item_name));
        drinks.getChildAt(0).performClick();
        settle(1);
        View v = screen.getView();
        v.findViewById(R.id.order_details_btn).performClick();
        RecyclerView cart = v.findViewById(R.id.cart_products_list);
        // The result is ignored; the call only lays out the cart so child 0 exists for the button
        // taps below.
        texts(cart, R.id.product_name_and_quantity);
        CartItem line = screen.cart.getItemsList().get(0);

        // The quantity is set directly to 98. The first up tap reaches 99, and the second leaves
        // it at 99.
        line.setQuantity(98);
        cart.getChildAt(0).findViewById(R.id.order_item_up).performClick();
        settle(1);
        cart.getChildAt(0).findViewById(R.id.order_item_up).performClick();
        settle(1);
        assertEquals(Arrays.asList("Citronnade x99"), texts(cart, R.id.product_name_and_quantity));
        assertEquals(OrdersJobsTest.money(445.5), text(v, R.id.client_needs_to_pay));

        // From 2, one down tap gives 1; a second down tap opens a removal confirmation instead of
        // reaching 0.
        line.setQuantity(2);
        cart.getChildAt(0).findViewById(R.id.order_item_down).performClick();
        settle(1);
        assertEquals(Arrays.asList("Citronnade x1"), texts(cart, R.id.product_name_and_quantity));
        cart.getChildAt(0).findViewById(R.id.order_item_down).performClick();
        settle(1);
        View confirm = latestDialogView();
        assertEquals(ContextCompat.getColor(activity, R.color.manager_color),
                ((TextView) confirm.findViewById(R.id.positive_message)).getCurrentTextColor());
        View removed = cart.getChildAt(0);
        confirm.findViewById(R.id.positive_message).performClick();
        settle(1);
        // Taps on the removed row's old view must not bring the product back; the cart stays empty
        // and the amount to pay is 0.
        removed.findViewById(R.id.order_item_up).performClick();
        removed.findViewById(R.id.order_item_down).performClick();
        assertEquals(Arrays.asList(), texts(cart, R.id.product_name_and_quantity));
        assertEquals(0, screen.cart.getProductCount());
        assertEquals(OrdersJobsTest.money(0), text(v, R.id.client_needs_to_pay));
    }
}
