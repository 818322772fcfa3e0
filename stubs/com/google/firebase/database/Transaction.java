// Stand-in for Firebase Realtime Database (not available here): transactions on one location.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Transaction {
    public interface Handler {
        @NonNull
        Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData);
    }

    public static class Result {
        final Object node;

        private Result(Object node) {
            this.node = node;
        }
    }

    /** Commits the data's current value. */
    @NonNull
    public static Result success(@NonNull MutableData resultData) {
        return new Result(resultData.node);
    }
}
