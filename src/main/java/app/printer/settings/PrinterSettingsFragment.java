/*
 * Shows a settings screen for two network receipt printers, kitchen and cashier, each with an IP
 * address field and an Epson series spinner. IPs are checked as they are typed, saved values are
 * loaded from the shared preferences at ProMainActivity.preferences, and the save button writes
 * valid entries back. A test button builds a ReceiptPrinter for its IP in onClick, makes sure a
 * store logo bitmap is cached in ProMainActivity.storeLogoBitmap (through Glide, or the app icon
 * as a fallback), and runs PrintTestTask, which connects and sends a test receipt. The printer
 * reports back through onPtrReceive. Both test buttons stay disabled from the start of a test
 * until that callback, a failed task or a cancelled task enables them again.
 */
package app.printer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.auth.TextChangeListener;

import java.util.Map;
import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.StoreProfile;

/**
 * The fragment is its own click listener for both test buttons and the save button, and its own
 * Epson ReceiveListener, so onPtrReceive handles the end of every test started here.
 */
public class PrinterSettingsFragment extends Fragment implements View.OnClickListener, ReceiveListener {
    public Button kitchenPrintBtn;
    public Button cashierPrintBtn;
    public Spinner kitchenPrinterSpinner;
    public Spinner cashierPrinterSpinner;
    /**
     * Replaced on each test click and then shared by PrintTestTask and onPtrReceive. Both
     * therefore act on the printer of the most recent click.
     */
    private ReceiptPrinter mOrderPrintUtils = null;
    /**
     * These flags are set only by the text listeners and start as false, so a field whose text
     * never changes counts as valid.
     */
    private boolean isWrongKitchenIp;
    private boolean isWrongCashierIp;
    public TextInputLayout kitchenPrinterIpAddressInput;
    public TextInputLayout cashierPrinterIpAddressInput;
    /**
     * Keeps the latest test task so that a new test or a lifecycle exit can cancel it.
     */
    private PrintTestTask printThread;

