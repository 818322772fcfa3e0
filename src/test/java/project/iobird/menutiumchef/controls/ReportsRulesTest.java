/*
 * Checks the sums, the valid and invalid split, the fees and the printed layout beneath the report
 * jobs on model objects and the printing helper, then walks the failure paths through the main
 * screen. order gives every order a 1.0 discount and a 0.5 loyalty payment, and meal prices by
 * discount price, so every expected sum can be worked by hand. The layout test fills a
 * ServiceReport by hand and sends it through ReportPrintUtils in the order initialize, connect,
 * create data, print. The failure test chains several errors on a single activity, so each dialog
 * must be answered before the next step.
 */
package project.iobird.menutiumchef.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.AppTestSupport.openDrawer;
import static project.iobird.menutiumchef.AppTestSupport.waitFor;
import static project.iobird.menutiumchef.controls.ReportsJobsTest.answerDialog;
import static project.iobird.menutiumchef.controls.ReportsJobsTest.dialogText;
import static project.iobird.menutiumchef.controls.ReportsJobsTest.loading;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.google.firebase.FirebaseStubData;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.auth.FirebaseHelper;
import app.cart.model.TicketSummary;
import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.ProductStatistic;
import project.iobird.menutiumchef.models.ServiceReport;
import project.iobird.menutiumchef.printer.ReportPrintUtils;

/** The rules the report jobs rest on: sums, valid and invalid, fees, printed layout, failure paths. */
@RunWith(RobolectricTestRunner.class)
public class ReportsRulesTest {

    /**
     * With a fixed 1.0 discount and 0.5 loyalty on each order, four orders give the 4.0 and 2.0
     * totals asserted below.
     */
    static Order order(String status, double total, Double deliveryFee, String partnerId) {
        Order order = new Order();
        order.setStatus(status);
        order.setTotalPrice(total);
        order.setDeliveryFee(deliveryFee);
        order.setDeliveryPartnerId(partnerId);
        order.setTotalDiscount(1.0);
        order.setPaidWithLoyalty(0.5);
        return order;
    }

    /**
     * Only discount_price and quantity are set, and the product amounts below are built from these
     * two alone.
     */
    static Meal meal(String name, double price, int quantity) {
        Meal meal = new Meal(name);
        meal.setDiscount_price(price);
        meal.setQuantity(quantity);
        return meal;
    }

    @Test
    public void cashierSumsLeaveOutInvalidTicketsAndPartnerDeliveryFees() {
        TicketSummary cashier = new TicketSummary("staff-1", "Leila");
        ServiceReport report = new ServiceReport();
        // Two valid tickets (validated, in_progress) and two invalid ones (canceled, returned);
        // the partner order's 4.0 fee is taken off its cash amount and left out of the delivery
        // fees.
        for (Order order : Arrays.asList(order("validated", 20.0, 3.0, null), order("in_progress", 20.0, 4.0, "partner-1"),
                order("canceled", 9.0, null, null), order("returned", 9.0, null, null))) {
            cashier.countThisOrder(order);
            report.calculateDiscountAndLoyalty(order);
        }
        assertEquals(2, cashier.getInvalidTicketsCount());
        assertEquals(2, cashier.getValidTicketsCount());
        assertEquals(36.0, cashier.getValidTicketsCashAmount(), 0);   // 20 + (20 - 4 paid to the partner)
        assertEquals(3.0, cashier.getValidTicketsDeliveryFee(), 0);
        // The service totals take the store's own delivery fees only, and every order's discount and loyalty.
        assertEquals(3.0, report.getTotalOrdersDeliveryFee(), 0);
        assertEquals(4.0, report.getTotalOrdersDiscount(), 0);
        assertEquals(2.0, report.getTotalOrdersPaidWithLoyalty(), 0);
    }

    @Test
    public void productSumsCountReceivedCanceledAndReturnedAsInvalid() {
        // Validated and in_progress servings count as valid, 2 + 1 = 3, giving 3 × 14.5 = 43.5;
        // received, canceled and returned give 1 + 3 + 1 = 5 invalid servings.
        ProductStatistic product = new ProductStatistic("validated", meal("Margherita", 14.5, 2));
        product.addProductStatistic("received", meal("Margherita", 14.5, 1));
        product.addProductStatistic("canceled", meal("Margherita", 14.5, 3));
        product.addProductStatistic("returned", meal("Margherita", 14.5, 1));
        product.addProductStatistic("in_progress", meal("Margherita", 14.5, 1));
        assertEquals(5, product.getInvalidServingCount());
        assertEquals(3, product.getValidServingCount());
        assertEquals(43.5, product.getValidProductsCashAmount(), 0);
    }

