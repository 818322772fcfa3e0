package app.ui.fragments;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

import static app.ui.fragments.DeliveryJobsTest.choose;
import static app.ui.fragments.DeliveryJobsTest.click;
import static app.ui.fragments.DeliveryJobsTest.firestoreOrder;
import static app.ui.fragments.DeliveryJobsTest.openAgents;
import static app.ui.fragments.DeliveryJobsTest.openOrderDetails;
import static app.ui.fragments.DeliveryJobsTest.params;
import static app.ui.fragments.DeliveryJobsTest.pins;
import static app.ui.fragments.DeliveryJobsTest.row;
import static app.ui.fragments.DeliveryJobsTest.rowNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeliveryRulesTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    @Test
    public void agentsSortByNameOrByDistanceFromStore() {
        addStoreAgent("agent-3", "amine", "36.8000,10.1800");
        addStoreAgent("agent-4", "Zied", null);
        ProMainActivity activity = openAgents();
        assertEquals(Arrays.asList("amine", "Youssef", "Zied"), rowNames(activity));

        choose(activity.findViewById(R.id.spinner_sort_type), "By distance");
        assertEquals(Arrays.asList("Youssef", "amine", "Zied"), rowNames(activity));
        assertEquals("0,36 km", distance(row(activity, "Youssef")));
        assertEquals("16,40 km", distance(row(activity, "amine")));
        assertEquals(View.GONE, row(activity, "Zied").findViewById(R.id.agent_distance).getVisibility());
    }

    @Test
    public void onlyActiveAndReadyAgentsMayBeChosen() {
        addStoreAgent("agent-3", "Amine", null);
        AppTestSupport.setDbValue("delivery_agents_params/agent-3", params("tn-store-1", true, false, 1));
        addStoreAgent("agent-4", "Zied", null);
        AppTestSupport.setDbValue("delivery_agents_params/agent-4", params("tn-store-1", false, true, 1));
        addStoreAgent("agent-5", "Bilel", null);
        ProMainActivity activity = openOrderDetails("40");
        click(activity.findViewById(R.id.assign_order_btn));

        assertEquals("Online", online(row(activity, "Youssef")));
        assertEquals("Offline", online(row(activity, "Amine")));
        assertEquals("Offline", online(row(activity, "Zied")));
        assertEquals(View.GONE, row(activity, "Bilel").findViewById(R.id.agent_online_message).getVisibility());
        assertTrue(row(activity, "Youssef").hasOnClickListeners());
        for (String name : new String[]{"Amine", "Zied", "Bilel"}) {
            assertFalse(name, row(activity, name).hasOnClickListeners());
        }
        click(row(activity, "Amine"));
        click(activity.findViewById(R.id.confirm_order));
        assertNull(firestoreOrder("order-1003").getDeliveryAgentId());
    }

    @Test
    public void clientCoordinatesAreParsedAsLatCommaLng() {
        addDeliveryOrder("order-2001", 50, "36.8712");
        addDeliveryOrder("order-2002", 51, "north,east");
        addDeliveryOrder("order-2003", 52, null);

        ProMainActivity activity = openOrderDetails("50");
        click(activity.findViewById(R.id.delivery_location));
        assertTrue(screen(activity) instanceof OrderDetailsFragment);

        activity.onBackPressed();
        AppTestSupport.idle();
        click(DeliveryJobsTest.orderRow(activity, "51").findViewById(R.id.header));
        click(activity.findViewById(R.id.delivery_location));
        assertTrue(pins((DeliveryLocationFragment) screen(activity)).isEmpty());

        activity.onBackPressed();
        activity.onBackPressed();
        AppTestSupport.idle();
        click(DeliveryJobsTest.orderRow(activity, "52").findViewById(R.id.header));
        click(activity.findViewById(R.id.delivery_location));
        assertEquals("No position found for this order",
                ((TextView) activity.findViewById(R.id.top_message_for_user)).getText().toString());
    }

    private static void addStoreAgent(String id, String name, String coordinates) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("name", name);
        profile.put("employer_id", "tn-store-1");
        AppTestSupport.setDbValue("delivery_agents_profiles/" + id, profile);
        if (coordinates != null) AppTestSupport.setDbValue("delivery_agents_locations/" + id + "/coordinates", coordinates);
    }

    private static void addDeliveryOrder(String id, long number, String coordinates) {
        Map<String, Object> order = new HashMap<>();
        order.put("order_id", id);
        order.put("order_number", number);
        order.put("store_id", "tn-store-1");
        order.put("status", "validated");
        order.put("order_type", "delivery");
        order.put("user_name", "Client " + number);
        order.put("user_coordinates", coordinates);
        order.put("total_price", 10.0);
        order.put("closed", false);
        order.put("created_at", new Date());
        order.put("updated_at", new Date());
        FirebaseFirestore.getInstance().collection("orders").document(id).set(order);
    }

    private static String distance(View row) {
        return ((TextView) row.findViewById(R.id.agent_distance)).getText().toString();
    }

    private static String online(View row) {
        return ((TextView) row.findViewById(R.id.agent_online_message)).getText().toString();
    }

    private static androidx.fragment.app.Fragment screen(ProMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }
}