    public static PrinterSettingsFragment newInstance() {
        return new PrinterSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printers_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity can be null here, so the title is set in a try block and any failure is only
        // recorded.
        try {
            Objects.requireNonNull(getActivity()).setTitle(getResources().getString(R.string.printers));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        kitchenPrintBtn = view.findViewById(R.id.kitchen_printer_test);
        kitchenPrintBtn.setOnClickListener(this);
        cashierPrintBtn = view.findViewById(R.id.cashier_printer_test);
        cashierPrintBtn.setOnClickListener(this);
        kitchenPrinterIpAddressInput = view.findViewById(R.id.kitchen_printer_ip_input);
        cashierPrinterIpAddressInput = view.findViewById(R.id.cashier_printer_ip_input);
        try {
            // The listeners are attached before checkExistingPrintersSettings runs, so the saved
            // IPs it fills in also go through wrongIPAddress and set the flags.
            Objects.requireNonNull(kitchenPrinterIpAddressInput.getEditText()).addTextChangedListener(new TextChangeListener() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    isWrongKitchenIp = wrongIPAddress(kitchenPrinterIpAddressInput, cs.toString());
                }
            });
            Objects.requireNonNull(cashierPrinterIpAddressInput.getEditText()).addTextChangedListener(new TextChangeListener() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    isWrongCashierIp = wrongIPAddress(cashierPrinterIpAddressInput, cs.toString());
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        kitchenPrinterSpinner = view.findViewById(R.id.spnModel_kitchenBtn);
        createEpsonPrintersModelSelection(getContext(), kitchenPrinterSpinner);
        cashierPrinterSpinner = view.findViewById(R.id.spnModel_cashierBtn);
        createEpsonPrintersModelSelection(getContext(), cashierPrinterSpinner);
        View saveBtn = view.findViewById(R.id.printers_settings_saveBtn);
        saveBtn.setOnClickListener(this);
        // The shared preferences are created on demand, because both loading and saving read this
        // static field.
        if (ProMainActivity.preferences == null)
            ProMainActivity.initPreferences(getContext());
        // This runs after both spinners have adapters, so selectSeries has items to search.
        checkExistingPrintersSettings();
    }

    @SuppressWarnings("unchecked")
    private void checkExistingPrintersSettings() {
        SharedPreferences preferences = ProMainActivity.preferences;
        if (preferences != null) {
            try {
                // Every saved value is read from one map. A key stored with an unexpected type
                // makes its cast throw, the exception is recorded, and the remaining keys are not
                // loaded.
                Map<String, Object> prefsMap = (Map<String, Object>) preferences.getAll();
                if (prefsMap.containsKey("kitchen_printer_ip")) {
                    String printerIp = (String) prefsMap.get("kitchen_printer_ip");
                    if (!TextUtils.isEmpty(printerIp))
                        Objects.requireNonNull(kitchenPrinterIpAddressInput.getEditText()).setText(printerIp);
                }
                if (prefsMap.containsKey("kitchen_printer_series")) {
                    // The series is saved with putInt, so it comes back as an Integer and unboxes
                    // into the constant that selectSeries looks for.
                    if (prefsMap.get("kitchen_printer_series") != null)
                        selectSeries(kitchenPrinterSpinner, (Integer) Objects.requireNonNull(prefsMap.get("kitchen_printer_series")));
                }
                if (prefsMap.containsKey("cashier_printer_ip")) {
                    String printerIp = (String) prefsMap.get("cashier_printer_ip");
                    if (!TextUtils.isEmpty(printerIp))
                        Objects.requireNonNull(cashierPrinterIpAddressInput.getEditText()).setText(printerIp);
                }
                if (prefsMap.containsKey("cashier_printer_series")) {
                    if (prefsMap.get("cashier_printer_series") != null)
                        selectSeries(cashierPrinterSpinner, (Integer) Objects.requireNonNull(prefsMap.get("cashier_printer_series")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // The saved value is a model constant, not a spinner position (see TM_M30II below)
    private void selectSeries(Spinner spinner, int modelConstant) {
        // Scans every position and selects the one whose constant matches. When no item matches,
        // the selection stays at position 0, set when the spinner was filled. For example, a saved
        // 22 selects position 21.
        for (int i = 0; i < spinner.getCount(); i++)
            if (((PrinterSeriesItem) spinner.getItemAtPosition(i)).getModelConstant() == modelConstant) spinner.setSelection(i);
    }

    // Fills the spinner with the supported Epson printer series and their model constants
    private void createEpsonPrintersModelSelection(Context context, Spinner spinner) {
        // Without a context, nothing is added and the spinner is left without an adapter.
        if (context != null) {
            ArrayAdapter<PrinterSeriesItem> adapter = new ArrayAdapter<>(context, R.layout.spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_m10), 0));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_m30), 1));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_p20), 2));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_p60), 3));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_p60ii), 4));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_p80), 5));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t20), 6));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t60), 7));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t70), 8));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t81), 9));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t82), 10));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t83), 11));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t88), 12));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t90), 13));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_t90kp), 14));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_u220), 15));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_u330), 16));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_l90), 17));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_h6000), 18));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_T83III), 19));
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_T100), 20));
            // Constant 21 is skipped, so from this item on the position no longer equals the
            // constant. Positions 0 to 20 hold constants 0 to 20, and position 21 holds 22.
            adapter.add(new PrinterSeriesItem(getString(R.string.printerseries_TM_M30II), 22));

            spinner.setAdapter(adapter);
            // A new spinner starts at the first series until selectSeries picks a saved one.
            spinner.setSelection(0);
        }
    }

    /**
     * The buttons and messages belong to the UI, so the work is moved to the UI thread with
     * runOnUiThread.
     */
    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        // With no activity attached, the printer is only disconnected; the buttons went with the
        // view.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        // The printer is disconnected before the buttons are enabled, so a new
                        // test can start only after this one has released its connection.
                        mOrderPrintUtils.disconnectPrinter();
                        cashierPrintBtn.setEnabled(true);
                        kitchenPrintBtn.setEnabled(true);
                        // A hidden fragment returns after the disconnect and the buttons, before
                        // any message.
                        if (!isVisible()) return;

                        try {
                            // A success message is shown for 3000 ms. Any other code is passed to
                            // displayPrinterErrorMessage together with the printer status.
                            if (code == Epos2CallbackCode.CODE_SUCCESS) {
                                ((ProMainActivity) Objects.requireNonNull(getActivity())).
                                        showTopMessage(R.string.printing_success, R.color.green_message, 3000);
                            } else {
                                mOrderPrintUtils.displayPrinterErrorMessage(getActivity(), code, status);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } catch (Exception e) {
                        // If the disconnect or anything before the message throws, the buttons are
                        // enabled here so that the screen is not left blocked.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        cashierPrintBtn.setEnabled(true);
                        kitchenPrintBtn.setEnabled(true);
                    }
                }
            });
        else mOrderPrintUtils.disconnectPrinter();
    }

    private void createPrintThread(Button printBtn, int selectedPrinterSeries) {
        // Only one test may run at a time, so both buttons stay disabled until onPtrReceive, a
        // failed onPostExecute or onCancelled enables them again.
        cashierPrintBtn.setEnabled(false);
        kitchenPrintBtn.setEnabled(false);

        // The earlier task is cancelled before its reference is replaced, so only the newest task
        // remains tracked.
        if (printThread != null) {
            AppHelpers.cancelAsyncTask(printThread);
        }
        // The fragment is passed in as the ReceiveListener that the printer reports to.
        printThread = new PrintTestTask(this, printBtn, selectedPrinterSeries);
        printThread.execute();
    }

    @Override
    public void onClick(View v) {
        Button printBtn = null;
        // The value -1 means no series was chosen. Together with a null printBtn, it stops a test
        // from running for the save button and for any other view.
        int selectedPrinterSeries = -1;
        switch (v.getId()) {
            case R.id.kitchen_printer_test:
                printBtn = kitchenPrintBtn;
                mOrderPrintUtils = new ReceiptPrinter(getContext(), AppHelpers.getTextFromInputLayout(kitchenPrinterIpAddressInput));
                selectedPrinterSeries = ((PrinterSeriesItem) kitchenPrinterSpinner.getSelectedItem()).getModelConstant();
                break;
            case R.id.cashier_printer_test:
                printBtn = cashierPrintBtn;
                mOrderPrintUtils = new ReceiptPrinter(getContext(), AppHelpers.getTextFromInputLayout(cashierPrinterIpAddressInput));
                selectedPrinterSeries = ((PrinterSeriesItem) cashierPrinterSpinner.getSelectedItem()).getModelConstant();
                break;
            case R.id.printers_settings_saveBtn:
                // Saving goes ahead when at least one IP is valid. savePrintersSettings then
                // writes only the printer whose flag is false.
                if (!isWrongKitchenIp || !isWrongCashierIp) {
                    savePrintersSettings();
                }
                break;
            default:
                // Any other view replaces the printer helper with one built without an address,
                // and no test runs.
                mOrderPrintUtils = new ReceiptPrinter(getContext(), null);
                break;
        }
        if (printBtn != null && selectedPrinterSeries > -1) {
            // The logo is fetched only while the static cache is empty. Later tests reuse the
            // cached bitmap and go straight to the task.
            if (ProMainActivity.storeLogoBitmap == null) {
                downloadStoreLogoAndCreateBitmap(printBtn, selectedPrinterSeries);
            } else {
                createPrintThread(printBtn, selectedPrinterSeries);
            }
        }
    }

    @SuppressLint("CheckResult")
    private void downloadStoreLogoAndCreateBitmap(final Button printBtn, final int selectedPrinterSeries) {
        StoreProfile storeProfile = ProMainActivity.storeProfile;
        if (storeProfile != null && storeProfile.getLogo() != null) {
            try {
                // The bitmap is decoded as ARGB_8888 and hardware bitmaps are not allowed, so the
                // pixels stay readable in ordinary memory when the receipt is built. Disk caching
                // is off, so each fetch reloads the current logo URL.
                RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.user_photo);
                Glide.with(Objects.requireNonNull(getContext()))
                        .asBitmap().
                        apply(options)
                        .load(ProMainActivity.storeProfile.getLogo().getUrl())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // GlideException may be null, so a plain Exception is recorded in
                                // its place.
                                FirebaseCrashlytics.getInstance().recordException(e != null ? e : new Exception());
                                if (getActivity() != null) {
                                    Resources resources = getActivity().getResources();
                                    ProMainActivity.storeLogoBitmap = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
                                }
                                createPrintThread(printBtn, selectedPrinterSeries);
                                // Returning false lets Glide continue its usual failure handling
                                // after the fallback and the test have been started.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                ProMainActivity.storeLogoBitmap = resource;
                                createPrintThread(printBtn, selectedPrinterSeries);
                                // Returning true tells Glide the result has been handled here. The
                                // bitmap is cached first so that the task can read it.
                                return true;
                            }
                        }).submit();

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                if (getActivity() != null) {
                    Resources resources = getActivity().getResources();
                    ProMainActivity.storeLogoBitmap = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
                }
                // If building the request throws, the app icon is used and the test still starts.
                createPrintThread(printBtn, selectedPrinterSeries);
            }
        } else {
            // A store profile with no logo uses the app icon directly.
            if (getActivity() != null) {
                Resources resources = getActivity().getResources();
                ProMainActivity.storeLogoBitmap = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
            }
            try {
                createPrintThread(printBtn, selectedPrinterSeries);
            } catch (final Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void savePrintersSettings() {
        try {
            // Assumes the preferences are already initialized, as onViewCreated makes sure. If
            // they are null, the catch shows the failure toast.
            SharedPreferences.Editor editor = ProMainActivity.preferences.edit();

            if (isWrongKitchenIp) {
                // For an invalid field, the error display is turned off and its saved IP and
                // series are left unchanged.
                kitchenPrinterIpAddressInput.setErrorEnabled(false);
            } else {
                editor.putString("kitchen_printer_ip", AppHelpers.getTextFromInputLayout(kitchenPrinterIpAddressInput));
                editor.putInt("kitchen_printer_series", ((PrinterSeriesItem) kitchenPrinterSpinner.getSelectedItem()).getModelConstant());
            }
            if (isWrongCashierIp) {
                cashierPrinterIpAddressInput.setErrorEnabled(false);
            } else {
                editor.putString("cashier_printer_ip", AppHelpers.getTextFromInputLayout(cashierPrinterIpAddressInput));
                editor.putInt("cashier_printer_series", ((PrinterSeriesItem) cashierPrinterSpinner.getSelectedItem()).getModelConstant());
            }
            // commit writes synchronously and returns whether the write succeeded, and that result
            // picks the toast.
            boolean isSaved = editor.commit();

            if (isSaved) {
                AppHelpers.showToast(getActivity(), R.string.printers_settings_saved);
                // Leaving the screen is posted for later and happens only while the fragment is
                // still visible.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible())
                            Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
                    }
                });
            } else {
                AppHelpers.showToast(getActivity(), R.string.printers_settings_save_failed);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppHelpers.showToast(getActivity(), R.string.printers_settings_save_failed);
        }
    }

    private boolean wrongIPAddress(TextInputLayout inputLayout, String printerIP) {
        if (TextUtils.isEmpty(printerIP)) {
            inputLayout.setError(getResources().getString(R.string.forget_ip_address));
            inputLayout.setErrorEnabled(true);
            return true;
        }
        boolean valid = Patterns.IP_ADDRESS
                .matcher(printerIP)
                .matches();
        if (valid) {
            inputLayout.setErrorEnabled(false);
            return false;
        } else {
            inputLayout.setError(getResources().getString(R.string.wrong_ip_address));
            inputLayout.setErrorEnabled(true);
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The test is cancelled on pause, detach and view destruction, so no task outlives the
        // screen that started it.
        AppHelpers.cancelAsyncTask(printThread);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppHelpers.cancelAsyncTask(printThread);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppHelpers.cancelAsyncTask(printThread);
    }

    @SuppressLint("StaticFieldLeak")
    public class PrintTestTask extends AsyncTask<String, Void, Boolean> {
        public ReceiveListener receiveListener;
        public Button printBtn;
        public int selectedPrinterSeries;

        /**
         * receiveListener is the fragment, so the printer's result arrives in onPtrReceive.
         */
        private PrintTestTask(ReceiveListener receiveListener, Button printBtn, int selectedPrinterSeries) {
            this.receiveListener = receiveListener;
            this.printBtn = printBtn;
            this.selectedPrinterSeries = selectedPrinterSeries;
        }

        @Override
        public void onPreExecute() {
            // Showing the progress bar needs a ProMainActivity. Without one, the exception is
            // ignored and the test still runs.
            try {
                ((ProMainActivity) getActivity()).showProgressBar(true);
            } catch (Exception e) {
            }
        }

        @Override
        public Boolean doInBackground(String... params) {
            boolean success = false;
            try {
                // Both fields are reset to -1 before each run, so values left by an earlier
                // attempt are not reported for this one.
                mOrderPrintUtils.exceptionCode = -1;
                mOrderPrintUtils.exceptionStringId = -1;
                // initializeObjectFailed returns true on failure, and that ends the test as
                // unsuccessful.
                if (mOrderPrintUtils.initializeObjectFailed(receiveListener, selectedPrinterSeries))
                    return false;
                // retry the connection once after a short pause
                if (!mOrderPrintUtils.connectPrinter()) {
                    // The pause is 100 ms, and after a second failed connect the test gives up.
                    Thread.sleep(100);
                    if (!mOrderPrintUtils.connectPrinter())
                        return false;
                }
                if (!mOrderPrintUtils.createTestReceipt(ProMainActivity.storeLogoBitmap))
                    return false;
                // A successful printData only means the receipt was sent. The final result arrives
                // later in onPtrReceive, which is why the buttons stay disabled on success.
                if (!mOrderPrintUtils.printData())
                    return false;
                success = true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // An exception leaves success false, so onPostExecute takes the failure path.
            return success;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // The progress bar is hidden whatever the outcome, and any missing or wrong activity
            // is ignored.
            try {
                ((ProMainActivity) getActivity()).showProgressBar(false);
            } catch (Exception e) {
            }
            if (!success) {
                try {
                    // This path frees the buttons, because no printer callback will come. -1 with
                    // no status selects the generic failure message; it throws when printData has
                    // already shown the printer's own, so the buttons are freed first.
                    cashierPrintBtn.setEnabled(true);
                    kitchenPrintBtn.setEnabled(true);
                    mOrderPrintUtils.displayPrinterErrorMessage(getActivity(), -1, null);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        @Override
        public void onCancelled() {
            // A test cancelled by onPause and the other lifecycle exits gets no onPostExecute, so
            // the indicator and the buttons are released here, ready for a new test on resume.
            try {
                ((ProMainActivity) getActivity()).showProgressBar(false);
            } catch (Exception e) {
            }
            cashierPrintBtn.setEnabled(true);
            kitchenPrintBtn.setEnabled(true);
        }

    }
}
