/*
 * Runs the main screen after sign-in: a toolbar with a custom title view, a navigation drawer, and
 * one container that holds the selected screen as a fragment. When a network connection exists,
 * checkAdminAccess reads the signed-in user's store id and attaches Realtime Database listeners
 * for the store profile, permissions and location. Each permissions change in turn attaches
 * tickets, staff, PIN-code, loyalty and delivery-agent loading, whose results land in static
 * fields that other screens read. A one-second polling runnable tracks connectivity and reloads
 * the store or the current fragment when the connection returns. onPause detaches the listeners
 * and nulls their fields, so the next onResume can attach them again through checkAdminAccess.
 */
package project.iobird.menutiumchef;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mikhaellopez.circularimageview.CircularImageView;

import app.ui.fragments.DeliveryAgentsFragment;
import app.ui.fragments.LoyaltyFragment;
import app.ui.fragments.OrderIncomeFragment;
import app.ui.fragments.PinAccessFragment;
import app.ui.fragments.OrdersFragment;
import app.ui.fragments.ReportsMenuFragment;
import app.ui.fragments.SettingsFragment;
import app.ui.fragments.WebViewFragment;
import app.auth.AuthUtils;
import app.auth.FirebaseHelper;
import app.auth.AppHelpers;
import app.cart.model.LoyaltyConfig;
import app.cart.model.TicketLayout;
import app.cart.model.DriverProfile;
import app.cart.model.GeoRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutiumchef.controls.CategoriesDownloadListener;
import project.iobird.menutiumchef.controls.DatabaseListeners;
import project.iobird.menutiumchef.controls.MyFcmListenerService;
import project.iobird.menutiumchef.controls.ServiceReportsUtils;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.AgentsProfilesUpdateListener;
import project.iobird.menutiumchef.models.Coordinate;
import project.iobird.menutiumchef.models.DeliveryPartnerProfile;
import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.Permissions;
import project.iobird.menutiumchef.models.StaffMember;
import project.iobird.menutiumchef.models.StoreProfile;

