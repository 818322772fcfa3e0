// Stand-in for Cloud Firestore (not available here): a document's fields at one moment.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {
    final DocumentReference ref;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return ref.getId();
    }

    public boolean exists() {
        return data != null;
    }

    /** Null when the document does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.MAPPER.<T>convert(FirebaseFirestore.copy(data), valueType);
    }
}
