package project.iobird.menutiumchef;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.epson.epos2.printer.Printer;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseStubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.auth.FirebaseHelper;
import app.countries.model.Country;

/** Shared steps of the tests: the sample data, the sample store's admin, the main screen. */
public final class AppTestSupport {
    public static final String ADMIN_EMAIL = "admin@tn-store.example.test";
    public static final String ADMIN_PASSWORD = "admin1234";
    public static final String STORE_ID = "tn-store-1";
    public static final String COUNTRY_DB = "https://tn-db.example.test";

    private AppTestSupport() {
    }

    /** Empties the stand-ins, loads stubs/sample-data.json and clears what the app keeps between screens. */
    public static void loadSampleData() throws IOException {
        FirebaseStubData.reset();
        Printer.resetStandIn();
        FirebaseStubData.load(new File("stubs/sample-data.json"));
        FirebaseHelper.dbUrl = null;
        FirebaseHelper.country = new Country();
        ProMainActivity.storeId = null;
        ProMainActivity.currentCashier = null;
        ProMainActivity.storeLogoBitmap = null;
        ProMainActivity.currentFragmentTag = "orders";
        ProMainActivity.storeCoordinate = null;
        ProMainActivity.drawerCategories = null;
        ProMainActivity.agentProfiles.clear();
        ProMainActivity.agentProfilesList.clear();
        ProMainActivity.agentParams.clear();
        // The host plays the app's sounds as a device would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The sample country chosen and its admin signed in, as after the sign-in screen. */
    public static void signInAdmin() {
        FirebaseHelper.country = new Country();
        FirebaseHelper.country.setId("tn");
        FirebaseHelper.dbUrl = COUNTRY_DB;
        FirebaseAuth.getInstance().signInWithEmailAndPassword(ADMIN_EMAIL, ADMIN_PASSWORD);
        idle();
    }

    /** Opens the main screen signed in as the sample store's admin, with the store loaded. */
    public static ActivityController<ProMainActivity> openMainScreen() {
        signInAdmin();
        ActivityController<ProMainActivity> controller = Robolectric.buildActivity(ProMainActivity.class).setup();
        idle();
        return controller;
    }

    /** Main screen opened, then the PIN typed on the keypad the app shows. */
    public static ProMainActivity openBoard(String pin) {
        ProMainActivity activity = openMainScreen().get();
        typePin(activity, pin);
        return activity;
    }

    public static void typePin(ProMainActivity activity, String pin) {
        View pad = activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog").getView();
        int[] keys = {R.id.keypad_zero, R.id.keypad_one, R.id.keypad_two, R.id.keypad_three, R.id.keypad_four,
                R.id.keypad_five, R.id.keypad_six, R.id.keypad_seven, R.id.keypad_eight, R.id.keypad_nine};
        for (char c : pin.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        settle(2);
    }

    /** The orders board's list, laid out 800 px wide. */
    public static RecyclerView orderList(ProMainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.orders_recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 8000);
        return list;
    }

    /** The orders board's row with this order number. */
    public static View orderRow(ProMainActivity activity, String number) {
        RecyclerView list = orderList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (number.equals(((TextView) row.findViewById(R.id.large_order_number)).getText().toString())) return row;
        }
        throw new AssertionError("no order row " + number);
    }

    /** A tap on the orders board's row with this number: the order's details. */
    public static void openOrder(ProMainActivity activity, String number) {
        orderRow(activity, number).findViewById(R.id.header).performClick();
        settle(1);
    }

    /** Opens this item of the main screen's drawer; the screen it shows. */
    public static Fragment openDrawer(ProMainActivity activity, int itemId) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(itemId));
        settle(2);
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }

    /** Picks an item of a MaterialSpinner as a tap in its drop-down does (the drop-down leaves out the current item). */
    public static void pick(MaterialSpinner spinner, int index) {
        int shown = index > spinner.getSelectedIndex() ? index - 1 : index;
        spinner.getListView().performItemClick(null, shown, shown);
        settle(1);
    }

    /** An order as a customer's app puts it into Firestore; coordinates "lat,lng" or null. */
    public static void putOrder(String id, int number, String status, String type, int minutesAgo, String coordinates) {
        Map<String, Object> item = new HashMap<>();
        item.put("product_id", "prod-margherita");
        item.put("name", "Margherita");
        item.put("price", 14.5);
        item.put("quantity", 2);
        item.put("category_id", "cat-pizza");
        Map<String, Object> items = new HashMap<>();
        items.put("item-1", item);
        Map<String, Object> order = new HashMap<>();
        order.put("order_id", id);
        order.put("order_number", number);
        order.put("store_id", STORE_ID);
        order.put("status", status);
        order.put("order_type", type);
        order.put("user_uid", "uid-customer-9");
        order.put("user_name", "Yasmine");
        order.put("user_phone", "+216 22 000 009");
        order.put("user_coordinates", coordinates);
        order.put("items", items);
        order.put("total_price", 29.0);
        order.put("paid", false);
        order.put("closed", false);
        order.put("created_at", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        order.put("updated_at", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        FirebaseFirestore.getInstance().collection("orders").document(id).set(order);
        settle(1);
    }

    /** The order's Firestore document, field by field. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fsOrder(String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("orders").document(id).get();
        settle(1);
        return read.getResult().toObject(Map.class);
    }

    /** Both printers at 127.0.0.1, where the printer stand-in answers. */
    public static void setPrinterIps() {
        ProMainActivity.preferences.edit().putString("kitchen_printer_ip", "127.0.0.1")
                .putString("cashier_printer_ip", "127.0.0.1").commit();
    }

    /** Runs what is due on the main looper, and what falls due within a short while. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, leaving the app's background tasks (snapshot processing) time to post back. */
    public static void settle(int seconds) {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            sleep(100);
        }
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper (and lets work off the main thread go on) until done, for at most 3 s. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** The value at this path of the sample country's database, as the database stand-in holds it. */
    public static Object dbValue(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance(COUNTRY_DB).getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    public static void setDbValue(String path, Object value) {
        FirebaseDatabase.getInstance(COUNTRY_DB).getReference().child(path).setValue(value);
        idle();
    }

    /** The text of the app's last custom toast. */
    public static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
