/*
 * Shows a delivery agent's profile in one of two modes, chosen from the fragment arguments. Given
 * an agent id, it reads the profile and parameters from the static maps
 * ProMainActivity.agentProfiles and agentParams. It then lets the user toggle the active switch
 * and pick a vehicle, and the save button writes the parameters to the database under
 * delivery_agents_params. Given a whole AgentProfile, it shows only the name, photo and call
 * button and hides the parameter controls. onViewCreated picks the mode and registers this
 * fragment with the activity, after which onResume and every agent-map update refill the screen.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.DecodeFormat;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikhaellopez.circularimageview.CircularImageView;

import app.auth.AppHelpers;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;
import app.cart.model.DriverProfile;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.AgentsProfilesUpdateListener;

/**
 * Fragment allowing to view and modify delivery agent parameters,
 * or only view the agent profile.
 */

public class AgentProfileFragment
        extends Fragment
        implements AgentsProfilesUpdateListener {

    /**
     * Set only in profile mode; when it is present, onResume goes to populateFromProfile.
     */
    public AgentProfile agentProfile;

    /**
     * The parameters object that the switch and save handlers edit and that uploadParams writes;
     * used in map mode only.
     */
    public DriverProfile agentStatus;
    public String agentId;

    public View rootView;
    /**
     * Built on the first tap of the call button and reused for later taps.
     */
    public AlertDialog callDialog;

    public AgentProfileFragment() {}

    /**
     * Creates fragment instance.
     *
     * @param agentProfile Profile model of the agent to display
     * @return Fragment instance
     */
    public static AgentProfileFragment newInstance(AgentProfile agentProfile) {

        // Profile mode: the whole profile is stored under agent_profile.
        AgentProfileFragment agentProfileFragment = new AgentProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("agent_profile", agentProfile);
        agentProfileFragment.setArguments(args);

        return agentProfileFragment;
    }

    public static AgentProfileFragment newInstanceById(String agentId) {

        // Map mode: only the id is stored, and onViewCreated prefers this key when both are
        // present.
        AgentProfileFragment agentProfileFragment = new AgentProfileFragment();
        Bundle args = new Bundle();
        args.putString("agent_id", agentId);
        agentProfileFragment.setArguments(args);

        return agentProfileFragment;
    }

    /**
     * Static helpers through which the anonymous click listeners reach this fragment's fields and
     * methods.
     */
    public static void saveParams(AgentProfileFragment fragment) {

        fragment.uploadParams();
    }

    public static AlertDialog getCallDialog(AgentProfileFragment fragment) {

        return fragment.callDialog;
    }

    public static AlertDialog setCallDialog(AgentProfileFragment fragment, AlertDialog alertDialog) {

        fragment.callDialog = alertDialog;
        return alertDialog;
    }

    public static AgentProfile getAgentProfile(AgentProfileFragment fragment) {

        return fragment.agentProfile;
    }

    public static String getAgentId(AgentProfileFragment fragment) {

        return fragment.agentId;
    }

    public static DriverProfile getAgentStatus(AgentProfileFragment fragment) {

        return fragment.agentStatus;
    }

    /**
     * Changes agentStatus in memory only; nothing is written until the save button runs
     * uploadParams.
     */
    private void onActiveChanged(CompoundButton compoundButton, boolean active) {

        agentStatus.setActive(active);
    }

    /**
     * Toasts either success or a communication error, and only while the fragment still has an
     * activity.
     */
    private void onParamsSaved(Task<Void> task) {

        if (task.isSuccessful()) {

            if (getActivity() != null) {

                AppHelpers.showToast(getActivity(), R.string.agent_parameters_saved);
            }
        } else {

            if (getActivity() != null) {

                AppHelpers.showToast(getActivity(), R.string.communication_error);
            }
        }
    }

    public final void uploadParams() {

        // setValue replaces the whole node at delivery_agents_params/agentId with the current
        // agentStatus; the result arrives asynchronously in onParamsSaved.
        FirebaseHelper.dbRef()
                .child("delivery_agents_params")
                .child(this.agentId).setValue(agentStatus)
                .addOnCompleteListener((task) -> onParamsSaved(task));
    }

    /**
     * Runs on each resume and on each agent-map update. It returns early if either map lacks this
     * id or there is no context. The local agentProfile and agentStatus shadow the fields: the
     * display uses the map's current entries, while the switch and save handlers act on the field
     * agentStatus set in onViewCreated, or here from the map when it lacked the id then.
     */
    public final void populateFromMap() {

        AgentProfile agentProfile = ProMainActivity.agentProfiles.get(agentId);
        DriverProfile agentStatus = ProMainActivity.agentParams.get(agentId);

        if (agentProfile == null || agentStatus == null || getContext() == null) return;
        if (this.agentStatus == null) this.agentStatus = agentStatus;

        if (!TextUtils.isEmpty(agentProfile.getName())) {

            ((TextView) rootView.findViewById(R.id.agent_name)).setText(agentProfile.getName());
        }

        // The listener is set again on each refill and captures this call's local profile. Once
        // the dialog exists, though, it is shown as built, with the phone number it was created
        // with.
        rootView.findViewById(R.id.call_agent).setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick() {

                if (getCallDialog(AgentProfileFragment.this) == null) {

                    setCallDialog(
                            AgentProfileFragment.this,
                            AppHelpers.createPhoneCallDialog(getActivity(), agentProfile.getPhone()));
                } else {

                    getCallDialog(AgentProfileFragment.this).show();
                }
            }
        });

        // Photo loads skip the disk cache and key the request by URL. They decode to ARGB_8888
        // without hardware bitmaps and show the placeholder until the image arrives.
        if (agentProfile.getImage() != null &&
                !TextUtils.isEmpty(agentProfile.getImage().getUrl())) {

            CircularImageView agentPhotoView = rootView.findViewById(R.id.agent_photo);
            RequestOptions options = new RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new ObjectKey(agentProfile.getImage().getUrl()))
                    .placeholder(R.drawable.user_photo);
            Glide.with(getContext())
                    .load(agentProfile.getImage().getUrl())
                    .apply(options)
                    .into(agentPhotoView);
        }

        ImageView onlineView = rootView.findViewById(R.id.agent_online);
        // The online icon follows the ready flag of the current map entry, not the field.
        if (agentStatus.isReady()) {
            onlineView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.online));
        } else {
            onlineView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.offline));
        }

        ((Switch) rootView.findViewById(R.id.agent_active_switch)).setChecked(agentStatus.isActive());
        ((Switch) rootView.findViewById(R.id.agent_active_switch))
                .setOnCheckedChangeListener((compoundButton, active) -> onActiveChanged(compoundButton, active));

        Spinner spinner = rootView.findViewById(R.id.vehicle_choice);
        // The stored vehicle value is used directly as the spinner position, so vehicle codes must
        // match the order of the spinner entries.
        spinner.setSelection(ProMainActivity.agentParams.get(agentId).getVehicle());

        // Save refreshes agentStatus before uploading: the ready flag and employer id come from
        // the current map entry, and the vehicle comes from the spinner.
        rootView.findViewById(R.id.save_params).setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick() {

                // A failure while reading the ready flag is recorded, and the save continues with
                // the previous value.
                try {

                    getAgentStatus(AgentProfileFragment.this).setReady(
                            ProMainActivity.agentParams.get(getAgentId(AgentProfileFragment.this)).isReady());
                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                getAgentStatus(AgentProfileFragment.this).setVehicle(spinner.getSelectedItemPosition());
                getAgentStatus(AgentProfileFragment.this).setEmployerId(
                        ProMainActivity.agentParams.get(getAgentId(AgentProfileFragment.this)).getEmployerId());

                saveParams(AgentProfileFragment.this);
            }
        });
    }

    /**
     * Profile-mode fill: the action-bar title becomes the agent's name, the call button uses the
     * field's phone number, and the parameter controls are hidden. Unlike populateFromMap, this
     * skips the photo load when there is no context.
     */
    public final void populateFromProfile() {

        if (getActivity() != null) {

            getActivity().setTitle(agentProfile.getName());
        }

        rootView.findViewById(R.id.call_agent).setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick() {

                if (getCallDialog(AgentProfileFragment.this) == null) {

                    setCallDialog(
                            AgentProfileFragment.this,
                            AppHelpers.createPhoneCallDialog(getActivity(), getAgentProfile(AgentProfileFragment.this).getPhone()));
                } else {

                    getCallDialog(AgentProfileFragment.this).show();
                }
            }
        });

        if (agentProfile.getImage() != null &&
                !TextUtils.isEmpty(agentProfile.getImage().getUrl()) &&
                getContext() != null) {

            CircularImageView agentPhotoView = rootView.findViewById(R.id.agent_photo);
            RequestOptions options = new RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new ObjectKey(agentProfile.getImage().getUrl()))
                    .placeholder(R.drawable.user_photo);
            Glide.with(getContext())
                    .load(agentProfile.getImage().getUrl())
                    .apply(options)
                    .into(agentPhotoView);
        }

        // Profile mode is view-only, so the parameter block and save button are removed from the
        // layout.
        rootView.findViewById(R.id.agent_params_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.save_params).setVisibility(View.GONE);
    }

    /**
     * Called by the activity when the agent maps change; exceptions are recorded rather than
     * thrown.
     */
    @Override
    public void onAgentsUpdated() {

        try {
            populateFromMap();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so the populate methods and onViewCreated can look up views after inflation.
        rootView = inflater.inflate(R.layout.fragment_agent_profile, container, false);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Map mode needs no profile object and a nonempty id. Every other case, including no
        // arguments, goes to populateFromProfile.
        if (agentProfile == null && !TextUtils.isEmpty(agentId)) {

            populateFromMap();
        } else {

            populateFromProfile();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null && !getArguments().isEmpty()) {

            // "agent_id" takes precedence. agentStatus is the map entry at view creation and can
            // be null if the map lacks the id, until populateFromMap finds the entry.
            agentId = getArguments().getString("agent_id");
            if (agentId == null) {

                agentProfile = (AgentProfile) getArguments().getSerializable("agent_profile");
            } else {

                agentStatus = ProMainActivity.agentParams.get(agentId);
            }
        }

        // The host is cast to ProMainActivity to enable the back button and to register this
        // fragment as the agents update listener that drives onAgentsUpdated. The photo view is
        // sized with twice the circular photo ratio.
        if (getActivity() != null) {

            ((ProMainActivity)getActivity()).setBackButtonEnabled(true);
            getActivity().setTitle(R.string.agent_profile);
            ((ProMainActivity)getActivity()).setAgentsUpdateListener(this);
            AppHelpers.resizeView(getActivity(), false, rootView.findViewById(R.id.agent_photo), FirebaseHelper.CIRCULAR_PHOTO_RATIO * 2.0f);
        }

        // The top background's bottom margin is 45 percent of the photo view's width, read after
        // the resizeView call above; a 200-pixel photo gives a 90-pixel margin.
        RelativeLayout.LayoutParams profileTopBackground = (RelativeLayout.LayoutParams)rootView
                .findViewById(R.id.profile_top_background).getLayoutParams();
        int distanceToDim = (int)(
                ((RelativeLayout.LayoutParams)rootView.findViewById(R.id.agent_photo).getLayoutParams()).width * 0.45f);
        profileTopBackground.setMargins(0, 0, 0, distanceToDim);
        rootView.findViewById(R.id.profile_top_background).setLayoutParams(profileTopBackground);
    }
}
