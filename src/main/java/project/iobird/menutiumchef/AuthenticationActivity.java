/*
 * Runs the sign-in screen and decides when the user may try to log in. onCreate restores or asks
 * for a country (only when AppHelpers.isMenutiumFlavor is true), creates the FirebaseAuth listener
 * without registering it, and starts ForceUpdateChecker. Only the "no update" callback, or
 * declining an optional update, binds the login buttons and registers the listener. Login takes
 * two clicks: the first reveals the password field, the second validates and calls
 * AuthUtils.emailAuth. When the listener reports a signed-in, non-anonymous user, handleAuthState
 * needs a country id and then opens IntermediateActivity, after an explicit login only once the
 * admins and stores_profiles nodes back it. The static FirebaseHelper.country and dbUrl fields are
 * set here before any login.
 */
package project.iobird.menutiumchef;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;

import app.auth.AppHelpers;
import app.auth.AuthUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;
import app.countries.CountrySelectionFragment;
import app.countries.model.Country;

import java.util.HashMap;

import project.iobird.menutiumchef.controls.ForceUpdateChecker;
import project.iobird.menutiumchef.models.StoreProfile;

public class AuthenticationActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener, ForceUpdateChecker.OnNoUpdateAvailableListener, ForceUpdateChecker.OnAppUnderMaintenanceListener {

    //UI refs.
    public View resetLayout, passwordLayout, loginButtonsLayout;
    public TextInputLayout emailInput, passwordInput;

    public FirebaseAuth mAuth;
    /**
     * Created in onCreate but only added after the update check passes; onStop removes it and
     * onRestart adds it back.
     */
    public FirebaseAuth.AuthStateListener mAuthListener;
    public ProgressBar progressBar;

    public String mLogin, mPassword;
    /**
     * Set on every login click, even one that later fails validation. handleAuthState uses it to
     * tell an explicit login, which needs the admin check, from an already signed-in session,
     * which opens the main screen directly.
     */
    public boolean loginAttempted = false;
    public Button loginButton;
    public Button countrySelectionButton;
    public CircularImageView countryFlag;

    /**
     * Connectivity is checked first, so an offline click only shows the no-internet error under
     * the email field. With the password field hidden, the click only reveals and focuses it. With
     * it visible, the click validates both fields and starts e-mail sign-in.
     */
    private void onLoginClicked(View v) {
        loginAttempted = true;
        mLogin = AppHelpers.getTextFromInputLayout(emailInput);
        mPassword = AppHelpers.getTextFromInputLayout(passwordInput);
        if (!AuthUtils.isDataConnected(this)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(getString(R.string.err_no_internet));
            return;
        }

        if (TextUtils.isEmpty(mLogin)) {
            emailInput.setError(getString(R.string.error_field_required));
        } else if (passwordLayout.getVisibility() == View.VISIBLE) {
            if (AuthUtils.checkEmailPass(emailInput, mLogin, passwordInput, mPassword, AuthenticationActivity.this)) {
                showProgress(true);
                try {
                    // Any resulting change of Firebase user reaches handleAuthState through
                    // mAuthListener; this call does not open the next screen itself.
                    AuthUtils.emailAuth(emailInput, mLogin, passwordInput, mPassword, AuthenticationActivity.this);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                AppHelpers.hideSoftKeyboard(AuthenticationActivity.this);
            }
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
            if (passwordInput.getEditText() != null) {
                passwordInput.setHint(getResources().getString(R.string.prompt_password));
                passwordInput.getEditText().requestFocus();
                AppHelpers.showSoftKeyboard(this, passwordInput.getEditText());
            }
        }
    }

    /**
     * Switches to reset mode by hiding both the login buttons and the password field.
     * showLoginButtons does not show the password field again, so after going back the next login
     * click reveals it once more.
     */
    private void showResetLayout(View v) {
        emailInput.setHint(getString(R.string.prompt_email));

        loginButtonsLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        resetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Without a data connection this does nothing and shows no error. Null text and text that
     * fails Patterns.EMAIL_ADDRESS both get the invalid-email error. The back button is handed to
     * AuthUtils.resetPassword along with the input.
     */
    private void resetPassword(View v) {
        if (AuthUtils.isDataConnected(this)) {
            if (AppHelpers.getTextFromInputLayout(emailInput) != null) {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(AppHelpers.getTextFromInputLayout(emailInput)).matches()) {
                    emailInput.setErrorEnabled(false);
                    AuthUtils.resetPassword(this, emailInput, findViewById(R.id.back_button));
                } else {
                    emailInput.setErrorEnabled(true);
                    emailInput.setError(getString(R.string.error_invalid_email));
                }
            } else {
                emailInput.setErrorEnabled(true);
                emailInput.setError(getString(R.string.error_invalid_email));
            }
        }
    }

    private void showLoginButtons(View v) {
        emailInput.setHint(getResources().getString(R.string.email_or_telephone));

        loginButtonsLayout.setVisibility(View.VISIBLE);
        resetLayout.setVisibility(View.GONE);
    }


    public void setToolbarTitle(int title) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    @Override
    public void onBackPressed() {
        // Popping the back stack here can close the country picker, so the title is reset to the
        // sign-in title in any case.
        super.onBackPressed();
        setToolbarTitle(R.string.sign_in_tab);
    }


    /**
     * Ignores a null or anonymous user. Signing out later triggers this again with a null user,
     * which stops here.
     */
    private void handleAuthState(FirebaseAuth firebaseAuth) {
        AppHelpers.hideSoftKeyboard(AuthenticationActivity.this);
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null && !user.isAnonymous()) {
            // A signed-in user without a country id is logged out at once instead of reaching any
            // database read.
            if (FirebaseHelper.country==null||FirebaseHelper.country.getId()==null) {
                showNoCountryError();
                return;
            }
            if (loginAttempted) {
                verifyAdminAccount();
            } else {
                openMainScreen();
            }
        }
    }

