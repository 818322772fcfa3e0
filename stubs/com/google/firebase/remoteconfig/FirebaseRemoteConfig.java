// Stand-in for Firebase Remote Config (not available here): the app's defaults, overlaid by the sample data's values once fetched.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubTasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The "server" values are the sample data's "remote_config" section (stubSetServerValues);
 * fetchAndActivate makes them the active values. Getters use the active value, else the default.
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> serverValues = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the values the next fetch gets. */
    public static synchronized void stubSetServerValues(@NonNull Map<String, ?> values) {
        INSTANCE.serverValues.clear();
        for (Map.Entry<String, ?> e : values.entrySet()) INSTANCE.serverValues.put(e.getKey(), String.valueOf(e.getValue()));
    }

    /** Stand-in only: forgets server values, active values and defaults. */
    public static synchronized void stubReset() {
        INSTANCE.serverValues.clear();
        INSTANCE.activeValues.clear();
        INSTANCE.defaults.clear();
    }

    /** Nothing to fetch from, so nothing for the settings to do. */
    @NonNull
    public synchronized Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        return StubTasks.success(null);
    }

    @NonNull
    public synchronized Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return StubTasks.success(null);
    }

    /** Completes with true when the fetched values differ from the ones active before. */
    @NonNull
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = !activeValues.equals(serverValues);
        activeValues.clear();
        activeValues.putAll(serverValues);
        return StubTasks.success(changed);
    }

    @NonNull
    public synchronized String getString(@NonNull String key) {
        String value = activeValues.containsKey(key) ? activeValues.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(@NonNull String key) {
        return TRUE.matcher(getString(key)).matches();
    }
}
