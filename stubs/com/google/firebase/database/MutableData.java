// Stand-in for Firebase Realtime Database (not available here): the value a transaction works on.
package com.google.firebase.database;

import androidx.annotation.Nullable;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    @Nullable
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convert(FirebaseDatabase.toPublic(node, null), valueType);
    }

    public void setValue(@Nullable Object value) {
        node = FirebaseDatabase.toNode(FirebaseDatabase.MAPPER.serialize(value));
    }
}
