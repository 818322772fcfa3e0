package app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaredrummler.materialspinner.MaterialSpinner;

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
import project.iobird.menutiumchef.models.Order;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeliveryJobsTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    @Test
    public void j17_agentsListInviteAndRelease() {
        ProMainActivity activity = openAgents();
        assertEquals(Collections.singletonList("Youssef"), rowNames(activity));

        choose(activity.findViewById(R.id.spinner_agents_state), "Free agents");
        assertEquals(Collections.singletonList("Mehdi"), rowNames(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        TextView invite = row(activity, "Mehdi").findViewById(R.id.agent_action_message);
        assertEquals("Invite", invite.getText().toString());
        invite.performClick();
        confirmDialog();
        assertEquals("Waiting for reply", invite.getText().toString());
        assertEquals(params("tn-store-1", true, true, 2), AppTestSupport.dbValue("delivery_agents_params/agent-2"));

        choose(activity.findViewById(R.id.spinner_agents_state), "Store agents");
        row(activity, "Youssef").findViewById(R.id.agent_action_message).performClick();
        confirmDialog();
        assertEquals(params(null, true, true, 1), AppTestSupport.dbValue("delivery_agents_params/agent-1"));
    }

    @Test
    public void j18_assignAgentToOrder() {
        ProMainActivity activity = openOrderDetails("40");
        click(activity.findViewById(R.id.assign_order_btn));
        row(activity, "Youssef").performClick();
        click(activity.findViewById(R.id.confirm_order));

        Order order = firestoreOrder("order-1003");
        assertEquals("agent-1", order.getDeliveryAgentId());
        assertEquals("pending", order.getDeliveryAssignmentStatus());
    }

    @Test
    public void j19_agentProfileSavesActiveAndVehicle() {
        ProMainActivity activity = openAgents();
        click(row(activity, "Youssef"));
        Spinner vehicle = activity.findViewById(R.id.vehicle_choice);
        assertEquals("Bicycle", vehicle.getSelectedItem());

        click(activity.findViewById(R.id.agent_active_switch));
        vehicle.setSelection(3);
        click(activity.findViewById(R.id.save_params));
        assertEquals(params("tn-store-1", false, true, 3), AppTestSupport.dbValue("delivery_agents_params/agent-1"));
    }

    @Test
    public void j20_deliveryLocationMap() {
        FirebaseFirestore.getInstance().collection("orders").document("order-1003")
                .update(Collections.singletonMap("delivery_agent_id", "agent-1"));
        ProMainActivity activity = openOrderDetails("40");
        click(activity.findViewById(R.id.delivery_location));
        AppTestSupport.idle();
        DeliveryLocationFragment map = (DeliveryLocationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_container);

        Map<String, LatLng> pins = new HashMap<>();
        pins.put("Dar Sidi Bou", new LatLng(36.8707, 10.3414));
        pins.put(null, new LatLng(36.8712, 10.3431));
        pins.put("Delivery agent", new LatLng(36.8681, 10.3390));
        assertEquals(pins, pins(map));

        AppTestSupport.setDbValue("delivery_agents_locations/agent-1/coordinates", "36.8695,10.3402");
        AppTestSupport.idle();
        assertEquals(new LatLng(36.8695, 10.3402), pins(map).get("Delivery agent"));
    }

    // ---- shared steps (DeliveryRulesTest uses them too) ----

    static ProMainActivity openAgents() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_delivery_agents));
        AppTestSupport.idle();
        return activity;
    }

    /** Main screen, cashier PIN 1234, then a tap on the orders board's row with that number. */
    static ProMainActivity openOrderDetails(String orderNumber) {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        Fragment pin = activity.getSupportFragmentManager().findFragmentByTag("FullScreenDialog");
        for (int key : new int[]{R.id.keypad_one, R.id.keypad_two, R.id.keypad_three, R.id.keypad_four}) {
            click(pin.getView().findViewById(key));
        }
        click(orderRow(activity, orderNumber).findViewById(R.id.header));
        return activity;
    }

    static View orderRow(ProMainActivity activity, String orderNumber) {
        ViewGroup list = activity.findViewById(R.id.orders_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (orderNumber.equals(((TextView) row.findViewById(R.id.large_order_number)).getText().toString())) return row;
        }
        throw new AssertionError("no order row " + orderNumber + " among " + list.getChildCount() + " " + list.getHeight());
    }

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
        throw new AssertionError("no agent row " + agentName);
    }

    /** Opens the MaterialSpinner's list and taps the item with that label. */
    static void choose(MaterialSpinner spinner, String label) {
        ListView list = spinner.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no spinner item " + label);
    }

    static void click(View view) {
        view.performClick();
        AppTestSupport.idle();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    static Map<String, Object> params(String employer, boolean active, boolean ready, long vehicle) {
        Map<String, Object> params = new HashMap<>();
        if (employer != null) params.put("employer_id", employer);
        params.put("is_active", active);
        params.put("is_ready", ready);
        params.put("vehicle", vehicle);
        return params;
    }

    static Order firestoreOrder(String id) {
        Order[] order = new Order[1];
        FirebaseFirestore.getInstance().collection("orders").document(id).get()
                .addOnSuccessListener(snapshot -> order[0] = snapshot.toObject(Order.class));
        AppTestSupport.idle();
        return order[0];
    }

    /** The map's pins by title (the client's pin has none). */
    static Map<String, LatLng> pins(DeliveryLocationFragment map) {
        Map<String, LatLng> pins = new HashMap<>();
        for (Marker pin : map.googleMap.getMarkers()) pins.put(pin.getTitle(), pin.getPosition());
        return pins;
    }
}
