/*
 * Robolectric tests that drive the main screen over the sample store's data, loaded before each
 * test, and check both what the views show and what ends up in the database or Firestore. Each
 * test opens the board with a PIN and acts on views or writes data through putOrder, setDb or
 * Firestore. It follows each step with settle(1) before reading any result, because results are
 * read only after that call. The static helpers here (board, rows, fragment, setDb,
 * latestDialogView, classicMode, text, texts, money) are also imported by OrdersRulesTest, so
 * changing their behaviour affects both classes.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.OrderCreationFragment;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.AppTestSupport.fsOrder;
import static project.iobird.menutiumchef.AppTestSupport.openBoard;
import static project.iobird.menutiumchef.AppTestSupport.openDrawer;
import static project.iobird.menutiumchef.AppTestSupport.openOrder;
import static project.iobird.menutiumchef.AppTestSupport.orderList;
import static project.iobird.menutiumchef.AppTestSupport.orderRow;
import static project.iobird.menutiumchef.AppTestSupport.pick;
import static project.iobird.menutiumchef.AppTestSupport.putOrder;
import static project.iobird.menutiumchef.AppTestSupport.settle;
import static project.iobird.menutiumchef.AppTestSupport.typePin;

/** Orders jobs J8-J14 and J16, run on the main screen as the sample store's admin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class OrdersJobsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test and before any screen opens, so the sample orders, staff, reports
        // and products are in place when the board first reads them.
        AppTestSupport.loadSampleData();
    }

    // ---- shared steps ----

    static OrdersFragment board(ProMainActivity activity) {
        // Returns null if no OrdersFragment is among the activity's top-level fragments, so
        // callers that dereference it assume the board is showing.
        return fragment(activity, OrdersFragment.class);
    }

    /** Order numbers of the rows on screen, top to bottom. */
    static List<String> rows(ProMainActivity activity) {
        RecyclerView list = orderList(activity);
        List<String> numbers = new ArrayList<>();
        // A hidden list counts as no rows, which is what lets j9 and j10 assert an empty board
        // before the service is opened or a PIN is typed.
        if (list.getVisibility() != View.VISIBLE) return numbers;
        // Only attached child views are read, so this reflects the rows the RecyclerView has
        // actually laid out, in screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.large_order_number)).getText().toString());
        return numbers;
    }

    static void setDb(String path, Object value) {
        AppTestSupport.setDbValue(path, value);
        // Settling right after the write lets the screen's listeners react before the caller's
        // next assertion.
        settle(1);
    }

    static View latestDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the most recent dialog has already closed, so call this only while the
        // dialog under test is still up.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    static <T extends Fragment> T fragment(ProMainActivity activity, Class<T> type) {
        // Only the activity's top-level fragments are searched, not child fragments, and the first
        // match wins. A null result is what the dismissal checks in j12 and j14 rely on.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Switches the board to the classic display (rows with action buttons) through the options menu. */
    static void classicMode(ProMainActivity activity) {
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        // Fires the display_mode item through the activity's own menu handler, as a tap on the
        // options menu would, without opening the menu on screen.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.display_mode));
        settle(1);
    }

    // ---- jobs ----

    @Test
    public void j8_boardListsLiveOrdersFiltersAndPlaysSound() {
        // PIN 1234 signs in as staff-1, the cashier j10 identifies by name, and the board starts
        // with the three sample orders.
        ProMainActivity activity = openBoard("1234");
        assertEquals(Arrays.asList("38", "39", "40"), rows(activity));
        // The sound player is already prepared on opening, before any new order arrives.
        ShadowMediaPlayer sound = org.robolectric.Shadows.shadowOf(board(activity).soundPlayer);
        assertEquals(ShadowMediaPlayer.State.PREPARED, sound.getState());

        // Order 42 appears at the top, while order 43 stays hidden under the default time choice;
        // the arrival plays the sound through to completion.
        putOrder("order-2001", 42, "received", "togo", 0, null);
        putOrder("order-2002", 43, "received", "togo", 300, null);
        assertEquals(Arrays.asList("42", "38", "39", "40"), rows(activity));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sound.getState());

        // Time choice 1 widens the window, so order 43 joins the list and is placed last.
        pick(board(activity).rootView.findViewById(R.id.spinner_time), 1);
        assertEquals(Arrays.asList("42", "38", "39", "40", "43"), rows(activity));
        // Status choice 2 keeps only the received orders: 42, 43 and the sample's 38.
        pick(board(activity).statusSpinner, 2);
        assertEquals(Arrays.asList("42", "38", "43"), rows(activity));
    }

    @Test
    public void j9_openServiceWritesNewReportWithCashFundThenShowsOrders() {
        // Closing report-2 leaves no open service report, so the board must show its open-service
        // prompt instead of orders.
        setDb("stores_service_reports/tn-store-1/report-2/closure_date", 1L);
        setDb("stores_service_reports/tn-store-1/report-2/closure_made_by/id", "admin");
        // PIN 5678 signs in as staff-2, the key the cash fund is later written under.
        ProMainActivity activity = openBoard("5678");
        View root = board(activity).rootView;
        assertEquals(View.VISIBLE, root.findViewById(R.id.open_cashier_container).getVisibility());
        assertEquals(activity.getString(R.string.open_service), ((TextView) root.findViewById(R.id.open_cashier_btn)).getText().toString());
        assertTrue(rows(activity).isEmpty());

        root.findViewById(R.id.open_cashier_btn).performClick();
        settle(1);
        View dialog = latestDialogView();
        ((TextInputLayout) dialog.findViewById(R.id.cash_amount_input)).getEditText().setText("80.5");
        dialog.findViewById(R.id.positive_message).performClick();
        settle(1);

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> reports = (Map<String, Map<String, Object>>) AppTestSupport.dbValue("stores_service_reports/tn-store-1");
        // A third report appears beside the two from the sample data, and its id is read back from
        // the board's current report.
        assertEquals(3, reports.size());
        String newId = board(activity).report.getId();
        Map<String, Object> created = reports.get(newId);
        assertNotNull(created.get("start_date"));
        // starting_cash_fund is a map keyed by staff id, here holding the 80.5 typed into the
        // dialog.
        assertEquals(80.5, ((Number) ((Map<?, ?>) created.get("starting_cash_fund")).get("staff-2")).doubleValue(), 0.001);
        assertEquals(View.GONE, root.findViewById(R.id.open_cashier_container).getVisibility());
        assertEquals(Arrays.asList("38", "39", "40"), rows(activity));
    }

    @Test
    public void j10_pinMatchSetsCashierClosesDialogAndDisconnectAsksAgain() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        assertTrue(rows(activity).isEmpty());
        // A wrong PIN sets no cashier, keeps the PIN dialog up and resets the digit bar to zero.
        typePin(activity, "9999");
        assertNull(ProMainActivity.currentCashier);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog"));
        assertEquals(0f, ((PinAccessFragment) activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog")).digitsBar.getRating(), 0f);

        typePin(activity, "1234");
        // currentCashier is static on the activity class, so it is checked there rather than on
        // the instance.
        assertEquals("staff-1", ProMainActivity.currentCashier.getId());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog"));
        View header = ProMainActivity.getNavigationView(activity).getHeaderView(0);
        assertEquals("Leila", ((TextView) header.findViewById(R.id.cashier_name)).getText().toString());
        assertEquals(3, rows(activity).size());

        // Disconnecting asks for confirmation first; only after the positive button is the cashier
        // cleared and the PIN dialog shown again.
        header.findViewById(R.id.pinCodeDisconnect).performClick();
        settle(1);
        latestDialogView().findViewById(R.id.positive_message).performClick();
        settle(1);
        assertNull(ProMainActivity.currentCashier);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog"));
    }

    @Test
    public void j11_rowOpensOrderDetailsThatFollowFirestore() {
        ProMainActivity activity = openBoard("1234");
        // Row 39 is order-1002, the document updated below.
        openOrder(activity, "39");
        OrderDetailsFragment details = fragment(activity, OrderDetailsFragment.class);
        View v = details.getView();
        assertEquals("Sami", ((TextView) v.findViewById(R.id.client_name)).getText().toString());
        assertEquals("+216 22 000 004", ((TextView) v.findViewById(R.id.phone_number)).getText().toString());
        assertEquals(activity.getString(R.string.togo), ((TextView) v.findViewById(R.id.order_type)).getText().toString());
        assertEquals("No onions", ((TextView) v.findViewById(R.id.user_comment)).getText().toString());
        assertEquals("25 mins ago", ((TextView) v.findViewById(R.id.order_receive_time)).getText().toString());
        // two meals and the price row
        assertEquals(3, ((RecyclerView) v.findViewById(R.id.meals_recyclerView)).getAdapter().getItemCount());

        Map<String, Object> update = new HashMap<>();
        update.put("status", "validated");
        // Writing straight to Firestore and settling checks that the open details screen follows
        // the document live without being reopened.
        FirebaseFirestore.getInstance().collection("orders").document("order-1002").update(update);
        settle(1);
        assertEquals(activity.getString(R.string.order_is_ready), ((TextView) v.findViewById(R.id.order_info_message)).getText().toString());
    }

    @Test
    public void j12_acceptWithDelayWritesInProgressAndProcessedBy() {
        ProMainActivity activity = openBoard("1234");
        // Classic mode is needed for rows that carry action buttons; the header is tapped before
        // the row's button.
        classicMode(activity);
        View row = orderRow(activity, "38");
        row.findViewById(R.id.header).performClick();
        row.findViewById(R.id.validate_order).performClick();
        settle(1);
        View dialog = fragment(activity, AcceptOrderDialog.class).getView();
        // The 15-minute choice is stored as preparation_delayed_by 15, together with the accepting
        // cashier's id under processed_by.
        dialog.findViewById(R.id.in_15min_button).performClick();
        settle(1);

        Map<String, Object> order = fsOrder("order-1001");
        assertEquals("in_progress", order.get("status"));
        Map<?, ?> processedBy = (Map<?, ?>) order.get("processed_by");
        assertEquals("staff-1", processedBy.get("id"));
        assertEquals(15L, ((Number) processedBy.get("preparation_delayed_by")).longValue());
        assertNull(fragment(activity, AcceptOrderDialog.class));
    }

    @Test
    public void j13_finishFromDetailsAndReopenFromList() {
        ProMainActivity activity = openBoard("1234");
        openOrder(activity, "39");
        View details = fragment(activity, OrderDetailsFragment.class).getView();
        details.findViewById(R.id.finish_order).performClick();
        settle(1);
        Map<String, Object> order = fsOrder("order-1002");
        assertEquals("validated", order.get("status"));
        assertEquals("staff-1", ((Map<?, ?>) order.get("validated_by")).get("id"));

        // Order 44 is added as canceled while the details screen is still open, so it shows up
        // when the board comes back.
        putOrder("order-2003", 44, "canceled", "in_store", 5, null);
        activity.onBackPressed();
        settle(1);
        classicMode(activity);
        View row = orderRow(activity, "44");
        row.findViewById(R.id.header).performClick();
        // Finishing a canceled row from the list turns it into validated.
        row.findViewById(R.id.finish_order).performClick();
        settle(1);
        assertEquals("validated", fsOrder("order-2003").get("status"));
    }

    @Test
    public void j14_cancelWithReasonWritesReasonDetailsAndCanceledBy() {
        ProMainActivity activity = openBoard("1234");
        openOrder(activity, "38");
        fragment(activity, OrderDetailsFragment.class).getView().findViewById(R.id.cancel_order).performClick();
        settle(1);
        View sheet = fragment(activity, CancelOrderDialog.class).getView();
        ViewGroup chips = sheet.findViewById(R.id.canceling_choice_group);
        // Chip index 1 is saved as the reason "Restaurant busy", and the free text is saved
        // separately as cancel_details.
        chips.getChildAt(1).performClick();
        ((EditText) sheet.findViewById(R.id.canceling_cause_input)).setText("Oven down");
        sheet.findViewById(R.id.confirmBtn).performClick();
        settle(1);

        Map<String, Object> order = fsOrder("order-1001");
        assertEquals("canceled", order.get("status"));
        assertEquals("Restaurant busy", order.get("cancel_reason"));
        assertEquals("Oven down", order.get("cancel_details"));
        assertEquals("staff-1", ((Map<?, ?>) order.get("canceled_by")).get("id"));
        assertNull(fragment(activity, CancelOrderDialog.class));
    }

    @Test
    public void j16_newOrderAddsMenuProductsToCartWithDiscountTotals() {
        // The promo product's price is 20 with a 10 discount, so each unit costs 18. Two units
        // give 40 initial, 4 discount and 36 to pay; three give 54.
        Map<String, Object> promo = new HashMap<>();
        promo.put("product_id", "prod-promo");
        promo.put("name", "Promo pizza");
        promo.put("price", 20.0);
        promo.put("discount_price", 20.0);
        promo.put("discount", 10);
        promo.put("category_id", "cat-pizza");
        promo.put("available", true);
        setDb("products/tn-store-1/prod-promo", promo);
        ProMainActivity activity = openBoard("1234");
        OrderCreationFragment screen = (OrderCreationFragment) openDrawer(activity, R.id.nav_new_order);
        com.google.android.material.tabs.TabLayout tabs = screen.getView().findViewById(R.id.menu_tabs);
        assertEquals("Pizzas", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        settle(1);
        RecyclerView menu = ((MenuListFragment) screen.pagerAdapter.getItem(1)).recyclerView;
        assertEquals(Arrays.asList("Margherita", "Promo pizza", "Tuna and olives"), texts(menu, R.id.menu_item_name));
        // Making the tuna product unavailable removes it from the open menu list without reopening
        // the tab.
        setDb("products/tn-store-1/prod-tuna/available", false);
        assertEquals(Arrays.asList("Margherita", "Promo pizza"), texts(menu, R.id.menu_item_name));
        // a discount given to the shown Margherita
        setDb("products/tn-store-1/prod-margherita/discount", 20);
        assertEquals(Arrays.asList("- 20 %", "- 10 %"), texts(menu, R.id.menu_item_discount));
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.menu_item_discount).getVisibility());
        // Two taps on the second row (Promo pizza) put two units of it in the cart.
        menu.getChildAt(1).performClick();
        menu.getChildAt(1).performClick();
        settle(1);

        View v = screen.getView();
        v.findViewById(R.id.order_details_btn).performClick();
        settle(1);
        RecyclerView cart = v.findViewById(R.id.cart_products_list);
        assertEquals(Arrays.asList("Promo pizza x2"), texts(cart, R.id.product_name_and_quantity));
        assertEquals(money(36), text(v, R.id.client_needs_to_pay));
        assertEquals(money(4), text(v, R.id.order_discount_value));
        assertEquals(money(40), text(v, R.id.order_initial_price));

        // One tap on the cart line's up button brings the quantity to 3, so the total becomes 3 ×
        // 18 = 54.
        cart.getChildAt(0).findViewById(R.id.order_item_up).performClick();
        settle(1);
        assertEquals(Arrays.asList("Promo pizza x3"), texts(cart, R.id.product_name_and_quantity));
        assertEquals(money(54), text(v, R.id.client_needs_to_pay));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> texts(RecyclerView list, int id) {
        // Measuring at 800 px wide and up to 8000 px tall, then laying out, makes the RecyclerView
        // bind a child for each item without a real draw pass. This is why lists can be read right
        // after their data changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), id));
        return out;
    }

    static String money(double value) {
        // Formats with the app's own currency helper, so expected amounts match the screen's
        // formatting exactly.
        return app.auth.AppHelpers.getCurrencyFormat(value, true);
    }
}