public class ProMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public DrawerLayout drawerLayout;
    public ProgressBar progressBar;
    /**
     * Read from a resource in onCreate; it picks the photo ratio and scales both the drawer logo
     * and the cashier disconnect icon.
     */
    public static boolean isTablet;
    public Snackbar noInternetSnackbar;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Last connectivity state seen by the poller; only a change from false to true triggers a
     * reload, so a steady connection does not reload on every tick.
     */
    public boolean isConnected = false;
    public View actionBarView;
    
    /**
     * Taken from the first key under admins/<uid>; most listeners use it as their child key, and
     * the poller treats an empty value as a store not yet loaded.
     */
    public static String storeId;
    public static SharedPreferences preferences;
    /**
     * Set to false once a store id is found; onResume reruns checkAdminAccess only in that case,
     * to attach again the listeners that onPause removed.
     */
    public boolean needsStoreLoad = true;
    /**
     * Starts as an empty profile so readers get an object before the first snapshot; each store
     * profile snapshot then replaces it.
     */
    public static StoreProfile storeProfile = new StoreProfile();
    public static Permissions permissions = new Permissions();
    public static String mapApiKey;
    
    /**
     * Each listener field keeps the registration returned by addValueEventListener so onPause can
     * remove it; null means not attached, which the load methods check before attaching.
     */
    public ValueEventListener storeProfileListener;
    public ValueEventListener agentsProfilesListener;
    public ValueEventListener agentParamsListener, deliveryPartnerListener;
    public ValueEventListener employerAgentsListener, permissionsListener;
    public ValueEventListener ticketsSettingsListener, staffListener;
    /**
     * Location listeners keyed by agent id, one per agent, so a new profile snapshot can replace
     * an agent's listener instead of adding a second one.
     */
    public Map<String, ValueEventListener> agentLocationListeners;
    /**
     * Delivery partner id read from stores_partners; onPause needs it to remove the partner
     * profile listener and the partner's agents listener.
     */
    public String partnerId;
    public static long lastUpdateTime;
    /**
     * Ticket layout from stores_tickets_settings; replaced by a default TicketLayout when that
     * node holds no data.
     */
    public static TicketLayout ticketsSettings;
    public static Map<String, StaffMember> staffMembers;
    /**
     * Cleared on every pause and when a disconnect is confirmed; the id "admin" or role 99 makes
     * the income, reports and closure drawer items visible.
     */
    public static StaffMember currentCashier;
    public static Coordinate storeCoordinate;
    public static DeliveryPartnerProfile deliveryPartner;
    /**
     * Final list refilled in place from agentProfiles' values, so any code holding this reference
     * sees each update.
     */
    public static final ArrayList<AgentProfile> agentProfilesList = new ArrayList<>();
    /**
     * Agents whose employer_id equals storeId, keyed by agent id; a non-null map is cleared and
     * refilled in place rather than replaced.
     */
    public static HashMap<String, AgentProfile> agentProfiles = new HashMap<>();
    /**
     * Agents whose employer_id equals the delivery partner id; replaced by each snapshot of that
     * query.
     */
    public static HashMap<String, AgentProfile> employerAgentProfiles = new HashMap<>();
    /**
     * Per-agent DriverProfile entries from delivery_agents_params, each carrying its own key as
     * id.
     */
    public static HashMap<String, DriverProfile> agentParams = new HashMap<>();
    public NavigationView navigationView;
    
    public TextView topMessageView;
    public TextView restaurantNameView;
    /**
     * Created in onResume; it posts and cancels the delayed hide of the top message banner.
     */
    public Handler uiHandler;
    public CircularImageView storeLogoView;
    
    /**
     * Checked in the poll runnable's finally block; once true, the runnable stops rescheduling
     * itself after its current run.
     */
    public volatile boolean stopPolling;
    public Handler pollHandler;
    public Runnable connectionPollRunnable;
    public static Bitmap storeLogoBitmap;
    public static Map<String, DrawerItemCategory> drawerCategories;
    public static LoyaltyConfig loyaltyProgram;
    /**
     * Created in onCreate and created again in onResume if it was cleared; onPause stops the
     * orders listener it holds.
     */
    public static DatabaseListeners databaseListeners;
    
    /**
     * Single slot: setting a new listener replaces the previous one. It is notified after agent
     * profile and agent params snapshots.
     */
    public AgentsProfilesUpdateListener agentsUpdateListener;
    public CategoriesDownloadListener categoriesDownloadListener;
    /**
     * Marks a first back press on the root screen; it resets after 2000 ms, so only a second press
     * within that time exits.
     */
    public boolean backPressedOnce = false;
    /**
     * Keeps the toolbar navigation click listener from being set again while the back-arrow mode
     * is already on.
     */
    public boolean drawerNavEnabled = false;
    
    /**
     * Holds one of the ACTION_ values, or -1 for an unknown menu id, which createSelectedFragment
     * turns into the orders screen.
     */
    public static int selectedDrawerItem;
    /**
     * These values are also used as menu positions through getMenu().getItem(index), so each must
     * match its item's position in the drawer menu.
     */
    public static final int ACTION_ORDERS_LIST = 0;
    public static final int ACTION_NEW_ORDER = 1;
    public static final int ACTION_AGENTS_LIST = 2;
    public static final int ACTION_ORDERS_INCOME = 3;
    public static final int ACTION_REPORTS_MENU = 4;
    public static final int ACTION_SERVICE_CLOSURE = 5;
    public static final int ACTION_LOYALTY_PROGRAM = 6;
    public static final int ACTION_SETTINGS_MENU = 7;
    public static final int ACTION_MANAGER_WEB = 8;
    public static final int ACTION_PRIVACY_POLICY = 9;
    public static final int ACTION_LOGOUT = 10;
    /**
     * Tag given to the replaced fragment; showSelectedFragment and onNavigationItemSelected also
     * compare it with "logout" and "reports_service_closure".
     */
    public static String currentFragmentTag = "orders";
    /**
     * PIN dialog shown under the tag "FullScreenDialog"; while that tag is in the fragment
     * manager, back presses on a non-empty back stack do nothing.
     */
    public PinAccessFragment fullScreenDialog;
    /**
     * Created on each service closure selection; onPause cancels its report printing.
     */
    public ServiceReportsUtils serviceReportsUtils;
    
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_main);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        // Stored in a static field so other classes can read it without a Context.
        mapApiKey = getString(R.string.map_api_key);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is hidden and a custom view takes its place; setTitle writes into that
        // view's title TextView.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            // Inflated with the toolbar's parent so layout params resolve, but not attached;
            // setCustomView attaches it.
            actionBarView = mInflater.inflate(R.layout.action_bar_layout, (ViewGroup) toolbar.getParent(), false);
        }
        if (actionBar != null) {
            actionBar.setCustomView(actionBarView);
        }
        
        drawerLayout = findViewById(R.id.drawer_layout);
       
        // Subclassed only to hide the soft keyboard whenever the drawer closes, so a field focused
        // in a fragment does not keep the keyboard over the drawer.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close){
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    AppHelpers.hideSoftKeyboard(ProMainActivity.this);
                }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the hamburger icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        
        selectedDrawerItem = ACTION_ORDERS_LIST;
        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colors instead of the default tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // Store loading starts here only when connected; otherwise storeId stays empty and the
        // poller's reconnection path calls runAdminAccessCheck.
        if (AuthUtils.isDataConnected(ProMainActivity.this)){
            needsStoreLoad = true;
            checkAdminAccess();
        }
        
        // Indefinite, so it stays until the poller dismisses it on a connected tick.
        noInternetSnackbar = Snackbar.make(findViewById(android.R.id.content),
                getResources().getString(R.string.err_no_internet),
                Snackbar.LENGTH_INDEFINITE);
       
        // Starting true when already connected keeps the poller's first connected tick from
        // counting as a reconnection and loading a second time.
        if (AuthUtils.isDataConnected(ProMainActivity.this)){ isConnected = true; }
        
        stopPolling = false;
        // The first check runs 1000 ms after this call, then once per second.
        startConnectionPolling();
        
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet){
            FirebaseHelper.CIRCULAR_PHOTO_RATIO = 0.18f;
        }
        else {
            FirebaseHelper.CIRCULAR_PHOTO_RATIO = 0.2f;
        }
        
        try {
            DisplayMetrics metrics = FirebaseHelper.getScreenSize(this);
            storeLogoView = navigationView.getHeaderView(0).findViewById(R.id.store_logo);
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) storeLogoView.getLayoutParams();
            // Square logo sized from screen width; on a 1080 px phone 1080 * 0.2 = 216 px, on a
            // 1600 px tablet 1600 * (0.18 - 0.06) = 192 px.
            int width = (int) (metrics.widthPixels * (isTablet ?
                    FirebaseHelper.CIRCULAR_PHOTO_RATIO - 0.06f :
                    FirebaseHelper.CIRCULAR_PHOTO_RATIO));
            params.width = width;
            params.height = width;
            storeLogoView.setLayoutParams(params);
            
            
        } catch (Exception e){
            // A failure only gets recorded; the logo then keeps the size from its layout.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        restaurantNameView = navigationView.getHeaderView(0).findViewById(R.id.drawer_restaurantName);
        topMessageView = findViewById(R.id.top_message_for_user);
        AppHelpers.startPowerSaverIntent(this);
        // Shared static date pattern taken from resources, so other classes format dates with the
        // locale's string.
        FirebaseHelper.DATE_FORMAT = new SimpleDateFormat(getResources().getString(R.string.date_format));
        databaseListeners = new DatabaseListeners(this);
        // Builds the footer text from a fixed timestamp's year and its date in the no-time
        // pattern, plus a literal string.
        Date copyrightDate = new Date(1632369038200L);
        Calendar date = Calendar.getInstance();
        date.setTime(copyrightDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format_no_time));
        TextView copyrightText = findViewById(R.id.powered_by);
        copyrightText.setText(getString(R.string.copyright, date.get(Calendar.YEAR), "5.3.01", dateFormat.format(copyrightDate)));
        // Read from this activity's private preferences under "fixed_date", defaulting to false
        // when never written.
        FirebaseHelper.FIXED_DATE_DISPLAY = getPreferences(MODE_PRIVATE).getBoolean("fixed_date", false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new handler each resume; any hide still pending on the old handler is not cancelled by
        // showTopMessage.
        uiHandler = new Handler();
        // When a store was found before, its listeners were removed in onPause, so checking access
        // again attaches them all anew.
        if (!needsStoreLoad){
            checkAdminAccess();
        }
        if (databaseListeners == null){ databaseListeners = new DatabaseListeners(this);}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // A shown PIN dialog is dismissed and its reference cleared so no dialog is left on screen
        // across a pause; any failure here is ignored.
        if (getSupportFragmentManager().findFragmentByTag("FullScreenDialog") != null) {
            try {
                fullScreenDialog.dismissAllowingStateLoss();
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("FullScreenDialog"));
                fullScreenDialog = null;
            } catch (Exception ignored){ }
        }
        
        try {
            // Each listener is removed from the same query it was added on, and each removal has
            // its own try so one failure does not skip the rest. Nulling the field lets the load
            // methods attach it again after resume.
            if (agentsProfilesListener != null) {
                FirebaseHelper.dbRef().child("delivery_agents_profiles").orderByChild("employer_id").equalTo(storeId)
                        .removeEventListener(agentsProfilesListener);
                agentsProfilesListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (employerAgentsListener != null) {
                // Uses partnerId, the same id the listener was added with in
                // listenToPartnerAgentProfiles.
                FirebaseHelper.dbRef().child("delivery_agents_profiles").orderByChild("employer_id").equalTo(partnerId)
                        .removeEventListener(employerAgentsListener);
                employerAgentsListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (deliveryPartnerListener != null) {
                FirebaseHelper.dbRef().child("delivery_partners_profiles").child(partnerId).removeEventListener(deliveryPartnerListener);
                deliveryPartnerListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (agentParamsListener != null) {
                FirebaseHelper.dbRef().child("delivery_agents_params").orderByChild("employer_id").equalTo(storeId)
                        .removeEventListener(agentParamsListener);
                agentParamsListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (storeProfileListener != null) {
                FirebaseHelper.dbRef().child("stores_profiles").child(storeId).removeEventListener(storeProfileListener);
                storeProfileListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (permissionsListener != null) {
                FirebaseHelper.dbRef().child("stores_permissions").child(storeId).removeEventListener(permissionsListener);
                permissionsListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (ticketsSettingsListener != null) {
                FirebaseHelper.dbRef().child("stores_tickets_settings").child(storeId).removeEventListener(ticketsSettingsListener);
                ticketsSettingsListener = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            FirebaseHelper.dbRef().child("stores_staff").child(storeId).removeEventListener(staffListener);
            staffListener = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            // Removes each agent's location listener by its id; the map keeps its entries, and
            // listenToAgentLocation removes an id's old entry before adding a new one.
            if (agentLocationListeners != null) {
                for (String uid : agentLocationListeners.keySet()) {
                    FirebaseHelper.dbRef().child("delivery_agents_locations").child(uid).child("coordinates").removeEventListener(agentLocationListeners.get(uid));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        // No cashier stays selected across a pause; the PIN check, run again through the
        // permissions listener after resume, can ask for a cashier again.
        currentCashier = null;
        if (serviceReportsUtils != null) {
            serviceReportsUtils.cancelReportPrintProcess();
        }
        if (databaseListeners != null) {
            // Stops the orders listener held by databaseListeners.
            databaseListeners.removeOrdersListener(false);
        }
    }
    
    /**
     * Switches the toolbar between the drawer icon and an up arrow; in up-arrow mode a tap on the
     * toolbar navigation button runs onBackPressed. Turning it off restores the drawer icon and
     * clears that click listener.
     */
    public void setBackButtonEnabled(boolean showBackButton) {
        if (showBackButton) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (!drawerNavEnabled) {
                drawerToggle.setToolbarNavigationClickListener(view -> {
                    navigateBack(view);
                });
                drawerNavEnabled = true;
            }
        }
        else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerNavEnabled = false;
        }
    }
    
    @Override
    public void setTitle(CharSequence title) {
        try {
            ((TextView) actionBarView.findViewById(R.id.title)).setText(title);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    /**
     * For each permission already granted it calls shouldShowRequestPermissionRationale and
     * discards the result; it does not call requestPermissions.
     */
    public final void askPermissions(String[] permissions) {
        try {
            for (String permission: permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When the app is not yet exempt from battery optimization it opens the system request screen;
     * when exempt, or when no PowerManager is returned, it goes to askPermissions.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final void requestBatteryOptimizationExemption() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            openBatteryOptimizationSettings();
        }
        else{
            askPermissions(new String[] {"android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"});
        }
    }
    
    /**
     * Cancels any pending hide first, so an earlier message's timer cannot hide this one early. A
     * duration of 0 leaves the banner up until hideTopMessage; 3000 hides it 3 s later.
     */
    public void showTopMessage(int messageId, int backgroundId, final int duration) {
        try {
            uiHandler.removeCallbacks(hideMessageRunnable);
        } catch (Exception e) {/*do nothing*/}
        topMessageView.setText(getString(messageId));
        topMessageView.setBackgroundResource(backgroundId);
        topMessageView.setVisibility(View.VISIBLE);
        if (duration != 0) {
            hideMessageRunnable = this::hideTopMessageNow;
            uiHandler.postDelayed(hideMessageRunnable, duration);
        }
    }
    
    /**
     * The single pending hide callback, shared by both show methods, so either one cancels the
     * other's timer.
     */
    public Runnable hideMessageRunnable;
    /**
     * Same as showTopMessage but with literal text instead of a string resource id.
     */
    public void showTopMessageText(String text, int backgroundId, final int duration) {
        try {
            uiHandler.removeCallbacks(hideMessageRunnable);
        } catch (Exception e) {/*do nothing*/}
        topMessageView.setText(text);
        topMessageView.setBackgroundResource(backgroundId);
        topMessageView.setVisibility(View.VISIBLE);
        if (duration != 0) {
            hideMessageRunnable = this::hideTopMessageAfterDelay;
            uiHandler.postDelayed(hideMessageRunnable, duration);
        }
    }
    
    private void hideTopMessageNow() {
        topMessageView.setVisibility(View.GONE);
    }
    
    private void hideTopMessageAfterDelay() {
        topMessageView.setVisibility(View.GONE);
    }
    
    /**
     * Hides the banner at once; a pending delayed hide still runs later and hides it again.
     */
    public void hideTopMessage() {
        topMessageView.setVisibility(View.GONE);
    }
    
    /**
     * Three cases in order: an open drawer only closes; a non-empty back stack pops unless the PIN
     * dialog is present; on the root screen a double press within 2000 ms exits.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (getSupportFragmentManager().findFragmentByTag("FullScreenDialog") != null) {
                return;
            }
            // getFragmentManager is the platform fragment manager, separate from the support
            // manager whose count was checked; super.onBackPressed pops the support back stack.
            getFragmentManager().popBackStack();
            try {
                super.onBackPressed();
            }
            catch (IllegalStateException ise) {
                FirebaseCrashlytics.getInstance().recordException(ise);
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else {
            if (backPressedOnce) {
                // Polling stops before leaving so the runnable does not keep this finished
                // activity alive.
                pollHandler.removeCallbacks(connectionPollRunnable);
                Intent exitIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
                // CLEAR_TOP returns to an existing authentication activity, and the "exit" extra
                // tells it this is an exit, not a login.
                exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                exitIntent.putExtra("exit", true);
                startActivity(exitIntent);
                finish();
            }
            else {
                AppHelpers.showToast(this, R.string.again_to_exit);
                backPressedOnce = true;
                // Example: a press at t = 0 shows the toast; a second press before t = 2000 ms
                // exits, a later one shows the toast again.
                new Handler().postDelayed(this::resetBackPressed, 2000);
            }
        }
    }
    
    private void resetBackPressed() {
        backPressedOnce = false;
    }
    
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The previous selection is kept to tell a reselection apart and to restore its check mark
        // after a service closure.
        int previouslySelectedDrawerItem = selectedDrawerItem;
        showProgressBar(false);
        try {
            switch (item.getItemId()) {
                case R.id.nav_orders:
                    selectedDrawerItem = ACTION_ORDERS_LIST;
                    currentFragmentTag = "orders";
                    // Reloads agents only when none are held, as when the agents query returned no
                    // data.
                    if (agentProfiles.size() == 0) {
                        loadAgentsData();
                    }
                    break;
                case R.id.nav_new_order:
                    selectedDrawerItem = ACTION_NEW_ORDER;
                    currentFragmentTag = "new order";
                    break;
                case R.id.nav_delivery_agents:
                    selectedDrawerItem = ACTION_AGENTS_LIST;
                    currentFragmentTag = "agents";
                    break;
                case R.id.nav_orders_income:
                    selectedDrawerItem = ACTION_ORDERS_INCOME;
                    currentFragmentTag = "income";
                    break;
                case R.id.nav_reports:
                    selectedDrawerItem = ACTION_REPORTS_MENU;
                    currentFragmentTag = "reports";
                    break;
                case R.id.nav_service_closure:
                    selectedDrawerItem = ACTION_SERVICE_CLOSURE;
                    currentFragmentTag = "reports_service_closure";
                    break;
                case R.id.nav_loyalty_points:
                    selectedDrawerItem = ACTION_LOYALTY_PROGRAM;
                    currentFragmentTag = "loyalty";
                    break;
                case R.id.nav_orders_settings:
                    selectedDrawerItem = ACTION_SETTINGS_MENU;
                    currentFragmentTag = "orders_settings";
                    break;
                case R.id.nav_logout:
                    selectedDrawerItem = ACTION_LOGOUT;
                    currentFragmentTag = "logout";
                    break;
                case R.id.nav_privacy_policy:
                    selectedDrawerItem = ACTION_PRIVACY_POLICY;
                    currentFragmentTag = "privacy";
                    break;
                case R.id.nav_manager_web:
                    selectedDrawerItem = ACTION_MANAGER_WEB;
                    currentFragmentTag = "privacy";
                    break;
                // An unknown menu id gives -1, which createSelectedFragment maps to the orders
                // screen.
                default:
                    selectedDrawerItem = -1;
            }
    
            // Service closure opens no screen: it runs right away, and the check mark goes back to
            // the item that was selected before, found by its menu position.
            if (currentFragmentTag.equals("reports_service_closure")) {
                serviceReportsUtils = new ServiceReportsUtils(this);
                serviceReportsUtils.performServiceClosure();
                if (item.isChecked()) {
                    item.setChecked(false);
                    navigationView.getMenu().getItem(previouslySelectedDrawerItem).setChecked(true);
                }
                drawerLayout.closeDrawers();
            }
            else {
                if (!item.isChecked()) {
                    item.setChecked(true);
                }

                if (previouslySelectedDrawerItem == R.id.nav_privacy_policy || previouslySelectedDrawerItem == R.id.nav_manager_web){
                    navigationView.getMenu().getItem(previouslySelectedDrawerItem).setChecked(false);
                }
    
                // Example: on orders (0), tapping orders only closes the drawer; tapping settings
                // (7) clears the back stack and shows the settings fragment.
                if (selectedDrawerItem == previouslySelectedDrawerItem) {
                    drawerLayout.closeDrawers();
                }
                else {
                    clearBackStack(getSupportFragmentManager());
                    showSelectedFragment();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true keeps the tapped item displayed as selected.
        return true;
    }
    
    /* Checks the connection every second and reloads the store data or the current fragment once it is back */
    public final void startConnectionPolling() {
        pollHandler = new Handler();
        connectionPollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // On a connected tick the snackbar goes away; the reload below runs only when
                    // the previous tick saw no connection.
                    if (AuthUtils.isDataConnected(ProMainActivity.this)) {
                        if (noInternetSnackbar.isShown()) {
                            noInternetSnackbar.dismiss();
                        }
                        if (!isConnected) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.drawer_container);
                            // With no store id the whole load path starts over; with a store but
                            // no fragment, the selected one is created; otherwise the shown
                            // fragment is reloaded.
                            if (TextUtils.isEmpty(storeId)) {
                                needsStoreLoad = true;
                                runAdminAccessCheck(ProMainActivity.this);
                            }
                            else if (currentFragment == null) {
                                showCurrentFragment(ProMainActivity.this);
                            }
                            else {
                                // Detaching and attaching destroys and recreates the fragment's
                                // view, so it loads its data again; state loss is allowed since a
                                // tick can run after the state is saved.
                                getSupportFragmentManager().beginTransaction()
                                        .detach(currentFragment)
                                        .attach(currentFragment)
                                        .commitAllowingStateLoss();
                            }
                        }
                        isConnected = true;
                    }
                    else {
                        if (!noInternetSnackbar.isShown()) {
                            noInternetSnackbar.show();
                        }
                        // Marking the disconnect lets the next connected tick run the reload once.
                        if (isConnected) {
                            isConnected = false;
                        }
                    }
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Runs even after an exception, so one failing tick does not end polling;
                    // example: a connection back at some tick triggers one reload, and later ticks
                    // see isConnected already true.
                    if (!stopPolling) {
                        pollHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
        pollHandler.postDelayed(connectionPollRunnable, 1000);
    }
    
    /**
     * Expects fullScreenDialog to be set. With a named cashier it writes the name into the drawer
     * header, then shows the income (3), reports (4) and closure (5) menu positions for the id
     * "admin" or role 99 and hides them for any other role.
     */
    public void refreshCashierAccess() {
        if (fullScreenDialog.isVisible()) {
            fullScreenDialog.dismissAllowingStateLoss();
        }
        if (currentCashier != null && !TextUtils.isEmpty(currentCashier.getName())) {
            try {
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.cashier_name)).setText(currentCashier.getName());
            } catch (Exception e) {/*do nothing*/}

            try {
                if (currentCashier.getId().equals("admin") || currentCashier.getRole() == 99) {
                    navigationView.getMenu().getItem(ACTION_ORDERS_INCOME).setVisible(true);
                    navigationView.getMenu().getItem(ACTION_REPORTS_MENU).setVisible(true);
                    navigationView.getMenu().getItem(ACTION_SERVICE_CLOSURE).setVisible(true);
                }
                else {
                    navigationView.getMenu().getItem(ACTION_ORDERS_INCOME).setVisible(false);
                    navigationView.getMenu().getItem(ACTION_REPORTS_MENU).setVisible(false);
                    navigationView.getMenu().getItem(ACTION_SERVICE_CLOSURE).setVisible(false);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
    
    private void navigateBack(View view) {
        onBackPressed();
    }
    
    /**
     * Asks before ending the cashier session; on confirmation the cashier is cleared and the PIN
     * dialog is posted again.
     */
    private void confirmCashierDisconnect(View view) {
        try {
            AppHelpers.createConfirmationDialog(
                    this,
                    R.string.confirm_cashier_disconnect,
                    () -> {
                        currentCashier = null;
                        showPinCodeDialog(ProMainActivity.this);
                        return null;
                    }, 0, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
    
    /**
     * Without a signed-in user nothing is sent; otherwise the instance id is fetched
     * asynchronously and sendFcmToken stores its token. checkAdminAccess calls it only after
     * storeId is set, so the path includes a store.
     */
    public final void registerFcmToken() {
        if (AuthUtils.getCurrentUser() == null) { return; }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this::sendFcmToken);
    }
    
    private void sendFcmToken(Task<InstanceIdResult> task) {
        // A failed lookup sends nothing; a successful one writes the token at
        // notification_tokens/<storeId>/<ANDROID_ID>, one entry per device per store.
        if (!task.isSuccessful()) { return; }
        String newToken = task.getResult().getToken();
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            FirebaseHelper.dbRef().child(String.format("notification_tokens/%s/%s", storeId, androidId)).setValue(newToken);
        }
        catch (NullPointerException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
    
    /**
     * Writing null at the same path as sendFcmToken deletes this device's token entry; used on
     * logout before leaving the screen.
     */
    public final void removeFcmToken() {
        if (AuthUtils.getCurrentUser() == null) { return; }
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            FirebaseHelper.dbRef().child(String.format("notification_tokens/%s/%s", storeId, androidId)).setValue(null);
        }
        catch (Exception ignored){ }
    }
    
    public void setAgentsUpdateListener(AgentsProfilesUpdateListener listener) {
        this.agentsUpdateListener = listener;
    }
    
    public static AgentsProfilesUpdateListener getAgentsUpdateListener(ProMainActivity activity) {
        return activity.agentsUpdateListener;
    }
    
    /**
     * Single slot, like the agents listener; it receives loadCategories' sorted list or its
     * failure.
     */
    public void setCategoriesDownloadListener(CategoriesDownloadListener listener) {
        this.categoriesDownloadListener = listener;
    }
    
    public static CategoriesDownloadListener getCategoriesDownloadListener(ProMainActivity activity) {
        return activity.categoriesDownloadListener;
    }
    
    /**
     * Posted to the main thread so the dialog is shown after the current callback and any running
     * transaction finish.
     */
    public final void postPinCodeDialog() {
        new Handler().post(this::showPinCodeDialogNow);
    }
    
    /**
     * Shows the existing fullScreenDialog instance, so one must have been created earlier, as
     * checkPinCodeAccess does.
     */
    private void showPinCodeDialogNow() {
        clearBackStack(getSupportFragmentManager());
        fullScreenDialog.show(getSupportFragmentManager().beginTransaction(), "FullScreenDialog");
        drawerLayout.closeDrawers();
    }
    
    /* Pops the whole back stack, including its first entry */
    public final void clearBackStack(FragmentManager fragmentManager) {
        // popBackStackImmediate runs synchronously, so a replace that follows sees an empty stack;
        // example: with three entries, popping to the first entry's id inclusively removes all
        // three.
        try {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    /**
     * Shows the progress bar and reads admins/<uid> once. Its first key becomes the store id and
     * starts every store listener; with several keys, the HashMap's iteration order picks the one
     * used.
     */
    public final void checkAdminAccess() {
        showProgressBar(true);
        if (AuthUtils.getCurrentUser() != null) {
            try {
                FirebaseHelper.dbRef().child("admins/" + AuthUtils.getCurrentUser().getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.getValue() != null) {
                                    HashMap<String, Object> storeIdMap = snapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {});
                                    try {
                                        if (storeIdMap != null) {
                                            storeId = storeIdMap.entrySet()
                                                    .iterator()
                                                    .next()
                                                    .getKey();
                                            if (!TextUtils.isEmpty(storeId)) {
                                                MyFcmListenerService.mStoreID = storeId;
                                                
                                                // Order: token registration, store profile,
                                                // permissions (which set up the remaining
                                                // listeners), then location and, on Android M and
                                                // later, the battery exemption request.
                                                registerFcmToken();
                                                loadStoreProfile(ProMainActivity.this);
                                                loadPermissions(ProMainActivity.this);
                                                // Marks the store as loaded, so the next onResume
                                                // reruns this method to attach again the listeners
                                                // removed in onPause.
                                                needsStoreLoad = false;
                                                loadStoreLocation(ProMainActivity.this);
                                                
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    callRequestBatteryExemption(ProMainActivity.this);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                else {
                                    // No admins entry for this user: the progress bar goes and a
                                    // message view is shown in place of store data.
                                    showProgressBar(false);
                                    findViewById(R.id.message_for_user).setVisibility(View.VISIBLE);
                                }
                            }
                            
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                showProgressBar(false);
                                AppHelpers.showToast(ProMainActivity.this, R.string.error_connecting_database);
                            }
                        });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else {
            // Without a signed-in user there is nothing to load, so only the progress bar is
            // hidden.
            showProgressBar(false);
        }
    }
    
    /**
     * Reads stores_services/<storeId>/pin_code_access once. True shows the cashier header controls
     * and posts a fresh PIN dialog; false hides the employee area with INVISIBLE, which keeps its
     * space. After any read, agent data loading is requested.
     */
    public final void checkPinCodeAccess() {
        try {
            FirebaseHelper.dbRef().child("stores_services").child(storeId).child("pin_code_access")
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        Boolean value = snapshot.getValue(Boolean.class);
                                        if (value != null && value) {
                                            showCashierControls();
                                            if (fullScreenDialog != null) {
                                                fullScreenDialog.dismissAllowingStateLoss();
                                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                                if (getSupportFragmentManager().findFragmentByTag("FullScreenDialog") != null) {
                                                    ft.remove(getSupportFragmentManager().findFragmentByTag("FullScreenDialog"));
                                                }
                                            }
    
                                            // Posted so the new dialog is shown after this
                                            // callback finishes; a new instance each time keeps
                                            // fullScreenDialog pointing at the dialog on screen.
                                            new Handler().post(() -> {
                                                try {
                                                    clearBackStack(getSupportFragmentManager());
                                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                                    fullScreenDialog = new PinAccessFragment();
                                                    fullScreenDialog.show(ft, "FullScreenDialog");
                                                } catch (Exception ignored){ }
                                                drawerLayout.closeDrawers();
                                            });
                                        } else {
                                            navigationView.getHeaderView(0).findViewById(R.id.employee_container).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    // Runs for a missing node too; loadAgentsData's null checks
                                    // keep repeated calls from attaching duplicate listeners.
                                    loadAgentsData();
                                }
                                
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
        } catch (Exception ignored) {
        
        }
    }
    
    /**
     * Stores the default shared preferences in a static field; a failure is recorded and leaves
     * the previous value.
     */
    public static void initPreferences(Context context){
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    /**
     * Only a non-empty delivery_partner_id starts the partner profile listener and the listener
     * for its agents. The id is kept in partnerId, so onPause can remove both.
     */
    public final void loadStorePartners() {
        FirebaseHelper.dbRef().child("stores_partners").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    try {
                        // Values are read as strings; a node that does not map throws and is
                        // caught below.
                        HashMap<String, String> value = snapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});
                        if (!TextUtils.isEmpty(value.get("delivery_partner_id"))) {
                            partnerId = value.get("delivery_partner_id");
                            loadDeliveryPartner(ProMainActivity.this, value.get("delivery_partner_id"));
                            loadEmployerAgentProfiles(ProMainActivity.this, value.get("delivery_partner_id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }
    
    /**
     * Continuous listener on the partner's profile; the id is set on the object since the node's
     * value does not carry its own key.
     */
    public final void listenToDeliveryPartner(String deliveryPartnerId) {
        deliveryPartnerListener = FirebaseHelper.dbRef().child("delivery_partners_profiles").child(deliveryPartnerId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A snapshot that no longer exists leaves the previous partner profile in
                        // place.
                        if (snapshot.exists()) {
                            deliveryPartner = snapshot.getValue(DeliveryPartnerProfile.class);
                            if (deliveryPartner != null) { deliveryPartner.setId(deliveryPartnerId); }
                        }
                    }
                    
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
    }
    
    /**
     * The null checks keep repeated calls from stacking listeners. listenToPermissions calls this
     * on every permissions change. onPause nulls both listeners, so the next call after a resume
     * attaches them again.
     */
    public final void loadAgentsData() {
        if (agentsProfilesListener == null) {
            loadStorePartners();
            listenToAgentProfiles();
        }
        if (agentParamsListener == null) {
            listenToAgentParams();
        }
    }
    
    /**
     * Only toggles visibility; the try absorbs a call made before progressBar is bound.
     */
    public void showProgressBar(boolean isDatabaseBusy) {
        try {
            if (isDatabaseBusy) {
                progressBar.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception ignored) { }
    }
    
    public static DrawerLayout getDrawerLayout(ProMainActivity activity) {
        return activity.drawerLayout;
    }
    
    public static NavigationView getNavigationView(ProMainActivity activity) {
        return activity.navigationView;
    }
    
    public static PinAccessFragment getFullScreenDialog(ProMainActivity activity) {
        return activity.fullScreenDialog;
    }
    
    public static void popAllBackStack(ProMainActivity activity, FragmentManager fm) {
        activity.clearBackStack(fm);
    }
    
    public static PinAccessFragment setFullScreenDialog(ProMainActivity activity, PinAccessFragment dialog) {
        activity.fullScreenDialog = dialog;
        return activity.fullScreenDialog;
    }
    
    public static Snackbar getNoInternetSnackbar(ProMainActivity activity) {
        return activity.noInternetSnackbar;
    }
    
    public static boolean isConnectedState(ProMainActivity activity) {
        return activity.isConnected;
    }
    
    public static boolean setConnectedState(ProMainActivity activity, boolean state) {
        activity.isConnected = state;
        return activity.isConnected;
    }
    
    public static boolean setNeedsStoreLoad(ProMainActivity activity, boolean load) {
        activity.needsStoreLoad = load;
        return activity.needsStoreLoad;
    }
    
    public static boolean isStopPolling(ProMainActivity activity) {
        return activity.stopPolling;
    }
    
    public static Handler getPollHandler(ProMainActivity activity) {
        return activity.pollHandler;
    }
    
    /**
     * Continuous query for agents whose employer_id equals storeId. Each snapshot refills the
     * agent map and list, starts one location listener per agent and notifies the agents listener.
     * After either outcome, an empty fragment container gets the selected screen, which is how the
     * first screen appears after loading.
     */
    public void listenToAgentProfiles() {
        showProgressBar(true);
        agentsProfilesListener = FirebaseHelper.dbRef().child("delivery_agents_profiles").orderByChild("employer_id").equalTo(storeId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            if (agentProfiles == null) {
                                agentProfiles = snapshot.getValue(new GenericTypeIndicator<HashMap<String, AgentProfile>>() {});
                            }
                            else {
                                agentProfiles.clear();
                                agentProfiles.putAll(snapshot.getValue(new GenericTypeIndicator<HashMap<String, AgentProfile>>() {}));
                            }
                            if (!AppHelpers.isMapEmpty(agentProfiles)) {
                                // Example: keys "a1" and "a2" get those ids, two location
                                // listeners start, and the list ends with two entries.
                                for (String id : agentProfiles.keySet()) {
                                    agentProfiles.get(id).setId(id);
                                    startAgentLocationListener(ProMainActivity.this, id);
                                }
                                agentProfilesList.clear();
                                agentProfilesList.addAll(agentProfiles.values());
                            }
                            if (getAgentsUpdateListener(ProMainActivity.this) != null) {
                                getAgentsUpdateListener(ProMainActivity.this).onAgentsUpdated();
                            }
                            showProgressBar(false);
                        }
                        else {
                            // No agents for this store: both collections are emptied so screens
                            // stop showing removed agents.
                            if (!AppHelpers.isMapEmpty(agentProfiles)) { agentProfiles.clear(); }
                            if (!AppHelpers.isArrayListEmpty(agentProfilesList)) { agentProfilesList.clear(); }
                            showProgressBar(false);
                            if (getAgentsUpdateListener(ProMainActivity.this) != null) {
                                getAgentsUpdateListener(ProMainActivity.this).onAgentsUpdated();
                            }
                        }
                        if (getSupportFragmentManager().findFragmentById(R.id.drawer_container) == null) {
                            showCurrentFragment(ProMainActivity.this);
                        }
                    }
                    
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On a cancelled query the spinner goes and a toast reports the database
                        // error.
                        showProgressBar(false);
                        AppHelpers.showToast(ProMainActivity.this, R.string.error_connecting_database);
                    }
                });
    }
    
    /**
     * Static wrapper so callers with only the activity can start one agent's location listener.
     */
    public static void startAgentLocationListener(ProMainActivity activity, String id) {
        activity.listenToAgentLocation(id);
    }
    
    /**
     * Keeps one entry per agent id in agentLocationListeners, so onPause can remove these
     * listeners by id. An agent's previous listener is removed first; the new one's first
     * callback sets the location on the agent's refreshed profile.
     */
    public final void listenToAgentLocation(String id) {
        if (agentLocationListeners == null) { agentLocationListeners = new HashMap<>(); }
        if (agentLocationListeners.get(id) != null) {
            FirebaseHelper.dbRef().child("delivery_agents_locations").child(id).child("coordinates").removeEventListener(agentLocationListeners.get(id));
        }
        ValueEventListener agentLocationListener = FirebaseHelper.dbRef().child("delivery_agents_locations").child(id).child("coordinates")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            // The coordinates value must be two comma-separated numbers, passed to
                            // Coordinate in that order; "1.5,2.25" gives Coordinate(1.5, 2.25).
                            String[] locationCoordinates = snapshot.getValue().toString().split(",");
                            Coordinate coordinate = new Coordinate(Double.parseDouble(locationCoordinates[0]),
                                    Double.parseDouble(locationCoordinates[1]));
                            // Updates only an agent still in agentProfiles; a location for any
                            // other id is dropped.
                            if (agentProfiles.get(id) != null) {
                                Objects.requireNonNull(agentProfiles.get(id)).setLocation(coordinate);
                            }
                        }
                    }
                    
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
        agentLocationListeners.put(id, agentLocationListener);
    }
    
    /**
     * Continuous query for the partner's agents; each non-empty snapshot replaces
     * employerAgentProfiles, and an empty one leaves the previous map.
     */
    public final void listenToPartnerAgentProfiles(String partnerId) {
        employerAgentsListener = FirebaseHelper.dbRef().child("delivery_agents_profiles").orderByChild("employer_id").equalTo(partnerId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            try {
                                if (employerAgentProfiles == null) { employerAgentProfiles = snapshot.getValue(new GenericTypeIndicator<HashMap<String, AgentProfile>>() {}); }
                                else {
                                    employerAgentProfiles.clear();
                                    employerAgentProfiles = snapshot.getValue(new GenericTypeIndicator<HashMap<String, AgentProfile>>() {});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
            
                        }
                    }
    
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
    
                    }
                });
    }
    
    /**
     * Attaches only when storeId is set; otherwise agentParamsListener stays null, so a later
     * loadAgentsData tries again.
     */
    public final void listenToAgentParams() {
        if (storeId != null) {
            agentParamsListener = FirebaseHelper.dbRef().child("delivery_agents_params").orderByChild("employer_id").equalTo(storeId)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.getValue() != null) {
                                HashMap<String, DriverProfile> paramsMap = snapshot.getValue(new GenericTypeIndicator<HashMap<String, DriverProfile>>() {});
                                // Each non-empty snapshot rebuilds agentParams with every entry's
                                // key set as its id, then notifies the agents listener; an empty
                                // snapshot keeps the old params and notifies no one.
                                if (!AppHelpers.isMapEmpty(paramsMap)) {
                                    if (agentParams == null) { agentParams = new HashMap<>(); }
                                    else { agentParams.clear(); }
                                    for (String agentId : paramsMap.keySet()) {
                                        DriverProfile agentParam = paramsMap.get(agentId);
                                        agentParam.setId(agentId);
                                        agentParams.put(agentId, agentParam);
                                    }
                                    if (getAgentsUpdateListener(ProMainActivity.this) != null) {
                                        getAgentsUpdateListener(ProMainActivity.this).onAgentsUpdated();
                                    }
                                }
                            }
                        }
                        
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        }
    }
    
    /**
     * Every permissions change reruns the posPrint and loyalty setup and then loadAgentsData. The
     * tickets and staff listeners are attached only while they are not attached yet.
     * loadAgentsData runs even when the snapshot did not map to a Permissions object.
     */
    public final void listenToPermissions() {
        permissionsListener = FirebaseHelper.dbRef().child("stores_permissions").child(storeId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing permissions node leaves the previous permissions and loads nothing
                // further.
                if (snapshot.getValue() != null) {
                    permissions = snapshot.getValue(Permissions.class);
                    if (permissions != null) {
                        // posPrint sets up the ticket layout and staff listeners (once), the
                        // preferences, and the PIN-code check.
                        if (permissions.isPosPrint()) {
                            if (ticketsSettingsListener == null) { loadTicketsSettings(ProMainActivity.this); }
                            if (staffListener == null) { loadStaffMembers(ProMainActivity.this); }
                            initPreferences(ProMainActivity.this);
                            loadPinCodeAccess(ProMainActivity.this);
                        }
                        // The loyalty item, found by its menu position, is shown or hidden on
                        // every change, and the program is fetched again while loyalty stays on.
                        if (permissions.isLoyalty()){
                            getNavigationView(ProMainActivity.this).getMenu().getItem(ACTION_LOYALTY_PROGRAM).setVisible(true);
                          loadLoyaltyProgram(ProMainActivity.this);
                        }
                        else{
                            getNavigationView(ProMainActivity.this).getMenu().getItem(ACTION_LOYALTY_PROGRAM).setVisible(false);
                        }
                    }
                    loadDataNow(ProMainActivity.this);
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    
    public static void loadPermissions(ProMainActivity activity) {
        activity.listenToPermissions();
    }
    
    /**
     * Continuous listener on stores_profiles/<storeId>; each update sets the drawer name, reloads
     * the logo and photo, and may set the country.
     */
    public final void listenToStoreProfile() {
        storeProfileListener = FirebaseHelper.dbRef().child("stores_profiles").child(storeId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    storeProfile = snapshot.getValue(StoreProfile.class);
                    if (storeProfile != null) {
                        // A profile without a name shows the app name instead.
                        restaurantNameView.setText(storeProfile.getName() != null ?
                                storeProfile.getName() :
                                getResources().getString(R.string.app_name));
                        loadStoreLogo(ProMainActivity.this);
                        // Outside the isMenutiumFlavor case, a store country sets the country id;
                        // when getCountryCode returns an empty id, "fr" is used.
                        if (!AppHelpers.isMenutiumFlavor() && !TextUtils.isEmpty(storeProfile.getCountry())) {
                            String countryId = AppHelpers.getCountryCode(storeProfile.getCountry());
                            FirebaseHelper.country.setId(TextUtils.isEmpty(countryId) ? "fr" : countryId);
                        }
                    }
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    
    public static void loadStoreProfile(ProMainActivity activity) {
        activity.listenToStoreProfile();
    }
    
    /**
     * Continuous listener; after the first callback ticketsSettings is never null, since an empty
     * node gives a default TicketLayout.
     */
    public final void listenToTicketsSettings() {
        ticketsSettingsListener = FirebaseHelper.dbRef().child("stores_tickets_settings").child(storeId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    ticketsSettings = snapshot.getValue(TicketLayout.class);
                }
                else {
                    ticketsSettings = new TicketLayout();
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    
    public static void loadTicketsSettings(ProMainActivity activity) {
        activity.listenToTicketsSettings();
    }
    
    /**
     * Single read; a missing node keeps the previous loyalty program, and a failure to start the
     * read is recorded.
     */
    public final void fetchLoyaltyProgram() {
        try {
            FirebaseHelper.dbRef().child("loyalty_program").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        loyaltyProgram = snapshot.getValue(LoyaltyConfig.class);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    public static void loadLoyaltyProgram(ProMainActivity activity) {
        activity.fetchLoyaltyProgram();
    }
    
    /**
     * Single read of the store's location; the GeoRecord's latitude and longitude become
     * storeCoordinate, and a missing node leaves the previous coordinate.
     */
    public final void fetchStoreLocation() {
        FirebaseHelper.dbRef().child("stores_locations").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    GeoRecord geoRecord = snapshot.getValue(GeoRecord.class);
                    storeCoordinate = new Coordinate(geoRecord.getLatitude(), geoRecord.getLongitude());
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }
    
    public static void loadStoreLocation(ProMainActivity activity) {
        activity.fetchStoreLocation();
    }
    
    /**
     * Loads the store logo into the drawer header and, when the profile has one, the store photo.
     * A failure on the logo, such as a profile without a logo, is recorded and the photo load
     * still runs.
     */
    public final void displayStoreImages() {
        // ARGB_8888 without hardware bitmaps, no animation and no disk cache, so each load fetches
        // the image at its URL again.
        final BaseRequestOptions<?> options = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE);
        try {
            Glide.with(this)
                    .load(storeProfile.getLogo().getUrl())
                    .apply(options.placeholder(R.drawable.user_photo)).into(storeLogoView);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        
        try {
            if (storeProfile.getPhoto() == null) { return; }
            ImageView storePhotoView = navigationView.getHeaderView(0).findViewById(R.id.store_photo);
            // sizeMultiplier 0.75 decodes the photo at three quarters of the view size; a 400 px
            // view gets about 300 px.
            Glide.with(this).load(storeProfile.getPhoto().getUrl()).apply(options.sizeMultiplier(0.75f)).into(storePhotoView);
            
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    public static void loadStoreLogo(ProMainActivity activity) {
        activity.displayStoreImages();
    }
    
    /**
     * Single read of the store's categories. Each category fills its list and takes its key as id,
     * then the collection is sorted by the category's own ordering and sent to the listener; a
     * missing node, a mapping exception or a cancelled read reports failure instead.
     */
    public void loadCategories() {
        FirebaseHelper.dbRef().child("stores_categories").child(storeId == null ? "  " : storeId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                List<DrawerItemCategory> categoriesList = new ArrayList<>();
                                drawerCategories = snapshot.getValue(new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {});
                                // A node that exists but maps to null gives an empty list to
                                // onDownloadComplete, not a failure.
                                if (drawerCategories != null) {
                                    for (String key : drawerCategories.keySet()) {
                                        drawerCategories.get(key).fillList();
                                        drawerCategories.get(key).setId(key);
                                        categoriesList.add(drawerCategories.get(key));
                                    }
                                    Collections.sort(categoriesList);
                                }
                                if (getCategoriesDownloadListener(ProMainActivity.this) != null) {
                                    getCategoriesDownloadListener(ProMainActivity.this).onDownloadComplete(categoriesList);
                                }
                            }
                            catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                if (getCategoriesDownloadListener(ProMainActivity.this) != null) {
                                    getCategoriesDownloadListener(ProMainActivity.this).onDownloadFailed();
                                }
                            }
                        }
                        else {
                            if (getCategoriesDownloadListener(ProMainActivity.this) != null) {
                                getCategoriesDownloadListener(ProMainActivity.this).onDownloadFailed();
                            }
                        }
                    }
                    
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (getCategoriesDownloadListener(ProMainActivity.this) != null) {
                            getCategoriesDownloadListener(ProMainActivity.this).onDownloadFailed();
                        }
                    }
                });
    }
    
    /**
     * Sizes and shows the cashier disconnect icon in the drawer header, shows the employee area,
     * and wires the icon to the disconnect confirmation.
     */
    public final void showCashierControls() {
        ImageView pinCodeDisconnect = navigationView.getHeaderView(0).findViewById(R.id.pinCodeDisconnect);
        try {
            DisplayMetrics metrics = FirebaseHelper.getScreenSize(this);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pinCodeDisconnect.getLayoutParams();
            // Example: a phone with ratio 0.2 at 1080 px gives 1080 * 0.2 / 1.2 / 2 = 90 px; a
            // tablet with 0.18 at 1600 px gives 1600 * 0.18 / 2 / 2 = 72 px.
            int width = (int) (metrics.widthPixels * ((isTablet ?
                    FirebaseHelper.CIRCULAR_PHOTO_RATIO / 2f :
                    FirebaseHelper.CIRCULAR_PHOTO_RATIO / 1.2) / 2.0));
            params.width = width;
            params.height = width;
            pinCodeDisconnect.setLayoutParams(params);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        navigationView.getHeaderView(0).findViewById(R.id.employee_container).setVisibility(View.VISIBLE);
        pinCodeDisconnect.setVisibility(View.VISIBLE);
        pinCodeDisconnect.setOnClickListener(v -> confirmCashierDisconnect(v));
    }
    
    /**
     * A non-null fragment replaces the container on a later main-thread turn; a null one only
     * closes the drawer, except logout, which also leaves the screen.
     */
    public final void showSelectedFragment() {
        Fragment fragment = createSelectedFragment();
        if (fragment != null) {
            new Handler().post(() -> replaceFragment(fragment));
        }
        else {
            drawerLayout.closeDrawers();
            if (currentFragmentTag.equals("logout")) {
                // Logout order: the device token is deleted while storeId is still known, polling
                // stops, the back stack empties, and the authentication activity opens with the
                // "logout" extra.
                removeFcmToken();
                pollHandler.removeCallbacks(connectionPollRunnable);
                clearBackStack(getSupportFragmentManager());
                Intent mainIntent = new Intent(this, AuthenticationActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra("logout", true);
                startActivity(mainIntent);
                finish();
            }
        }
    }
    
    /**
     * Maps selectedDrawerItem to a new fragment; logout and service closure return null since they
     * open no screen, and -1 or any other value gives the orders screen.
     */
    public final Fragment createSelectedFragment() {
        Fragment fragment;
        switch (selectedDrawerItem) {
            case ACTION_ORDERS_LIST:
                fragment = new OrdersFragment();
                break;
            case ACTION_NEW_ORDER:
                fragment = new OrderCreationFragment();
                break;
            case ACTION_AGENTS_LIST:
                fragment = DeliveryAgentsFragment.newInstance(true, null);
                break;
            case ACTION_ORDERS_INCOME:
                fragment = OrderIncomeFragment.newInstance();
                break;
            case ACTION_REPORTS_MENU:
                fragment = ReportsMenuFragment.newInstance();
                break;
            case ACTION_LOYALTY_PROGRAM:
                fragment = LoyaltyFragment.newInstance();
                break;
            case ACTION_SETTINGS_MENU:
                fragment = SettingsFragment.newInstance();
                break;
            case ACTION_MANAGER_WEB:
                fragment = WebViewFragment.newInstance(getString(R.string.drawer_manager_web), FirebaseHelper.MANAGER_WEB_APP);
                break;
            case ACTION_PRIVACY_POLICY:
                fragment = WebViewFragment.newInstance(getString(R.string.privacy), FirebaseHelper.IOBIRD_PRIVACY_POLICY);
                break;
            case ACTION_LOGOUT:
            case ACTION_SERVICE_CLOSURE:
                fragment = null;
                break;
            default:
                fragment = new OrdersFragment();
        }
        return fragment;
    }
    
    /**
     * Clears the back stack so the new screen is the only one, then replaces the container with it
     * under currentFragmentTag; state loss is allowed because this runs posted and may land after
     * the state is saved.
     */
    private void replaceFragment(Fragment fragment) {
        clearBackStack(getSupportFragmentManager());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.drawer_container, fragment, currentFragmentTag);
        ft.commitAllowingStateLoss();
        drawerLayout.closeDrawers();
    }
    
    /**
     * Static wrapper for callers holding only the activity; the dialog shows on a later
     * main-thread turn.
     */
    public static void showPinCodeDialog(ProMainActivity activity) {
        activity.postPinCodeDialog();
    }
    
    public static void loadPinCodeAccess(ProMainActivity activity) {
        activity.checkPinCodeAccess();
    }
    
    public static void loadStaffMembers(ProMainActivity activity) {
        activity.listenToStaffMembers();
    }
    
    /**
     * Continuous listener on the store's staff; each member takes its key as id. An empty node is
     * seeded with one "admin" entry of role 99, the role refreshCashierAccess treats as full
     * access, and writing it triggers this listener again with that data.
     */
    public final void listenToStaffMembers() {
        try {
            staffListener = FirebaseHelper.dbRef().child("stores_staff").child(storeId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        staffMembers = snapshot.getValue(new GenericTypeIndicator<Map<String, StaffMember>>() {});
                        if (staffMembers != null) {
                            for (String id : staffMembers.keySet()) {
                                Objects.requireNonNull(staffMembers.get(id)).setId(id);
                            }
                        }
                    }
                    else {
                        staffMembers = new HashMap<String, StaffMember>() {{
                            put("admin", new StaffMember("admin", "admin".toUpperCase(), 99, "0000"));
                        }};
                        FirebaseHelper.dbRef().child("stores_staff").child(storeId).setValue(staffMembers);
                    }
                }
                
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    /**
     * Static wrapper that starts the continuous listener on the given partner's agents.
     */
    public static void loadEmployerAgentProfiles(ProMainActivity activity, String employerId){
        activity.listenToPartnerAgentProfiles(employerId);
    }
    
    public static void loadDeliveryPartner(ProMainActivity activity, String deliveryPartner){
        activity.listenToDeliveryPartner(deliveryPartner);
    }
    
    public static void callRequestBatteryExemption(ProMainActivity activity){
        activity.requestBatteryOptimizationExemption();
    }
    /**
     * Static wrapper used by the permissions listener; loadAgentsData's null checks decide what
     * actually attaches.
     */
    public static void loadDataNow(ProMainActivity activity){
        activity.loadAgentsData();
    }
    public static void runAdminAccessCheck(ProMainActivity activity){
        activity.checkAdminAccess();
    }
    /**
     * Static wrapper used by the poller and the agents listener when the container holds no
     * fragment.
     */
    public static void showCurrentFragment(ProMainActivity activity){
        activity.showSelectedFragment();
    }
    
    public static void registerFcmTokenStatic(ProMainActivity activity){
        activity.registerFcmToken();
    }
    
    public static void updateDrawerMenu(ProMainActivity activity){
        activity.showCashierControls();
    }
    
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final void openBatteryOptimizationSettings() {
        try {
            String packageName = getPackageName();
            
            //noinspection InlinedApi
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            startActivityForResult(intent, 1127);
        }
        catch (ActivityNotFoundException e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }
}
