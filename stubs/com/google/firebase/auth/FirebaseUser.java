// Stand-in for Firebase Authentication (not available here): the signed-in user.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    final String uid;
    final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    @NonNull
    @Override
    public String getProviderId() {
        return "firebase";
    }

    /** The user itself ("firebase"), plus "password" for an e-mail account. */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        providers.add(this);
        if (email != null) providers.add(() -> "password");
        return providers;
    }

    /** Deletes the account and, if it is the signed-in one, signs out. */
    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