    /**
     * loginButton must already be assigned by onCreate, or this throws. Callers catch and ignore
     * that.
     */
    public final void bindLoginViews() {
        emailInput = findViewById(R.id.login_input);
        passwordInput = findViewById(R.id.password_input);
        // A listener on loginButton is the marker onRestart checks to know the update check has
        // finished.
        loginButton.setOnClickListener(this::onLoginClicked);
        findViewById(R.id.forgot_password).setOnClickListener(this::showResetLayout);
        findViewById(R.id.reset_password_button).setOnClickListener(this::resetPassword);
        findViewById(R.id.back_button).setOnClickListener(this::showLoginButtons);
    }

    /**
     * Exceptions are swallowed, for example when emailInput has not been bound yet. The logout
     * returns the screen to a signed-out state, so the user can choose a country and try again.
     */
    public final void showNoCountryError() {
        try {
            showProgress(false);
            emailInput.setErrorEnabled(true);
            emailInput.setError(getString(R.string.no_country_selected));
            AuthUtils.logout();
        } catch (Exception e) {

        }
    }

    /**
     * Reached from every failure path of verifyAdminAccount. It logs the user out so that a
     * signed-in account without a restaurant cannot stay on this screen.
     */
    public final void showNoRestaurantError() {
        try {
            showProgress(false);
            emailInput.setErrorEnabled(true);
            emailInput.setError(getString(R.string.no_restaurant_linked_to_this_account));
            AuthUtils.logout();
        } catch (Exception e) {

        }
    }

