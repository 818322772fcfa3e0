// Stand-in for Firebase Realtime Database (not available here): an operation's error (codes are negative).
package com.google.firebase.database;

public class DatabaseError {
    /** Code of an error thrown by the app's own code during an operation (e.g. a transaction). */
    private static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception:\n" + e);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
