// Stand-in for Firebase Realtime Database (not available here): ordered, filtered views of a location.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Children are ordered by the orderByChild value (missing/null, false, true, numbers, strings,
 * objects), ties by key; equalTo/startAt/endAt keep a range of those values and limitToLast the
 * last ones.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private String orderByChild;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(database, path);
        q.orderByChild = orderByChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limitToLast = limitToLast;
        return q;
    }

    private Query range(boolean setStart, boolean setEnd, Object value) {
        Query q = copy();
        if (setStart) {
            q.hasStart = true;
            q.start = value;
        }
        if (setEnd) {
            q.hasEnd = true;
            q.end = value;
        }
        return q;
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        Query q = copy();
        q.orderByChild = path;
        return q;
    }

    /**
     * Each equalTo overload here accepts being called after startAt, endAt or another equalTo and
     * simply overwrites the bounds, whereas the Firebase SDK throws IllegalArgumentException for
     * such combinations.
     */
    @NonNull
    public Query equalTo(@Nullable String value) {
        return range(true, true, value);
    }

    @NonNull
    public Query equalTo(double value) {
        return range(true, true, value);
    }

    @NonNull
    public Query equalTo(boolean value) {
        return range(true, true, value);
    }

    /**
     * Calling startAt twice, or after equalTo, silently replaces the start bound here; the
     * Firebase SDK throws instead.
     */
    @NonNull
    public Query startAt(double value) {
        return range(true, false, value);
    }

    @NonNull
    public Query endAt(double value) {
        return range(false, true, value);
    }

    /**
     * Any int is accepted here, and zero or a negative value means no limit in view, while the
     * Firebase SDK throws IllegalArgumentException for a limit that is not positive or when a
     * limit is already set.
     */
    @NonNull
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitToLast = limit;
        return q;
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        database.register(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        database.register(this, listener, null, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        database.register(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        database.unregister(path, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(database, path);
    }

    /** This query's data in the given tree: the node itself, or for a query the matching children. */
    @SuppressWarnings("unchecked")
    View view(Object root) {
        Object node = FirebaseDatabase.nodeAt(root, path);
        if (orderByChild == null && !hasStart && !hasEnd && limitToLast == 0) return new View(node, null);
        List<String> keys = new ArrayList<>();
        TreeMap<String, Object> matched = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (node instanceof TreeMap) {
            TreeMap<String, Object> children = (TreeMap<String, Object>) node;
            List<String> sorted = new ArrayList<>(children.keySet());
            Collections.sort(sorted, (a, b) -> {
                int c = compare(orderValue(children.get(a)), orderValue(children.get(b)));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a, b);
            });
            for (String key : sorted) {
                Object value = orderValue(children.get(key));
                if (hasStart && compare(value, start) < 0) continue;
                if (hasEnd && compare(value, end) > 0) continue;
                keys.add(key);
            }
            if (limitToLast > 0 && keys.size() > limitToLast)
                keys = new ArrayList<>(keys.subList(keys.size() - limitToLast, keys.size()));
            for (String key : keys) matched.put(key, children.get(key));
        }
        return new View(matched.isEmpty() ? null : matched, keys);
    }

    private Object orderValue(Object child) {
        return orderByChild == null ? null : FirebaseDatabase.nodeAt(child, FirebaseDatabase.split(orderByChild));
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** A query's data at one moment; keys is the children's query order (null: key order). */
    static final class View {
        final Object node;
        final List<String> keys;

        View(Object node, List<String> keys) {
            this.node = node;
            this.keys = keys;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> children() {
            return node instanceof TreeMap ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        }

        List<String> childKeys() {
            return keys != null ? keys : new ArrayList<>(children().keySet());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof View && Objects.equals(node, ((View) o).node) && Objects.equals(keys, ((View) o).keys);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(node);
        }
    }
}