    /**
     * The picker replaces fragment_container and is put on the back stack, so each callback pops
     * it and restores the sign-in title. Only onSelected changes state: it copies the country into
     * FirebaseHelper.country, points dbUrl at its database name, shows it and enables login. In
     * this class the choice is written to the COUNTRY preference only by verifyAdminAccount.
     */
    public final void showCountryPicker() {
        try {
            CountrySelectionFragment countrySelectionFragment = CountrySelectionFragment.newInstance();
            countrySelectionFragment.setOnCountrySelectedListener(new CountrySelectionFragment.OnCountrySelectedListener() {
                @Override
                public void onSelected(Country country) {
                    FirebaseHelper.country = new Country(country);
                    getSupportFragmentManager().popBackStack();
                    setToolbarTitle(R.string.sign_in_tab);
                    FirebaseHelper.dbUrl = country.getDatabaseName();
                    showCountry(country);
                    setViewEnabledStyle(loginButton, true);
                }

                @Override
                public void onNoCountriesFound() {
                    getSupportFragmentManager().popBackStack();
                    setToolbarTitle(R.string.sign_in_tab);
                }

                @Override
                public void onError() {
                    try {
                        getSupportFragmentManager().popBackStack();
                        setToolbarTitle(R.string.sign_in_tab);
                    } catch (Exception e) {

                    }
                }
            });
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, at the cost of that transaction possibly being lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                            R.anim.slide_away_appear,
                            R.anim.slide_away_disappear)

                    .replace(R.id.fragment_container, countrySelectionFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent carrying exit=true closes this screen before any layout or listener is set up.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
        } else {

            // A logout request is handled before the layout and listener exist, so the sign-out
            // cannot trigger handleAuthState here.
            if(getIntent().getBooleanExtra("logout", false)) {
                AuthUtils.logout();
            }

            setContentView(R.layout.activity_authentication);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            progressBar = findViewById(R.id.progress_bar);

            passwordLayout = findViewById(R.id.password_layout);
            loginButtonsLayout = findViewById(R.id.login_buttons_layout);

            resetLayout = findViewById(R.id.reset_layout);

            loginButton = findViewById(R.id.login_button);
            countrySelectionButton = findViewById(R.id.country_selection);
            countryFlag = findViewById(R.id.country_flag);
            // In this flavor the country comes from the COUNTRY preference stored as JSON. Gson
            // returns null for a missing string, and then the flag is hidden and login stays
            // disabled until a country is picked.
            if (AppHelpers.isMenutiumFlavor()) {
                countrySelectionButton.setVisibility(View.VISIBLE);
                countryFlag.setVisibility(View.VISIBLE);
                findViewById(R.id.ou).setVisibility(View.VISIBLE);
                countrySelectionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick() {
                        AuthenticationActivity.this.showCountryPicker();
                    }
                });
                countryFlag = findViewById(R.id.country_flag);

                String countryString = AppHelpers.getPreference(this, "COUNTRY");
                Country country = new Gson().fromJson(countryString, Country.class);
                if (country != null) {
                    FirebaseHelper.country = new Country(country);
                    FirebaseHelper.dbUrl = country.getDatabaseName();
                    showCountry(country);
                    setViewEnabledStyle(loginButton, true);
                } else {
                    countryFlag.setVisibility(View.GONE);
                    setViewEnabledStyle(loginButton, false);
                }
            } else {
                // In the other flavor there is no country choice: dbUrl is cleared and an empty
                // Country is set, so handleAuthState depends on that Country's id.
                countrySelectionButton.setVisibility(View.GONE);
                countryFlag.setVisibility(View.GONE);
                findViewById(R.id.ou).setVisibility(View.GONE);
                FirebaseHelper.dbUrl = null;
                FirebaseHelper.country = new Country();
            }


