// Stand-in for Cloud Firestore (not available here): filtered, ordered and limited reads of a collection.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * As in Firestore: equality and range filters match only values of the filter value's kind;
 * documents lacking an orderBy field are left out; with a range filter and no orderBy, results
 * are ordered by that field; ties are ordered by document id.
 */
public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters = new ArrayList<>();   // {field, op (0 ==, 1 >=, -1 <=), value}
    private final List<Object[]> orderBys = new ArrayList<>();  // {field, Direction}
    private List<Object> startAfterValues;
    private DocumentSnapshot startAfterDocument;
    private long limit = -1;

    Query(FirebaseFirestore firestore, String collection) {
        this.firestore = firestore;
        this.collection = collection;
    }

    private Query copy() {
        Query q = new Query(firestore, collection);
        q.filters.addAll(filters);
        q.orderBys.addAll(orderBys);
        q.startAfterValues = startAfterValues;
        q.startAfterDocument = startAfterDocument;
        q.limit = limit;
        return q;
    }

    private Query where(String field, int op, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, op, FirebaseFirestore.MAPPER.serialize(value)});
        return q;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        return where(field, 0, value);
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, 1, value);
    }

    @NonNull
    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, -1, value);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        Query q = copy();
        q.orderBys.add(new Object[]{field, direction});
        return q;
    }

    /** Values for the orderBy fields, in order. */
    @NonNull
    public Query startAfter(Object... fieldValues) {
        Query q = copy();
        q.startAfterValues = new ArrayList<>();
        for (Object value : fieldValues) q.startAfterValues.add(FirebaseFirestore.MAPPER.serialize(value));
        q.startAfterDocument = null;
        return q;
    }

    /**
     * A snapshot of a document that does not exist still works as a cursor here, with its fields
     * read as null, while Firestore throws IllegalArgumentException for such a snapshot.
     */
    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.startAfterDocument = snapshot;
        q.startAfterValues = null;
        return q;
    }

    /**
     * Zero and negative limits are accepted here: zero gives an empty result and a negative one
     * means no limit in run. Firestore throws IllegalArgumentException for a limit that is not
     * positive.
     */
    @NonNull
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Every document of the result comes as an ADDED change. */
    @NonNull
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = firestore.run(this);
        return StubTasks.success(new QuerySnapshot(documents, FirebaseFirestore.changes(null, documents)));
    }

    /** Fires on the main looper with the current result, then whenever a document enters, changes in or leaves it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return firestore.register(this, null, listener, null);
    }

    /** The matching documents of the collection, in query order. */
    List<DocumentSnapshot> run(TreeMap<String, Map<String, Object>> documents) {
        List<Object[]> order = new ArrayList<>(orderBys);
        if (order.isEmpty()) {
            for (Object[] filter : filters) {
                if ((Integer) filter[1] != 0) {
                    order.add(new Object[]{filter[0], Direction.ASCENDING});
                    break;
                }
            }
        }
        boolean idDescending = !order.isEmpty() && order.get(order.size() - 1)[1] == Direction.DESCENDING;
        List<DocumentSnapshot> result = new ArrayList<>();
        if (documents != null) {
            for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
                if (matches(e.getValue(), order))
                    result.add(new DocumentSnapshot(new DocumentReference(firestore, collection, e.getKey()), e.getValue()));
            }
        }
        Collections.sort(result, (a, b) -> compare(a, position(b, order), order, idDescending));
        if (startAfterValues != null || startAfterDocument != null) {
            List<Object> cursor = startAfterValues != null ? startAfterValues : position(startAfterDocument, order);
            List<DocumentSnapshot> after = new ArrayList<>();
            for (DocumentSnapshot document : result)
                if (compare(document, cursor, order, idDescending) > 0) after.add(document);
            result = after;
        }
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return result;
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] filter : filters) {
            String field = (String) filter[0];
            if (!has(data, field)) return false;
            Object value = field(data, field);
            if (kind(value) != kind(filter[2])) return false;
            int c = compareValues(value, filter[2]);
            int op = (Integer) filter[1];
            if (op == 0 ? c != 0 : op > 0 ? c < 0 : c > 0) return false;
        }
        for (Object[] orderBy : order) if (!has(data, (String) orderBy[0])) return false;
        return true;
    }

    /** The document's orderBy values followed by its id. */
    private static List<Object> position(DocumentSnapshot document, List<Object[]> order) {
        List<Object> position = new ArrayList<>();
        for (Object[] orderBy : order) position.add(field(document.data, (String) orderBy[0]));
        position.add(document.getId());
        return position;
    }

    /** Compares a document with a position (or cursor prefix) in query order. */
    private static int compare(DocumentSnapshot document, List<Object> position, List<Object[]> order, boolean idDescending) {
        List<Object> own = position(document, order);
        for (int i = 0; i < position.size() && i < own.size(); i++) {
            int c = compareValues(own.get(i), position.get(i));
            boolean descending = i < order.size() ? order.get(i)[1] == Direction.DESCENDING : idDescending;
            if (c != 0) return descending ? -c : c;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static boolean has(Map<String, Object> data, String field) {
        String[] path = field.split("\\.");
        Object node = data;
        for (String key : path) {
            if (!(node instanceof Map) || !((Map<String, Object>) node).containsKey(key)) return false;
            node = ((Map<String, Object>) node).get(key);
        }
        return true;
    }

    private static Object field(Map<String, Object> data, String field) {
        Object node = data;
        for (String key : field.split("\\.")) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static int kind(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ka = kind(a), kb = kind(b);
        if (ka != kb) return Integer.compare(ka, kb);
        switch (ka) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                // NaN sorts after every other number here, as Double.compare orders it, while
                // Firestore places NaN before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            // Lists and maps compare as 0 when equal and otherwise by their String.valueOf text,
            // unlike Firestore, which compares arrays element by element and maps entry by entry.
            case 5:
            case 6:
                return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
            default:
                return 0;
        }
    }

    static boolean sameResult(List<DocumentSnapshot> a, List<DocumentSnapshot> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getId().equals(b.get(i).getId()) || !a.get(i).data.equals(b.get(i).data)) return false;
        }
        return true;
    }
}
