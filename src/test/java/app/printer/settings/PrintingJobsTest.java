/*
 * Drives the app under Robolectric through the printer and ticket settings screens and the print
 * buttons of order details. Each test then checks the text that Printer recorded together with
 * what was saved in preferences or the database. setUp loads the sample data and opens the board
 * signed in by PIN, with AsyncTasks run inline so that clicks finish before the asserts.
 * TicketRulesTest reuses the static helpers openMainScreenAsCashier, openPosSettings and
 * printAndConfirm.
 */
package app.printer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.epson.epos2.printer.Printer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {
    private ProMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
        // The sample data is loaded first so that the screen opens on it.
        activity = openMainScreenAsCashier();
    }

    @Test
    public void printerSettingsSaveIpAndSeriesAndTestPrint() {
        openPosSettings(activity, R.id.printers_settings);
        ipField(R.id.kitchen_printer_ip_input).setText("127.0.0.1");
        ipField(R.id.cashier_printer_ip_input).setText("127.0.0.1");
        ((Spinner) activity.findViewById(R.id.spnModel_kitchenBtn)).setSelection(21); // TM-m30II
        AppTestSupport.click(activity, R.id.kitchen_printer_test);
        // The test print goes through Printer, so its recorded text proves the print was made.
        assertTrue(Printer.getLastPrintedText().contains("Printer test succeeded"));

        AppTestSupport.click(activity, R.id.printers_settings_saveBtn);
        assertEquals("127.0.0.1", ProMainActivity.preferences.getString("kitchen_printer_ip", null));
        assertEquals(22, ProMainActivity.preferences.getInt("kitchen_printer_series", -1));

        // Reopening the screen reads the preferences back, so the spinner returns to position 21
        // and the IP field is refilled.
        AppTestSupport.click(activity, R.id.printers_settings);
        assertEquals(21, ((Spinner) activity.findViewById(R.id.spnModel_kitchenBtn)).getSelectedItemPosition());
        assertEquals("127.0.0.1", ipField(R.id.cashier_printer_ip_input).getText().toString());
    }

    @Test
    public void ticketSettingsChosenFieldsAreSavedAndPrinted() {
        AppTestSupport.setPrinterIps();
        openPosSettings(activity, R.id.tickets_settings);
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS); // the screen loads the settings after 1 s
        // Each click toggles a field. The expected line "2   Margherita" then ends at the name
        // with no price, and the ticket carries the cashier's name.
        activity.findViewById(R.id.cashier_ticket_cashierName).performClick();
        activity.findViewById(R.id.cashier_ticket_productsPrices).performClick();
        ((EditText) activity.findViewById(R.id.cashier_ticket_footer_field)).setText("Merci\nA bientot");
        AppTestSupport.click(activity, R.id.tickets_settings_saveBtn);

        AppTestSupport.openDrawer(activity, R.id.nav_orders);
        AppTestSupport.openOrder(activity, "38");
        printAndConfirm(activity, R.id.cashier_print_btn);
        String ticket = Printer.getLastPrintedText();
        assertTrue(ticket, ticket.contains("\n2   Margherita\n"));
        assertTrue(ticket, ticket.contains("Cashier : Leila"));
        assertTrue(ticket, ticket.contains("Merci\n") && ticket.contains("A bientot\n"));
    }

    @Test
    public void kitchenAndCashierTicketsPrintFromOrderDetails() {
        AppTestSupport.setPrinterIps();
        AppTestSupport.openOrder(activity, "38");
        printAndConfirm(activity, R.id.kitchen_print_btn);
        String kitchen = Printer.getLastPrintedText();
        // The kitchen print writes kitchen_ticket_printed as 1 and ticket_number as 38 under
        // orders_tickets/order-1001.
        assertTrue(kitchen, kitchen.contains("Ticket #38") && kitchen.contains("Table 5") && kitchen.contains("2   Margherita"));
        assertEquals(1L, AppTestSupport.dbValue("orders_tickets/order-1001/kitchen_ticket_printed"));
        assertEquals(38L, AppTestSupport.dbValue("orders_tickets/order-1001/ticket_number"));

        AppTestSupport.click(activity, R.id.cashier_print_btn); // the ticket exists: no confirmation
        // One kitchen ticket plus one cashier ticket gives 2.
        assertEquals(2, Printer.getPrintedTickets().size());
        assertTrue(Printer.getLastPrintedText().endsWith("[pulse]"));
        assertEquals(1L, AppTestSupport.dbValue("orders_tickets/order-1001/cashier_ticket_printed"));
        // printed_by is filled with the signed-in cashier's name.
        assertEquals("Leila", AppTestSupport.dbValue("orders_tickets/order-1001/printed_by/name"));
    }

    @Test
    public void testPrintCancelledByPauseFreesTheButtons() {
        openPosSettings(activity, R.id.printers_settings);
        ipField(R.id.kitchen_printer_ip_input).setText("127.0.0.1");
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the test print is still under way
        AppTestSupport.click(activity, R.id.kitchen_printer_test);
        // While one test print is pending, the other printer's test button stays disabled.
        assertFalse(activity.findViewById(R.id.cashier_printer_test).isEnabled());
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment screen = fragments.findFragmentById(R.id.drawer_container);
        // Capping the fragment at STARTED runs its onPause; bringing it back to RESUMED then shows
        // that the pause released both buttons and hid the progress bar even though the print
        // never finished.
        fragments.beginTransaction().setMaxLifecycle(screen, Lifecycle.State.STARTED).commitNow();   // paused
        fragments.beginTransaction().setMaxLifecycle(screen, Lifecycle.State.RESUMED).commitNow();
        AppTestSupport.idle();
        assertTrue(activity.findViewById(R.id.cashier_printer_test).isEnabled());
        assertTrue(activity.findViewById(R.id.kitchen_printer_test).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    private EditText ipField(int inputId) {
        return ((TextInputLayout) activity.findViewById(inputId)).getEditText();
    }

    /** The main screen with the sample store, its cashier Leila signed in through the PIN keypad. */
    static ProMainActivity openMainScreenAsCashier() {
        // AsyncTasks run on the calling thread at once, so each click completes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return AppTestSupport.openBoard("1234");
    }

    /** Drawer "Settings", then "POS settings", then the given entry (printers or tickets). */
    static void openPosSettings(ProMainActivity activity, int entryId) {
        AppTestSupport.openDrawer(activity, R.id.nav_orders_settings);
        AppTestSupport.click(activity, R.id.pos_settings);
        AppTestSupport.click(activity, entryId);
    }

    static void printAndConfirm(ProMainActivity activity, int buttonId) {
        AppTestSupport.click(activity, buttonId);
        // The first print of an order asks for confirmation, so the newest dialog's positive
        // button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_message).performClick();
        // Runs the posted work so the print finishes before the caller reads the text.
        AppTestSupport.idle();
    }
}
