/*
 * Assigns the agent picked in DeliveryAgentsFragment to the fragment's order when the confirm
 * button is tapped. It shows the fragment's progress bar and writes the agent's id and a "pending"
 * assignment status into the order's Firestore document. OrderRequestCompleteListener then handles
 * the result, reading back the fragment and profile kept here.
 */
package app.ui.fragments;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.DebouncedClickListener;

import java.util.HashMap;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.models.AgentProfile;

public class ConfirmOrderClickListener extends DebouncedClickListener {


    public ConfirmOrderClickListener(DeliveryAgentsFragment fragment, AgentProfile profile){
        this.fragment = fragment;
        this.profile = profile;
    }

    public final DeliveryAgentsFragment fragment;
    public final AgentProfile profile;

    @Override
    public void onSingleClick() {
        fragment.setProgressVisible(true);
        try {
            
            // Assign the selected agent to the order
            HashMap<String, Object> updateData = new HashMap<>();
            // The id is not taken from the profile field. It comes from the selected row's tag,
            // looked up in the activity's agent map, and any exception in that lookup falls to the
            // catch below.
            updateData.put("delivery_agent_id",
                    ProMainActivity.agentProfiles
                            .get((String) fragment.selectedView.getTag())
                            .getId()
            );
            updateData.put("delivery_assignment_status", "pending");

            fragment.firestore
                    .collection("orders")
                    .document(fragment.order.getOrderId())
                    .update(updateData)
                    .addOnCompleteListener(new OrderRequestCompleteListener(this));
        } catch (Exception ex){
            // Exceptions thrown before the update starts are recorded here, and no completion
            // listener is attached in that case.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }
}
