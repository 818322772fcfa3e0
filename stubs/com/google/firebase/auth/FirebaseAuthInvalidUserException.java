// Stand-in for Firebase Authentication (not available here): no account for that e-mail.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidUserException extends Exception {
    public FirebaseAuthInvalidUserException(@NonNull String code, @NonNull String message) {
        super(message);
    }
}
