/*
 * Reports menu with two buttons. The X report button prints through ServiceReportsUtils. The Z
 * report button opens ReportsListFragment in the drawer container and adds it to the back stack,
 * so going back returns here. onViewCreated turns the back button off, hides the progress bar,
 * sets the title and routes both buttons to onClick.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.ServiceReportsUtils;

public class ReportsMenuFragment extends Fragment
        implements View.OnClickListener {

    public static ReportsMenuFragment newInstance() {
        return new ReportsMenuFragment ();
    }


    @Override
    public void onClick(View view) {

        // Views other than the two report buttons are ignored.
        switch (view.getId()) {

            case R.id.x_report_btn:
                if (getActivity()!=null)new ServiceReportsUtils ( getActivity ()).printXReport();
                break;

            case R.id.z_report_btn:
                if (getActivity()!=null)
                {
                    ReportsListFragment reportsList = new ReportsListFragment();

                    // commitAllowingStateLoss commits even after the activity has saved its state,
                    // but then the transaction can be lost if that state is restored.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, reportsList)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated ( view, savedInstanceState );
        if (getActivity()!=null)
        {
            ((ProMainActivity)getActivity() ).setBackButtonEnabled ( false );
            ((ProMainActivity)getActivity()).showProgressBar ( false );
        }
        // Throws if the fragment is no longer attached to an activity.
        Objects.requireNonNull(getActivity()).setTitle(R.string.drawer_reports);
        view.findViewById(R.id.x_report_btn).setOnClickListener(this);
        view.findViewById(R.id.z_report_btn).setOnClickListener(this);
    }
}
