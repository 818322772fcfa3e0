/*
 * Robolectric tests for push messages and the kitchen board. Push messages go straight into a
 * created MyFcmListenerService, and the notifications it posts are read back from the notification
 * manager. The kitchen test writes an order into the realtime database and reaches the kitchen
 * board through the role-choice screen, as a user would. It then checks the plates shown on each
 * category tab. The helpers turn compact test input into the maps the app reads and find the views
 * the assertions need.
 */
package project.iobird.menutiumchef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.fragments.CategoryTabFragment;
import app.ui.fragments.OrdersTabsFragment;
import project.iobird.menutiumchef.controls.MyFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushAndKitchenJobsTest {
    private static final String STORE = AppTestSupport.STORE_ID;
    /** Pizzas with two sub-categories, drinks with one. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    /**
     * Swaps each single quote for a double quote before parsing, so no text value may contain an
     * apostrophe. LONG_OR_DOUBLE keeps whole numbers as Long, so 'table_number': 5 is stored as 5
     * and not as 5.0.
     */
    public static Object json(String json) {
        return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(json.replace('\'', '"'), Object.class);
    }

    /** "title: text" of each notification posted, sorted. */
    public static List<String> shownNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Every posted notification must carry an immutable content intent, or the whole check
            // fails.
            assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Sorting makes the result independent of the order in which notifications were posted.
        Collections.sort(shown);
        return shown;
    }

    public static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count makes the last key read past the
        // array and throw.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return data;
    }

    public static CategoryTabFragment tab(ChefMainActivity kitchen, String categoryId) {
        // The kitchen board is the fragment in the activity's container, and its category
        // fragments are looked up by category id.
        OrdersTabsFragment board = (OrdersTabsFragment) kitchen.getSupportFragmentManager().findFragmentById(R.id.container);
        return board.categoryFragments.get(categoryId);
    }

    /** The plate (row) showing the meal's name, laid out as on screen; null when none shows it. */
    public static View plate(RecyclerView plates, String name) {
        // Measuring with a zero (unspecified) spec and a 1080 by 1920 layout creates view holders
        // for the rows that fit; a row without a holder would throw below.
        plates.measure(0, 0);
        plates.layout(0, 0, 1080, 1920);
        for (int i = 0; i < plates.getAdapter().getItemCount(); i++) {
            View row = plates.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.plate_name)).getText().toString())) return row;
        }
        return null;
    }

    /** From the role choice to the kitchen board, signed in as the sample store's admin. */
    public static ChefMainActivity openKitchen() {
        AppTestSupport.signInAdmin();
        // Tapping the chef button only queues an intent, which is then used to build the kitchen
        // activity so it receives the same extras.
        IntermediateActivity roles = Robolectric.buildActivity(IntermediateActivity.class).setup().get();
        roles.findViewById(R.id.chef_user_button).performClick();
        Intent next = shadowOf(roles).getNextStartedActivity();
        ChefMainActivity kitchen = Robolectric.buildActivity(ChefMainActivity.class, next).setup().get();
        AppTestSupport.idle();
        return kitchen;
    }

    @Test
    public void pushJob_newOrderAndMessageNotificationsAndNewToken() {
        // The main screen opens first so the store id that the token write below uses is set.
        AppTestSupport.openMainScreen();
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();

        // A message with a status and an order id becomes the new-order notification built from
        // string resources; a message with a title and a body is shown with that text unchanged.
        service.onMessageReceived(new RemoteMessage(data("status", "received", "order_id", "order-1001"), null, null));
        service.onMessageReceived(new RemoteMessage(data("title", "Team", "body", "Meeting at 5 pm"), null, null));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(context.getString(R.string.new_order_title) + ": " + context.getString(R.string.new_order_body),
                "Team: Meeting at 5 pm"), shownNotifications());

        service.onNewToken("token-2");
        AppTestSupport.idle();
        // Tokens are stored per device under the store, keyed by the device's ANDROID_ID.
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("token-2", AppTestSupport.dbValue("notification_tokens/" + STORE + "/" + device));
    }

    @Test
    public void kitchenJob_platesPerCategoryAndTickedPlateLeaves() {
        // The order's items fall into two categories, which gives exactly two tabs; the margherita
        // line has quantity 2 at table 5.
        AppTestSupport.setDbValue("orders/order-2001", json("{'store_id': '" + STORE + "', 'status': 'in_progress', 'table_number': 5, 'items': {"
                + "'item-1': {'name': 'Margherita', 'quantity': 2, 'category_id': 'cat-pizza', 'sub_category_id': 'sub-classic'},"
                + "'item-2': {'name': 'Citronnade', 'quantity': 1, 'category_id': 'cat-drinks', 'sub_category_id': 'sub-cold'}}}"));
        // order-2001 is dated 20 minutes back and order-1002 is dated now; the warning checks
        // below differ between their plates.
        AppTestSupport.setDbValue("orders/order-2001/updatedAt", new java.util.Date(System.currentTimeMillis() - 20 * 60000L));
        AppTestSupport.setDbValue("orders/order-1002/updatedAt", new java.util.Date());
        ChefMainActivity kitchen = openKitchen();

        TabLayout tabs = kitchen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        Collections.sort(titles);
        assertEquals(Arrays.asList("Drinks", "Pizzas"), titles);
        // The clock view shows hours and minutes as two digits each.
        assertTrue(kitchen.timeView.getText().toString().matches("\\d\\d:\\d\\d"));

        CategoryTabFragment pizzas = tab(kitchen, "cat-pizza");
        RecyclerView plates = pizzas.getView().findViewById(R.id.meals_recycler);
        View margherita = plate(plates, "Margherita");
        assertEquals("2", ((TextView) margherita.findViewById(R.id.plateCount)).getText().toString());
        assertEquals(kitchen.getString(R.string.table_number) + 5, ((TextView) margherita.findViewById(R.id.table_number)).getText().toString());
        // The pizza tab has two plates: this order's margherita and a plate from the sample data.
        assertEquals(2, plates.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, margherita.findViewById(R.id.warning).getVisibility());

        margherita.findViewById(R.id.plate_check).performClick();
        // Advancing four seconds lets delayed work after the tick run, after which the ticked
        // plate is gone from the list.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AppTestSupport.idle();
        assertEquals(1, plates.getAdapter().getItemCount());
        assertEquals(View.GONE, plate(plates, "Tuna and olives").findViewById(R.id.warning).getVisibility());
    }
}
