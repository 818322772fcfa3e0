/*
 * Decides from Firebase Remote Config whether the app must update, is under maintenance or may go
 * on, and reports this to one of three listeners. A caller starts with with(context), sets
 * listeners on the Builder and calls check(). That builds a checker, installs local defaults,
 * fetches and activates remote values, and retries the fetch once if it fails.
 * checkDataFromRemoteConfig then copies the privacy policy and web app URLs into static fields of
 * FirebaseHelper before it picks a listener. All results arrive asynchronously on the tasks'
 * completion callbacks.
 */
package project.iobird.menutiumchef.controls;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.auth.FirebaseHelper;

import java.util.HashMap;
import java.util.Map;

public class ForceUpdateChecker {

    /**
     * Remote Config parameter names, which must match the keys defined for the Firebase project.
     */
    public static final String KEY_UPDATE_REQUIRED = "menutium_manager_android_force_update";
    public static final String KEY_CURRENT_VERSION = "menutium_manager_android_current_version";
    public static final String KEY_UPDATE_URL = "menutium_manager_android_package";
    public static final String KEY_APP_UNDER_MAINTENANCE = "manager_android_under_maintenance";
    public static final String KEY_PRIVACY_POLICY_URL = "privacy_policy_url";
    public static final String KEY_MANAGER_WEB_APP_URL = "manager_web_app_url";

    private final Context context;
    private final OnUpdateNeededListener onUpdateNeededListener;
    private final OnNoUpdateAvailableListener onNoUpdateAvailableListener;
    private final OnAppUnderMaintenanceListener onAppUnderMaintenanceListener;

    /**
     * A minimum fetch interval of 0 makes every check fetch fresh values instead of using cached
     * ones.
     */
    private void check() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put(KEY_UPDATE_REQUIRED, true);
        // The default version equals the local version name, so with no remote value the
        // comparison gives 0 and no update is reported.
        remoteConfigDefaults.put(KEY_CURRENT_VERSION, "5.3.01");
        remoteConfigDefaults.put(KEY_UPDATE_URL, context.getPackageName());
        remoteConfigDefaults.put(KEY_APP_UNDER_MAINTENANCE, false);
        // The URL defaults are the values FirebaseHelper holds now, so they stay unchanged if
        // nothing is fetched.
        remoteConfigDefaults.put(KEY_PRIVACY_POLICY_URL, FirebaseHelper.IOBIRD_PRIVACY_POLICY);
        remoteConfigDefaults.put(KEY_MANAGER_WEB_APP_URL, FirebaseHelper.MANAGER_WEB_APP);
        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
        // The fetch starts only after the defaults task completes, whatever its outcome.
        firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults)
                .addOnCompleteListener(task ->
                        firebaseRemoteConfig
                                .fetchAndActivate()
                                .addOnCompleteListener(task1 -> {
                                    if (task1.isSuccessful()) {
                                        checkDataFromRemoteConfig(firebaseRemoteConfig);
                                    } else {
                                        // The second attempt's outcome is ignored: values are read
                                        // anyway, falling back to the previously activated or the
                                        // default ones.
                                        firebaseRemoteConfig
                                                .fetchAndActivate()
                                                .addOnCompleteListener(task2 -> checkDataFromRemoteConfig(firebaseRemoteConfig));
                                    }
                                }));
    }

    private void checkDataFromRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
        final String currentVersion = firebaseRemoteConfig.getString(KEY_CURRENT_VERSION);
        // The remote value is compared with the local version name or version code, depending on its format
        final String appVersion;
        // A remote 71 has no dot and is compared with 70, while a remote 5.4 is compared with
        // 5.3.01.
        if (currentVersion.contains("."))
            appVersion = "5.3.01";
        else
            appVersion = "70";

        final String updateUrl = firebaseRemoteConfig.getString(KEY_UPDATE_URL);
        final boolean updateRequired = firebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED);
        final boolean underMaintenance = firebaseRemoteConfig.getBoolean(KEY_APP_UNDER_MAINTENANCE);
        // Overwrites the static URL fields on every completed check, before any listener runs.
        FirebaseHelper.IOBIRD_PRIVACY_POLICY = firebaseRemoteConfig.getString(KEY_PRIVACY_POLICY_URL);
        FirebaseHelper.MANAGER_WEB_APP = firebaseRemoteConfig.getString(KEY_MANAGER_WEB_APP_URL);

        // The versions are compared part by part as numbers, so 5.10.0 is newer than 5.3.01. An
        // update takes priority over maintenance. Only the update listener is null-checked, so the
        // other two must be set on the builder.
        if (compareVersions(currentVersion, appVersion) > 0 && onUpdateNeededListener != null) {
            // For example, remote 5.4 against 5.3.01 compares 5 with 5, then 4 with 3, which gives
            // a positive result and leads to this call.
            onUpdateNeededListener.onUpdateNeeded(updateUrl, updateRequired);
        } else if (underMaintenance) {
            onAppUnderMaintenanceListener.onAppUnderMaintenance();
        } else {
            onNoUpdateAvailableListener.onNoUpdateAvailable();
        }
    }

    /**
     * Compares dot-separated versions part by part as numbers; a missing part or one without
     * digits counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Non-digits are stripped first, so 01 and 1 are equal and a part like 3b counts as 3.
            // Likewise 5.3 equals 5.3.0.
            String p = i < x.length ? x[i].replaceAll("\\D", "") : "", q = i < y.length ? y[i].replaceAll("\\D", "") : "";
            int c = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Entry point; any listener left unset stays null.
     */
    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    /**
     * Private, so instances come only from Builder.
     */
    private ForceUpdateChecker(@NonNull Context context,
                               OnUpdateNeededListener onUpdateNeededListener,
                               OnNoUpdateAvailableListener onNoUpdateAvailableListener,
                               OnAppUnderMaintenanceListener onAppUnderMaintenanceListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
        this.onNoUpdateAvailableListener = onNoUpdateAvailableListener;
        this.onAppUnderMaintenanceListener = onAppUnderMaintenanceListener;
    }

    /**
     * updateUrl carries the KEY_UPDATE_URL value, by default this app's package name.
     * updateRequired carries KEY_UPDATE_REQUIRED, which defaults to true.
     */
    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, boolean updateRequired);
    }

    public interface OnNoUpdateAvailableListener {
        void onNoUpdateAvailable();
    }

    public interface OnAppUnderMaintenanceListener {
        void onAppUnderMaintenance();
    }

    public static class Builder {

        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;
        private OnNoUpdateAvailableListener onNoUpdateAvailableListener;
        private OnAppUnderMaintenanceListener onAppUnderMaintenanceListener;

        public Builder(Context context) {
            this.context = context;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener, onNoUpdateAvailableListener, onAppUnderMaintenanceListener);
        }

        /**
         * Builds a new checker on each call and starts its asynchronous check; nothing is returned
         * to wait on.
         */
        public void check() {
            build().check();
        }

        public Builder onAppUnderMaintenance(OnAppUnderMaintenanceListener onAppUnderMaintenanceListener) {
            this.onAppUnderMaintenanceListener = onAppUnderMaintenanceListener;
            return this;
        }

        public Builder onNoUpdateAvailable(OnNoUpdateAvailableListener onNoUpdateAvailableListener) {
            this.onNoUpdateAvailableListener = onNoUpdateAvailableListener;
            return this;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }
    }
}
