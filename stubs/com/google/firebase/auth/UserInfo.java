// Stand-in for Firebase Authentication (not available here): one sign-in provider's view of a user.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public interface UserInfo {
    /** "firebase" for the user itself, "password" for an e-mail account. */
    @NonNull
    String getProviderId();
}
