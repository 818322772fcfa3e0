// Stand-in for Firebase Realtime Database (not available here): carries a generic target type for getValue.
package com.google.firebase.database;

/** Subclass anonymously, e.g. new GenericTypeIndicator&lt;Map&lt;String, Foo&gt;&gt;() {}. */
public abstract class GenericTypeIndicator<T> {
}
