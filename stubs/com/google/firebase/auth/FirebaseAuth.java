// Stand-in for Firebase Authentication (not available here): e-mail/password and anonymous sign-in against local accounts.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts come from the sample data (com.google.firebase.FirebaseStubData) or from addAccount.
 * Results and auth-state callbacks arrive on the main looper; listeners are called when added and
 * on every sign-in, sign-out and deletion of the signed-in account.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String[]> accounts = new HashMap<>();   // lower-case e-mail -> {password, uid}
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: makes an e-mail account that can sign in. */
    public static synchronized void addAccount(@NonNull String email, @NonNull String password, @NonNull String uid) {
        INSTANCE.accounts.put(email.toLowerCase(Locale.US), new String[]{password, uid});
    }

    /** Stand-in only: forgets every account, the signed-in user and the listeners. */
    public static synchronized void stubReset() {
        INSTANCE.accounts.clear();
        INSTANCE.listeners.clear();
        INSTANCE.currentUser = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @NonNull
    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String[] account = accounts.get(email.trim().toLowerCase(Locale.US));
        if (account == null)
            return StubTasks.failure(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        if (!account[0].equals(password))
            return StubTasks.failure(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        return signIn(new FirebaseUser(account[1], email.trim()));
    }

    @NonNull
    public synchronized Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null));
    }

    public synchronized void signOut() {
        if (currentUser != null) changeUser(null);
    }

    public synchronized void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        StubTasks.post(() -> notify(listener));
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Succeeds for a known account (nothing is sent); fails with FirebaseAuthInvalidUserException otherwise. */
    @NonNull
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!accounts.containsKey(email.toLowerCase(Locale.US)))
            return StubTasks.failure(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        return StubTasks.success(null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (user.email != null) accounts.remove(user.email.toLowerCase(Locale.US));
        if (currentUser == user) changeUser(null);
        return StubTasks.success(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        changeUser(user);
        return StubTasks.success(() -> user);
    }

    private void changeUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) StubTasks.post(() -> notify(listener));
    }

    private void notify(AuthStateListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) return;
        }
        listener.onAuthStateChanged(this);
    }
}
