// Stand-in for Firebase Realtime Database (not available here): a location in a database's tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubTasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The path may hold several segments separated by '/'. */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A new child with a unique key that sorts after earlier ones. */
    @NonNull
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushId());
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @NonNull
    public FirebaseDatabase getDatabase() {
        return database;
    }

    /** Objects are stored by their properties; null removes; ServerValue.TIMESTAMP becomes the time. */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        database.write(path, FirebaseDatabase.toNode(FirebaseDatabase.MAPPER.serialize(value)));
        return StubTasks.success(null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs on the main looper: doTransaction gets the current data, then onComplete the committed data. */
    public void runTransaction(@NonNull Transaction.Handler handler) {
        StubTasks.post(() -> {
            Transaction.Result result;
            try {
                result = handler.doTransaction(new MutableData(database.read(path)));
            } catch (RuntimeException e) {
                handler.onComplete(DatabaseError.fromException(e), false, null);
                return;
            }
            database.write(path, result.node);
            handler.onComplete(null, true, new DataSnapshot(this, database.read(path), null));
        });
    }
}
