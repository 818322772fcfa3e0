/*
 * Robolectric tests for the edge rules of the delivery screens: how agents are sorted, which
 * agents may be picked, how client coordinates are parsed, saving params that arrive after a
 * profile opens, the map pin's lifecycle across the back stack, and a paused main screen ignoring
 * database changes until it resumes. They reuse the row, params and pins helpers from
 * DeliveryJobsTest on the same sample data. addStoreAgent adds an agent profile employed by
 * tn-store-1 and can also give it a location. The private readers at the end pull the distance or
 * online label text from a row, or the fragment currently in the drawer container.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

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
import static project.iobird.menutiumchef.AppTestSupport.click;
import static project.iobird.menutiumchef.AppTestSupport.fsOrder;
import static project.iobird.menutiumchef.AppTestSupport.openOrder;
import static project.iobird.menutiumchef.AppTestSupport.pick;
import static project.iobird.menutiumchef.AppTestSupport.putOrder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeliveryRulesTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    @Test
    public void agentsSortByNameOrByDistanceFromStore() {
        // amine is written in lower case and Zied has no location, which sets up both the
        // name-sort and the distance-sort cases.
        addStoreAgent("agent-3", "amine", "36.8000,10.1800");
        addStoreAgent("agent-4", "Zied", null);
        ProMainActivity activity = openAgents();
        // amine comes before Youssef even though a plain String comparison puts lower-case letters
        // after upper-case ones, so the name sort is expected to ignore case.
        assertEquals(Arrays.asList("amine", "Youssef", "Zied"), rowNames(activity));

        pick(activity.findViewById(R.id.spinner_sort_type), 1); // By distance
        // By distance, the nearer agent comes first and Zied, who has no coordinates, is placed
        // last.
        assertEquals(Arrays.asList("Youssef", "amine", "Zied"), rowNames(activity));
        // Distances are shown with two decimals and a comma as the decimal separator, followed by
        // " km".
        assertEquals("0,36 km", distance(row(activity, "Youssef")));
        assertEquals("16,40 km", distance(row(activity, "amine")));
        // An agent with no coordinates has its distance view hidden rather than showing an empty
        // value.
        assertEquals(View.GONE, row(activity, "Zied").findViewById(R.id.agent_distance).getVisibility());
    }

    @Test
    public void onlyActiveAndReadyAgentsMayBeChosen() {
        addStoreAgent("agent-3", "Amine", null);
        // Amine is active but not ready, while Bilel gets no params entry at all.
        AppTestSupport.setDbValue("delivery_agents_params/agent-3", params("tn-store-1", true, false, 1));
        addStoreAgent("agent-5", "Bilel", null);
        ProMainActivity activity = openOrderDetails("40");
        click(activity, R.id.assign_order_btn);

        // Active and ready gives "Online", active but not ready gives "Offline", and an agent with
        // no params has the label hidden.
        assertEquals("Online", online(row(activity, "Youssef")));
        assertEquals("Offline", online(row(activity, "Amine")));
        assertEquals(View.GONE, row(activity, "Bilel").findViewById(R.id.agent_online_message).getVisibility());
        // Only the online agent's row gets a click listener, so the other two cannot be selected.
        assertTrue(row(activity, "Youssef").hasOnClickListeners());
        for (String name : new String[]{"Amine", "Bilel"}) {
            assertFalse(name, row(activity, name).hasOnClickListeners());
        }
        // Tapping Amine does nothing because the row has no listener, so confirming leaves the
        // order with no delivery_agent_id.
        row(activity, "Amine").performClick();
        AppTestSupport.idle();
        click(activity, R.id.confirm_order);
        assertNull(fsOrder("order-1003").get("delivery_agent_id"));
    }

    @Test
    public void clientCoordinatesAreParsedAsLatCommaLng() {
        // The last argument is the client's coordinate string: a single number with no comma, two
        // non-numeric parts, and no value at all.
        putOrder("order-2001", 50, "validated", "delivery", 0, "36.8712");
        putOrder("order-2002", 51, "validated", "delivery", 0, "north,east");
        putOrder("order-2003", 52, "validated", "delivery", 0, null);

        ProMainActivity activity = openOrderDetails("50");
        click(activity, R.id.delivery_location);
        // With a one-part coordinate string, the location button leaves the order details screen
        // in place.
        assertTrue(screen(activity) instanceof OrderDetailsFragment);

        activity.onBackPressed();
        AppTestSupport.idle();
        openOrder(activity, "51");
        click(activity, R.id.delivery_location);
        // Two parts that cannot be read as numbers still open the map, but with no pins on it.
        assertTrue(pins((DeliveryLocationFragment) screen(activity)).isEmpty());

        activity.onBackPressed();
        // Two back presses are needed here because the map screen sits above the order details.
        activity.onBackPressed();
        AppTestSupport.idle();
        openOrder(activity, "52");
        click(activity, R.id.delivery_location);
        // When an order has no coordinates at all, a message is shown to the user instead.
        assertEquals("No position found for this order",
                ((TextView) activity.findViewById(R.id.top_message_for_user)).getText().toString());
    }

    @Test
    public void agentProfileSavesParamsThatArriveAfterItOpens() {
        addStoreAgent("agent-3", "Amine", null);
        // Amine is given complete params, so only Youssef's entry is missing when his profile
        // opens.
        AppTestSupport.setDbValue("delivery_agents_params/agent-3", params("tn-store-1", true, true, 1));
        ProMainActivity activity = openAgents();
        // Youssef's params are rewritten as his row is tapped: gone when his profile opens, back after.
        FirebaseDatabase.getInstance(AppTestSupport.COUNTRY_DB).getReference()
                .child("delivery_agents_params/agent-1").removeValue();
        row(activity, "Youssef").performClick();
        AppTestSupport.idle();
        // His params are written only after the profile has opened and idled.
        AppTestSupport.setDbValue("delivery_agents_params/agent-1", params("tn-store-1", true, true, 1));
        click(activity, R.id.agent_active_switch);
        click(activity, R.id.save_params);
        // The saved values come from the params that arrived late, with is_active switched off, so
        // the profile must pick up updates that come after it opens.
        assertEquals(params("tn-store-1", false, true, 1), AppTestSupport.dbValue("delivery_agents_params/agent-1"));
    }

    @Test
    public void agentPinShowsOnTheMapBackFromTheBackStackAndStopsWithIt() {
        FirebaseFirestore.getInstance().collection("orders").document("order-1003")
                .update(Collections.singletonMap("delivery_agent_id", "agent-1"));
        ProMainActivity activity = openOrderDetails("40");
        click(activity, R.id.delivery_location);
        DeliveryLocationFragment map = (DeliveryLocationFragment) screen(activity);
        // Replacing the map with an empty fragment on the back stack takes the map off screen;
        // pressing back brings it back.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_container, new Fragment()).addToBackStack(null).commit();
        AppTestSupport.idle();
        activity.onBackPressed();
        AppTestSupport.idle();
        // After returning from the back stack, the agent pin is shown again at its sample
        // position.
        assertEquals(new LatLng(36.8681, 10.3390), pins(map).get("Delivery agent"));

        // This back press pops the map itself; a later location write must leave it with no
        // markers, so its listener stops with it.
        activity.onBackPressed();
        AppTestSupport.setDbValue("delivery_agents_locations/agent-1/coordinates", "36.8695,10.3402");
        assertTrue(map.googleMap.getMarkers().isEmpty());
    }

    @Test
    public void pausedMainScreenHearsNoAgentOrStaffChangesUntilResumed() {
        // Linking the store to partner-1 before the screen opens lets the main screen load the
        // partner's name.
        AppTestSupport.setDbValue("stores_partners/tn-store-1/delivery_partner_id", "partner-1");
        AppTestSupport.setDbValue("delivery_partners_profiles/partner-1/name", "Swift");
        ActivityController<ProMainActivity> controller = AppTestSupport.openMainScreen();
        AppTestSupport.setDbValue("delivery_agents_profiles/agent-1/phone", "+216 20 000 009");
        AppTestSupport.setDbValue("stores_permissions/tn-store-1/publish", false);
        // Every write after the pause targets one of the static caches checked below.
        controller.pause();
        AppTestSupport.setDbValue("delivery_partners_profiles/partner-1/name", "Later");
        AppTestSupport.setDbValue("delivery_agents_profiles/agent-2/employer_id", "partner-1");
        AppTestSupport.setDbValue("delivery_agents_params/agent-1/vehicle", 2);
        AppTestSupport.setDbValue("delivery_agents_locations/agent-1/coordinates", "36.9,10.2");
        AppTestSupport.setDbValue("stores_staff/tn-store-1/staff-2/name", "Sami");
        // While paused, each cache still holds its earlier value: partner Swift, no agent-2 under
        // the employer, vehicle 1, longitude 10.339 from the sample location, and staff name
        // Karim.
        assertEquals("Swift", ProMainActivity.deliveryPartner.getName());
        assertNull(ProMainActivity.employerAgentProfiles.get("agent-2"));
        assertEquals(1, ProMainActivity.agentParams.get("agent-1").getVehicle());
        assertEquals(10.339, ProMainActivity.agentProfiles.get("agent-1").getLocation().getLongitude(), 1e-9);
        assertEquals("Karim", ProMainActivity.staffMembers.get("staff-2").getName());

        // settle(1) gives the listeners attached again on resume time to deliver the changes made
        // while paused.
        controller.resume();
        AppTestSupport.settle(1);
        assertEquals("Later", ProMainActivity.deliveryPartner.getName());
        // Setting agent-2's employer to partner-1 adds Mehdi to the employer's agents after the
        // resume.
        assertEquals("Mehdi", ProMainActivity.employerAgentProfiles.get("agent-2").getName());
        assertEquals(2, ProMainActivity.agentParams.get("agent-1").getVehicle());
        assertEquals(10.2, ProMainActivity.agentProfiles.get("agent-1").getLocation().getLongitude(), 1e-9);
        assertEquals("Sami", ProMainActivity.staffMembers.get("staff-2").getName());
    }

    /**
     * A null coordinates value writes no location, which gives an agent with no distance.
     */
    private static void addStoreAgent(String id, String name, String coordinates) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("name", name);
        profile.put("employer_id", "tn-store-1");
        AppTestSupport.setDbValue("delivery_agents_profiles/" + id, profile);
        if (coordinates != null) AppTestSupport.setDbValue("delivery_agents_locations/" + id + "/coordinates", coordinates);
    }

    private static String distance(View row) {
        return ((TextView) row.findViewById(R.id.agent_distance)).getText().toString();
    }

    private static String online(View row) {
        return ((TextView) row.findViewById(R.id.agent_online_message)).getText().toString();
    }

    /**
     * Returns whatever fragment currently fills the drawer container, so callers cast it to the
     * screen they expect.
     */
    private static androidx.fragment.app.Fragment screen(ProMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }
}
