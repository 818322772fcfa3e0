/*
 * Settings screen with a link to delivery settings, a link to POS settings only when permissions
 * allow, and a radio choice between elapsed-time and fixed date display. The choice is stored
 * under "fixed_date" in the activity's private preferences and mirrored into the static
 * FirebaseHelper.FIXED_DATE_DISPLAY flag. That flag is reloaded from preferences each time the
 * view is created. Each radio label shows a sample of its own format.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;

import java.text.DateFormat;
import java.util.Date;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {

        return new SettingsFragment ();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        return inflater.inflate(R.layout.fragment_settings, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated ( view, savedInstanceState );
        if (getActivity()!=null)
        {
            ((ProMainActivity)getActivity() ).setBackButtonEnabled ( false );
            ((ProMainActivity)getActivity()).showProgressBar ( false );
            getActivity().setTitle(R.string.drawer_orders_settings);
        }

        // Opens delivery settings in the drawer container on the back stack, so going back returns
        // to this screen.
        view.findViewById(R.id.order_types_settings).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {

                if(getActivity()!=null)
                {
                    DeliverySettingsFragment settings = DeliverySettingsFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, settings)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }

            }
        });


        // The POS row is shown and clickable only when permissions exist and allow POS printing.
        // Otherwise the row, its click handler and its separator are hidden.
        if(ProMainActivity.permissions!=null && ProMainActivity.permissions.isPosPrint ())
        {
            view.findViewById(R.id.pos_settings).setVisibility(View.VISIBLE);
            view.findViewById(R.id.pos_settings).setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    if(getActivity() != null)
                    {
                        PosSettingsFragment settings = PosSettingsFragment.newInstance();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                .replace(R.id.drawer_container, settings)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                }
            });
        }
        else {
            view.findViewById(R.id.pos_settings).setVisibility(View.GONE);
            view.findViewById(R.id.pos_settings).setOnClickListener ( null );
            view.findViewById(R.id.pos_settings_separator).setVisibility(View.GONE);
        }

        RadioGroup dateSettingsGroup    = view.findViewById( R.id.date_settings_group);
        RadioButton elapsedDateMode     = view.findViewById( R.id.date_settings_elapsed_time );
        RadioButton fixedDateMode       = view.findViewById( R.id.date_settings_fixed);
        // getPreferences uses a file tied to this activity, so other activities do not see this
        // value unless they open that file by name.
        final SharedPreferences preferences  = getActivity().getPreferences( Context.MODE_PRIVATE);

        // Loaded before the button is checked so the static flag matches the stored value. The
        // change listener is attached afterwards, so checking here writes nothing back.
        FirebaseHelper.FIXED_DATE_DISPLAY = preferences.getBoolean ( "fixed_date", false);

        if (FirebaseHelper.FIXED_DATE_DISPLAY) {fixedDateMode.setChecked ( true );}
        else {elapsedDateMode.setChecked ( true );}

        Date now = new Date(System.currentTimeMillis ());

        // Sample label built from the plural resources, with quantities 10 and 1 choosing the form
        // and 5 and 1 as the values shown.
        elapsedDateMode.setText( getResources ().getQuantityString ( R.plurals.time_ago_minutes, 10, 5) +"\n"
                + getResources ().getQuantityString ( R.plurals.time_ago_days, 1, 1));

        // Sample times 5 minutes earlier (5*60*1000 = 300000 ms) and one day earlier
        // (24*60*60*1000 = 86400000 ms), formatted with the default locale's short and medium
        // styles.
        fixedDateMode.setText( DateFormat.getTimeInstance (DateFormat.SHORT).format (new Date (now.getTime ()-5*60*1000))+"\n"
                + DateFormat.getDateTimeInstance (DateFormat.MEDIUM,DateFormat.SHORT).format( new Date (now.getTime ()-24*60*60*1000)));

        // apply writes the preference asynchronously, while the static flag changes at once. Ids
        // other than the two radio buttons are ignored.
        dateSettingsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = preferences.edit();
                if(checkedId == R.id.date_settings_elapsed_time) {
                    editor.putBoolean("fixed_date", false);
                    editor.apply();
                    FirebaseHelper.FIXED_DATE_DISPLAY = false;
                }
                else if(checkedId == R.id.date_settings_fixed) {
                    editor.putBoolean("fixed_date", true);
                    editor.apply();
                    FirebaseHelper.FIXED_DATE_DISPLAY = true;
                }
            }
        });
    }
}
