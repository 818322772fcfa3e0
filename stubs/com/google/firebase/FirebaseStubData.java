// Stand-in for Firebase's servers (not available here): loads sample data into the Firebase stand-ins, and resets them.
package com.google.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is loaded unless load is called. The data is one JSON object (stubs/sample-data.json):
 * <pre>
 * {
 *   "auth": [ {"email": "...", "password": "...", "uid": "..."} ],
 *   "databases": { "https://main-db.example.test": { ...tree... }, "https://tn-db.example.test": { ... } },
 *   "firestore": { "orders": { "docId": { ...fields... } } },
 *   "remote_config": { "key": value }
 * }
 * </pre>
 * Whole numbers load as Long, others as Double. A time is written as {"__minutes_ago": n} (n
 * minutes before loading): in "firestore" it becomes a java.util.Date, in "databases" a Long of
 * epoch milliseconds. Each database tree replaces that database's content,
 * each document replaces that document; accounts and remote-config values are added. Other
 * top-level keys are ignored.
 */
public final class FirebaseStubData {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private FirebaseStubData() {
    }

    public static void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void load(InputStream in) {
        Map<String, Object> data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        long now = System.currentTimeMillis();
        Object auth = data.get("auth");
        if (auth != null) {
            for (Map<String, Object> account : (List<Map<String, Object>>) auth)
                FirebaseAuth.addAccount((String) account.get("email"), (String) account.get("password"), (String) account.get("uid"));
        }
        Object databases = data.get("databases");
        if (databases != null) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) databases).entrySet())
                FirebaseDatabase.getInstance(e.getKey()).getReference().setValue(resolveTimes(e.getValue(), now, false));
        }
        Object firestore = data.get("firestore");
        if (firestore != null) {
            for (Map.Entry<String, Object> collection : ((Map<String, Object>) firestore).entrySet()) {
                for (Map.Entry<String, Object> document : ((Map<String, Object>) collection.getValue()).entrySet()) {
                    FirebaseFirestore.getInstance().collection(collection.getKey()).document(document.getKey())
                            .set(resolveTimes(document.getValue(), now, true));
                }
            }
        }
        Object remoteConfig = data.get("remote_config");
        if (remoteConfig != null) FirebaseRemoteConfig.stubSetServerValues((Map<String, Object>) remoteConfig);
    }

    /** Empties every database and Firestore, forgets accounts, the signed-in user, listeners and remote-config values. */
    public static synchronized void reset() {
        FirebaseDatabase.stubReset();
        FirebaseFirestore.stubReset();
        FirebaseAuth.stubReset();
        FirebaseRemoteConfig.stubReset();
    }

    private static Object resolveTimes(Object value, long now, boolean asDate) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && map.get("__minutes_ago") instanceof Number) {
                long millis = now - (long) (((Number) map.get("__minutes_ago")).doubleValue() * 60000);
                return asDate ? new Date(millis) : millis;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), resolveTimes(e.getValue(), now, asDate));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) value) out.add(resolveTimes(e, now, asDate));
            return out;
        }
        return value;
    }
}
