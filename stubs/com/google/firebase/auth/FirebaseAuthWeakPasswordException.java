// Stand-in for Firebase Authentication (not available here): password too weak (never raised by the stand-in's sign-in).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(@NonNull String code, @NonNull String message) {
        super(code, message);
    }
}
