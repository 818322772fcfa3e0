// Stand-in for Cloud Firestore (not available here): handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** No events are delivered after this. */
    void remove();
}
