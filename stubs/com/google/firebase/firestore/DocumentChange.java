// Stand-in for Cloud Firestore (not available here): one document's change in a query snapshot.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class DocumentChange {
    public enum Type {
        ADDED, MODIFIED, REMOVED
    }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    /** The new document, or for REMOVED the last one seen. */
    @NonNull
    public DocumentSnapshot getDocument() {
        return document;
    }
}
