/*
 * Robolectric tests for drawer menu visibility, the choice of push-notification title and body,
 * kitchen plates grouped by category tab and sub-category chip, and the kitchen activity releasing
 * its sounds and restoring from saved state. The helpers data, json, plate, tab, openKitchen and
 * shownNotifications come from PushAndKitchenJobsTest. chip lays out a sub-category list so its
 * view holders exist, then finds a chip by its label. Each test starts from the sample data and
 * then writes to the database to drive the screens it checks.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.PushAndKitchenJobsTest.data;
import static project.iobird.menutiumchef.PushAndKitchenJobsTest.json;
import static project.iobird.menutiumchef.PushAndKitchenJobsTest.plate;
import static project.iobird.menutiumchef.PushAndKitchenJobsTest.tab;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ChefMainActivity;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.PushAndKitchenJobsTest;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.MyFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndKitchenRulesTest {
    /**
     * The store id from the sample data; orders under any other store id must stay off this
     * kitchen.
     */
    private static final String STORE = AppTestSupport.STORE_ID;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    static View chip(RecyclerView subCategories, String name) {
        // Measuring and laying out at 1080 by 200 pixels makes the RecyclerView bind its holders,
        // since findViewHolderForAdapterPosition only returns holders that are laid out.
        subCategories.measure(0, 0);
        subCategories.layout(0, 0, 1080, 200);
        for (int i = 0; i < subCategories.getAdapter().getItemCount(); i++) {
            // This assumes every chip fits in the laid-out width; a position without a bound
            // holder comes back null.
            View chip = subCategories.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) chip.findViewById(R.id.sub_textView)).getText().toString())) return chip;
        }
        // Returns null when no chip has that label.
        return null;
    }

    @Test
    public void drawerItems_followLoyaltyPermissionAndCashierRole() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        Menu menu = activity.navigationView.getMenu();
        // The loyalty item starts visible because the sample store has the loyalty permission.
        assertTrue(menu.findItem(R.id.nav_loyalty_points).isVisible());

        // Karim (role 0) enters his PIN: no income, reports or service closure for him.
        View keypad = activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog").getView();
        // Tapping 5, 6, 7 and 8 on the PIN dialog's keypad enters Karim's PIN.
        for (int key : new int[]{R.id.keypad_five, R.id.keypad_six, R.id.keypad_seven, R.id.keypad_eight}) {
            keypad.findViewById(key).performClick();
        }
        // Advancing the main looper by 1500 ms lets delayed work after PIN entry run before the
        // menu is checked.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(menu.findItem(R.id.nav_orders_income).isVisible());
        assertFalse(menu.findItem(R.id.nav_reports).isVisible());
        assertFalse(menu.findItem(R.id.nav_service_closure).isVisible());
        // Order settings stay visible for role 0, so the cashier role hides only some items.
        assertTrue(menu.findItem(R.id.nav_orders_settings).isVisible());

        // Turning the loyalty permission off hides that item at once, without reopening the
        // screen.
        AppTestSupport.setDbValue("stores_permissions/" + STORE + "/loyalty", false);
        assertFalse(menu.findItem(R.id.nav_loyalty_points).isVisible());
    }

    @Test
    public void notification_titleAndBodyChoice() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Of these five messages, three must produce notifications: the plain title and body, the
        // data body with no title, and the "received" status.
        service.onMessageReceived(new RemoteMessage(null, "Promo", "Free dessert"));
        // A body with no title, and a canceled status with a title but no body, must show nothing.
        service.onMessageReceived(new RemoteMessage(null, null, "A body without a title"));
        service.onMessageReceived(new RemoteMessage(data("body", "Stock is low"), null, null));
        service.onMessageReceived(new RemoteMessage(data("status", "canceled", "title", "No body"), null, null));
        service.onMessageReceived(new RemoteMessage(data("status", "received", "title", "T", "body", "B"), null, null));

        Context context = RuntimeEnvironment.getApplication();
        // A data body with no title takes the app name as its title, and the "received" status
        // replaces T and B with the new-order strings; the list is compared in the order
        // shownNotifications reports.
        assertEquals(Arrays.asList(context.getString(R.string.app_name) + ": Stock is low",
                context.getString(R.string.new_order_title) + ": " + context.getString(R.string.new_order_body),
                "Promo: Free dessert"), PushAndKitchenJobsTest.shownNotifications());
    }

    @Test
    public void kitchenPlates_groupedByCategoryAndSubCategory() {
        // Clearing all orders leaves only the three written below for the kitchen to group.
        AppTestSupport.setDbValue("orders", null);
        AppTestSupport.setDbValue("orders/order-2001", json("{'store_id': '" + STORE + "', 'items': {"
                + "'item-1': {'name': 'Margherita', 'quantity': 1, 'category_id': 'cat-pizza', 'sub_category_id': 'sub-classic'},"
                + "'item-2': {'name': 'Bread', 'quantity': 1, 'category_id': 'cat-pizza'},"
                + "'item-3': {'name': 'Citronnade', 'quantity': 1, 'category_id': 'cat-drinks', 'sub_category_id': 'sub-cold'}}}"));
        AppTestSupport.setDbValue("orders/order-2002", json("{'store_id': '" + STORE + "', 'items': {"
                + "'item-1': {'name': 'Tuna and olives', 'quantity': 1, 'category_id': 'cat-pizza', 'sub_category_id': 'sub-sea'}}}"));
        // This order belongs to another store and must not appear in any tab.
        AppTestSupport.setDbValue("orders/order-3001", json("{'store_id': 'other-store', 'items': {"
                + "'item-1': {'name': 'Calzone', 'quantity': 1, 'category_id': 'cat-pizza', 'sub_category_id': 'sub-classic'}}}"));
        ChefMainActivity kitchen = PushAndKitchenJobsTest.openKitchen();

        RecyclerView pizzas = tab(kitchen, "cat-pizza").getView().findViewById(R.id.meals_recycler);
        RecyclerView drinks = tab(kitchen, "cat-drinks").getView().findViewById(R.id.meals_recycler);
        assertTrue(plate(drinks, "Citronnade") != null);

        // The "Sea" sub-category shows its one plate; once ticked it stays gone under "All" too.
        RecyclerView subCategories = tab(kitchen, "cat-pizza").getView().findViewById(R.id.sub_list_recycler);
        chip(subCategories, "Sea").performClick();
        // With the Sea chip selected, the pizza tab lists only its one plate.
        assertEquals(1, pizzas.getAdapter().getItemCount());
        plate(pizzas, "Tuna and olives").findViewById(R.id.plate_check).performClick();
        // Advancing four seconds lets the delayed removal after the tick take effect.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, pizzas.getAdapter().getItemCount());
        chip(subCategories, "All").performClick();
        // Under All the pizza tab shows a single plate, Margherita: the ticked Tuna plate does not
        // return, and Bread is not counted.
        assertEquals(1, pizzas.getAdapter().getItemCount());
        assertTrue(plate(pizzas, "Margherita") != null);

        // A removed order takes its plates away from every tab.
        AppTestSupport.setDbValue("orders/order-2001", null);
        assertNull(plate(drinks, "Citronnade"));
        assertNull(plate(pizzas, "Margherita"));
    }

    /** The kitchen board leaves with its sounds released; brought back by the system before the store is known, it gives way to the store's board. */
    @Test
    public void kitchenBoard_releasesItsSoundsAndComesBackBeforeItsStore() {
        AppTestSupport.signInAdmin();
        ActivityController<ChefMainActivity> kitchen = Robolectric.buildActivity(ChefMainActivity.class).setup();
        AppTestSupport.idle();
        OrdersTabsFragment board = (OrdersTabsFragment) kitchen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Bundle state = new Bundle();
        // The state is saved before the activity is destroyed so it can be handed to a new
        // instance below.
        kitchen.saveInstanceState(state).pause().stop().destroy();
        // Both media players must reach State.END, which means they were released when the
        // activity was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(board.orderSound).getState());
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(board.unexpectedSound).getState());

        // Clearing the admin store key makes the restored activity start without knowing its
        // store.
        ChefMainActivity.adminStoreKey = null;
        ChefMainActivity again = Robolectric.buildActivity(ChefMainActivity.class).setup(state).get();
        AppTestSupport.idle();
        // Finding the pizza tab shows that the restored activity replaced itself with the store's
        // board.
        assertTrue(tab(again, "cat-pizza") != null);
    }
}
