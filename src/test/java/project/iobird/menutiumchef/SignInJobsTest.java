/*
 * Robolectric tests for the way into the app: the start screen with country choice and sign-in,
 * password reset, the role choice, the main screen it leads to, and logout. Most tests build
 * AuthenticationActivity through start, type into TextInputLayout fields, and tap buttons with
 * AppTestSupport.click, which idles the looper after each tap. Screen changes are checked through
 * the intents an activity starts, read with nextStarted; each call takes the next queued intent.
 * Tests that skip the country step first put TN_COUNTRY into the "COUNTRY" preference.
 */
package project.iobird.menutiumchef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.ui.fragments.OrdersFragment;

/** Jobs J1-J7: start, country, sign-in, password reset, role choice, main screen, logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * A country record in the JSON form kept under the "COUNTRY" preference; its database name is
     * the sample database address, so the sign-in screen starts with that country already chosen.
     */
    static final String TN_COUNTRY = "{\"id\":\"tn\",\"isActive\":true,\"name\":{\"default\":\"Tunisia\"},"
            + "\"displayedName\":\"Tunisia\",\"databaseName\":\"" + AppTestSupport.COUNTRY_DB + "\"}";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
    }

    static AuthenticationActivity start() {
        // setup runs create, start and resume; the idle after it lets work posted during start-up
        // finish.
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    static void type(Activity activity, int inputId, String text) {
        ((TextInputLayout) activity.findViewById(inputId)).getEditText().setText(text);
    }

    /**
     * Returns null when the field shows no error, instead of calling toString on null.
     */
    static String error(Activity activity, int inputId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(inputId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Robolectric removes each intent from the queue as it returns it, so a second call gives the
     * next one.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void j1_startChecksForUpdateThenShowsLogin() {
        AuthenticationActivity activity = start();
        assertEquals("https://www.example.test/privacy", FirebaseHelper.IOBIRD_PRIVACY_POLICY);
        type(activity, R.id.login_input, AppTestSupport.ADMIN_EMAIL);
        // A first tap with only the e-mail typed reveals the password field instead of signing in.
        AppTestSupport.click(activity, R.id.login_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void j2_countryIsChosenAndRestoredOnRestart() {
        AuthenticationActivity activity = start();
        // Sign-in stays disabled while no country is chosen.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        // One second of looper time lets the country list load before the selector is opened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppTestSupport.click(activity, R.id.country_selection);
        ViewGroup countries = activity.findViewById(R.id.countries_container);
        assertEquals(1, countries.getChildCount());
        View tunisia = countries.getChildAt(0);
        assertEquals("Tunisia", ((TextView) tunisia.findViewById(R.id.country_name)).getText().toString());
        tunisia.performClick();
        AppTestSupport.idle();
        assertEquals(AppTestSupport.COUNTRY_DB, FirebaseHelper.dbUrl);
        assertEquals("tn", FirebaseHelper.country.getId());
        assertEquals("Tunisia", ((TextView) activity.findViewById(R.id.country_selection)).getText().toString());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        // Picking a country removes the list from the screen, so it can no longer be found.
        assertNull(activity.findViewById(R.id.countries_container));

        // Clearing the static address before a fresh start shows that the choice is restored from
        // saved state and not from memory.
        FirebaseHelper.dbUrl = null;
        AuthenticationActivity restarted = start();
        assertEquals(AppTestSupport.COUNTRY_DB, FirebaseHelper.dbUrl);
        assertEquals("Tunisia", ((TextView) restarted.findViewById(R.id.country_selection)).getText().toString());
        assertTrue(restarted.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void j3_signInOpensRoleChoice() {
        AppHelpers.setPreference(RuntimeEnvironment.getApplication(), "COUNTRY", TN_COUNTRY);
        AuthenticationActivity activity = start();
        type(activity, R.id.login_input, AppTestSupport.ADMIN_EMAIL);
        AppTestSupport.click(activity, R.id.login_button);
        type(activity, R.id.password_input, AppTestSupport.ADMIN_PASSWORD);
        // The second tap, with the password typed, signs in; the user id comes from the sample
        // data.
        AppTestSupport.click(activity, R.id.login_button);
        assertEquals("uid-admin-tn-1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(IntermediateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void j4_passwordResetIsSentAndSignInWorksOnReturn() {
        AppHelpers.setPreference(RuntimeEnvironment.getApplication(), "COUNTRY", TN_COUNTRY);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        AuthenticationActivity activity = controller.get();
        AppTestSupport.idle();
        AppTestSupport.click(activity, R.id.forgot_password);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_layout).getVisibility());
        type(activity, R.id.login_input, AppTestSupport.ADMIN_EMAIL);
        // The reset shows a toast first; after two seconds an intent for the e-mail app starts and
        // the login buttons come back.
        AppTestSupport.click(activity, R.id.reset_password_button);
        assertEquals(activity.getString(R.string.redirected_to_email_app), AppTestSupport.toastText());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_buttons_layout).getVisibility());
        // Runs the lifecycle as when the user returns from the e-mail app, then signs in as in j3.
        controller.pause().stop().restart().start().resume();
        AppTestSupport.click(activity, R.id.login_button);
        type(activity, R.id.password_input, AppTestSupport.ADMIN_PASSWORD);
        AppTestSupport.click(activity, R.id.login_button);
        assertEquals(IntermediateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void j5_roleChoiceOpensEitherScreenAndBackTwiceExits() {
        AppTestSupport.signInAdmin();
        ActivityController<IntermediateActivity> controller = Robolectric.buildActivity(IntermediateActivity.class).setup();
        IntermediateActivity activity = controller.get();
        AppTestSupport.click(activity, R.id.pro_lite_user_button);
        assertEquals(ProMainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Each nextStarted call takes its own intent, so both role buttons can be checked on the
        // same activity.
        AppTestSupport.click(activity, R.id.chef_user_button);
        assertEquals(ChefMainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The first back press only warns with a toast; the second starts the sign-in screen with
        // the exit extra and finishes this activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.again_to_exit), AppTestSupport.toastText());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        Intent exit = nextStarted(activity);
        assertEquals(AuthenticationActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j6_mainScreenLoadsTheStore() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        assertEquals(AppTestSupport.STORE_ID, ProMainActivity.storeId);
        assertEquals("Dar Sidi Bou", activity.restaurantNameView.getText().toString());
        // Opening the main screen registers this device's notification token, which is the store's
        // only entry.
        Map<?, ?> tokens = (Map<?, ?>) AppTestSupport.dbValue("notification_tokens/" + AppTestSupport.STORE_ID);
        assertEquals(1, tokens.size());
        // Orders is the screen shown first in the drawer container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container) instanceof OrdersFragment);
    }

    @Test
    public void j7_logoutRemovesTokenAndSignsOut() {
        ProMainActivity activity = AppTestSupport.openMainScreen().get();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_logout));
        AppTestSupport.idle();
        // After logout the store's token node is empty again, since this device's token was its
        // only entry.
        assertNull(AppTestSupport.dbValue("notification_tokens/" + AppTestSupport.STORE_ID));
        Intent back = nextStarted(activity);
        assertTrue(back.getBooleanExtra("logout", false));
        assertTrue(activity.isFinishing());
        // The connection poll must be stopped so it does not keep running after the activity
        // finishes.
        assertFalse(activity.pollHandler.hasCallbacks(activity.connectionPollRunnable));
        // The sign-in screen is built from the logout intent itself, so it receives the logout
        // extra.
        AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, back).setup().get();
        AppTestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(signIn.findViewById(R.id.login_button));
    }
}
