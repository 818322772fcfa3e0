/*
 * Robolectric tests that drive the main screen through the delivery-agent flows: listing agents,
 * inviting and releasing them, assigning one to an order, saving an agent's profile settings and
 * showing pins on the delivery map. Each test starts from the sample data loaded in setUp and
 * opens a screen through AppTestSupport helpers. It then taps views and checks either the text on
 * screen or the values written to the realtime database or to Firestore. The static helpers at the
 * end find agent rows by their name text, press the latest dialog's positive button, build
 * expected params maps and read map markers by title. DeliveryRulesTest imports the same helpers,
 * so changing their signatures affects both classes.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

import static org.junit.Assert.assertEquals;
import static project.iobird.menutiumchef.AppTestSupport.click;
import static project.iobird.menutiumchef.AppTestSupport.fsOrder;
import static project.iobird.menutiumchef.AppTestSupport.openBoard;
import static project.iobird.menutiumchef.AppTestSupport.openDrawer;
import static project.iobird.menutiumchef.AppTestSupport.openOrder;
import static project.iobird.menutiumchef.AppTestSupport.pick;

/**
 * Runs under Robolectric with a 2000dp-tall screen qualifier, so the list and detail layouts are
 * measured against that height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeliveryJobsTest {
    @Before
    public void setUp() throws Exception {
        // Every assertion below relies on ids and names from this sample set: Youssef is agent-1,
        // Mehdi is agent-2 and the store is tn-store-1.
        AppTestSupport.loadSampleData();
    }

    @Test
    public void j17_agentsListInviteAndRelease() {
        ProMainActivity activity = openAgents();
        // At the spinner's default position only agents employed by the store are listed, which
        // here is Youssef alone.
        assertEquals(Collections.singletonList("Youssef"), rowNames(activity));

        pick(activity.findViewById(R.id.spinner_agents_state), 1); // Free agents
        assertEquals(Collections.singletonList("Mehdi"), rowNames(activity));
        // Once the free-agent list has loaded, the progress bar must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        TextView invite = row(activity, "Mehdi").findViewById(R.id.agent_action_message);
        assertEquals("Invite", invite.getText().toString());
        invite.performClick();
        // confirmDialog presses the dialog's positive button and idles, so the invite's write
        // lands before the label and the database are checked.
        confirmDialog();
        assertEquals("Waiting for reply", invite.getText().toString());
        // Inviting Mehdi writes tn-store-1 as his employer, with active and ready set and vehicle
        // 2.
        assertEquals(params("tn-store-1", true, true, 2), AppTestSupport.dbValue("delivery_agents_params/agent-2"));

        pick(activity.findViewById(R.id.spinner_agents_state), 0); // Store agents
        row(activity, "Youssef").findViewById(R.id.agent_action_message).performClick();
        confirmDialog();
        // Passing a null employer leaves employer_id out of the expected map, so releasing Youssef
        // must remove that key while keeping his other values.
        assertEquals(params(null, true, true, 1), AppTestSupport.dbValue("delivery_agents_params/agent-1"));
    }

    @Test
    public void j18_assignAgentToOrder() {
        // Order number 40 on the board is the Firestore document order-1003 in the sample data.
        ProMainActivity activity = openOrderDetails("40");
        click(activity, R.id.assign_order_btn);
        // Tapping a row selects that agent; confirming then stores the agent id and a pending
        // assignment status on the order.
        row(activity, "Youssef").performClick();
        click(activity, R.id.confirm_order);

        Map<String, Object> order = fsOrder("order-1003");
        assertEquals("agent-1", order.get("delivery_agent_id"));
        assertEquals("pending", order.get("delivery_assignment_status"));
    }

    @Test
    public void j19_agentProfileSavesActiveAndVehicle() {
        ProMainActivity activity = openAgents();
        row(activity, "Youssef").performClick();
        // Idling lets the profile screen finish loading before the vehicle spinner is read.
        AppTestSupport.idle();
        Spinner vehicle = activity.findViewById(R.id.vehicle_choice);
        assertEquals("Bicycle", vehicle.getSelectedItem());

        // The switch flips is_active from true to false, and spinner position 3 is expected back
        // as vehicle 3 in the saved params.
        click(activity, R.id.agent_active_switch);
        vehicle.setSelection(3);
        click(activity, R.id.save_params);
        assertEquals(params("tn-store-1", false, true, 3), AppTestSupport.dbValue("delivery_agents_params/agent-1"));
    }

    @Test
    public void j20_deliveryLocationMap() {
        // Assigning agent-1 before the screen opens makes the map look up that agent's location as
        // well as the store's and the client's.
        FirebaseFirestore.getInstance().collection("orders").document("order-1003")
                .update(Collections.singletonMap("delivery_agent_id", "agent-1"));
        ProMainActivity activity = openOrderDetails("40");
        click(activity, R.id.delivery_location);
        AppTestSupport.idle();
        DeliveryLocationFragment map = (DeliveryLocationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_container);

        Map<String, LatLng> pins = new HashMap<>();
        pins.put("Dar Sidi Bou", new LatLng(36.8707, 10.3414));
        // The client's marker has no title, so it is keyed by null, which HashMap accepts.
        pins.put(null, new LatLng(36.8712, 10.3431));
        pins.put("Delivery agent", new LatLng(36.8681, 10.3390));
        assertEquals(pins, pins(map));

        // Coordinates are stored as a "lat,lng" string; after idling, the agent's pin must have
        // moved, which shows the map follows live updates.
        AppTestSupport.setDbValue("delivery_agents_locations/agent-1/coordinates", "36.8695,10.3402");
        AppTestSupport.idle();
        assertEquals(new LatLng(36.8695, 10.3402), pins(map).get("Delivery agent"));
    }

    // ---- shared steps (DeliveryRulesTest uses them too) ----

    static ProMainActivity openAgents() {
        // openMainScreen returns an ActivityController, and get() hands back the activity it
        // built.
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        openDrawer(activity, R.id.nav_delivery_agents);
        return activity;
    }

    /** Main screen, cashier PIN 1234, then a tap on the orders board's row with that number. */
    static ProMainActivity openOrderDetails(String orderNumber) {
        ProMainActivity activity = openBoard("1234");
        openOrder(activity, orderNumber);
        return activity;
    }

    /**
     * Names come back in child order, so the equality checks in the tests also check the order of
     * the list.
     */
    static List<String> rowNames(ProMainActivity activity) {
        ViewGroup rows = activity.findViewById(R.id.agents_container_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.agent_name)).getText().toString());
        }
        return names;
    }

    static View row(ProMainActivity activity, String agentName) {
        ViewGroup rows = activity.findViewById(R.id.agents_container_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (agentName.equals(((TextView) row.findViewById(R.id.agent_name)).getText().toString())) return row;
        }
        // Failing with the missing name makes a wrong list show up as a clear test failure rather
        // than as a null view.
        throw new AssertionError("no agent row " + agentName);
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * vehicle is a long because the realtime database returns whole numbers as Long; an Integer
     * value would make map equality fail against dbValue.
     */
    static Map<String, Object> params(String employer, boolean active, boolean ready, long vehicle) {
        Map<String, Object> params = new HashMap<>();
        // A null employer leaves the key out entirely rather than storing a null value.
        if (employer != null) params.put("employer_id", employer);
        params.put("is_active", active);
        params.put("is_ready", ready);
        params.put("vehicle", vehicle);
        return params;
    }

    /** The map's pins by title (the client's pin has none). */
    static Map<String, LatLng> pins(DeliveryLocationFragment map) {
        Map<String, LatLng> pins = new HashMap<>();
        // Markers with the same title would collapse into one entry, with the last one read
        // winning.
        for (Marker pin : map.googleMap.getMarkers()) pins.put(pin.getTitle(), pin.getPosition());
        return pins;
    }
}
