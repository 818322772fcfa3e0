/*
 * Checks ticket layout and numbering by calling OrderTicketUtils.printOrderTicket directly on
 * orders built in code, then reads the text Printer recorded and the values written under
 * orders_tickets. It also covers printer errors, which roll back the saved ticket count, and the
 * settings screens' handling of malformed saved layouts and IP input. The print helper confirms a
 * dialog only when a new one is showing. The small builders (order, meal, option, element, map)
 * keep insertion order so that lines print in a known order.
 */
package app.printer.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.controls.OrderTicketUtils.OrderTicketType;
import project.iobird.menutiumchef.models.Element;
import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Option;
import project.iobird.menutiumchef.models.Order;

@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {
    private ProMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
        activity = PrintingJobsTest.openMainScreenAsCashier();
        AppTestSupport.setPrinterIps();
    }

    @Test
    public void cashierTicketLinesFor48Columns() {
        // The layout is stored as Gson JSON under the same preference key it is named by, which
        // the ticket printer reads back.
        PrintOptions options = new PrintOptions("cashier_ticket_layout_settings");
        options.setPrintLogoEnabled(false);
        options.setPrintCashierName(true);
        options.setPrintDeliveryAgentName(true);
        ProMainActivity.preferences.edit().putString("cashier_ticket_layout_settings", new Gson().toJson(options)).commit();

        // Pizza line total: 12.0 unit + Large 2.0 + 2×0.5 Olives + 1×1.5 Tuna + 1×0.5 Harissa =
        // 17.
        Meal pizza = meal("Pizza", 1, 12.0);
        pizza.setOptions(map("o1", option("Size", element("Large", 2.0, null)),
                "o2", option("Toppings", element("Olives", 0.5, 2), element("Tuna", 1.5, 1))));
        Extra harissa = new Extra();
        harissa.setName("Harissa");
        harissa.setPrice(0.5);
        harissa.setQuantity(1);
        pizza.setExtras(map("x1", harissa));
        pizza.setExtrasTitle("Sauces");
        // 12 units at 1.0 give the second line's 12, so the subtotal is 17 + 12 = 29.
        Meal salad = meal("Grande salade mechouia aux poivrons grilles et thon de Mahdia", 12, 1.0);
        Order order = order("order-2001", 77, "delivery", map("i1", pizza, "i2", salad));
        order.setDeliveryAgentId("agent-1");
        order.setDeliveryFee(3.0);
        order.setTotalDiscount(2.0);
        // 29 − 2 discount + 3 delivery fee = 30, the total asserted below.
        order.setTotalPrice(30.0);

        String ticket = print(order, OrderTicketType.CASHIER);
        List<String> lines = Arrays.asList(ticket.split("\n"));
        // Item lines are 48 columns: the quantity is padded to 4, the name fills up to 38 and the
        // price is right-aligned in the last 10.
        assertTrue(lines.contains(String.format("%-38s%10s", "1   Pizza", "17")));
        assertTrue(lines.contains("    \u2022Size : Large"));
        assertTrue(lines.contains("    \u2022Toppings : 2xOlives"));
        // A further element of the same option is indented 16 spaces, the width of "    •Toppings
        // : ", so it lines up under the first.
        assertTrue(lines.contains("                1xTuna"));
        // Extras print with a double bullet under the meal's extrasTitle.
        assertTrue(lines.contains("    \u2022\u2022Sauces : 1xHarissa"));
        // The name wraps at a word: adding " poivrons" would make 4 + 35 = 39 columns, past 38, so
        // it moves to a continuation line indented 4.
        assertTrue(lines.contains(String.format("%-38s%10s", "12  Grande salade mechouia aux", "12")));
        assertTrue(lines.contains("    poivrons grilles et thon de Mahdia"));
        // Totals lines are 40 + 8 = 48 columns; the Total line is 20 + 12 and carries the currency
        // with three decimals.
        assertTrue(lines.contains(String.format("%-40s%8s", "Subtotal", "29")));
        assertTrue(lines.contains(String.format("%-40s%8s", "Discount", "-2")));
        assertTrue(lines.contains(String.format("%-40s%8s", "Delivery fee", "3")));
        assertTrue(lines.contains(String.format("%-20s%12s", "Total", "TND30.000")));
        assertTrue(ticket.contains("Cashier : Leila - Delivery agent : Youssef\n"));
        // Printing also writes the delivery agent's name under assigned_to.
        assertEquals("Youssef", AppTestSupport.dbValue("orders_tickets/order-2001/assigned_to/name"));
    }

    @Test
    public void ticketNumberChoiceAndDuplicata() {
        Order noNumber = order("order-2002", null, "togo", map("i1", meal("Citronnade", 1, 4.5)));
        // An order without a number gets the next one, 42 with the sample data.
        assertTrue(print(noNumber, OrderTicketType.KITCHEN).contains("Ticket #42"));
        String reprint = print(noNumber, OrderTicketType.KITCHEN);
        // A reprint keeps the same number, adds a DUPLICATA line and raises the printed count to
        // 2.
        assertTrue(reprint.contains("DUPLICATA\n") && reprint.contains("Ticket #42"));
        assertEquals(2L, AppTestSupport.dbValue("orders_tickets/order-2002/kitchen_ticket_printed"));

        // With the last ticket number at 10000, numbering starts again at 1; the trailing newline
        // in the assert rules out a longer number.
        FirebaseHelper.dbRef().child("stores_tickets_settings/tn-store-1/last_ticket_number").setValue(10000);
        AppTestSupport.idle();
        Order afterWrap = order("order-2003", null, "togo", map("i1", meal("Citronnade", 1, 4.5)));
        assertTrue(print(afterWrap, OrderTicketType.KITCHEN).contains("Ticket #1\n"));
    }

    @Test
    public void printerErrorShowsMessageAndRollsTicketBack() throws Exception {
        Order order = order("order-2004", 50, "togo", map("i1", meal("Citronnade", 2, 4.5)));
        // Two queued ERR_CONNECT failures make this print fail, so print returns null because
        // nothing was printed in this test.
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        assertNull(print(order, OrderTicketType.CASHIER));
        assertPopup("Could not connect to the printer", "Error code: ERR_CONNECT");
        // Nothing is left under orders_tickets/order-2004: the ticket was rolled back.
        assertNull(AppTestSupport.dbValue("orders_tickets/order-2004"));

        print(order, OrderTicketType.CASHIER);
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        Printer.failNext(Epos2Exception.ERR_CONNECT);
        // The first print after that succeeds; this reprint fails, so one ticket is recorded and
        // the count stays 1.
        print(order, OrderTicketType.CASHIER);
        assertEquals(1, Printer.getPrintedTickets().size());
        assertEquals(1L, AppTestSupport.dbValue("orders_tickets/order-2004/cashier_ticket_printed"));

        // A reprint whose job the printer reports as failed (out of paper) puts the ticket back.
        OrderTicketUtils reprint = new OrderTicketUtils(activity);
        reprint.printOrderTicket(order, OrderTicketType.CASHIER);
        // Runs main-looper tasks one at a time until the reprint is recorded, capped at 100 so
        // that the loop cannot run forever.
        for (int i = 0; i < 100 && Printer.getPrintedTickets().size() < 2; i++) shadowOf(getMainLooper()).runOneTask();
        // Hands the job result to onPtrReceive; the count staying 1 shows that the reprint was
        // undone.
        reprint.onPtrReceive(null, 7, new Printer(0, 0, activity).getStatus(), null);
        AppTestSupport.idle();
        assertEquals(1L, AppTestSupport.dbValue("orders_tickets/order-2004/cashier_ticket_printed"));
    }

    @Test
    public void longProductNameWithoutSpaceIsCut() {
        String name = "Citronnade-menthe-fleur-d'oranger-maison";
        String ticket = print(order("order-2005", 51, "togo", map("i1", meal(name, 1, 4.5))), OrderTicketType.KITCHEN);
        // A 40-character name with no space is cut at 33 characters, leaving "-maison" on the next
        // line, indented 4.
        assertTrue(ticket, ticket.contains("1   " + name.substring(0, 33)) && ticket.contains("\n    " + name.substring(33) + "\n"));
    }

    @Test
    public void ticketSettingsReadNullAndOldLayouts() {
        // One key holds the JSON literal null and the other an old layout with only one field; the
        // settings screen must still open and save both.
        ProMainActivity.preferences.edit().putString("kitchen_ticket_layout_settings", "null")
                .putString("cashier_ticket_layout_settings", "{\"isPrintCashierName\": true}").commit();
        PrintingJobsTest.openPosSettings(activity, R.id.tickets_settings);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.kitchen_ticket_phone).performClick();
        AppTestSupport.click(activity, R.id.tickets_settings_saveBtn);
        assertTrue(layout("kitchen_ticket_layout_settings").isPrintStorePhoneEnabled());
        // printerId comes back as the preference key, although the stored JSON lacked it.
        assertEquals("cashier_ticket_layout_settings", layout("cashier_ticket_layout_settings").getPrinterId());
    }

    private static PrintOptions layout(String key) {
        return AppHelpers.getTicketLayoutSettingsFromSharedPrefsFile(ProMainActivity.preferences, key);
    }

    @Test
    public void printerSettingsCheckIpAndReportTestPrintError() {
        PrintingJobsTest.openPosSettings(activity, R.id.printers_settings);
        TextInputLayout kitchen = activity.findViewById(R.id.kitchen_printer_ip_input);
        TextInputLayout cashier = activity.findViewById(R.id.cashier_printer_ip_input);
        // An octet of 300 is rejected with "Wrong IP address" as soon as the text changes; an
        // empty field gets "Please enter the IP address".
        kitchen.getEditText().setText("192.168.1.300");
        assertEquals("Wrong IP address", kitchen.getError().toString());
        cashier.getEditText().setText("");
        assertEquals("Please enter the IP address", cashier.getError().toString());

        kitchen.getEditText().setText("10.0.0.7");
        assertFalse(kitchen.isErrorEnabled());
        // Two queued timeouts make the test print fail, which must show the error popup and
        // re-enable the other test button.
        Printer.failNext(Epos2Exception.ERR_TIMEOUT);
        Printer.failNext(Epos2Exception.ERR_TIMEOUT);
        AppTestSupport.click(activity, R.id.kitchen_printer_test);
        assertPopup("Could not connect to the printer", "Error code: ERR_TIMEOUT");
        assertTrue(activity.findViewById(R.id.cashier_printer_test).isEnabled());

        // With the preferences cleared, saving stores only the kitchen IP; the empty cashier field
        // is not saved at all.
        ProMainActivity.preferences.edit().clear().commit();
        AppTestSupport.click(activity, R.id.printers_settings_saveBtn);
        assertEquals("10.0.0.7", ProMainActivity.preferences.getString("kitchen_printer_ip", null));
        assertFalse(ProMainActivity.preferences.contains("cashier_printer_ip"));
    }

    /** Prints as the order screens do (OrderTicketUtils), confirming when asked; the last ticket's text. */
    private String print(Order order, OrderTicketType type) {
        // The dialog from before printing is remembered, so an old dialog is not clicked again.
        Dialog before = ShadowDialog.getLatestDialog();
        new OrderTicketUtils(activity).printOrderTicket(order, type);
        AppTestSupport.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != before && confirm.isShowing()) {
            confirm.findViewById(R.id.positive_message).performClick();
            AppTestSupport.idle();
        }
        // The last recorded text; it is null when nothing was printed in the test, as the error
        // test relies on.
        return Printer.getLastPrintedText();
    }

    private void assertPopup(String message, String code) {
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(message, ((TextView) popup.findViewById(R.id.body)).getText().toString());
        assertEquals(code, ((TextView) popup.findViewById(R.id.body2)).getText().toString());
    }

    private static Order order(String id, Integer number, String type, Map<String, Meal> items) {
        Order order = new Order();
        order.setOrderId(id);
        order.setOrderNumber(number);
        order.setOrderType(type);
        order.setStoreId(AppTestSupport.STORE_ID);
        order.setStatus("received");
        order.setCreatedAt(new Date());
        order.setItems(items);
        order.setTotalDiscount(0.0);
        return order;
    }

    private static Meal meal(String name, int quantity, double price) {
        Meal meal = new Meal();
        meal.setName(name);
        meal.setQuantity(quantity);
        // The ticket takes the unit price from discount_price.
        meal.setDiscount_price(price);
        return meal;
    }

    private static Option option(String name, Element... elements) {
        Option option = new Option();
        option.setName(name);
        // One element sets element; several go into a LinkedHashMap keyed by name, so Olives
        // prints before Tuna.
        if (elements.length == 1) option.setElement(elements[0]);
        else {
            Map<String, Element> byName = new LinkedHashMap<>();
            for (Element e : elements) byName.put(e.getName(), e);
            option.setElements(byName);
        }
        return option;
    }

    private static Element element(String name, double price, Integer quantity) {
        Element element = new Element();
        element.setName(name);
        element.setPrice(price);
        // A null quantity prints the name alone, as in "Size : Large"; 2 prints "2xOlives".
        element.setQuantity(quantity);
        return element;
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> map(Object... keysAndValues) {
        Map<String, T> map = new LinkedHashMap<>();
        // The arguments alternate key and value, so an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], (T) keysAndValues[i + 1]);
        return map;
    }
}
