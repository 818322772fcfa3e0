/*
 * Lists delivery agents in a container in one of two modes chosen through newInstance. With
 * orderMode true, each row offers an invite or release action and opens the agent's profile.
 * Otherwise a row can be picked when the agent's params show it active and ready, and the confirm
 * button then assigns that agent through ConfirmOrderClickListener. The state spinner switches
 * between the activity's shared agent list (index 0) and a live query for profiles with no
 * employer (index 1). Database listeners are kept in fields so a state change, onPause and
 * onDestroyView can detach them.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.mikhaellopez.circularimageview.CircularImageView;

import app.auth.AppHelpers;
import app.auth.AuthUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;
import app.cart.model.DriverProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.AgentsProfilesUpdateListener;
import project.iobird.menutiumchef.models.Order;

public class DeliveryAgentsFragment extends Fragment implements AgentsProfilesUpdateListener {


    /**
     * Result of the unemployed-profiles query, keyed by agent id. onAgentsUpdated removes entries,
     * and their rows, for agents that now appear in the activity's list.
     */
    public HashMap<String,AgentProfile> agentMap;
    /**
     * List form of agentMap, kept so a sort change in state 1 can redraw without running the query
     * again.
     */
    public ArrayList<AgentProfile> agentList;
    public Query profilesQuery;
    public ProgressBar progressBar;
    /**
     * view is the fragment root. selectedView is the row picked for the order, and
     * ConfirmOrderClickListener reads its tag. messageForUser is shown when there is nothing to
     * list.
     */
    public View view,selectedView,messageForUser;
    public LinearLayout agentsContainer;
    public ValueEventListener profilesListener;
    /**
     * One live listener per invited agent id, so every invitation watcher can be found again and
     * detached.
     */
    public Map<String,ValueEventListener> agentListeners;
    /**
     * statusIndex 0 shows the activity's agents and 1 the live unemployed query; sortIndex 0 sorts
     * by name and 1 by distance. Both start at 0.
     */
    public int statusIndex,sortIndex;
    public Order order;
    /**
     * True makes rows manage invitations; false makes rows selectable for assigning the order.
     */
    public boolean orderMode;
    public DatabaseReference databaseRef;
    public FirebaseFirestore firestore;

    
    /**
     * The order is stored as a Serializable and may be null; onViewCreated reads both arguments
     * back.
     */
    public static DeliveryAgentsFragment newInstance(boolean  mode,@Nullable Order order) {
        DeliveryAgentsFragment fragment = new DeliveryAgentsFragment();
        Bundle args = new Bundle();
        args.putBoolean("mode",mode);
        args.putSerializable("order",order);
        fragment.setArguments(args);
        return fragment;
    }



   
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        try {
            // If inflation throws, the exception is recorded and the previous value of the view
            // field, null on first creation, is returned.
            view = inflater.inflate(R.layout.delivery_agents_fragment, container, false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        //Return the inflated view
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the defaults stay: orderMode false and order null.
        if (getArguments() != null && !getArguments().isEmpty()){
            orderMode = getArguments().getBoolean("mode");
            order = (Order) getArguments().getSerializable("order");
        }

        //Initialize search query field
        SearchView agentSearch = view.findViewById(R.id.agents_searchview);
        //Initialize progress animation
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        //Initialize views
        messageForUser = view.findViewById(R.id.message_for_user);
        agentsContainer = view.findViewById(R.id.agents_container_layout);

        //Set database references
        databaseRef = FirebaseHelper.dbRef();
        firestore = FirebaseFirestore.getInstance();

        // The spinners are set up after the container and message views are found, because their
        // handlers redraw into them.
        setupStateSpinner();
        setupSortSpinner();

        // Both callbacks return false, so typing does not filter the list and the widget keeps its
        // default handling.
        agentSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        // Returning false lets the search view run its default close behaviour.
        agentSearch.setOnCloseListener(() -> false);
        // The host is cast to ProMainActivity, so any other host throws ClassCastException.
        // Registering makes onAgentsUpdated run when the activity's agent data changes, until
        // onDestroyView.
        if (getActivity() != null) {
            ((ProMainActivity) getActivity()).setAgentsUpdateListener(this);
            ((ProMainActivity) getActivity()).setBackButtonEnabled(false);

        }
    }




    public final void setupStateSpinner(){
        final MaterialSpinner agentsStateSpinner = view.findViewById(R.id.spinner_agents_state);
        // Items are loaded only when the spinner has none, so an existing item list is kept.
        if (agentsStateSpinner.getItems() == null) {
            agentsStateSpinner.setItems(getResources().getStringArray(R.array.agents_status));
        }
        //Implement agent states selection listener
        agentsStateSpinner.setOnItemSelectedListener((spinner, index, id, item) -> {
            onStateSelected(spinner,index,id,item);
        });
    }

    private void onStateSelected(MaterialSpinner spinner,int index, long id, Object item){
        //Remove online profiles observer on interface if exists
        try {
            // The live query listener is detached on every state selection, before the index
            // check, so the query stops redrawing the container once another state is chosen.
            if (profilesQuery != null && profilesListener != null) {
                profilesQuery.removeEventListener(profilesListener);
            }

        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);

        }

        // Choosing the index that is already active changes nothing beyond the detach above.
        if (statusIndex != index) {
            statusIndex = index;
            switch (index) {
                case 0: {
                    if (!AppHelpers.isArrayListEmpty(ProMainActivity.agentProfilesList)) {
                        showAllAgents();
                    } else {
                        removeAgentViews();
                        messageForUser.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 1: {
                    // requireNonNull throws if the fragment has no activity. State 1 needs a data
                    // connection; offline, only the message is shown and existing rows stay.
                    if (AuthUtils.isDataConnected(Objects.requireNonNull(getActivity()))){
                        observeProfiles();
                    } else {

                        messageForUser.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }

    public final void setupSortSpinner(){
        final MaterialSpinner agentsSortSpinner = view.findViewById(R.id.spinner_sort_type);
        if (agentsSortSpinner.getItems() == null) {
            agentsSortSpinner.setItems(getResources().getStringArray(R.array.agents_sorting));
        }

        // In selection mode the spinner starts on index 1; populateAgents sorts by distance in
        // that mode whatever sortIndex holds.
        if (!orderMode){
            agentsSortSpinner.setSelectedIndex(1);
        }
        //Implement sort type selection listener
        agentsSortSpinner.setOnItemSelectedListener((spinner, index, id, item) -> {
            onSortSelected(spinner,index,id,item);
        });

    }

    private void onSortSelected(MaterialSpinner spinner,int index, long id, Object item){
        // Sorting reuses data already held: the activity's list for state 0 and the last query
        // result for state 1.
        if (sortIndex != index) {
            sortIndex = index;
            switch (statusIndex){
                case 0:{
                    populateAgents(ProMainActivity.agentProfilesList);
                    break;
                }
                case 1: {

                    populateAgents(agentList);
                    break;
                }
            }
        }
    }




    /**
     * When AppHelpers reports the list empty, nothing happens: old rows and the message stay as
     * they were. Otherwise the list is sorted, then all rows are rebuilt from it.
     */
    public final void populateAgents(ArrayList<AgentProfile> data){
        if (!AppHelpers.isArrayListEmpty(data)) {
            if (orderMode) {
                switch (sortIndex) {
                    case 0: {
                        AppHelpers.sortAgentsByName(data);
                        break;
                    }
                    case 1: {
                        AppHelpers.sortAgentsByDistance(data);
                        break;
                    }
                }
            } else {
                AppHelpers.sortAgentsByDistance(data);
            }
            messageForUser.setVisibility(View.GONE);
            try {
                removeAgentViews();
                // In selection mode the sort bar is hidden, and both order buttons start grey
                // until selectAgent marks a pick.
                if (!orderMode && getContext() != null){
                    view.findViewById(R.id.layout_sort_delivery_agents).setVisibility(View.GONE);
                    view.findViewById(R.id.confirm_order).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
                    view.findViewById(R.id.cancel_order).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
                }
                for (AgentProfile agentProfile : data) {
                    // Any employer id at all counts as employed, not only this store's.
                    boolean employed = false;
                    if (agentProfile.getEmployerId() != null) {
                        employed = true;
                    }
                    agentsContainer.addView(createAgentView(agentProfile, employed));
                }
            } catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }


        }
    }

    /**
     * Builds one detached row. Its tag is set to the agent id at the end, so onAgentsUpdated can
     * find it with findViewWithTag.
     */
    public final View createAgentView(AgentProfile profile,boolean isEmployed){
        View view;

        if (orderMode){
            this.view.findViewById(R.id.layout_sort_delivery_agents).setVisibility(View.VISIBLE);
            view = View.inflate(getContext(),R.layout.agent_profile_item,null);

            TextView agentLinkedState = view.findViewById(R.id.agent_action_message);

            // Employed agents get a release prompt and others an invitation prompt. The dialog is
            // built once per row and shown only when the action text is tapped.
            String alertMessage = isEmployed ?
                    getString(R.string.remove_agent,profile.getName()) : getString(R.string.invitation_confirm,profile.getName());
            final AlertDialog dialog =
                    new AlertDialog
                            .Builder(getActivity())
                            .setMessage(alertMessage)
                            .setPositiveButton(R.string.continue_text,
                                    (d, which) -> onDialogConfirm(isEmployed,profile,agentLinkedState,d,which))
                            .setNegativeButton(R.string.cancel,(d, which) -> d.dismiss())
                            .create();



            // Styling errors are ignored so the row is still returned and added.
            try {
                if (isEmployed) {
                    if (getContext() != null) {
                        agentLinkedState.setTextColor(ContextCompat.getColor(getContext(), R.color.fired_color));
                    }
                    agentLinkedState.setText(getString(R.string.reject_agent));
                    agentLinkedState.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.exit, 0);
                } else {
                    if (getContext() != null) {
                        agentLinkedState.setTextColor(ContextCompat.getColor(getContext(), R.color.invitation_color));
                    }
                    agentLinkedState.setText(getString(R.string.invite_agent));
                    agentLinkedState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.handshake, 0, 0, 0);
                }
            } catch (Exception ex){
            }


            agentLinkedState.setOnClickListener(l -> dialog.show());

            view.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    AgentProfileFragment profileFragment;
                    // When the activity already holds params for this agent, the profile screen is
                    // built from the id; otherwise it is built from the profile object.
                    if (ProMainActivity.agentParams.get(profile.getId()) != null){
                        profileFragment = AgentProfileFragment.newInstanceById(profile.getId());
                    } else {
                        profileFragment = AgentProfileFragment.newInstance(profile);
                    }

                    if (getActivity() != null && profileFragment != null) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                        R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                .replace(R.id.drawer_container, profileFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });

            if (!TextUtils.isEmpty(profile.getPhone())) {
                ((TextView) view.findViewById(R.id.agent_phone_number)).setText(profile.getPhone());
                view.findViewById(R.id.agent_phone_number).setOnClickListener(v -> callAgent(profile, v));
            } else {
                view.findViewById(R.id.agent_phone_number).setVisibility(View.GONE);
            }

            // Distance shows only when sorting by distance and both the store and agent positions
            // are known. The French locale uses a comma as decimal separator, so 12.5 km with
            // pattern "###,##0.00" shows as "12,50".
            if (sortIndex == 1 && ProMainActivity.storeCoordinate!=null
                    && profile.getLocation() != null){
                DecimalFormat formatDecimal=(DecimalFormat) NumberFormat.getNumberInstance(Locale.FRANCE);
                formatDecimal.applyPattern("###,##0.00");
                ((TextView)view.findViewById(R.id.agent_distance)).setText(
                        getResources().getString(R.string.concatenate_float_kilometer,
                                formatDecimal.format(profile.getDistance(ProMainActivity.storeCoordinate))));
                view.findViewById(R.id.agent_distance).setVisibility(View.VISIBLE);
            }


            // Invitation mode hides the confirm and cancel bar, and rebuilding each row re-applies
            // this.
            this.view.findViewById(R.id.confirmation_layout).setVisibility(View.GONE);

        } else {

            view = View.inflate(getContext(),R.layout.agent_selectable_item,null);
            view.findViewById(R.id.agent_phone_number).setVisibility(View.GONE);

            // With no params for the agent the row gets no online badge, no distance and no click
            // handler, so it cannot be picked.
            DriverProfile params = ProMainActivity.agentParams.get(profile.getId());

            if (params == null){
                view.findViewById(R.id.agent_online_message).setVisibility(View.GONE);
            } else {
                // Only agents both active and ready get the select click, and only while a context
                // is available. Offline rows stay unclickable.
                if (params.isActive() && params.isReady()){
                    if (getContext() != null) {
                        ((TextView) view.findViewById(R.id.agent_online_message)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.online, 0, 0);
                        ((TextView) view.findViewById(R.id.agent_online_message)).setTextColor(ContextCompat.getColor(getContext(), R.color.invitation_color));
                        ((TextView) view.findViewById(R.id.agent_online_message)).setText(R.string.online);
                        view.setOnClickListener(v -> selectAgent(profile,v));
                    }
                } else {
                    if (getContext() != null) {
                        ((TextView) view.findViewById(R.id.agent_online_message)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.offline, 0, 0);
                        ((TextView) view.findViewById(R.id.agent_online_message)).setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        ((TextView) view.findViewById(R.id.agent_online_message)).setText(R.string.offline);
                    }
                }

                if (ProMainActivity.storeCoordinate!=null
                        && profile.getLocation() != null){
                    DecimalFormat formatDecimal=(DecimalFormat) NumberFormat.getNumberInstance(Locale.FRANCE);
                    // This pattern drops trailing zeros, so 12.5 shows as "12,5" and 3.0 as "3".
                    formatDecimal.applyPattern("###,##0.##");
                    ((TextView)view.findViewById(R.id.agent_distance)).setText(
                            getResources().getString(R.string.concatenate_float_kilometer,
                                    formatDecimal.format(profile.getDistance(ProMainActivity.storeCoordinate))));

                } else   {
                    view.findViewById(R.id.agent_distance).setVisibility(View.GONE);
                }


            }

            // Each row built in selection mode re-shows the bar and re-binds cancel, which leaves
            // the screen by popping the back stack.
            this.view.findViewById(R.id.confirmation_layout).setVisibility(View.VISIBLE);

            this.view.findViewById(R.id.cancel_order).setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }


        if (!TextUtils.isEmpty(profile.getName())) {
            ((TextView) view.findViewById(R.id.agent_name)).setText(profile.getName());
        }

        CircularImageView agentPhoto =  view.findViewById(R.id.agent_photo);
        AppHelpers.resizeView(getActivity(),true,agentPhoto,0f);
        // The photo loads only for a non-empty URL. Using the URL as signature ties cached images
        // to that URL, and disk caching is off.
        if  (profile.getImage()!=null && !TextUtils.isEmpty(profile.getImage().getUrl()))  {
            RequestOptions requestOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new ObjectKey(profile.getImage().getUrl()))
                    .placeholder(R.drawable.user_photo);

            Glide.with(getContext())
                    .load(profile.getImage().getUrl())
                    .apply(requestOptions)
                    .into(agentPhoto);
        }
        view.setTag(profile.getId());
        return view;
    }

    /**
     * Tapping the row already picked skips re-styling and re-binding. A new pick turns the
     * previous row grey, frames this one and binds confirm to this profile.
     */
    private void selectAgent(AgentProfile profile, View view){
        if (view != selectedView) {
            if (selectedView != null && getContext()!= null) {
                selectedView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
            }
            if (getContext()!= null) {
                view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.picture_frame));
            }
            this.view.findViewById(R.id.confirm_order).setOnClickListener(new ConfirmOrderClickListener(DeliveryAgentsFragment.this,profile));
            this.view.findViewById(R.id.confirm_order).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            this.view.findViewById(R.id.cancel_order).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        }
        selectedView = view;
        view.setTag(profile.getId());
    }

    private void callAgent(AgentProfile agentProfile,View view){
        AppHelpers.createPhoneCallDialog(getActivity(),agentProfile.getPhone()).show();
    }

    /**
     * The positive button releases an employed agent or invites any other; the dialog closes
     * either way.
     */
    private void onDialogConfirm(boolean isEmployed,AgentProfile agentProfile,TextView agentLinkedState,DialogInterface d,int which){
        if (isEmployed){
            clearEmployer(agentProfile.getId());
        } else {
            inviteAgent(agentProfile,agentLinkedState);
        }
        d.dismiss();
    }

    /**
     * Writes a whole params record for the agent with this store as employer, active and ready.
     * setValue replaces whatever was stored at that path. The watcher is registered before the
     * write so a later clearing of the employer is seen.
     */
    public final void inviteAgent(AgentProfile agentProfile,TextView textView){
        DriverProfile driverProfile = new DriverProfile();
        driverProfile.setEmployerId(ProMainActivity.storeId);
        driverProfile.setActive(true);
        driverProfile.setReady(true);
        driverProfile.setVehicle(2);
        // Listen for invitation response
        watchInvitation(agentProfile.getId(),textView);
        //Invite agent
        databaseRef
                .child("delivery_agents_params")
                .child(agentProfile.getId())
                .setValue(driverProfile)
                .addOnCompleteListener(t -> onInvitationResult(textView,t))
                .addOnFailureListener(this::onInvitationFailed);
    }

    /**
     * On success the action text changes to a waiting state with no icon; the watcher turns it
     * back into an invite if the employer id is later cleared.
     */
    private void onInvitationResult(TextView agentLinkedState,Task<Void> task){
        if (task.isSuccessful()) {
            AppHelpers.showToast(getActivity(),R.string.invitation_sent);
            if (getContext() !=null) {
                agentLinkedState.setCompoundDrawablesWithIntrinsicBounds(0, 0,  0, 0);
                agentLinkedState.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
                agentLinkedState.setText(getString(R.string.waiting_agent));
            }
        } else {
            AppHelpers.showToast(getActivity(),R.string.invitation_failed);
        }
    }

    private void onInvitationFailed(Exception e){
        FirebaseCrashlytics.getInstance().recordException(e);
        AppHelpers.showToast(getActivity(),R.string.invitation_failed);
    }

    /**
     * Errors here, such as a progress bar not yet found, are ignored.
     */
    public final void setProgressVisible (boolean visible){
        try {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            //Nothing to do
        }
    }

    /**
     * Writing null to employer_id removes that child. Only a failure is reported; the row is not
     * redrawn here.
     */
    public final void clearEmployer(String id){
        databaseRef
                .child("delivery_agents_params")
                .child(id)
                .child("employer_id")
                .setValue(null)
                .addOnCompleteListener(this::onEmployerCleared);
    }

    private void onEmployerCleared(Task<Void> task){
        if (!task.isSuccessful()){
            AppHelpers.showToast(getActivity(),R.string.communication_error);
        }
    }

    /**
     * The map is created on first use. A watcher already stored for this agent is detached before
     * the new one replaces it, so only one per agent stays live.
     */
    public final void watchInvitation(String agentId,TextView textView){
        if (agentListeners == null){
            agentListeners = new HashMap<>();
        }

        if (agentListeners.get(agentId) != null){
            databaseRef.child("delivery_agents_params")
                    .child(agentId)
                    .removeEventListener(Objects.requireNonNull(agentListeners.get(agentId)));
        }

        agentListeners.put(agentId,
                databaseRef.child("delivery_agents_params")
                        .child(agentId)
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Only a record whose employer id is empty resets the text to
                                // invite; other changes, including the write made by inviteAgent,
                                // leave the text as it is.
                                if (snapshot.exists()) {
                                    AgentProfile profile = snapshot.getValue(AgentProfile.class);
                                    if (profile != null && profile.getEmployerId() == null) {
                                        if (getContext() != null) {
                                            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.invitation_color));
                                        }
                                        textView.setText(getString(R.string.invite_agent));
                                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.handshake, 0, 0, 0);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        }));
    }

    public final void removeAgentViews(){
        try {
            agentsContainer.removeAllViews();
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onResume() {
        // The search text is cleared without submitting, then the current state is reloaded. In
        // state 1 a new query listener is attached, matching the one removed in onPause.
        super.onResume();
        ((SearchView) view.findViewById(R.id.agents_searchview)).setQuery("", false);
        this.view.requestFocus();

        //Set title
        if (getActivity() != null) {
            getActivity().setTitle(R.string.delivery_agents);
        }

        switch (statusIndex){
            case 1: {
                observeProfiles();
                break;
            }
            case 0: {
                showAllAgents();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Remove profiles observer if exists
        try {
            if (profilesQuery != null && profilesListener != null) {
                profilesQuery.removeEventListener(profilesListener);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        try {
            // Invitation watchers are detached but kept in the map; watchInvitation detaches any
            // stored entry again before replacing it.
            if (!AppHelpers.isMapEmpty(agentListeners)){
                for (Map.Entry<String,ValueEventListener> listener : agentListeners.entrySet()){
                    databaseRef.child("delivery_agents_params").child(listener.getKey()).removeEventListener(listener.getValue());
                }
            }
        } catch (Exception ex){

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (profilesQuery != null && profilesListener != null) {
                profilesQuery.removeEventListener(profilesListener);
            }

        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);

        }

        try {
            if (!AppHelpers.isMapEmpty(agentListeners)){
                for (Map.Entry<String,ValueEventListener> listener : agentListeners.entrySet()){
                    databaseRef.child("delivery_agents_params").child(listener.getKey()).removeEventListener(listener.getValue());
                }
            }
        } catch (Exception ex){

        }

        // Unregisters only if the activity still points at this fragment, so a newer fragment's
        // registration survives.
        if (getActivity() != null && ProMainActivity.getAgentsUpdateListener((ProMainActivity) getActivity()) == this)
            ((ProMainActivity) getActivity()).setAgentsUpdateListener(null);
    }



    @Override
    public void onAgentsUpdated() {
        // State 0 rebuilds every row from the activity's data. In state 1, each agent id found in
        // the activity's list loses its map entry and its row, found by tag.
        switch (statusIndex){
            case 0: {
                if (!AppHelpers.isArrayListEmpty(ProMainActivity.agentProfilesList)) {
                    showAllAgents();
                } else {
                    try {
                        agentsContainer.removeAllViews();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    messageForUser.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1: {
                ArrayList<AgentProfile> data = ProMainActivity.agentProfilesList;
                if (!AppHelpers.isArrayListEmpty(data)) {
                    for (AgentProfile agentProfile : data) {
                        if (agentMap != null && agentMap.get(agentProfile.getId()) != null) {
                            agentMap.remove(agentProfile.getId());
                            agentsContainer.removeView(agentsContainer.findViewWithTag(agentProfile.getId()));
                        }
                    }
                }
                break;
            }
        }
    }

    public final void observeProfiles(){
        setProgressVisible(true);
        // equalTo(null) on employer_id matches profiles that have no employer_id child.
        profilesQuery =
                databaseRef.child("delivery_agents_profiles").orderByChild("employer_id").equalTo(null);
        profilesListener = profilesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every change clears and rebuilds all rows. Each key is copied into its profile's
                // id, which the rows then use as tag.
                if (snapshot.getValue() != null) {
                    removeAgentViews();
                    agentMap = snapshot.getValue(new GenericTypeIndicator<HashMap<String, AgentProfile>>() {});

                    if (!AppHelpers.isMapEmpty(agentMap)) {
                        for (String agentId : agentMap.keySet()) {
                            AgentProfile profile = agentMap.get(agentId);
                            if (profile != null) {
                                profile.setId(agentId);
                            }
                        }

                        try {
                            // A failing cast or population is recorded; the rows stay cleared.
                            agentList = (ArrayList<AgentProfile>) AppHelpers.extractArrayList(agentMap);
                            populateAgents(agentList);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                    setProgressVisible(false);
                } else  {
                    removeAgentViews();
                    messageForUser.setVisibility(View.VISIBLE);
                    setProgressVisible(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            // On cancellation only the progress bar is hidden; rows and message stay as they were.
            setProgressVisible(false);
            }
        });
    }

    public final void showAllAgents(){
        // The activity's map decides whether anything is shown, but the rows come from its list.
        if (!AppHelpers.isMapEmpty(ProMainActivity.agentProfiles)) {
            populateAgents(ProMainActivity.agentProfilesList);
        } else {
            removeAgentViews();
            messageForUser.setVisibility(View.VISIBLE);
        }
    }

   



}
