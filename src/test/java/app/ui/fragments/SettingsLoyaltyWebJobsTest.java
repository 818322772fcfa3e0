/*
 * Robolectric tests that drive the main screen's drawer through the order settings, the
 * loyalty-points screens and the in-app web pages, plus the web page fragment hosted on its own.
 * Each test starts from the sample data loaded in setUp. It writes any extra database values
 * before opening the main screen, so the screen reads them on start. It then opens a drawer item
 * and checks views, database values and preferences. Navigation replaces the fragment in the
 * drawer container, so after each tap that opens a screen the test fetches it again through shown
 * instead of keeping the old view.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static project.iobird.menutiumchef.AppTestSupport.openDrawer;
import static project.iobird.menutiumchef.AppTestSupport.pick;
import static project.iobird.menutiumchef.AppTestSupport.waitFor;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.auth.FirebaseHelper;
import project.iobird.menutiumchef.AppTestSupport;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoyaltyWebJobsTest {
    private static final String STORE = AppTestSupport.STORE_ID;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    /**
     * Runs pending main-looper work first so a just-committed fragment transaction has taken
     * effect; otherwise the container could still hold the previous screen.
     */
    static Fragment shown(ProMainActivity activity) {
        AppTestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }

    /**
     * Reads a row's text by adapter position. The list is measured with a zero (unspecified) spec
     * and laid out at 1080 by 1920 so its view holders exist; a position outside that area has no
     * holder, and the lookup then ends in a NullPointerException.
     */
    static String rowText(RecyclerView list, int position, int textId) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void settingsJob_dateDisplayAndOrderTypes() {
        // No PIN dialog; the store may take in-store and to-go orders, not delivery ones; delivery is off.
        AppTestSupport.setDbValue("stores_services/" + STORE + "/pin_code_access", false);
        // Permission and service are both false, so the delivery switch starts off and a tap on it
        // must be refused.
        AppTestSupport.setDbValue("stores_permissions/" + STORE + "/delivery", false);
        AppTestSupport.setDbValue("stores_services/" + STORE + "/delivery", false);
        ProMainActivity activity = AppTestSupport.openMainScreen().get();

        View settings = openDrawer(activity, R.id.nav_orders_settings).getView();
        ((RadioButton) settings.findViewById(R.id.date_settings_fixed)).performClick();
        // The fixed-date choice is kept in two places, a static flag and the activity's private
        // preferences, and both are checked.
        assertTrue(FirebaseHelper.FIXED_DATE_DISPLAY);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("fixed_date", false));

        settings.findViewById(R.id.order_types_settings).performClick();
        // Tapping the order-types entry replaced the settings screen, so the view is fetched anew.
        View types = shown(activity).getView();
        SwitchCompat togo = types.findViewById(R.id.togo_service_switch);
        SwitchCompat delivery = types.findViewById(R.id.delivery_service_switch);
        assertTrue(togo.isChecked());
        // Turning to-go off is written straight to the store's services node.
        togo.performClick();
        AppTestSupport.idle();
        assertEquals(false, AppTestSupport.dbValue("stores_services/" + STORE + "/togo"));
        delivery.performClick();
        AppTestSupport.idle();
        // Without the delivery permission the tap only shows the custom toast; the switch and the
        // stored value both stay false.
        assertEquals(activity.getString(R.string.contact_us_for_permission), AppTestSupport.toastText());
        assertFalse(delivery.isChecked());
        assertEquals(false, AppTestSupport.dbValue("stores_services/" + STORE + "/delivery"));

        // Back on the settings screen, the remembered choice is shown again.
        activity.onBackPressed();
        // The settings screen's view is built again after going back, so this shows the radio
        // state comes from the saved choice.
        View again = shown(activity).getView();
        assertTrue(((RadioButton) again.findViewById(R.id.date_settings_fixed)).isChecked());
    }

    @Test
    public void loyaltyJob_searchCustomerAndSortTransactions() {
        // A second customer is written before the main screen opens, which gives two rows together
        // with the sample data's one.
        AppTestSupport.setDbValue("loyalty_points/" + STORE + "/uid-customer-2/user_uid", "uid-customer-2");
        AppTestSupport.setDbValue("loyalty_points/" + STORE + "/uid-customer-2/user_name", "Sami");
        AppTestSupport.setDbValue("loyalty_points/" + STORE + "/uid-customer-2/points", 40.0);
        ProMainActivity activity = AppTestSupport.openMainScreen().get();

        View loyalty = openDrawer(activity, R.id.nav_loyalty_points).getView();
        RecyclerView customers = loyalty.findViewById(R.id.loyalty_points_recyclerview);
        assertEquals(2, customers.getAdapter().getItemCount());
        ((SearchView) loyalty.findViewById(R.id.loyalty_searchview)).setQuery("amir", false);
        // The search filter may finish after the query is set, so the looper runs until one row is
        // left; waitFor returns quietly after about 3 s, which is why the count is asserted again
        // below.
        waitFor(() -> customers.getAdapter().getItemCount() == 1);
        assertEquals(1, customers.getAdapter().getItemCount());
        assertEquals("Amira", rowText(customers, 0, R.id.client_name));

        // Tapping the row replaces the list with that customer's transactions screen.
        customers.findViewHolderForAdapterPosition(0).itemView.performClick();
        View transactions = shown(activity).getView();
        assertEquals("Amira", ((TextView) transactions.findViewById(R.id.client_name)).getText().toString());
        RecyclerView rows = transactions.findViewById(R.id.transactions_recyclerview);
        assertEquals(2, rows.getAdapter().getItemCount());
        // By date, newest first: the 5.5 spending, then the 29 points gained.
        assertEquals(activity.getString(R.string.points_format, 0), rowText(rows, 0, R.id.points));
        MaterialSpinner sort = transactions.findViewById(R.id.spinner_sorting);
        // pick maps index 1 to its drop-down position, because the drop-down leaves out the
        // current item; with this ordering the 29-point row comes first.
        pick(sort, 1);
        assertEquals(activity.getString(R.string.points_format, 29), rowText(rows, 0, R.id.points));
        // The sort icon flips the direction, which brings the 0-point row back to the top.
        transactions.findViewById(R.id.sort_icon).performClick();
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.points_format, 0), rowText(rows, 0, R.id.points));
    }

    @Test
    public void webPagesJob_managerAppAndPrivacyPolicy() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();

        View page = openDrawer(activity, R.id.nav_manager_web).getView();
        WebView webView = page.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        // The manager page loads its fixed address as soon as the fragment's view exists.
        assertEquals(FirebaseHelper.MANAGER_WEB_APP, web.getLastLoadedUrl());
        // Pages load; a link in the page opens inside the app.
        web.performSuccessfulPageLoadClientCallbacks();
        String link = FirebaseHelper.MANAGER_WEB_APP + "/orders";
        // Returning true means the app's client handled the link itself and loaded it into the
        // same WebView, as the last loaded URL then shows.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        AppTestSupport.idle();
        assertEquals(link, web.getLastLoadedUrl());
        // The finished-page callback run above is what leaves the activity's progress bar hidden.
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // The clear_cache item reloads the page once and shows the cache_removed message; the
        // looper runs twice so work posted by the first pass also runs before both checks.
        shadowOf(activity).clickMenuItem(R.id.clear_cache);
        AppTestSupport.idle();
        AppTestSupport.idle();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(activity.getString(R.string.cache_removed), activity.topMessageView.getText().toString());

        // Opening a second drawer item replaces the page, so its view and WebView are looked up
        // again.
        page = openDrawer(activity, R.id.nav_privacy_policy).getView();
        assertEquals(FirebaseHelper.IOBIRD_PRIVACY_POLICY, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void webPageInAnotherActivityWithoutUrlShowsTheHomePage() {
        // A plain FragmentActivity, not the main screen, hosts the fragment, so the check covers
        // the fragment without that activity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WebViewFragment.newInstance("Help", "")).commitNow();
        assertEquals("Help", host.getTitle().toString());
        WebView webView = host.findViewById(R.id.web_view);
        assertEquals("https://chef-portal.example/home", shadowOf(webView).getLastLoadedUrl());
    }
}
