// Stand-in for Firebase Realtime Database (not available here): one in-memory JSON tree per database URL.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.firebase.StubMapper;
import com.google.firebase.StubTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A database is a tree of TreeMaps (children in Firebase key order: integer keys first, then
 * strings) with String, Long, Double and Boolean leaves. Stored maps are never changed in place,
 * so snapshots can share them. Writes apply at once; listeners hear about them on the main looper.
 */
public class FirebaseDatabase {
    /**
     * The URL getInstance() without an argument stands for: the app's main database, the one
     * R.string.database_url names (it holds the "countries" list). Each country's database_name is
     * the URL of that country's own database, opened with getInstance(url).
     */
    public static final String DEFAULT_URL = "https://main-db.example.test";

    static final StubMapper MAPPER = new StubMapper(PropertyName.class, Exclude.class);

    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandomChars = new int[12];
    private static long lastPushTime;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance(@NonNull String url) {
        // Any string is accepted here and only trailing slashes are trimmed, whereas Firebase
        // parses the URL and throws for one it cannot use.
        String key = url.replaceAll("/+$", "");
        FirebaseDatabase database = INSTANCES.get(key);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(key, database);
        }
        return database;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Nothing to persist here. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    /** Stand-in only: empties every database and drops its listeners. */
    public static synchronized void stubReset() {
        for (FirebaseDatabase database : INSTANCES.values()) {
            synchronized (database) {
                database.root = null;
                for (Registration r : database.registrations) r.removed = true;
                database.registrations.clear();
            }
        }
    }

    synchronized Object read(List<String> path) {
        return nodeAt(root, path);
    }

    /** Applies the write, then queues an event for each listener whose data changed. */
    void write(List<String> path, Object node) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            root = with(root, path, 0, node);
            for (Registration r : registrations) {
                if (!r.active) continue;
                Query.View before = r.last, after = r.query.view(root);
                if (!after.equals(before)) {
                    r.last = after;
                    events.add(() -> deliver(r, before, after));
                }
            }
        }
        for (Runnable event : events) StubTasks.post(event);
    }

    /** The first event carries the data as it is when it is delivered. */
    void register(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
        Registration r = new Registration(query, valueListener, childListener);
        synchronized (this) {
            registrations.add(r);
        }
        StubTasks.post(() -> {
            Query.View view;
            synchronized (this) {
                if (r.removed) return;
                view = query.view(root);
                r.last = view;
                r.active = !single;
            }
            deliver(r, null, view);
            if (single) unregister(query.path, valueListener);
        });
    }

    synchronized void unregister(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.valueListener == listener || r.childListener == listener) && r.query.path.equals(path)) {
                r.removed = true;
                it.remove();
            }
        }
    }

    private static void deliver(Registration r, Query.View before, Query.View after) {
        DatabaseReference ref = r.query.ref();
        if (r.valueListener != null) {
            if (!r.removed) r.valueListener.onDataChange(new DataSnapshot(ref, after.node, after.keys));
            return;
        }
        ChildEventListener listener = r.childListener;
        Map<String, Object> oldChildren = before == null ? Collections.<String, Object>emptyMap() : before.children();
        Map<String, Object> newChildren = after.children();
        if (before != null) {
            for (String key : before.childKeys()) {
                if (!newChildren.containsKey(key) && !r.removed)
                    listener.onChildRemoved(new DataSnapshot(ref.child(key), oldChildren.get(key), null));
            }
        }
        String previous = null;
        for (String key : after.childKeys()) {
            if (!oldChildren.containsKey(key) && !r.removed)
                listener.onChildAdded(new DataSnapshot(ref.child(key), newChildren.get(key), null), previous);
            previous = key;
        }
        // A child that only changes position gets no onChildMoved here, unlike Firebase, which
        // reports such moves; this loop reports only changed values.
        previous = null;
        for (String key : after.childKeys()) {
            if (oldChildren.containsKey(key) && !oldChildren.get(key).equals(newChildren.get(key)) && !r.removed)
                listener.onChildChanged(new DataSnapshot(ref.child(key), newChildren.get(key), null), previous);
            previous = key;
        }
    }

    /** A time-ordered key: 8 characters of time, then 12 random ones (counting up within a millisecond). */
    static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandomChars[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            for (; i >= 0 && lastRandomChars[i] == 63; i--) lastRandomChars[i] = 0;
            if (i >= 0) lastRandomChars[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        return new String(id);
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        return segments;
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Plain value (as serialized) to a stored node: lists become index-keyed maps, nulls and empty maps vanish. */
    static Object toNode(Object value) {
        if (value == null) return null;
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The timestamp placeholder takes this device's clock here, where Firebase fills in
            // the server's time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = toNode(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i));
                if (child != null) node.put(String.valueOf(i), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer) return ((Number) value).longValue();
        if (value instanceof Number && !(value instanceof Long)) return ((Number) value).doubleValue();
        return value;
    }

    /** Stored node to what getValue() returns: HashMaps (in the given or key order), Lists for index-keyed nodes. */
    static Object toPublic(Object node, List<String> keys) {
        if (!(node instanceof TreeMap)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexKeys = true;
        for (Object key : map.keySet()) {
            Integer index = intKey((String) key);
            if (index == null || index < 0) {
                indexKeys = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (indexKeys && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPublic(map.get(String.valueOf(i)), null));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object key : keys != null ? keys : map.keySet()) out.put((String) key, toPublic(map.get(key), null));
        return out;
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean active, removed;
        Query.View last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }
}