            // The result comes back through exactly one of the three listener methods below, and
            // those methods decide whether login is enabled.
            ForceUpdateChecker.with(this).onUpdateNeeded(this).onNoUpdateAvailable(this).onAppUnderMaintenance(this).check();
            mAuth = FirebaseAuth.getInstance();
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    handleAuthState(firebaseAuth);
                }
            };


        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so Play services problems are reported again
        // each time.
        AppHelpers.checkPlayServices(this);
    }

    /**
     * Back on this screen (e.g. from the e-mail app), the listener removed by onStop is added again
     * if the update check had bound the login views.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (loginButton.hasOnClickListeners()) {
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers the "exit" path, where onCreate finishes before mAuthListener is
        // created. Removing it stops sign-in handling while the screen is hidden.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        showProgress(false);
    }

    /**
     * The argument is appended as the store's id parameter. The market: URI needs an app that
     * handles it, and when there is none the ActivityNotFoundException falls back to the web store
     * page.
     */
    public final void openPlayStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Exceptions are swallowed so that calls made before onCreate has found progressBar do not
     * fail.
     */
    public void showProgress(boolean show) {
        try {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Two chained single reads. First admins/<uid> is read as a map, and its first key is taken as
     * the store key; with several keys, HashMap iteration order decides which one. Then
     * stores_profiles/<storeKey> is read. A missing admin node, an empty map, a missing profile or
     * a cancelled read each lead to showNoRestaurantError. A profile without a country still opens
     * the main screen, leaving the country unchanged.
     */
    public final void verifyAdminAccount() {
        showProgress(true);
        // getCurrentUser is used without a null check because this is only reached from
        // handleAuthState after it has seen a non-null user.
        DatabaseReference adminRef = FirebaseHelper.dbRef().child("admins/" + AuthUtils.getCurrentUser().getUid());
        adminRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    HashMap<String, Object> result = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {
                    });
                    if (!AppHelpers.isMapEmpty(result)) {
                        String storeKey = result.entrySet().iterator().next().getKey();
                        // Get store country
                        DatabaseReference storeRef = FirebaseHelper.dbRef().child("stores_profiles").child(storeKey);
                        storeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    StoreProfile storeProfile = dataSnapshot.getValue(StoreProfile.class);
                                    if (storeProfile != null && !TextUtils.isEmpty(storeProfile.getCountry())) {
                                        String countryCode = AppHelpers.getCountryCode(storeProfile.getCountry());
                                        // The store's country is mapped to a code. For example, if
                                        // AppHelpers.getCountryCode returns an empty string, the
                                        // id becomes "fr".
                                        FirebaseHelper.country.setId(TextUtils.isEmpty(countryCode) ? "fr" : countryCode);
                                        Gson gson = new Gson();
                                        String currentCountryString = AppHelpers.getPreference(MyApplication.getInstance(), "COUNTRY");
                                        Country currentCountry = gson.fromJson(currentCountryString, Country.class);
                                        // Saving the updated country as JSON lets the next
                                        // onCreate restore it into FirebaseHelper.country.
                                        AppHelpers.setPreference(MyApplication.getInstance(), "COUNTRY", gson.toJson(FirebaseHelper.country));

                                    }
                                    openMainScreen();
                                } else {
                                    showNoRestaurantError();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                showNoRestaurantError();
                            }
                        });

                    } else {
                        showNoRestaurantError();
                    }

                } else {
                    showNoRestaurantError();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                showNoRestaurantError();
            }
        });
    }

    /**
     * Starts IntermediateActivity without finishing this one, so this screen stays on the back
     * stack. Exceptions are printed and ignored.
     */
    public final void openMainScreen() {
        try {
            emailInput.setErrorEnabled(false);
            showProgress(false);
            Intent intent = new Intent(this, IntermediateActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpdateNeeded(final String updateUrl, boolean cancel) {
        // cancel=true means the update is mandatory: the dialog shows must_update, and declining
        // closes the screen. Otherwise declining continues exactly like onNoUpdateAvailable. The
        // update button only opens the store and never enables login.
        int message = cancel ? R.string.must_update : R.string.may_update;
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_version_available)
                .setMessage(message)
                .setPositiveButton(R.string.update,
                        (dialog, which) -> onUpdateConfirmed(updateUrl, dialog, which))
                .setNegativeButton(R.string.no_thanks,
                        (dialog, which) -> onUpdateDeclined(cancel, dialog, which)).create().show();
    }

    private void onUpdateConfirmed(String updateUrl, DialogInterface dialog, int which) {
        openPlayStore(updateUrl);
    }

    private void onUpdateDeclined(boolean cancel, DialogInterface dialog, int which) {
        if (cancel) {
            AuthenticationActivity.this.finish();
        } else {
            try {
                bindLoginViews();
            } catch (Exception e) {

            }
            try {
                mAuth.addAuthStateListener(mAuthListener);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Does nothing, so the login views stay unbound and the auth listener stays unregistered.
     */
    @Override
    public void onAppUnderMaintenance() {
    }

    @Override
    public void onNoUpdateAvailable() {
        try {
            // Failures are ignored here, but the listener is still added. That means an already
            // signed-in session can proceed even if binding failed.
            bindLoginViews();
        } catch (Exception e) {

        }
        try {
            mAuth.addAuthStateListener(mAuthListener);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * An empty flag URL shows the built-in country_selection drawable. Otherwise Glide loads the
     * URL with no disk cache, a signature keyed on the URL, ARGB_8888 decoding and hardware
     * bitmaps disallowed, showing the same drawable while it loads.
     */
    public final void showCountry(Country country) {
        countrySelectionButton.setText(country.getDisplayedName());
        try {
            if (TextUtils.isEmpty(country.getFlagUrl())) {
                countryFlag.setImageDrawable(getResources().getDrawable(R.drawable.country_selection));
            } else {
                Glide.with(this)
                        .load(country.getFlagUrl())
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .signature(new ObjectKey(country.getFlagUrl()))
                                .placeholder(R.drawable.country_selection))
                .into(countryFlag);
            }
            countryFlag.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

    }

    /**
     * The enabled state uses colorPrimaryDark and the disabled state colorPrimaryLight, so the
     * color signals whether a country has been chosen. API 23 and above use the getColor overload
     * that takes a theme, here null.
     */
    public final void setViewEnabledStyle(View view, boolean enabled) {
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark, null));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            view.setEnabled(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight, null));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
            }
            view.setEnabled(false);
        }
    }

}
