/*
 * Shows three switches for a store's in-store, to-go and delivery services and writes each change
 * under stores_services/<storeId>. On resume, while ProMainActivity.storeId is set, a live
 * listener on stores_permissions/<storeId> keeps the permissions field and the permission message
 * current, and 500 ms later a one-time read of stores_services sets the switches. The switch
 * listeners are attached only after that read, so setting the loaded values writes nothing back. A
 * toggle saves its new value when permissions allow that service; otherwise it shows a toast and
 * forces the flag and the switch off. The permissions listener is detached on pause and on view
 * destruction.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.auth.AuthUtils;
import app.auth.FirebaseHelper;
import app.auth.AppHelpers;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Permissions;
import project.iobird.menutiumchef.models.Services;

public class DeliverySettingsFragment extends Fragment {

    /**
     * Kept across view recreations; onCreateView detaches an earlier root from its old parent
     * before inflating a new one.
     */
    public View rootView;
    public ProgressBar progressBar;
    /**
     * Replaced by every permissions snapshot; the three toggle handlers read it to decide whether
     * a service may be saved as on.
     */
    public Permissions permissions;
    /**
     * Holds the last loaded service flags; a denied toggle checks it to decide whether the stored
     * flag must be cleared.
     */
    public Services services;
    /**
     * Set on each onResume that has a store id, and detached in onPause and onDestroyView.
     */
    public ValueEventListener permissionsListener;
    public SwitchCompat inStoreSwitch;
    public SwitchCompat togoSwitch;
    public SwitchCompat deliverySwitch;


    /**
     * Both models start as default instances so the toggle handlers have objects to read before
     * any database data arrives.
     */
    public DeliverySettingsFragment() {
        permissions = new Permissions();
        services = new Services();
    }

    public static DeliverySettingsFragment newInstance() {
        return new DeliverySettingsFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title and back button are set only while attached to an activity, which is cast to
        // ProMainActivity.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.drawer_orders_settings);

            ((ProMainActivity) getActivity()).setBackButtonEnabled(true);
        }

        progressBar = rootView.findViewById(R.id.settings_progressbar);
        progressBar.setIndeterminate(true);

        // Without a data connection the spinner is hidden at once and a toast reports that
        // settings could not be loaded; otherwise it stays visible until loadServices finishes or
        // is cancelled.
        if (!AuthUtils.isDataConnected(getActivity())) {
            progressBar.setVisibility(View.GONE);
            AppHelpers.showToast(getActivity(), R.string.couldnt_get_settings);
        } else progressBar.setVisibility(View.VISIBLE);

        // These references must be set before the delayed loadServices runs, since its callback
        // sets their checked state and attaches their listeners.
        inStoreSwitch = rootView.findViewById(R.id.in_store_service_switch);
        togoSwitch = rootView.findViewById(R.id.togo_service_switch);
        deliverySwitch = rootView.findViewById(R.id.delivery_service_switch);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // If this instance already built a view, the old root is removed from any parent it still
        // has before the field is replaced.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // A failed inflation is recorded, and rootView keeps its previous value, which may be
        // null.
        try {
            rootView = inflater.inflate(R.layout.delivery_settings_fragment, container, false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is loaded while no store id is known; observePermissions and loadServices both
        // build their database paths from it.
        if (!TextUtils.isEmpty(ProMainActivity.storeId)) {
            observePermissions();

            // The one-time services read runs on the main thread 500 ms later, after the
            // permissions listener is registered; loadServicesSafely records any exception instead
            // of letting it escape.
            new Handler().postDelayed(this::loadServicesSafely, 500);
        }

    }

    private void loadServicesSafely() {
        try {
            loadServices();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the listener added in observePermissions from the same
        // stores_permissions/<storeId> reference; any exception is swallowed so pausing continues.
        try {
            FirebaseHelper.dbRef().child("stores_permissions")
                    .child(ProMainActivity.storeId)
                    .removeEventListener(permissionsListener);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Same removal as in onPause, with exceptions ignored.
        try {
            FirebaseHelper.dbRef().child("stores_permissions")
                    .child(ProMainActivity.storeId)
                    .removeEventListener(permissionsListener);

        } catch (Exception ignored) {
        }
    }

    /**
     * Check if the user has online-orders permissions
     */
    public final void observePermissions() {
        // addValueEventListener returns the listener passed to it, so the field holds the instance
        // that onPause and onDestroyView remove; it fires once with current data and again on
        // every change.
        permissionsListener = FirebaseHelper.dbRef().child("stores_permissions").child(ProMainActivity.storeId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The permission message is hidden only when the snapshot maps to Permissions that
                // report online-order permission; a missing node or a null mapping shows it.
                if (dataSnapshot.getValue() != null) {
                    permissions = (dataSnapshot.getValue(Permissions.class));

                    if (permissions != null) {
                        if (permissions.acquiredOnlineOrdersPermissions())
                            rootView.findViewById(R.id.permission_message).setVisibility(View.GONE);
                        else
                            rootView.findViewById(R.id.permission_message).setVisibility(View.VISIBLE);

                    } else
                        rootView.findViewById(R.id.permission_message).setVisibility(View.VISIBLE);

                } else {

                    // A missing node resets permissions to defaults, so the toggle handlers stop
                    // reading a grant that was deleted.
                    permissions = new Permissions();
                    rootView.findViewById(R.id.permission_message).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled listen hides the message rather than showing it.
                rootView.findViewById(R.id.permission_message).setVisibility(View.GONE);
            }
        });
    }

    /**
     * retrieve current delivery orders settings
     */
    public final void loadServices() {
        // Read once, not observed, so later edits made elsewhere do not move the switches while
        // this screen is open.
        FirebaseHelper.dbRef().child("stores_services").child(ProMainActivity.storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the node exists each switch takes its stored flag, and a null mapping falls
                // back to a default Services; a mapping or view error is recorded and the switches
                // keep their state, but the listeners are still attached below.
                if (dataSnapshot.getValue() != null) {

                    try {
                        services = (dataSnapshot.getValue(Services.class));

                        if (services == null)
                            services = new Services();

                        inStoreSwitch.setChecked(services.isInStore());
                        togoSwitch.setChecked(services.isTogo());
                        deliverySwitch.setChecked(services.isDelivery());

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } else {

                    // With no stored services all three switches start off; the services field
                    // keeps whatever it held before.
                    inStoreSwitch.setChecked(false);
                    togoSwitch.setChecked(false);
                    deliverySwitch.setChecked(false);
                }


                //after getting all the current settings, set the switch listeners
                setupSwitchListeners();

                // Hidden only here and in onCancelled, so the spinner stays up until the read
                // ends.
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancellation the switch listeners are never attached, so toggling a switch
                // saves nothing.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Save a new service flag in the database
     *
     * @param flag  is the value that shows whether the service is enabled or not
     * @param path is the database section for the service
     */
    public final void saveServiceFlag(boolean flag, String path) {
        // path is a full path from the database root, for example
        // "stores_services/<storeId>/togo". The value is written as a boolean.
        FirebaseHelper.dbRef().child(path).setValue(flag);
    }

    /**
     * Must run after the switches hold their loaded values; attached earlier, each setChecked in
     * loadServices would write its value back to the database.
     */
    public final void setupSwitchListeners() {
        inStoreSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onInStoreToggled(buttonView, isChecked));

        togoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTogoToggled(buttonView, isChecked));

        deliverySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDeliveryToggled(buttonView, isChecked));
    }

    /**
     * Example: with permissions.isInStore() false and the switch turned on, a toast appears,
     * in_store is saved as false and the switch is unchecked, which calls this handler again with
     * isChecked false and shows a second toast.
     */
    private void onInStoreToggled(CompoundButton buttonView, boolean isChecked) {
        if (permissions.isInStore())
            saveServiceFlag(isChecked, "stores_services/" + ProMainActivity.storeId + "/" + "in_store");

        else {
            AppHelpers.showToast(getActivity(), R.string.contact_us_for_permission);

            // The flag is cleared when either the loaded value or the current switch says on, so
            // turning the switch off without permission still writes false if the loaded flag was
            // on.
            if (services.isInStore() || inStoreSwitch.isChecked()) {
                saveServiceFlag(false, "stores_services/" + ProMainActivity.storeId + "/" + "in_store");
                inStoreSwitch.setChecked(false);
            }
        }
    }

    /**
     * Same rules as onInStoreToggled, applied to the togo flag.
     */
    private void onTogoToggled(CompoundButton buttonView, boolean isChecked) {
        if (permissions.isTogo())
            saveServiceFlag(isChecked, "stores_services/" + ProMainActivity.storeId + "/" + "togo");

        else {
            AppHelpers.showToast(getActivity(), R.string.contact_us_for_permission);
            if (services.isTogo() || togoSwitch.isChecked()) {
                saveServiceFlag(false, "stores_services/" + ProMainActivity.storeId + "/" + "togo");
                togoSwitch.setChecked(false);
            }
        }

    }

    /**
     * Same rules as onInStoreToggled, applied to the delivery flag.
     */
    private void onDeliveryToggled(CompoundButton buttonView, boolean isChecked) {
        if (permissions.isDelivery())
            saveServiceFlag(isChecked, "stores_services/" + ProMainActivity.storeId + "/" + "delivery");

        else {
            AppHelpers.showToast(getActivity(), R.string.contact_us_for_permission);
            if (services.isDelivery() || deliverySwitch.isChecked()) {
                saveServiceFlag(false, "stores_services/" + ProMainActivity.storeId + "/" + "delivery");
                deliverySwitch.setChecked(false);
            }
        }
    }
}
