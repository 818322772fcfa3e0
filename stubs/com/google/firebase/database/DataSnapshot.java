// Stand-in for Firebase Realtime Database (not available here): the data at a location at one moment.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final List<String> keys;

    DataSnapshot(DatabaseReference ref, Object node, List<String> keys) {
        this.ref = ref;
        this.node = node;
        this.keys = keys;
    }

    public boolean exists() {
        return node != null;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    /** String, Long, Double, Boolean, Map&lt;String, Object&gt; or List&lt;Object&gt;; null when nothing is there. */
    @Nullable
    public Object getValue() {
        return FirebaseDatabase.toPublic(node, keys);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convert(getValue(), valueType);
    }

    @Nullable
    public <T> T getValue(@NonNull GenericTypeIndicator<T> t) {
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return FirebaseDatabase.MAPPER.convert(getValue(), type);
    }
}
