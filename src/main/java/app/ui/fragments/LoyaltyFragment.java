/*
 * Lists loyalty customers live. onResume calls loadPoints, which attaches a value listener under
 * loyalty_points/<storeId> and keeps it in pointsListener, and onPause removes it from the same
 * path. Each delivery rebuilds the shared points list and hands it to pointsAdapter, whose filter
 * the SearchView drives. Deliveries use rootView and pointsAdapter, which onCreateView and
 * onViewCreated set, so they must exist before onResume runs. The progress bar is shown while
 * waiting and hidden on data or on error.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.menu.adapters.LoyaltyPointsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.LoyaltyPoints;

/**
 * Drawer screen of the loyalty program: the store's customers with their points, read live from
 * loyalty_points/<store> and searchable by name. A row opens the customer's transactions.
 */
public class LoyaltyFragment extends Fragment {

    /**
     * The same list object is refilled on every delivery rather than replaced, and the adapter is
     * given this object each time.
     */
    public final List<LoyaltyPoints> points = new ArrayList<>();
    public LoyaltyPointsAdapter pointsAdapter;
    /**
     * Kept so that onPause can pass this exact listener to removeEventListener; each onResume
     * stores a new one.
     */
    public ValueEventListener pointsListener;
    public View rootView;

    public static LoyaltyFragment newInstance() {
        return new LoyaltyFragment();
    }

    /**
     * The listener is attached in onResume and removed in onPause, so at most one is active.
     */
    public final void loadPoints() {
        if (getActivity() != null) {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        }
        try {
            pointsListener = FirebaseHelper.dbRef().child("loyalty_points").child(ProMainActivity.storeId)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The anonymous GenericTypeIndicator subclass keeps the Map<String,
                            // LoyaltyPoints> type at runtime, so each child maps to a
                            // LoyaltyPoints. A node that holds no data yields null.
                            Map<String, LoyaltyPoints> pointsMap = dataSnapshot
                                    .getValue(new GenericTypeIndicator<Map<String, LoyaltyPoints>>() {
                                    });
                            // Every delivery holds the whole node, so the list is rebuilt.
                            points.clear();
                            // When isMapEmpty reports the map empty, nothing is added, so the list
                            // stays empty and no_data_message is shown.
                            if (!AppHelpers.isMapEmpty(pointsMap)) {
                                for (LoyaltyPoints customerPoints : pointsMap.values()) {
                                    // Children that mapped to null are skipped, so the adapter
                                    // gets no null rows.
                                    if (customerPoints != null) {
                                        points.add(customerPoints);
                                    }
                                }
                            }
                            pointsAdapter.updatePoints(points);
                            // The message is looked up on each delivery, so it follows the size of
                            // the latest list.
                            rootView.findViewById(R.id.no_data_message).setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);
                            if (getActivity() != null) {
                                ((ProMainActivity) getActivity()).showProgressBar(false);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // On a cancelled read, the spinner is hidden and a red message is
                            // shown for 6000 ms; the list keeps what it last held.
                            if (getActivity() != null) {
                                ((ProMainActivity) getActivity()).showProgressBar(false);
                                ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database,
                                        R.color.red_message, 6000);
                            }
                        }
                    });
        } catch (Exception e) {
            // A failure to attach is recorded in Crashlytics instead of being thrown, and the
            // progress bar shown above stays visible.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loyalty, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            ((ProMainActivity) getActivity()).setBackButtonEnabled(false);
            ((ProMainActivity) getActivity()).showProgressBar(false);
            getActivity().setTitle(R.string.drawer_loyalty_points);
        }

        // Kept on the fragment, so a view rebuilt on return from the transactions reuses it.
        if (pointsAdapter == null) {
            // Starts empty; rows appear when the first delivery calls updatePoints.
            pointsAdapter = new LoyaltyPointsAdapter((ProMainActivity) getActivity(), new ArrayList<>());
        }
        RecyclerView pointsList = view.findViewById(R.id.loyalty_points_recyclerview);
        pointsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        pointsList.setAdapter(pointsAdapter);

        SearchView searchView = view.findViewById(R.id.loyalty_searchview);
        // Both callbacks filter, so the list narrows while the user types and again on submit;
        // returning true marks the event handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                pointsAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                pointsAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPoints();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is only found if this path, storeId included, matches the one loadPoints
        // attached it to.
        FirebaseHelper.dbRef().child("loyalty_points").child(ProMainActivity.storeId)
                .removeEventListener(pointsListener);
    }
}
