/*
 * Drives the sign-in screen through its own views to check the rules under login: empty, malformed
 * and unknown credentials, the password-reset address check, accounts with no store or no store
 * profile, a session with no country, and the remote-config update check. Each test starts from
 * the sample data with a stored country. It types and clicks with the helpers shared from
 * SignInJobsTest and AppTestSupport, then reads the field errors, the signed-in user and the next
 * started activity. Remote-config values have to be set before the activity starts, which is why
 * startWithRemoteConfig writes them first and calls start last.
 */
package project.iobird.menutiumchef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumchef.SignInJobsTest.error;
import static project.iobird.menutiumchef.SignInJobsTest.nextStarted;
import static project.iobird.menutiumchef.SignInJobsTest.start;
import static project.iobird.menutiumchef.SignInJobsTest.type;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;

/** The rules under sign-in: field checks, the admin-store lookup, the update check, the missing country. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadSampleData();
        // Stores the test country as the COUNTRY preference before each test, and
        // sessionWithoutCountryIsSignedOutWithItsError blanks it again to reach the no-country
        // error.
        AppHelpers.setPreference(RuntimeEnvironment.getApplication(), "COUNTRY", SignInJobsTest.TN_COUNTRY);
    }

    /**
     * Fills both fields and then presses login, so each call overwrites whatever the previous
     * attempt left in the fields.
     */
    private static void signIn(AuthenticationActivity activity, String email, String password) {
        type(activity, R.id.login_input, email);
        type(activity, R.id.password_input, password);
        AppTestSupport.click(activity, R.id.login_button);
    }

    @Test
    public void signInFieldsGiveTheirErrors() {
        AuthenticationActivity activity = start();
        AppTestSupport.click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.login_input));
        type(activity, R.id.login_input, AppTestSupport.ADMIN_EMAIL);
        AppTestSupport.click(activity, R.id.login_button);
        AppTestSupport.click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.password_input));
        // A value with no at sign is rejected as an invalid email on the login field even though a
        // non-empty password is given.
        signIn(activity, "admin.example.test", "x");
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.login_input));
        signIn(activity, AppTestSupport.ADMIN_EMAIL, "wrong");
        assertEquals(activity.getString(R.string.error_wrong_password), error(activity, R.id.password_input));
        // An address with no account gets its error on the login field, not on the password field.
        signIn(activity, "nobody@example.test", "whatever");
        assertEquals(activity.getString(R.string.err_no_account_linked_to_email), error(activity, R.id.login_input));
        // None of the failed attempts leaves a user signed in or starts another screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(activity));
    }

    @Test
    public void resetNeedsAValidKnownAddress() {
        AuthenticationActivity activity = start();
        // The reset path reads its address from login_input and shows the same invalid and
        // unknown-address errors there as sign-in does.
        AppTestSupport.click(activity, R.id.forgot_password);
        type(activity, R.id.login_input, "admin.example.test");
        AppTestSupport.click(activity, R.id.reset_password_button);
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.login_input));
        type(activity, R.id.login_input, "nobody@example.test");
        AppTestSupport.click(activity, R.id.reset_password_button);
        assertEquals(activity.getString(R.string.err_no_account_linked_to_email), error(activity, R.id.login_input));
    }

    @Test
    public void accountWithoutStoreOrProfileIsSignedOut() {
        FirebaseAuth.addAccount("ghost@example.test", "ghost1234", "uid-ghost");
        // The ghost account gets an admins entry naming ghost-store, but ghost-store has no
        // profile yet.
        FirebaseDatabase.getInstance(AppTestSupport.COUNTRY_DB).getReference().child("admins/uid-ghost/ghost-store").setValue(true);
        AuthenticationActivity activity = start();
        type(activity, R.id.login_input, "nostore@example.test");
        AppTestSupport.click(activity, R.id.login_button);
        signIn(activity, "nostore@example.test", "nostore1234");
        assertEquals(activity.getString(R.string.no_restaurant_linked_to_this_account), error(activity, R.id.login_input));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // An admins entry alone is not enough: with no stores_profiles entry for ghost-store, the
        // same error and sign-out follow.
        signIn(activity, "ghost@example.test", "ghost1234");
        assertEquals(activity.getString(R.string.no_restaurant_linked_to_this_account), error(activity, R.id.login_input));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(activity));

        // Once the store profile has a name, the same credentials pass and IntermediateActivity is
        // started.
        FirebaseDatabase.getInstance(AppTestSupport.COUNTRY_DB).getReference().child("stores_profiles/ghost-store/name").setValue("Ghost");
        signIn(activity, "ghost@example.test", "ghost1234");
        assertEquals(IntermediateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void sessionWithoutCountryIsSignedOutWithItsError() {
        AppTestSupport.signInAdmin();
        // Both the in-memory country and the stored preference are cleared, so an admin who is
        // already signed in has no country when the screen starts.
        FirebaseHelper.country = null;
        AppHelpers.setPreference(RuntimeEnvironment.getApplication(), "COUNTRY", "");
        AuthenticationActivity activity = start();
        // The error shows on the login field with no typing at all, and the existing session is
        // signed out.
        assertEquals(activity.getString(R.string.no_country_selected), error(activity, R.id.login_input));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(activity));
    }

    /**
     * Puts the three remote-config keys in place before starting the activity, because the update
     * check runs as the screen starts.
     */
    private static AuthenticationActivity startWithRemoteConfig(String version, boolean forceUpdate, boolean maintenance) {
        Map<String, Object> values = new HashMap<>();
        values.put("menutium_manager_android_current_version", version);
        values.put("menutium_manager_android_force_update", forceUpdate);
        values.put("manager_android_under_maintenance", maintenance);
        FirebaseRemoteConfig.stubSetServerValues(values);
        return start();
    }

    /**
     * Takes the most recently shown dialog, asserts that its message matches the given string
     * resource, and returns it so the caller can press its buttons.
     */
    private static AlertDialog updateDialog(AuthenticationActivity activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void updateCheckDecidesWhenLoginIsUsable() {
        AuthenticationActivity optional = startWithRemoteConfig("5.4.00", false, false);
        // While the optional-update offer is showing, the login button has no click listener, so
        // sign-in is blocked until the offer is dismissed.
        assertFalse(optional.findViewById(R.id.login_button).hasOnClickListeners());
        updateDialog(optional, R.string.may_update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work so that the listener is attached before the next check.
        AppTestSupport.idle();
        assertTrue(optional.findViewById(R.id.login_button).hasOnClickListeners());

        AuthenticationActivity required = startWithRemoteConfig("5.4.00", true, false);
        updateDialog(required, R.string.must_update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        // When the update is forced, the negative button finishes the activity instead of enabling
        // login.
        assertTrue(required.isFinishing());

        // Both values get the may_update dialog just as 5.4.00 does; compared as plain strings,
        // each would sort before "5.4.00", so the check does not compare versions as text.
        for (String newer : new String[]{"5.10.0", "100"}) {
            AuthenticationActivity offered = startWithRemoteConfig(newer, false, false);
            assertFalse(newer, offered.findViewById(R.id.login_button).hasOnClickListeners());
            updateDialog(offered, R.string.may_update);
        }

        // The maintenance flag keeps login unusable without a forced update, and unlike a forced
        // update it leaves the activity open.
        AuthenticationActivity maintenance = startWithRemoteConfig("5.3.01", false, true);
        assertFalse(maintenance.findViewById(R.id.login_button).hasOnClickListeners());
        assertFalse(maintenance.isFinishing());
    }
}
