package project.iobird.menutiumchef;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.epson.epos2.printer.Printer;
import com.google.firebase.FirebaseStubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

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

    /** Runs what is due on the main looper, and what falls due within a short while. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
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
