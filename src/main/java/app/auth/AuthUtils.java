/*
 * Validates email and password input, signs in with Firebase email/password auth, requests
 * password reset emails, reports network state and signs the current user out. Results show up in
 * the caller's TextInputLayouts as error text, with one field's error turned on and the other's
 * turned off. The calling Activity is cast to AuthenticationActivity so its progress indicator can
 * be hidden. checkEmailPass does only local checks and makes no Firebase call, while emailAuth
 * sends its strings to Firebase as given.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import project.iobird.menutiumchef.AuthenticationActivity;
import project.iobird.menutiumchef.R;

public class AuthUtils {

    /**
     * Shared by emailAuth, getCurrentUser and resetPassword. Each one reassigns it from
     * FirebaseAuth.getInstance() before use, so it carries nothing that later calls depend on.
     */
    private static FirebaseAuth firebaseAuth;

    public static boolean checkEmailPass(TextInputLayout emailInputLayout, String email, TextInputLayout passInputLayout, String password, Activity activity) {
        ((AuthenticationActivity) activity).showProgress(false);
        if (email != null && !email.equals("")) {
            if (password != null && !password.equals("")) {
                // The format check runs only after both emptiness tests pass. So a malformed email
                // with an empty password reports the missing password, not the bad format.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInputLayout.setError(activity.getString(R.string.error_invalid_email));
                    emailInputLayout.setErrorEnabled(true);
                    passInputLayout.setErrorEnabled(false);
                    return false;
                }

                return true;

            } else {
                passInputLayout.setError(activity.getString(R.string.error_field_required));
                passInputLayout.setErrorEnabled(true);
                emailInputLayout.setErrorEnabled(false);
                return false;
            }
        } else {
            emailInputLayout.setError(activity.getString(R.string.error_field_required));
            emailInputLayout.setErrorEnabled(true);
            passInputLayout.setErrorEnabled(false);
            return false;
        }
    }

    /**
     * Starts an asynchronous sign-in and returns at once, and the outcome arrives in the
     * completion listener. On success the listener only hides the progress indicator.
     */
    public static void emailAuth(TextInputLayout emailInputLayout, String email, TextInputLayout passInputLayout, String password, Activity activity) {

        firebaseAuth = FirebaseAuth.getInstance();

        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    try {
                        // Exception types are tested in a fixed order. Any other failure,
                        // including a null exception (instanceof is false for null), falls to the
                        // generic invalid-account error on the email field.
                        if (!task.isSuccessful()) {
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                passInputLayout.setError(activity.getString(R.string.error_wrong_password));
                                passInputLayout.setErrorEnabled(true);
                                emailInputLayout.setErrorEnabled(false);
                            } else if (task.getException() instanceof FirebaseAuthWeakPasswordException) {
                                passInputLayout.setError(activity.getString(R.string.error_invalid_password));
                                passInputLayout.setErrorEnabled(true);
                                emailInputLayout.setErrorEnabled(false);
                            } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                                emailInputLayout.setError(activity.getString(R.string.err_no_account_linked_to_email));
                                emailInputLayout.setErrorEnabled(true);
                                passInputLayout.setErrorEnabled(false);
                            } else {
                                emailInputLayout.setError(activity.getString(R.string.error_invalid_account));
                                emailInputLayout.setErrorEnabled(true);
                                passInputLayout.setErrorEnabled(false);
                            }
                        }
                        ((AuthenticationActivity) activity).showProgress(false);
                    } catch (Exception e) {
                        // Any exception thrown while handling the result, such as a failed cast of
                        // the activity, is recorded to Crashlytics and replaced by a toast, and
                        // hiding the progress indicator is tried again.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        AppHelpers.showToast(activity, R.string.error_invalid_account);
                        ((AuthenticationActivity) activity).showProgress(false);
                    }
                });
    }

    public static FirebaseUser getCurrentUser() {
        firebaseAuth = FirebaseAuth.getInstance();

        return firebaseAuth.getCurrentUser();
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network. A
     * network that is still connecting counts as connected.
     */
    public static boolean isDataConnected(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Signs out only when a user exists and one of its provider entries has the id "firebase".
     * signOut can run more than once if several entries match. A NullPointerException from these
     * lookups is recorded to Crashlytics instead of being thrown.
     */
    public static void logout() {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                for (UserInfo user : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                    if (user.getProviderId().equals("firebase")) {
                        FirebaseAuth.getInstance().signOut();
                    }
                }
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the email read from the layout, after trimming it. On success it shows a toast, then
     * waits 2000 ms on a Handler tied to the current thread's looper. After the wait it clicks the
     * forgot-password view programmatically and launches an app from the email category.
     */
    public static void resetPassword(Activity activity, TextInputLayout emailInputLayout, View forgotPassButton) {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.sendPasswordResetEmail(AppHelpers.getTextFromInputLayout(emailInputLayout).trim())
                .addOnCompleteListener(task -> {
                    ((AuthenticationActivity) activity).showProgress(false);

                    if (task.isSuccessful()) {
                        AppHelpers.showToast(activity, R.string.redirected_to_email_app);
                        new Handler().postDelayed(() -> {
                            forgotPassButton.performClick();
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                            activity.startActivity(intent);
                        }, 2000);
                    } else {
                        try {
                            // Rethrowing sends every failure type to the same no-account error on
                            // the email field. A failed task that has no exception leaves the
                            // field unchanged.
                            if (task.getException() != null) {
                                throw task.getException();
                            }
                        } catch (Exception e) {
                            emailInputLayout.setError(activity.getString(R.string.err_no_account_linked_to_email));
                            emailInputLayout.setErrorEnabled(true);
                        }
                    }
                });
    }
}
