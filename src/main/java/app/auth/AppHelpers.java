/*
 * Static helpers that many screens share: emptiness checks, soft keyboard control, simple dialogs
 * and custom toasts, string preferences, price formatting, agent sorting and order status updates.
 * Price formatting uses shared state held elsewhere: a lazily built formatter and the current
 * country, and the store profile as a fallback. The dialog builders inflate a layout, wire its
 * buttons to dismiss, show the dialog, then narrow its window to 60% of the screen width.
 * sendStatusToDatabase writes an order's new status to Firestore and, on success, may print a
 * kitchen or cashier ticket.
 */
package app.auth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import app.printer.settings.PrintOptions;
import app.ui.fragments.CancelOrderDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.models.ActionData;
import project.iobird.menutiumchef.models.ActionDataPreparingOrder;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.StaffMember;

public class AppHelpers {


    public static boolean isArrayListEmpty(ArrayList<?> arrayList) {
        return arrayList == null || arrayList.size() == 0;
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.size() == 0;
    }

    public static boolean isMenutiumFlavor() {
        return true;
    }

    /**
     * Only a task in the RUNNING state is cancelled; a PENDING or FINISHED task is left alone.
     * Passing true lets a running doInBackground be interrupted. Any exception from the status
     * check or cancel is swallowed.
     */
    public static void cancelAsyncTask(AsyncTask asyncTask) {
        try {
            if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                asyncTask.cancel(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the entry keyed by the device language code and falls back to the "default" key. It
     * returns null when neither key exists and throws if texts is null.
     */
    public static String getPreferredLanguageText(Map<String, String> texts) {
        String preferredText = null;
        if (texts.containsKey(Locale.getDefault().getLanguage()))
            preferredText = texts.get(Locale.getDefault().getLanguage());
        else
            preferredText = texts.get("default");
        return preferredText;
    }

    /**
     * Does nothing when no view has focus, because the input method needs the focused view's
     * window token to hide the keyboard.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flattens the per-type lists in HashMap iteration order, so the result has no fixed order. If
     * one list is null, the exception is recorded and the meals gathered so far are returned.
     */
    public static List<Meal> getMealsList(HashMap<String, List<Meal>> mealsByType) {
        List<Meal> mealsList = new ArrayList<>();
        try {
            if (mealsByType != null && !mealsByType.isEmpty()) {
                for (List<Meal> items : mealsByType.values()) {
                    mealsList.addAll(items);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return mealsList;
    }

    /**
     * The keyboard is requested only when some view in the activity already has focus. It is shown
     * for the given view with SHOW_IMPLICIT.
     */
    public static void showSoftKeyboard(Activity activity, View view) {
        try {
            View currentFocusView = activity.getCurrentFocus();
            if (currentFocusView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a one-button dialog. body2 is optional: null hides its view with GONE, so it takes no
     * space.
     */
    public static void createWarningPopup(Activity activity, String title, String body1, String body2) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = View.inflate(activity, R.layout.alert_dialog_simple, null);
        final TextView titleView = dialogView.findViewById(R.id.title);
        titleView.setText(title);
        TextView bodyView = dialogView.findViewById(R.id.body);
        bodyView.setText(body1);
        if (body2 != null) {
            TextView body2View = dialogView.findViewById(R.id.body2);
            body2View.setText(body2);
            dialogView.findViewById(R.id.body2).setVisibility(View.VISIBLE);
        } else
            dialogView.findViewById(R.id.body2).setVisibility(View.GONE);
        final TextView positiveButton = dialogView.findViewById(R.id.positive_message);
        dialogBuilder.setView(dialogView);
        final AlertDialog alert = dialogBuilder.create();
        positiveButton.setOnClickListener(v -> alert.dismiss());
        alert.show();
        try {
            // Sized after show() so the window exists. On a 1080 px wide screen, 1080 * 0.60 gives
            // a 648 px wide dialog, with height wrapping its content. Failures keep the default
            // size.
            alert.getWindow().setLayout(Double.valueOf(FirebaseHelper.getScreenSize(activity).widthPixels * 0.60).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }
    }

    public static boolean isListEmpty(List<?> listItems) {
        return listItems == null || listItems.isEmpty();
    }

    /**
     * Builds and shows a two-button dialog that asks before calling the number, and returns the
     * dialog that is already showing.
     */
    public static AlertDialog createPhoneCallDialog(Activity mActivity, String phoneNumberFormatted) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.alert_dialog_layout, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(mActivity.getString(R.string.call, phoneNumberFormatted));
        final TextView negativeButton = dialogView.findViewById(R.id.negative_message);
        negativeButton.setText(R.string.cancel);
        final TextView positiveButton = dialogView.findViewById(R.id.positive_message);
        positiveButton.setText(R.string.yes_call);
        dialogBuilder.setView(dialogView);
        final AlertDialog phoneCallPopup = dialogBuilder.create();
        positiveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Spaces are removed before the tel: URI is built, so "+33 6 12" dials "+33612".
                final String phoneNumber = phoneNumberFormatted.replaceAll(" ", "");
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    // Calling needs both a telephony radio and a ready SIM.
                    if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        mActivity.startActivity(intentCall);
                    } else
                        showToast(mActivity, R.string.needs_sim_card);
                } catch (SecurityException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A SecurityException without the CALL_PHONE grant asks for it with request
                    // code 8, and the answer arrives in the activity's permission callback. If the
                    // grant is already there, the failure is put down to the SIM and a toast is
                    // shown.
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 8);
                    else
                        showToast(mActivity, R.string.needs_sim_card);
                }
                // Reached on every path, so the dialog closes after any tap on the call button.
                phoneCallPopup.dismiss();
            }
        });
        negativeButton.setOnClickListener(v -> phoneCallPopup.dismiss());
        phoneCallPopup.show();
        try {
            phoneCallPopup.getWindow().setLayout(Double.valueOf(FirebaseHelper.getScreenSize(mActivity).widthPixels * 0.60).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }
        return phoneCallPopup;
    }

    /**
     * Returns silently for a null activity. The custom toast view is inflated against the
     * activity's toast root, if one exists.
     */
    public static void showToast(Activity activity, int msgRes) {
        if (activity == null) return;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom,
                activity.findViewById(R.id.toast_layout_root));
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(activity.getResources().getString(msgRes));
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.show();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // Looper thread, normally the main one. The toast is cancelled after 2000 ms whatever its
        // own duration.
        new Handler().postDelayed(toast::cancel, 2000L);
    }

    /**
     * Same as the resource-id overload but takes the message text directly.
     */
    public static void showToast(Activity activity, String msg) {
        if (activity == null) return;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom,
                activity.findViewById(R.id.toast_layout_root));
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(msg);
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.show();
        new Handler().postDelayed(toast::cancel, 2000L);
    }

    /**
     * Walks every ISO country code and compares the given name, ignoring case, with the display
     * name of a locale built from that code. It returns the first matching two-letter code, or
     * null. A null countryName throws.
     */
    public static String getCountryCode(String countryName) {
        String[] locales = Locale.getISOCountries();

        for (String countryCode : locales) {

            Locale locale = new Locale("eng", countryCode);

            if (countryName.equalsIgnoreCase(locale.getDisplayCountry(locale))) {
                return countryCode;
            }
        }
        return null;
    }

    /**
     * The keys are set to "" rather than removed; getPreference also returns "" for a missing key,
     * so readers see the same value either way.
     */
    public static void clearLocationPreferences(Context context) {
        AppHelpers.setPreference(context, "COUNTRY", "");
        AppHelpers.setPreference(context, "LEVEL_ONE_ZONE", "");
        AppHelpers.setPreference(context, "LEVEL_TWO_ZONE", "");
    }

    /**
     * Builds the shared formatter on first use. If the country has no currency, the store
     * profile's currency is copied into the shared country object, which changes it for every
     * later call.
     */
    public static String formatPriceUsingCountryData(double price, boolean withCurrency) {
        String formattedPrice;
        if (FirebaseHelper.customPricesFormatter == null) {
            try {
                FirebaseHelper.createCustomPricesFormat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(FirebaseHelper.country.getCurrency()))
            FirebaseHelper.country.setCurrency(ProMainActivity.storeProfile.getCurrency());
        // The price is first rounded to the country's decimal digits, then formatted. With
        // currency, a space and the currency text are appended: 9.5 with zero digits rounds to
        // 10.0 before formatting.
        if (withCurrency)
            formattedPrice = FirebaseHelper.customPricesFormatter.format(roundPriceToChosenScale(price, FirebaseHelper.country.getDecimalPointDigits())) + " " + FirebaseHelper.country.getCurrency();
        else
            formattedPrice = FirebaseHelper.customPricesFormatter.format(roundPriceToChosenScale(price, FirebaseHelper.country.getDecimalPointDigits()));
        return formattedPrice;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so halves that are not exact in binary
     * can round down: 2.675 is stored just below 2.675 and becomes 2.67 at scale 2, not 2.68.
     */
    public static double roundPriceToChosenScale(double priceValue, int scale) {
        BigDecimal bigDecimal = new BigDecimal(priceValue);
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Returns null when the layout or its EditText is missing. Callers must tell this apart from
     * an empty string.
     */
    public static String getTextFromInputLayout(com.google.android.material.textfield.TextInputLayout textInputLayout) {
        if (textInputLayout != null && textInputLayout.getEditText() != null)
            return textInputLayout.getEditText().getText().toString();
        else return null;
    }

    /**
     * Writes to the app's default SharedPreferences. apply() updates the in-memory copy at once
     * and saves to disk in the background, so a following getPreference sees the new value.
     */
    public static void setPreference(Context context, String key, String value) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getPreference(Context context, final String preferenceKey) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(preferenceKey, "");
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error, the
     * platform dialog is shown with request code 9000, whose result goes to the activity. Even
     * then the method returns false.
     */
    public static boolean checkPlayServices(final Activity activity) {
        final int CPS_REQUEST = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, CPS_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Collects the names of members whose role equals the given one, in the map's value order.
     * Duplicate names are kept, and a null map throws.
     */
    public static List<String> getListOfStaffMembersByRole(Map<String, StaffMember> staffMembers, int role) {
        List<String> filteredList = new ArrayList<>();
        for (StaffMember staffMember : staffMembers.values()) {
            if (staffMember.getRole() == role)
                filteredList.add(staffMember.getName());
        }
        return filteredList;
    }

    /**
     * The locale pairs the device language with the current country's id, so the same price can
     * read differently on devices set to different languages. withCurrency picks a currency
     * formatter, otherwise a plain number formatter.
     */
    public static String getCurrencyFormat(double priceValue, boolean withCurrency) {
        NumberFormat currencyFormatter = withCurrency ? NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), FirebaseHelper.country.getId())) : NumberFormat.getInstance(new Locale(Locale.getDefault().getLanguage(), FirebaseHelper.country.getId()));
        try {
            return currencyFormatter.format(priceValue);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // The flavor check always returns true, so the fallback uses the country-data
            // formatter whenever a country is set. Only with no country does it produce "$" plus
            // the value rounded to 2 digits.
            return isMenutiumFlavor() && FirebaseHelper.country != null ? formatPriceUsingCountryData(priceValue, withCurrency) : "$" + roundPriceToChosenScale(priceValue, 2);
        }
    }

    /**
     * Makes the view square. The side is a fraction of the screen width in portrait, or of the
     * height in landscape. A ratio of 0 uses the shared circular photo ratio. A portrait 1080 px
     * wide screen with ratio 0.25 gives 270 x 270.
     */
    public static void resizeView(Activity activity, boolean isLinearLayout, View viewToResize, float widthRatio) {
        if (activity != null) {
            try {
                if (isLinearLayout) {
                    // isLinearLayout must match the parent's layout type. A mismatch throws
                    // ClassCastException, which is caught below and recorded, leaving the view as
                    // it was.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewToResize.getLayoutParams();
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        layoutParams.width = layoutParams.height = (int) (widthRatio == 0 ? (FirebaseHelper.getScreenSize(activity).widthPixels * FirebaseHelper.CIRCULAR_PHOTO_RATIO) : (FirebaseHelper.getScreenSize(activity).widthPixels * widthRatio));
                    else
                        layoutParams.width = layoutParams.height = (int) (widthRatio == 0 ? (FirebaseHelper.getScreenSize(activity).heightPixels * FirebaseHelper.CIRCULAR_PHOTO_RATIO) : (FirebaseHelper.getScreenSize(activity).heightPixels * widthRatio));
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewToResize.getLayoutParams();
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        layoutParams.width = layoutParams.height = (int) (widthRatio == 0 ? (FirebaseHelper.getScreenSize(activity).widthPixels * FirebaseHelper.CIRCULAR_PHOTO_RATIO) : (FirebaseHelper.getScreenSize(activity).widthPixels * widthRatio));
                    else
                        layoutParams.width = layoutParams.height = (int) (widthRatio == 0 ? (FirebaseHelper.getScreenSize(activity).heightPixels * FirebaseHelper.CIRCULAR_PHOTO_RATIO) : (FirebaseHelper.getScreenSize(activity).heightPixels * widthRatio));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Only the max price carries the currency, so the text reads like "5 - 12 <currency>".
     */
    public static void displayPriceWithMinMax(TextView priceTextView, double minPrice, double maxPrice) {
        try {
            String minPriceFormatted = getCurrencyFormat(minPrice, false);
            String maxPriceFormatted = getCurrencyFormat(maxPrice, true);
            priceTextView.setText(String.format(minPriceFormatted + " - %s", maxPriceFormatted));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * discountApplied, when above 0, takes precedence over the meal's own discount. With
     * discountApplied 0 and a meal discount of 15 the label is "- 15 %". Any exception leaves the
     * views partly updated.
     */
    public static void displayProductPrice(Context context, Meal meal, TextView price, TextView discount, int discountApplied) {
        boolean priceHidden = meal.isPriceHidden();
        try {
            // A recycled row may have hidden the discount for its previous meal.
            discount.setVisibility(View.VISIBLE);
            // A hidden price shows " - " in place of the amount, but the discount is still shown
            // when there is one.
            if (priceHidden) {
                price.setText(" - ");
                if (discountApplied > 0 || meal.getDiscount() != null && meal.getDiscount() > 0)
                    discount.setText(String.format(Locale.getDefault(), "- %d %%", discountApplied > 0 ? discountApplied : meal.getDiscount()));
                else {
                    discount.setText(" - ");
                    // INVISIBLE rather than GONE keeps the discount's space, so the row layout
                    // does not shift between meals.
                    discount.setVisibility(View.INVISIBLE);
                }
            } else {
                price.setText(AppHelpers.getCurrencyFormat(meal.getPrice(), true));
                if (discountApplied > 0 || meal.getDiscount() != null && meal.getDiscount() > 0)
                    discount.setText(String.format(Locale.getDefault(), "- %d %%", discountApplied > 0 ? discountApplied : meal.getDiscount()));
                else {
                    discount.setText(" - ");
                    discount.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorts in place, nearest to the store first. A negative distance puts an agent after every
     * agent with a known distance, and two such agents are ordered by name, case-sensitively.
     * Distances 3.2, -1 and 0.5 end up as 0.5, 3.2, -1.
     */
    public static void sortAgentsByDistance(ArrayList<AgentProfile> agentsList) {
        try {
            Collections.sort(agentsList, new Comparator<AgentProfile>() {
                @Override
                public int compare(AgentProfile first, AgentProfile second) {
                    double firstValue = first.getDistance(ProMainActivity.storeCoordinate);
                    double secondValue = second.getDistance(ProMainActivity.storeCoordinate);

                    if (firstValue < 0 && secondValue < 0)
                        return first.getName().compareTo(second.getName());
                    else if (firstValue < 0) return 1;
                    else if (secondValue < 0) return -1;
                    else
                        return Double.compare(firstValue, secondValue);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Case-insensitive by upper-casing both names. A null name throws, and nothing here catches
     * it.
     */
    public static void sortAgentsByName(ArrayList<AgentProfile> agentsList) {
        Collections.sort(agentsList, (first, second) -> first.getName().toUpperCase().compareTo(second.getName().toUpperCase()));
    }

    /**
     * Shows at most one dialog per call, offering the first power-manager settings screen that
     * resolves on this device. Nothing is shown once skipProtectedAppCheck is true in the
     * "ProtectedApps" preferences. The context must be able to host an AlertDialog.
     */
    @SuppressLint("RestrictedApi")
    public static void startPowerSaverIntent(Context context) {
        try {
            boolean foundCorrectIntent = false;
            SharedPreferences settings = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
            boolean skipMessage = settings.getBoolean("skipProtectedAppCheck", false);
            if (!skipMessage) {
                final SharedPreferences.Editor edit = settings.edit();
                for (Intent intent : FirebaseHelper.POWERMANAGER_INTENTS) {
                    if (isCallable(context, intent)) {
                        AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                        dontShowAgain.setText(context.getString(R.string.dont_show_again));
                        // The flag is written as soon as the box is toggled, so it sticks even if
                        // the dialog is dismissed without a button.
                        dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            edit.putBoolean("skipProtectedAppCheck", isChecked);
                            edit.apply();
                        });

                        try {
                            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.protected_apps, Build.MANUFACTURER))
                                    .setMessage(context.getString(R.string.app_needs_to_be_protected, context.getString(R.string.app_name)))
                                    .setView(dontShowAgain)
                                    .setPositiveButton(context.getString(R.string.go_to_settings),
                                            (dialog, which) -> context.startActivity(intent))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create();
                            // Button colors are set in onShow because getButton returns null until
                            // the dialog has been shown.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, android.R.color.black));
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, android.R.color.black));
                                }
                            });

                            alertDialog.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // Set even when building the dialog failed, so the skip flag below is not
                        // written and the check runs again on the next call.
                        foundCorrectIntent = true;
                        break;
                    }
                }
                // No resolvable intent on this device, so the check is turned off for good.
                if (!foundCorrectIntent) {
                    edit.putBoolean("skipProtectedAppCheck", true);
                    edit.apply();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which startActivity
     * needs for an implicit intent. Any lookup error counts as not callable.
     */
    private static boolean isCallable(Context context, Intent intent) {
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The callable runs on the UI thread when Confirm is tapped. An exception from it is printed
     * and recorded, and the dialog is still dismissed.
     */
    public static void createConfirmationDialog(Activity activity, int mainTextRes, Callable<Void> callable,
                                                int negativeMsgColor, int positiveMsgColor) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = View.inflate(activity, R.layout.alert_dialog_layout, null);
        TextView messageView = dialogView.findViewById(R.id.title);
        messageView.setText(activity.getString(mainTextRes));
        TextView negativeButton = dialogView.findViewById(R.id.negative_message);
        negativeButton.setText(R.string.cancel);
        // The colors are color resource ids. Only values above 0 are applied; 0 keeps the layout's
        // default color.
        if (negativeMsgColor > 0)
            negativeButton.setTextColor(ContextCompat.getColor(activity, negativeMsgColor));
        TextView positiveButton = dialogView.findViewById(R.id.positive_message);
        positiveButton.setText(R.string.confirm);
        if (positiveMsgColor > 0)
            positiveButton.setTextColor(ContextCompat.getColor(activity, positiveMsgColor));
        dialogBuilder.setView(dialogView);
        final AlertDialog alert = dialogBuilder.create();
        positiveButton.setOnClickListener(v -> {
            try {
                callable.call();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            alert.dismiss();
        });
        negativeButton.setOnClickListener(v -> alert.dismiss());
        alert.show();
        try {
            alert.getWindow().setLayout(Double.valueOf(FirebaseHelper.getScreenSize(activity).widthPixels * 0.60).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returned unshown, so the caller must call show(). Being cancelable, the dialog can be
     * dismissed with Back.
     */
    public static ProgressDialog generateProgressDialog(Context mCtx) {
        ProgressDialog mProgressDialog = new ProgressDialog(mCtx, R.style.NewDialog);
        mProgressDialog.setMessage(mCtx.getString(R.string.loading));
        mProgressDialog.setCancelable(true);
        return mProgressDialog;
    }

    /**
     * Names in map value order, duplicates kept. A null map throws.
     */
    public static List<String> extractAgentsList(Map<String, AgentProfile> agentProfileMap) {
        List<String> agentsList = new ArrayList<>();
        for (AgentProfile agentProfile : agentProfileMap.values()) {
            agentsList.add(agentProfile.getName());
        }
        return agentsList;
    }

    /**
     * A "canceled" status only opens the cancel dialog, which takes over from there, and nothing
     * is written here. That branch also needs a non-null activity; every other status is written
     * straight to the order document.
     */
    public static void sendStatusToDatabase(ProMainActivity mActivity, OrderTicketUtils mOrderTicketUtils, Order order, String status, int elapsedRes) {
        if (status != null && status.equals("canceled") && mActivity != null) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            CancelOrderDialog alertDialog = CancelOrderDialog.newInstance(mOrderTicketUtils, order, status);
            alertDialog.show(ft, "BottomSheetDialogFragment");
        } else {
            // The timestamp is now minus ProMainActivity.lastUpdateTime. With now at 1,000,000 ms
            // and lastUpdateTime 250, updated_at is Date(999,750).
            long updatedAtValue = System.currentTimeMillis() - ProMainActivity.lastUpdateTime;
            Map<String, Object> orderStatus = new HashMap<>();
            orderStatus.put("updated_at", new Date(updatedAtValue));
            orderStatus.put("status", status);
            // "in_progress" records who started preparing, plus elapsedRes. "validated" records
            // who validated. Without a current cashier, the store id and store name stand in. Any
            // other status writes only updated_at and status.
            if (status.equals("in_progress")) {
                ActionDataPreparingOrder processedBy = new ActionDataPreparingOrder(
                        ProMainActivity.currentCashier != null ? ProMainActivity.currentCashier.getId() : ProMainActivity.storeId,
                        ProMainActivity.currentCashier != null ? ProMainActivity.currentCashier.getName() : ProMainActivity.storeProfile.getName(),
                        ProMainActivity.storeId,
                        new Date(updatedAtValue),
                        elapsedRes
                );
                orderStatus.put("processed_by", processedBy);
            } else if (status.equals("validated"))
                orderStatus.put("validated_by", new ActionData(
                        ProMainActivity.currentCashier != null ? ProMainActivity.currentCashier.getId() : ProMainActivity.storeId,
                        ProMainActivity.currentCashier != null ? ProMainActivity.currentCashier.getName() : ProMainActivity.storeProfile.getName(),
                        ProMainActivity.storeId,
                        new Date(updatedAtValue)));

            // Firestore's update() fails when the document does not exist, and that ends in the
            // failure branch below. The listener runs on the main thread, so it can touch the
            // activity.
            FirebaseFirestore.getInstance().collection("orders")
                    .document(order.getOrderId())
                    .update(orderStatus)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                // Shows a red error message for 3000 ms and logs the failure text,
                                // or "unknown" when the task has none.
                                mActivity.showTopMessage(R.string.communication_error, R.color.red_message, 3000);
                                FirebaseCrashlytics.getInstance().log("UPDATING ORDER STATUS" + (task.getException() != null && task.getException().getMessage() != null ? task.getException().getMessage() : "unknown"));
                            } else {
                                // Order update succeeded
                                if (ProMainActivity.permissions.isPosPrint()) {
                                    // Tickets are printed only after the write succeeds and only
                                    // with the POS print permission: a kitchen ticket for
                                    // "in_progress", a cashier ticket for "validated".
                                    if (status.equals("in_progress"))
                                        mOrderTicketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.KITCHEN);
                                    else if (status.equals("validated"))
                                        mOrderTicketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.CASHIER);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reads the JSON saved under key and turns it back into PrintOptions with Gson. A missing or
     * empty value gives new PrintOptions(key) instead.
     */
    public static PrintOptions getTicketLayoutSettingsFromSharedPrefsFile(SharedPreferences prefsFile, String key) {
        Gson gson = new Gson();
        String json = prefsFile.getString(key, "");
        if (TextUtils.isEmpty(json))
            return new PrintOptions(key);
        else return gson.fromJson(json, PrintOptions.class);
    }

    /**
     * Method to extract list of objects from HashMap
     *
     * @param map - hashmap which we want to extract list from
     * @return list of objects
     */
    public static ArrayList<?> extractArrayList(HashMap<String, ?> map) {
        // A null or empty map gives null, not an empty list, so callers must check for null.
        if (map != null && map.size() > 0) {
            return new ArrayList<>(map.values());
        }
        return null;
    }


}
