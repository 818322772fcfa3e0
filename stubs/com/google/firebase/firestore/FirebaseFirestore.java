// Stand-in for Cloud Firestore (not available here): in-memory collections of documents.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.StubMapper;
import com.google.firebase.StubTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents are maps of String, Long, Double, Boolean, java.util.Date, null, List and Map values.
 * Writes apply at once; listeners hear about them on the main looper.
 */
public class FirebaseFirestore {
    static final StubMapper MAPPER = new StubMapper(PropertyName.class, Exclude.class);
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    @NonNull
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        // Any string becomes a collection key here, even an empty one or one with an even number
        // of slash-separated segments, whereas Firestore throws IllegalArgumentException for such
        // collection paths.
        return new CollectionReference(this, collectionPath);
    }

    /** Stand-in only: removes every document and listener. */
    public static void stubReset() {
        synchronized (INSTANCE) {
            INSTANCE.collections.clear();
            for (Registration r : INSTANCE.registrations) r.removed = true;
            INSTANCE.registrations.clear();
        }
    }

    synchronized Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        return documents == null ? null : documents.get(id);
    }

    synchronized List<DocumentSnapshot> run(Query query) {
        return query.run(collections.get(query.collection));
    }

    /** Stores the document (null deletes it), then queues events for listeners that see a change. */
    void write(String collection, String id, Map<String, Object> data) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            TreeMap<String, Map<String, Object>> documents = collections.get(collection);
            if (documents == null) {
                documents = new TreeMap<>();
                collections.put(collection, documents);
            }
            if (data == null) documents.remove(id);
            else documents.put(id, data);
            for (Registration r : registrations) {
                if (!r.active || !r.collection().equals(collection)) continue;
                if (r.query != null) {
                    List<DocumentSnapshot> before = r.lastResult, after = r.query.run(documents);
                    if (!Query.sameResult(before, after)) {
                        r.lastResult = after;
                        List<DocumentChange> changes = changes(before, after);
                        if (!changes.isEmpty())
                            events.add(() -> {
                                if (!r.removed) r.queryListener.onEvent(new QuerySnapshot(after, changes), null);
                            });
                    }
                } else if (r.document.getId().equals(id)) {
                    Map<String, Object> before = r.lastDocument;
                    if (before == null ? data != null : !before.equals(data)) {
                        r.lastDocument = data;
                        DocumentSnapshot snapshot = new DocumentSnapshot(r.document, data);
                        events.add(() -> {
                            if (!r.removed) r.documentListener.onEvent(snapshot, null);
                        });
                    }
                }
            }
        }
        for (Runnable event : events) StubTasks.post(event);
    }

    /** The first event carries the data as it is when it is delivered. */
    ListenerRegistration register(Query query, DocumentReference document,
                                  EventListener<QuerySnapshot> queryListener, EventListener<DocumentSnapshot> documentListener) {
        Registration r = new Registration(query, document, queryListener, documentListener);
        synchronized (this) {
            registrations.add(r);
        }
        StubTasks.post(() -> {
            QuerySnapshot querySnapshot = null;
            DocumentSnapshot documentSnapshot = null;
            synchronized (this) {
                if (r.removed) return;
                r.active = true;
                if (query != null) {
                    r.lastResult = query.run(collections.get(query.collection));
                    querySnapshot = new QuerySnapshot(r.lastResult, changes(null, r.lastResult));
                } else {
                    r.lastDocument = read(document.collection, document.getId());
                    documentSnapshot = new DocumentSnapshot(document, r.lastDocument);
                }
            }
            if (query != null) queryListener.onEvent(querySnapshot, null);
            else documentListener.onEvent(documentSnapshot, null);
        });
        return () -> {
            synchronized (this) {
                r.removed = true;
                registrations.remove(r);
            }
        };
    }

    /** Removed documents first, then added ones, then modified ones, each in query order. */
    static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        Map<String, DocumentSnapshot> old = new HashMap<>(), now = new HashMap<>();
        if (before != null) for (DocumentSnapshot d : before) old.put(d.getId(), d);
        for (DocumentSnapshot d : after) now.put(d.getId(), d);
        List<DocumentChange> changes = new ArrayList<>();
        if (before != null)
            for (DocumentSnapshot d : before)
                if (!now.containsKey(d.getId())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, d));
        for (DocumentSnapshot d : after)
            if (!old.containsKey(d.getId())) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
        for (DocumentSnapshot d : after)
            if (old.containsKey(d.getId()) && !old.get(d.getId()).data.equals(d.data))
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        return changes;
    }

    /** Deep copy of stored values, so callers never share the stored maps, lists or dates. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) value) out.add(copy(e));
            return out;
        }
        if (value instanceof Date) return new Date(((Date) value).getTime());
        return value;
    }

    private static final class Registration {
        final Query query;
        final DocumentReference document;
        final EventListener<QuerySnapshot> queryListener;
        final EventListener<DocumentSnapshot> documentListener;
        boolean active, removed;
        List<DocumentSnapshot> lastResult;
        Map<String, Object> lastDocument;

        Registration(Query query, DocumentReference document,
                     EventListener<QuerySnapshot> queryListener, EventListener<DocumentSnapshot> documentListener) {
            this.query = query;
            this.document = document;
            this.queryListener = queryListener;
            this.documentListener = documentListener;
        }

        String collection() {
            return query != null ? query.collection : document.collection;
        }
    }
}
