// Stand-in for Cloud Firestore (not available here): one document of a collection.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubTasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return StubTasks.success(new DocumentSnapshot(this, firestore.read(collection, id)));
    }

    /** Replaces the document with the object's properties (or the map's entries). */
    @NonNull
    @SuppressWarnings("unchecked")
    public Task<Void> set(@NonNull Object data) {
        firestore.write(collection, id, (Map<String, Object>) FirebaseFirestore.MAPPER.serialize(data));
        return StubTasks.success(null);
    }

    /** Fails with NOT_FOUND when the document does not exist. Keys may be dotted field paths. */
    @NonNull
    @SuppressWarnings("unchecked")
    public Task<Void> update(@NonNull Map<String, Object> data) {
        Map<String, Object> current = firestore.read(collection, id);
        if (current == null)
            return StubTasks.failure(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + collection + "/" + id,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        Map<String, Object> updated = (Map<String, Object>) FirebaseFirestore.copy(current);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] fieldPath = e.getKey().split("\\.");
            Map<String, Object> target = updated;
            for (int i = 0; i < fieldPath.length - 1; i++) {
                Object next = target.get(fieldPath[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    target.put(fieldPath[i], next);
                }
                target = (Map<String, Object>) next;
            }
            target.put(fieldPath[fieldPath.length - 1], FirebaseFirestore.MAPPER.serialize(e.getValue()));
        }
        firestore.write(collection, id, updated);
        return StubTasks.success(null);
    }

    /** Fires on the main looper with the current document, then on every change to it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.register(null, this, null, listener);
    }
}
