// Stand-in for Firebase Authentication (not available here): wrong password.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidCredentialsException extends Exception {
    public FirebaseAuthInvalidCredentialsException(@NonNull String code, @NonNull String message) {
        super(message);
    }
}
