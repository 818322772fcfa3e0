/*
 * Settings hub with two rows that open the printer settings and the ticket settings screens. On
 * creation it sets the activity title and enables the back button. Each click posts to a
 * main-thread Handler and, if this fragment is still visible when the post runs, replaces
 * drawer_container with the chosen screen using slide animations and adds the change to the back
 * stack, so back returns here.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.printer.settings.PrinterSettingsFragment;
import app.printer.settings.TicketSettingsFragment;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

public class PosSettingsFragment extends Fragment {

    public static PosSettingsFragment newInstance() {
        return new PosSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pos_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title and back button are set only when attached, with the activity cast to
        // ProMainActivity.
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.pos_settings));

            ((ProMainActivity) getActivity()).setBackButtonEnabled(true);
        }

        final View printersSettingsView = view.findViewById(R.id.printers_settings);
        printersSettingsView.setOnClickListener(new View.OnClickListener() {
            // The visibility check runs when the posted task executes, so a fragment no longer
            // visible by then opens nothing.
            private void openPrinterSettings() {
                if (isVisible()) {
                    final PrinterSettingsFragment printerSettingsFragment = PrinterSettingsFragment.newInstance();

                    // commitAllowingStateLoss lets the transaction commit even after the
                    // activity's state has been saved, in which case the change may not be
                    // restored.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, printerSettingsFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                }
            }

            @Override
            public void onClick(View clickedView) {
                // The transaction is deferred to a later pass of the main looper rather than run
                // inside the click callback.
                if (getActivity() != null)
                    new Handler().post(() -> openPrinterSettings());

            }
        });

        final View ticketsSettingsView = view.findViewById(R.id.tickets_settings);
        ticketsSettingsView.setOnClickListener(new View.OnClickListener() {
            // Same steps as openPrinterSettings, opening TicketSettingsFragment instead.
            private void openTicketsSettings() {
                if (isVisible()) {
                    final TicketSettingsFragment ticketSettingsFragment = TicketSettingsFragment.newInstance();

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, ticketSettingsFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                }
            }

            @Override
            public void onClick(View clickedView) {
                if (getActivity() != null)
                    new Handler().post(() -> openTicketsSettings());

            }
        });

    }




}