    @Test
    public void printedReportKeepsItsColumns() throws Exception {
        FirebaseHelper.country.setId("tn");
        FirebaseHelper.DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");   // as the main screen sets it
        ProMainActivity.drawerCategories = new HashMap<>();   // the category was removed since
        ServiceReport report = new ServiceReport("report-9");
        report.setReportTitle("Z REPORT");
        // Fixed epoch milliseconds, 20,000,000 ms apart.
        report.setStartDate(1_700_000_000_000L);
        report.setClosureDate(1_700_020_000_000L);
        report.addStartingCashFund("staff-9", 50.0);
        // The long name tests truncation: the table column cuts it to 14 characters plus an
        // underscore, while the Cashier 1 line prints it in full.
        TicketSummary cashier = new TicketSummary("staff-9", "Maximilian-Alexander");
        cashier.countThisOrder(order("validated", 120.0, null, null));
        // The canceled 8.0 ticket counts only as invalid, so expected cash is 50 + 120 = 170.
        cashier.countThisOrder(order("canceled", 8.0, null, null));
        Map<String, TicketSummary> cashiers = new HashMap<>();
        cashiers.put("staff-9", cashier);
        report.setBreakdownByCashier(cashiers);
        Map<String, ProductStatistic> products = new HashMap<>();
        products.put("prod-1", new ProductStatistic("validated", meal("Grilled sea bream", 40.0, 3)));
        Map<String, Map<String, ProductStatistic>> categories = new HashMap<>();
        // cat-gone is not in the emptied drawerCategories map, yet its product still prints, under
        // a bare bullet line.
        categories.put("cat-gone", products);
        report.setBreakdownByProduct(categories);

        ReportPrintUtils printer = new ReportPrintUtils(RuntimeEnvironment.getApplication(), "127.0.0.1");
        try {
            // Two kinds of return are used here: the two ...Failed methods return false on
            // success, while connectPrinter and printData return true.
            assertFalse(printer.initializeObjectFailed((p, code, status, job) -> { }, 6));
            assertTrue(printer.connectPrinter());
            assertFalse(printer.createServiceReportDataFailed(report));
            assertTrue(printer.printData());
        } finally {
            // drawerCategories is static, so it is reset even when an assertion fails, which keeps
            // the emptied map out of later tests.
            ProMainActivity.drawerCategories = null;
        }
        // Lets the print job run before its text is read.
        AppTestSupport.idle();
        String text = Printer.getLastPrintedText();
        assertTrue(text, text.contains("\nCashier 1: Maximilian-Alexander\n"));
        assertTrue(text.contains("\nStarting cash                                 50\n"));
        assertTrue(text.contains("\nExpected cash                                170\n"));
        assertTrue(text.contains("\nCashier          Invalid ticke.   Valid tickets          Income\n"));
        assertTrue(text.contains("\nMaximilian-Ale_               1               1             120\n"));
        assertTrue(text.contains("\n-\n•\n  Grilled sea br_              0              3             120\n"));
        assertTrue(text.contains("Total          120\n"));
    }

    @Test
    public void reportFailuresSayWhyAndHideTheLoading() throws Exception {
        AppTestSupport.loadSampleData();
        ProMainActivity activity = AppTestSupport.openBoard("0000");
        AppTestSupport.setPrinterIps();
        openDrawer(activity, R.id.nav_reports);

        ProMainActivity.drawerCategories = null;
        // With the cached categories cleared and the store categories removed, the X report fails
        // with its own error and the loading indicator is hidden again.
        FirebaseDatabase.getInstance(AppTestSupport.COUNTRY_DB).getReference().child("stores_categories").removeValue();
        AppTestSupport.click(activity, R.id.x_report_btn);
        answerDialog(R.id.positive_message);
        waitFor(() -> dialogText() != null && dialogText().startsWith("Error"));
        assertEquals("Error | No categories found for the report | OK", dialogText());
        assertFalse(loading(activity));
        answerDialog(R.id.positive_message);
        // The sample file is loaded again before the next report is tried.
        FirebaseStubData.load(new File("stubs/sample-data.json"));

        // Two connection failures are queued, after which the X report shows an error naming
        // ERR_CONNECT and nothing is printed.
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        AppTestSupport.click(activity, R.id.x_report_btn);
        answerDialog(R.id.positive_message);
        waitFor(() -> dialogText() != null && dialogText().contains("ERR_CONNECT"));
        assertTrue(dialogText(), dialogText().contains("ERR_CONNECT"));
        assertNull(Printer.getLastPrintedText());
        assertFalse(loading(activity));

        // Closing the service but declining the print.
        openDrawer(activity, R.id.nav_service_closure);
        answerDialog(R.id.positive_message);
        waitFor(() -> "Print this report? | Cancel | Confirm".equals(dialogText()));
        // Declining the print still closes the service, as the next two checks find no open
        // service.
        answerDialog(R.id.negative_message);
        assertFalse(loading(activity));
        assertNull(Printer.getLastPrintedText());

        // Now no service is open.
        openDrawer(activity, R.id.nav_reports);
        AppTestSupport.click(activity, R.id.x_report_btn);
        answerDialog(R.id.positive_message);
        assertEquals("Error | There is no open service | OK", dialogText());
        answerDialog(R.id.positive_message);
        openDrawer(activity, R.id.nav_service_closure);
        answerDialog(R.id.positive_message);
        // Closing when no service is open has its own message, different from the X report's.
        assertEquals("Error | There is no open service to close | OK", dialogText());
        answerDialog(R.id.positive_message);

        // A store with no service report at all.
        FirebaseDatabase.getInstance(AppTestSupport.COUNTRY_DB).getReference().child("stores_service_reports").removeValue();
        AppTestSupport.click(activity, R.id.x_report_btn);
        answerDialog(R.id.positive_message);
        // With no reports node at all, the X report gives the same no-open-service error as after
        // a closure and hides the loading indicator.
        assertEquals("Error | There is no open service | OK", dialogText());
        assertFalse(loading(activity));
    }
}
