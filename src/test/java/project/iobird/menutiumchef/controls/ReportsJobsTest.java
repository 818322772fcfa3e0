/*
 * Runs the report features end to end from the main screen over a fixed set of priced orders: the
 * income report for a date range, the X report of the open service, the service closure that
 * writes and prints a Z report, and the reprint of a closed service from the reports list. Before
 * each test the ORDERS JSON, built with order and meal, is loaded after the sample data, the admin
 * opens the board by PIN and the printer addresses are set. Tests drive the drawer, date pickers
 * and dialogs, and wait with waitFor until loading ends or a print appears. They then compare the
 * rendered rows or the printed text. ReportsRulesTest imports answerDialog, dialogText and loading
 * from here.
 */
package project.iobird.menutiumchef.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.AppTestSupport.fsOrder;
import static project.iobird.menutiumchef.AppTestSupport.openDrawer;
import static project.iobird.menutiumchef.AppTestSupport.waitFor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.epson.epos2.printer.Printer;
import com.google.firebase.FirebaseStubData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

/** Income report, X report, service closure (Z), reports list and reprint, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {
    /**
     * Staff objects embedded as processed_by, validated_by or canceled_by; Leila and Karim are the
     * cashier rows that the X and Z reports print.
     */
    static final String LEILA = "{\"id\": \"staff-1\", \"name\": \"Leila\"}";
    static final String KARIM = "{\"id\": \"staff-2\", \"name\": \"Karim\"}";
    /** Priced orders of the open service (report-2, started 180 min ago) and of the closed report-1. */
    static final String ORDERS = "{\"firestore\": {\"orders\": {"
            + order("order-1001", "received", 10, 29.0, "", meal("prod-margherita", "Margherita", "cat-pizza", 14.5, 2))
            + "," + order("order-1002", "in_progress", 25, 20.5, "\"processed_by\": " + LEILA + ", \"total_discount\": 2.0, \"paid_with_loyalty\": 1.5,",
                    meal("prod-tuna", "Tuna and olives", "cat-pizza", 16.0, 1) + "," + meal("prod-citronnade", "Citronnade", "cat-drinks", 4.5, 1))
            + "," + order("order-1003", "validated", 50, 17.5, "\"validated_by\": " + KARIM + ", \"delivery_fee\": 3.0, \"commission_rate\": 10.0,",
                    meal("prod-margherita", "Margherita", "cat-pizza", 14.5, 1))
            + "," + order("order-1004", "canceled", 120, 9.0, "\"canceled_by\": " + LEILA + ", \"closed\": true,",
                    meal("prod-citronnade", "Citronnade", "cat-drinks", 4.5, 2))
            + "," + order("order-1005", "validated", 60, 20.0, "\"validated_by\": " + KARIM
                    + ", \"delivery_fee\": 4.0, \"delivery_partner_id\": \"partner-1\", \"commission_value\": 2.4,",
                    meal("prod-tuna", "Tuna and olives", "cat-pizza", 16.0, 1))
            + "," + order("order-1006", "returned", 70, 4.5, "\"processed_by\": " + LEILA + ",",
                    meal("prod-citronnade", "Citronnade", "cat-drinks", 4.5, 1))
            + "," + order("order-0901", "validated", 1200, 29.0, "\"validated_by\": " + LEILA + ", \"closed\": true,",
                    meal("prod-margherita", "Margherita", "cat-pizza", 14.5, 2))
            + "," + order("order-0902", "canceled", 1100, 4.5, "\"canceled_by\": " + LEILA + ", \"closed\": true,",
                    meal("prod-citronnade", "Citronnade", "cat-drinks", 4.5, 1))
            + "}}}";

    /**
     * Set fresh by openAsAdminCashier before each test, and read by printed, pickDate and the
     * waits.
     */
    ProMainActivity activity;

    /**
     * Writes price into both price and discount_price, so the product amounts in the reports are
     * this price times quantity, e.g. 14.5 × 3 = 43.5.
     */
    static String meal(String id, String name, String category, double price, int quantity) {
        return "\"" + id + "\": {\"product_id\": \"" + id + "\", \"name\": \"" + name + "\", \"category_id\": \"" + category
                + "\", \"price\": " + price + ", \"discount_price\": " + price + ", \"quantity\": " + quantity + "}";
    }

    /**
     * more is spliced in raw just before items, so it has to be empty or end with a comma, as
     * every caller's does; created_at and updated_at both carry the same __minutes_ago offset from
     * now.
     */
    static String order(String id, String status, int minutesAgo, double total, String more, String items) {
        return "\"" + id + "\": {\"order_id\": \"" + id + "\", \"store_id\": \"tn-store-1\", \"status\": \"" + status
                + "\", \"total_price\": " + total + ", " + more + " \"items\": {" + items + "}, \"created_at\": {\"__minutes_ago\": "
                + minutesAgo + "}, \"updated_at\": {\"__minutes_ago\": " + minutesAgo + "}}";
    }

    /** The sample store with the orders above, the printer at 127.0.0.1 and the admin signed in by PIN. */
    @Before
    public void openAsAdminCashier() throws Exception {
        // The ORDERS are loaded after the sample data, and every one of them names store
        // tn-store-1.
        AppTestSupport.loadSampleData();
        FirebaseStubData.load(new ByteArrayInputStream(ORDERS.getBytes(StandardCharsets.UTF_8)));
        // PIN 0000 opens the board as the admin, which the closure later records as
        // closure_made_by {id=admin, name=ADMIN}.
        activity = AppTestSupport.openBoard("0000");
        AppTestSupport.setPrinterIps();
    }

    static void answerDialog(int buttonId) {
        // Clicks a button of the latest dialog by view id and then lets queued work run, so the
        // next dialog or print can begin.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        AppTestSupport.idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the dialog's visible texts joined by " | ", e.g. "Error | message | OK", or null
        // once the latest dialog is dismissed, which is how waitFor detects that a new dialog has
        // appeared.
        return dialog != null && dialog.isShowing() ? String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())) : null;
    }

    static boolean loading(ProMainActivity activity) {
        // The progress bar's visibility is the only loading signal the tests read.
        return activity.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE;
    }

    /** Waits for a printed report and for the loading indicator to go. */
    String printed() {
        // Waits for both a printed text and the progress bar to go; tests that print twice clear
        // the last text between prints, otherwise this would return the earlier print at once.
        waitFor(() -> Printer.getLastPrintedText() != null && !loading(activity));
        return Printer.getLastPrintedText();
    }

    static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden rows
        // never reach the assertions; the walk is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Opens the picker by clicking the field, moves today by the offset, e.g. -3 for three days
     * back, and confirms; Calendar.add rolls months and years over.
     */
    void pickDate(int inputId, int daysFromToday) {
        AppTestSupport.click(activity, inputId);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void incomeReportShowsTheChosenDaysIncludingClosedServices() throws Exception {
        openDrawer(activity, R.id.nav_orders_income);
        pickDate(R.id.start_date_input, -3);
        pickDate(R.id.end_date_input, 0);
        AppTestSupport.click(activity, R.id.start_button);
        waitFor(() -> !loading(activity));

        List<String> rows = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.calculation_container);
        for (int i = 0; i < container.getChildCount(); i++)
            rows.add(String.join(" | ", texts(container.getChildAt(i), new ArrayList<>())));
        // Closed orders (the earlier service's, and the canceled 1004) count too.
        assertTrue(rows.toString(), rows.contains("  - Margherita | 2 | 3 | TND43.500"));
        // in_progress order-1002 counts as valid along with validated order-1005: 2 × 16.0 = 32.0.
        assertTrue(rows.contains("  - Tuna and olives | 0 | 2 | TND32.000"));
        // Citronnade has 4 invalid servings: order-1004 ×2, order-1006 ×1 and order-0902 ×1, and
        // only order-1002's one valid serving.
        assertTrue(rows.contains("  - Citronnade | 4 | 1 | TND4.500"));
        assertTrue(rows.contains("Invalid orders | 4"));
        assertTrue(rows.contains("Valid orders | 4"));
        // 2.4 is 15% of order-1005's 20.0 less its 4.0 partner delivery fee.
        assertTrue(rows.contains("Partner commission | TND2.400 (15.0%)"));
        // The subtotal is the sum of the product amounts, 43.5 + 32.0 + 4.5 = 80.0; only
        // order-1003's own 3.0 fee counts as a delivery fee, and the partner order's fee does not.
        assertTrue(rows.contains("Subtotal | TND80.000"));
        assertTrue(rows.contains("Delivery fees | TND3.000"));
        assertTrue(rows.contains("Total commission | -TND3.850"));
        assertTrue(rows.contains("Discounts | -TND2.000"));
        assertTrue(rows.contains("Loyalty points | -TND1.500"));
        // The total matches 80.0 + 3.0 − 2.0 − 1.5 = 79.5, so the commission line is not taken off
        // it.
        assertEquals("Total | TND79.500", rows.get(rows.size() - 1));
    }

    @Test
    public void incomeReportCountsAnOrderWithoutStatusAndReloadsARangeWithNoOrders() throws Exception {
        AppTestSupport.putOrder("order-1008", 45, null, "togo", 0, null);
        openDrawer(activity, R.id.nav_orders_income);
        pickDate(R.id.start_date_input, -3);
        pickDate(R.id.end_date_input, 0);
        AppTestSupport.click(activity, R.id.start_button);
        waitFor(() -> !loading(activity));
        String report = String.join(" | ", texts(activity.findViewById(R.id.calculation_container), new ArrayList<>()));
        // Its two Margheritas count as valid servings (it carries no discount price, so no amount).
        assertTrue(report, report.contains("  - Margherita | 2 | 5 | TND43.500"));
        // Valid orders rises from 4 to 5 with the status-less order-1008 alone, while the
        // Margherita amount stays at 43.5.
        assertTrue(report.contains("Valid orders | 5"));

        pickDate(R.id.start_date_input, -10);
        pickDate(R.id.end_date_input, -9);
        // The empty range is requested twice, which shows that after the first error is dismissed
        // the button works again and gives the same error.
        for (int i = 0; i < 2; i++) {
            AppTestSupport.settle(1);
            AppTestSupport.click(activity, R.id.start_button);
            waitFor(() -> dialogText() != null);
            assertEquals("Error | " + activity.getString(R.string.err_no_orders_to_create_report) + " | OK", dialogText());
            answerDialog(R.id.positive_message);
        }
    }

    @Test
    public void xReportPrintsTheOpenServiceAndLeavesItOpen() throws Exception {
        openDrawer(activity, R.id.nav_reports);
        AppTestSupport.click(activity, R.id.x_report_btn);
        answerDialog(R.id.positive_message);

        // Leila has order-1006 (returned) as invalid and order-1002 (20.5) as valid; order-1004 is
        // already closed and not counted. Karim's 33.5 is 17.5 + (20.0 − 4.0 partner fee).
        String text = printed();
        assertTrue(text, text.contains("X REPORT"));
        assertTrue(text.contains("Starting cash                                150"));
        assertTrue(text.contains("Cash income                                 20.5"));
        // Expected cash is the 150 starting cash plus the 20.5 cash income.
        assertTrue(text.contains("Expected cash                              170.5"));
        assertTrue(text.contains("Leila                         1               1            20.5"));
        assertTrue(text.contains("Karim                         0               2            33.5"));
        assertTrue(text.contains("  Citronnade                   2              1             4.5"));
        assertTrue(text.contains("Subtotal           51"));
        assertTrue(text.contains("Total         50.5"));
        // An X report leaves report-2 open, with no closure_date written.
        assertNull(AppTestSupport.dbValue("stores_service_reports/tn-store-1/report-2/closure_date"));
    }

    @Test
    public void serviceClosureClosesTheReportAndItsOrdersAndPrintsZ() throws Exception {
        RecyclerView board = activity.findViewById(R.id.orders_recyclerView);
        // Five orders are on the board: the open service's six, less order-1004, which is already
        // closed.
        waitFor(() -> board.getAdapter().getItemCount() == 5);
        assertEquals(5, board.getAdapter().getItemCount());
        // Taken before the closure so that closure_date can be checked against it with a second of
        // slack.
        long before = System.currentTimeMillis();

        openDrawer(activity, R.id.nav_service_closure);
        // The first dialog confirms the closure, and the second asks whether to print the Z
        // report.
        answerDialog(R.id.positive_message);
        waitFor(() -> "Print this report? | Cancel | Confirm".equals(dialogText()));
        answerDialog(R.id.positive_message);

        String text = printed();
        assertTrue(text, text.contains("Z REPORT"));
        assertTrue(text.contains("Leila                         1               1            20.5"));
        assertTrue(text.contains("Total         50.5"));
        Map<?, ?> report = (Map<?, ?>) AppTestSupport.dbValue("stores_service_reports/tn-store-1/report-2");
        assertTrue((Long) report.get("closure_date") >= before - 1000);
        assertEquals("{id=admin, name=ADMIN}", report.get("closure_made_by").toString());
        // Every order of the service is marked closed; order-1004 is left out here because it was
        // closed beforehand.
        for (String id : new String[]{"order-1001", "order-1002", "order-1003", "order-1005", "order-1006"})
            assertEquals(id, true, fsOrder(id).get("closed"));
        // The closed orders leave the orders screen, which keeps listening: a new order shows up.
        waitFor(() -> board.getAdapter().getItemCount() == 0);
        assertEquals(0, board.getAdapter().getItemCount());
        FirebaseStubData.load(new ByteArrayInputStream(("{\"firestore\": {\"orders\": {" + order("order-1007", "received", 0, 4.5, "",
                meal("prod-citronnade", "Citronnade", "cat-drinks", 4.5, 1)) + "}}}").getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> board.getAdapter().getItemCount() > 0);
        assertEquals(1, board.getAdapter().getItemCount());
    }

    @Test
    public void closureAfterAnXReportOfTheSameHelperPrintsZ() throws Exception {
        // A single ServiceReportsUtils instance runs both jobs, so whatever the X report leaves
        // behind must not keep the closure from printing a Z report.
        ServiceReportsUtils reports = new ServiceReportsUtils(activity);
        reports.printXReport();
        answerDialog(R.id.positive_message);
        assertTrue(printed().contains("X REPORT"));

        // Clears the last printed text so that printed() waits for the Z report instead of
        // returning the X report.
        Printer.resetStandIn();
        reports.performServiceClosure();
        answerDialog(R.id.positive_message);
        waitFor(() -> "Print this report? | Cancel | Confirm".equals(dialogText()));
        answerDialog(R.id.positive_message);
        String text = printed();
        assertTrue(text, text.contains("Z REPORT"));
    }

    @Test
    public void reportsListReprintsAClosedService() throws Exception {
        openDrawer(activity, R.id.nav_reports);
        AppTestSupport.click(activity, R.id.z_report_btn);
        RecyclerView list = activity.findViewById(R.id.reports_recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The open report-2 is not listed, so the list holds report-1 alone.
        assertEquals(1, list.getAdapter().getItemCount());  // only the closed report-1
        // The list is measured and laid out by hand so that its first row exists as a child that
        // can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        // A closed report shows its closure date rather than the " - " placeholder.
        assertFalse(((TextView) row.findViewById(R.id.report_closure_date)).getText().toString().equals(" - "));

        row.performClick();
        answerDialog(R.id.positive_message);
        String text = printed();
        assertTrue(text, text.contains("Z REPORT"));
        assertTrue(text.contains("Starting cash                                100"));
        // Expected cash is report-1's 100 starting cash plus order-0901's 29.0; Leila's invalid
        // ticket is the canceled order-0902.
        assertTrue(text.contains("Expected cash                                129"));
        assertTrue(text.contains("Leila                         1               1              29"));
        assertTrue(text.contains("  Margherita                   0              2              29"));
        assertTrue(text.contains("  Citronnade                   1              0               0"));

        Printer.resetStandIn();
        row.performClick();
        answerDialog(R.id.positive_message);
        // A second reprint has to match the first, except for the Printed on line, which carries
        // the print time.
        assertEquals(text.replaceAll("Printed on : .*", ""), printed().replaceAll("Printed on : .*", ""));
    }
}
