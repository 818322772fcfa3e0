/*
 * Shows the chef's orders screen for the store linked to the signed-in admin. onCreate shows a
 * progress dialog and reads admins/<uid> to get a store key. It then reads stores_categories/<key>
 * into the static drawerCategories map, prepares each entry, and only then posts
 * OrdersTabsFragment into the container. The static adminStoreKey and drawerCategories fields hold
 * this store data for other classes. The action bar carries a clock TextView that a TIME_TICK
 * receiver, registered in onStart and removed in onStop, refreshes each minute. The home button
 * logs out.
 */
package project.iobird.menutiumchef;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.ui.fragments.OrdersTabsFragment;
import app.auth.AppHelpers;
import app.auth.AuthUtils;
import app.auth.FirebaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import project.iobird.menutiumchef.models.DrawerItemCategory;

public class ChefMainActivity extends AppCompatActivity {

    public BroadcastReceiver timeReceiver;
    public TextView timeView;
    public ProgressDialog progressDialog;
    public Handler handler;
    public DatabaseReference adminRef;

    /**
     * Formats the clock as 24-hour hours and minutes, for example "14:05", with the US locale
     * fixing the digits.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    private void showMainFragment() {
        OrdersTabsFragment ordersLayout = new OrdersTabsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.container, ordersLayout);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void postShowMainFragment() {
        // Posting through handler runs the fragment transaction after the current database
        // callback returns, on the thread that created handler in onCreate.
        handler.post(this::showMainFragment);
    }

    public static String adminStoreKey;

    public static Map<String, DrawerItemCategory> drawerCategories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_chef);

        //Hide the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            @SuppressLint("InflateParams")
            View view = View.inflate(this, R.layout.action_bar_layout, null);

            getSupportActionBar().setCustomView(view);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        progressDialog = AppHelpers.generateProgressDialog(this);
        progressDialog.show();

        handler = new Handler();
        // The map is reset to empty before loading, so anything reading it during the load sees no
        // categories rather than a previous store's.
        drawerCategories = new HashMap<>();

        // Created here, before the menu is built, so onCreateOptionsMenu can put it in the action
        // bar.
        timeView = new TextView(this);

        getSupportActionBar().setTitle(R.string.app_name);
        // Offline, the dialog is dismissed and nothing is loaded; no fragment is shown and no
        // message appears.
        if (AuthUtils.isDataConnected(this)) {
            adminRef = FirebaseHelper.dbRef();
            DatabaseReference dbRef = adminRef.child("admins/" + AuthUtils.getCurrentUser().getUid());

            dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        try {
                            HashMap<String, Object> result = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {
                            });
                            if (result != null) {
                                // The first map key is taken as the store key; with several keys,
                                // HashMap iteration order decides which one.
                                adminStoreKey = result.entrySet().iterator().next().getKey();
                            }
                            if (!TextUtils.isEmpty(adminStoreKey)) {
                                adminRef.child("stores_categories/" + adminStoreKey).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.getValue() != null) {
                                            try {
                                                // Replaces the empty map with the store's
                                                // categories, keyed by category id.
                                                drawerCategories = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {
                                                });
                                                if (drawerCategories != null) {
                                                    for (String key : drawerCategories.keySet()) {
                                                        // Each category fills its own list and then gets its
                                                        // map key as its id, since the key is not part of
                                                        // the stored value.
                                                        drawerCategories.get(key).fillList();
                                                        drawerCategories.get(key).setId(key);
                                                    }

                                                    // The orders fragment is shown only after every
                                                    // category is prepared. Any failure leaves just the
                                                    // empty container and a toast or log entry.
                                                    postShowMainFragment();
                                                } else {
                                                    AppHelpers.showToast(ChefMainActivity.this, R.string.error_connecting_database);
                                                }

                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                                progressDialog.dismiss();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            AppHelpers.showToast(ChefMainActivity.this, R.string.no_categories_found_for_menu);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        progressDialog.dismiss();
                                        AppHelpers.showToast(ChefMainActivity.this, R.string.error_connecting_database);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    } else {
                        AppHelpers.showToast(ChefMainActivity.this, R.string.no_restaurant_linked_to_this_account);
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    progressDialog.dismiss();
                    AppHelpers.showToast(ChefMainActivity.this, R.string.error_connecting_database);
                }
            });
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    @SuppressLint("AlwaysShowAction")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Only an empty clock is filled, so rebuilding the menu keeps the time the receiver last
        // set.
        if (timeView.getText() != null && timeView.getText().equals("")) {
            timeView.setText(timeFormat.format(new Date()));
        }
        timeView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        timeView.setPadding(5, 0, 5, 0);
        timeView.setTypeface(timeView.getTypeface(), Typeface.BOLD);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
        // Menu id 0 with order 1, always shown, so the clock never moves into the overflow menu.
        menu.add(0, 0, 1, "").setActionView(timeView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as logout: it signs out, brings IntermediateActivity to the top with exit=true
        // and finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            AuthUtils.logout();
            Intent intent = new Intent(getApplicationContext(), IntermediateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit", true);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on each onStart and removed in onStop, so at most one is
        // registered while the screen is visible.
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                try {
                    // A null action makes compareTo throw, and the catch records that
                    // NullPointerException.
                    if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        timeView.setText(timeFormat.format(new Date()));
                    }
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // in code, as here.
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
        }
    }

}
