/*
 * Lets the user choose what the kitchen and cashier tickets print. It maps two sets of checkboxes
 * and two footer text fields onto two PrintOptions objects, which are stored as JSON strings in
 * the shared preferences of ProMainActivity. onViewCreated shows a progress bar; one second later,
 * and only if the fragment is still visible, it loads both objects, pushes their values into the
 * views and only then attaches the checkbox listeners, so onCheckedChanged always has non-null
 * objects to write into. Each checkbox change is written into the matching object at once. The
 * save button copies the footer text in, serializes both objects under their preference keys, and
 * then shows a toast and leaves the screen.
 */
package app.printer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.auth.AppHelpers;
import app.auth.DebouncedClickListener;

import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

/**
 * Acts as the single OnCheckedChangeListener for every ticket checkbox and tells them apart by
 * view id in onCheckedChanged.
 */
public class TicketSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Root view stored in onViewCreated; every findViewById in the helper methods goes through it,
     * so those methods must not run before onViewCreated.
     */
    public View mView;
    /**
     * Footer text inputs, one per ticket; they are enabled only while footer printing is on for
     * that ticket.
     */
    public EditText kitchenTicketFooterField, cashierTicketFooterField;
    /**
     * Working copies of the two layouts. They are null until the delayed task calls
     * retrieveSavedParameters, are edited in place by the checkbox listeners, and are serialized
     * by saveSelectedParameters.
     */
    private PrintOptions kitchenTicketLayoutSettings, cashierTicketLayoutSettings;
    /**
     * One editor over ProMainActivity.preferences, created in onViewCreated and reused for both
     * writes in saveSelectedParameters.
     */
    private SharedPreferences.Editor editor;


    /**
     * Attaches this fragment to all 23 checkboxes, 11 for the kitchen ticket and 12 for the
     * cashier ticket. It runs after refreshViewUsingRetrievedParameters, so the setChecked calls
     * made while loading reach no listener and do not write back into the objects.
     */
    private void initializeCheckboxesCheckListeners() {
        // CHECKBOX LISTENERS (FOR KITCHEN TICKET)
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_logo)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_storeName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_deliveryAgentName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_cashierName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_serverName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_bartenderName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_phone)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_fcbPage)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_productsPrices)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_totalPrice)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.kitchen_ticket_footer)).setOnCheckedChangeListener(this);

        //CHECKBOX LISTENERS (FOR CASHIER TICKET)
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_logo)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_storeName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_deliveryAgentName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_cashierName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_serverName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_bartenderName)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_phone)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_fcbPage)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_productsPrices)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_totalPrice)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_qrCode)).setOnCheckedChangeListener(this);
        ((CheckBox) mView.findViewById(R.id.cashier_ticket_footer)).setOnCheckedChangeListener(this);

        // The QR code box is switched to enabled only when the loyalty permission is set;
        // otherwise it keeps the enabled state from the layout.
        if (ProMainActivity.permissions.isLoyalty()) ((CheckBox) mView.findViewById(R.id.cashier_ticket_qrCode)).setEnabled(true);
        // Hides the progress bar shown in onViewCreated; a failed cast or a missing activity is
        // swallowed and the bar is left as it is.
        try {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the fragment with no arguments; all its state comes later from shared preferences.
     */
    public static TicketSettingsFragment newInstance() {
        return new TicketSettingsFragment();
    }

    /**
     * Each block is skipped while its settings are null, leaving those checkboxes in their layout
     * defaults. After retrieveSavedParameters neither is null.
     */
    private void refreshViewUsingRetrievedParameters() {
        // kitchen
        if (kitchenTicketLayoutSettings != null) {
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_logo)).setChecked(kitchenTicketLayoutSettings.isPrintLogoEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_storeName)).setChecked(kitchenTicketLayoutSettings.isPrintStoreNameEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_deliveryAgentName)).setChecked(kitchenTicketLayoutSettings.isPrintDeliveryAgentName());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_cashierName)).setChecked(kitchenTicketLayoutSettings.isPrintCashierName());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_serverName)).setChecked(kitchenTicketLayoutSettings.isPrintWaiterName());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_bartenderName)).setChecked(kitchenTicketLayoutSettings.isPrintBartenderName());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_phone)).setChecked(kitchenTicketLayoutSettings.isPrintStorePhoneEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_fcbPage)).setChecked(kitchenTicketLayoutSettings.isPrintFacebookPageUrlEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_productsPrices)).setChecked(kitchenTicketLayoutSettings.isPrintProductsPricesEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_totalPrice)).setChecked(kitchenTicketLayoutSettings.isPrintTotalPriceEnabled());
            ((CheckBox) mView.findViewById(R.id.kitchen_ticket_footer)).setChecked(kitchenTicketLayoutSettings.isPrintFooterEnabled());
            // A null footer text leaves the field empty, since a TextView shows null as empty
            // text.
            kitchenTicketFooterField.setText(kitchenTicketLayoutSettings.getCustomFooterText());
            // Keeps the same rule as onCheckedChanged: the field is editable only while footer
            // printing is on.
            kitchenTicketFooterField.setEnabled(kitchenTicketLayoutSettings.isPrintFooterEnabled());
        }
        // cashier
        if (cashierTicketLayoutSettings != null) {
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_logo)).setChecked(cashierTicketLayoutSettings.isPrintLogoEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_storeName)).setChecked(cashierTicketLayoutSettings.isPrintStoreNameEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_deliveryAgentName)).setChecked(cashierTicketLayoutSettings.isPrintDeliveryAgentName());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_cashierName)).setChecked(cashierTicketLayoutSettings.isPrintCashierName());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_serverName)).setChecked(cashierTicketLayoutSettings.isPrintWaiterName());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_bartenderName)).setChecked(cashierTicketLayoutSettings.isPrintBartenderName());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_phone)).setChecked(cashierTicketLayoutSettings.isPrintStorePhoneEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_fcbPage)).setChecked(cashierTicketLayoutSettings.isPrintFacebookPageUrlEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_productsPrices)).setChecked(cashierTicketLayoutSettings.isPrintProductsPricesEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_totalPrice)).setChecked(cashierTicketLayoutSettings.isPrintTotalPriceEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_qrCode)).setChecked(cashierTicketLayoutSettings.isPrintQRCodeEnabled());
            ((CheckBox) mView.findViewById(R.id.cashier_ticket_footer)).setChecked(cashierTicketLayoutSettings.isPrintFooterEnabled());
            cashierTicketFooterField.setText(cashierTicketLayoutSettings.getCustomFooterText());
            cashierTicketFooterField.setEnabled(cashierTicketLayoutSettings.isPrintFooterEnabled());
        }
    }

    /**
     * Reads both layouts from the same two keys that saveSelectedParameters writes, so a saved
     * layout comes back under the key it was stored with.
     */
    private void retrieveSavedParameters() {
        kitchenTicketLayoutSettings = AppHelpers.getTicketLayoutSettingsFromSharedPrefsFile(ProMainActivity.preferences, "kitchen_ticket_layout_settings");
        cashierTicketLayoutSettings = AppHelpers.getTicketLayoutSettingsFromSharedPrefsFile(ProMainActivity.preferences, "cashier_ticket_layout_settings");
        // A stored layout that reads as null gets the defaults, as a missing one does, since the
        // checkbox listeners write into both objects.
        if (kitchenTicketLayoutSettings == null) kitchenTicketLayoutSettings = new PrintOptions("kitchen_ticket_layout_settings");
        if (cashierTicketLayoutSettings == null) cashierTicketLayoutSettings = new PrintOptions("cashier_ticket_layout_settings");
    }

    /**
     * Writes both layouts and, when at least one commit succeeds, shows a toast and leaves the
     * screen. If the delayed load has not run yet, both objects are still null, both blocks are
     * skipped, both results stay false and the tap has no visible effect.
     */
    private void saveSelectedParameters() {
        String parameters;
        // Both start false, so a skipped block counts as not saved.
        boolean kitchenParametersSaveResult = false,
                cashierParametersSaveResult = false;
        Gson gson = new Gson();
        // kitchen ticket layout parameters
        if (kitchenTicketLayoutSettings != null) {
            // Footer text is kept only while footer printing is on and the field is not empty. For
            // example, with the footer box unchecked and some text typed, null is stored, so the
            // field comes back empty on the next load. Text made only of spaces still counts as
            // not empty.
            if (kitchenTicketLayoutSettings.isPrintFooterEnabled() && !TextUtils.isEmpty(kitchenTicketFooterField.getText())) {
                kitchenTicketLayoutSettings.setCustomFooterText(kitchenTicketFooterField.getText().toString());
            } else {
                kitchenTicketLayoutSettings.setCustomFooterText(null);
            }
            // A null or empty printer id falls back to the preference key itself.
            if (TextUtils.isEmpty(kitchenTicketLayoutSettings.getPrinterId())) kitchenTicketLayoutSettings.setPrinterId("kitchen_ticket_layout_settings");
            parameters = gson.toJson(kitchenTicketLayoutSettings);
            editor.putString("kitchen_ticket_layout_settings", parameters);
            // commit writes synchronously and returns whether the write succeeded; the cashier
            // block below reuses this same editor for a second commit.
            kitchenParametersSaveResult = editor.commit();
        }
        // cashier ticket layout parameters
        if (cashierTicketLayoutSettings != null) {
            if (cashierTicketLayoutSettings.isPrintFooterEnabled() && !TextUtils.isEmpty(cashierTicketFooterField.getText())) {
                cashierTicketLayoutSettings.setCustomFooterText(cashierTicketFooterField.getText().toString());
            } else {
                cashierTicketLayoutSettings.setCustomFooterText(null);
            }
            // Same fallback as for the kitchen ticket, using the cashier key.
            if (TextUtils.isEmpty(cashierTicketLayoutSettings.getPrinterId())) cashierTicketLayoutSettings.setPrinterId("cashier_ticket_layout_settings");
            parameters = gson.toJson(cashierTicketLayoutSettings);
            editor.putString("cashier_ticket_layout_settings", parameters);
            cashierParametersSaveResult = editor.commit();
        }
        // Either success is enough: if the kitchen write succeeds and the cashier write fails, the
        // toast still shows and the screen still closes.
        if (kitchenParametersSaveResult || cashierParametersSaveResult) {
            AppHelpers.showToast(getActivity(), R.string.tickets_settings_saved);
            // The pop is posted so it runs after the current click handling ends, and it is
            // skipped if the fragment is no longer visible by then.
            new Handler().post(() -> {
                if (this.isVisible()) Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case sets one flag on the kitchen or cashier object; ids not listed here have no
        // effect. Only the two footer cases also change a view, enabling or disabling the matching
        // text field.
        switch (buttonView.getId()) {
            // kitchen layout checkbox listeners
            case R.id.kitchen_ticket_logo:
                kitchenTicketLayoutSettings.setPrintLogoEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_storeName:
                kitchenTicketLayoutSettings.setPrintStoreNameEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_deliveryAgentName:
                kitchenTicketLayoutSettings.setPrintDeliveryAgentName(isChecked);
                break;
            case R.id.kitchen_ticket_cashierName:
                kitchenTicketLayoutSettings.setPrintCashierName(isChecked);
                break;
            case R.id.kitchen_ticket_serverName:
                kitchenTicketLayoutSettings.setPrintWaiterName(isChecked);
                break;
            case R.id.kitchen_ticket_bartenderName:
                kitchenTicketLayoutSettings.setPrintBartenderName(isChecked);
                break;
            case R.id.kitchen_ticket_phone:
                kitchenTicketLayoutSettings.setPrintStorePhoneEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_fcbPage:
                kitchenTicketLayoutSettings.setPrintFacebookPageUrlEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_productsPrices:
                kitchenTicketLayoutSettings.setPrintProductsPricesEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_totalPrice:
                kitchenTicketLayoutSettings.setPrintTotalPriceEnabled(isChecked);
                break;
            case R.id.kitchen_ticket_footer:
                // Sets the flag that saveSelectedParameters checks before it takes the footer
                // text.
                kitchenTicketLayoutSettings.setPrintFooterEnabled(isChecked);
                kitchenTicketFooterField.setEnabled(isChecked);
                break;
            // cashier layout checkbox listeners
            case R.id.cashier_ticket_logo:
                cashierTicketLayoutSettings.setPrintLogoEnabled(isChecked);
                break;
            case R.id.cashier_ticket_storeName:
                cashierTicketLayoutSettings.setPrintStoreNameEnabled(isChecked);
                break;
            case R.id.cashier_ticket_deliveryAgentName:
                cashierTicketLayoutSettings.setPrintDeliveryAgentName(isChecked);
                break;
            case R.id.cashier_ticket_cashierName:
                cashierTicketLayoutSettings.setPrintCashierName(isChecked);
                break;
            case R.id.cashier_ticket_serverName:
                cashierTicketLayoutSettings.setPrintWaiterName(isChecked);
                break;
            case R.id.cashier_ticket_bartenderName:
                cashierTicketLayoutSettings.setPrintBartenderName(isChecked);
                break;
            case R.id.cashier_ticket_phone:
                cashierTicketLayoutSettings.setPrintStorePhoneEnabled(isChecked);
                break;
            case R.id.cashier_ticket_fcbPage:
                cashierTicketLayoutSettings.setPrintFacebookPageUrlEnabled(isChecked);
                break;
            case R.id.cashier_ticket_productsPrices:
                cashierTicketLayoutSettings.setPrintProductsPricesEnabled(isChecked);
                break;
            case R.id.cashier_ticket_totalPrice:
                cashierTicketLayoutSettings.setPrintTotalPriceEnabled(isChecked);
                break;
            case R.id.cashier_ticket_qrCode:
                cashierTicketLayoutSettings.setPrintQRCodeEnabled(isChecked);
                break;
            case R.id.cashier_ticket_footer:
                cashierTicketLayoutSettings.setPrintFooterEnabled(isChecked);
                cashierTicketFooterField.setEnabled(isChecked);
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tickets_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // requireNonNull throws when the fragment has no activity; that error, or a resource
            // error, is reported to Crashlytics instead of crashing.
            Objects.requireNonNull(getActivity()).setTitle(getResources().getString(R.string.tickets));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        mView = view;
        kitchenTicketFooterField = mView.findViewById(R.id.kitchen_ticket_footer_field);
        cashierTicketFooterField = mView.findViewById(R.id.cashier_ticket_footer_field);
        // The shared preferences are a static on ProMainActivity and are initialized here if still
        // null, because the editor below needs them.
        if (ProMainActivity.preferences == null) ProMainActivity.initPreferences(getContext());
        editor = ProMainActivity.preferences.edit();
        try {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        } catch (Exception e) {
        }
        // The handler uses the looper of the current (main) thread. After 1000 ms the load runs
        // only if the fragment is still visible, and the three calls must stay in this order:
        // load, which guarantees non-null objects, then fill the views, then attach the listeners.
        new Handler().postDelayed(() -> {
            if (this.isVisible()) {
                retrieveSavedParameters();
                refreshViewUsingRetrievedParameters();
                initializeCheckboxesCheckListeners();
            }
        }, 1000);
        // The save button is wired at once, independent of the delayed load, so a tap before the
        // load finishes saves nothing.
        mView.findViewById(R.id.tickets_settings_saveBtn).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                saveSelectedParameters();
            }
        });
    }
}
