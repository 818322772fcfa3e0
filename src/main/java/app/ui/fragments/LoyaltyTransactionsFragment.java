/*
 * Lists one user's loyalty-point transactions under a header showing the user's name and their
 * points and balance. The list can be sorted by date or by points in either direction. newInstance
 * packs the user id and LoyaltyPoints record; onViewCreated fills the header and wires the
 * RecyclerView, the sorting spinner and the sort icon. onResume subscribes to the transactions
 * whose user_uid equals that id, and each update refills the shared transactions list, sorts it by
 * sortState and passes it to the adapter; onPause and onDestroyView remove the subscription. The
 * spinner picks the criterion and resets the direction, while the icon flips the direction.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.LoyaltyTransaction;
import app.menu.adapters.LoyaltyTransactionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.LoyaltyPoints;

public class LoyaltyTransactionsFragment extends Fragment {

    /**
     * Shared by newInstance and onViewCreated, so the two sides always use the same keys.
     */
    private static final String KEY_USERID = "userid";
    private static final String KEY_LOYALTY_POINT = "loyalty_point";

    /**
     * One list instance, cleared and refilled on every update and sorted in place before it is
     * passed to the adapter.
     */
    public final List<LoyaltyTransaction> transactions = new ArrayList<>();
    public LoyaltyTransactionAdapter transactionAdapter;

    public View rootView;
    /**
     * first is the criterion index (0 date, 1 points, matching the spinner position); second is
     * the flag passed as ascending. It starts as date with true.
     */
    public Pair<Integer, Boolean> sortState = new Pair<>(0, true);
    /**
     * Kept so onPause and onDestroyView can remove it from the same query.
     */
    public ValueEventListener transactionsListener;
    public ImageView sortIcon;
    public String userId;


    /**
     * Create a new instance of this fragment
     *
     * @param userId uid of user
     * @param points loyalty points record to display
     * @return instance of this fragment
     */
    public static LoyaltyTransactionsFragment newInstance(@NonNull String userId,
                                                          @NonNull LoyaltyPoints points) {
        // The user id and loyalty record travel in the arguments and are read back in
        // onViewCreated.
        LoyaltyTransactionsFragment fragment = new LoyaltyTransactionsFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_USERID, userId);
        bundle.putSerializable(KEY_LOYALTY_POINT, points);

        fragment.setArguments(bundle);
        return fragment;

    }


    /**
     * Sorts the list in place and passes it to the adapter. Any index other than 0 or 1 changes
     * nothing and does not update the adapter.
     */
    public final void sortTransactions(final int selectedFilter, final boolean ascending) {

        switch (selectedFilter) {

            case 0: // Date
                // With ascending true the comparator puts larger values first. For example,
                // createdAt 100 and 200 compare as 1, so 200 comes before 100; false reverses
                // this.
                Collections.sort(transactions, (first, second) -> {

                    try {
                        if (first.getCreatedAt() < second.getCreatedAt())
                            return ascending ? 1 : -1;
                        else if (first.getCreatedAt() > second.getCreatedAt())
                            return ascending ? -1 : 1;
                        else
                            return 0;
                    } catch (Exception e) {
                        // If reading a date throws, the pair is ordered as if first were after
                        // second.
                        return 1;
                    }

                });
                transactionAdapter.updateTransactions(transactions);
                break;

            case 1: // Number of points
                // Same rule for points: with ascending true, 50 points come before 10.
                Collections.sort(transactions, (first, second) -> {

                    if (first.getNumberOfPoints() < second.getNumberOfPoints())
                        return ascending ? 1 : -1;
                    else if (first.getNumberOfPoints() > second.getNumberOfPoints())
                        return ascending ? -1 : 1;
                    else
                        return 0;

                });
                transactionAdapter.updateTransactions(transactions);

                break;

        }

    }

    /**
     * Picking a new criterion always resets the direction to true and shows the ascending icon.
     */
    private void onSortSelected(MaterialSpinner spinner, int position, long id, Object item) {

        sortState = new Pair<>(position, true);
        sortIcon.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.sort_asc));

        sortTransactions(sortState.first, true);

    }


    /**
     * The direction flips only when the click animation ends, so the icon swap and the re-sort
     * come after the animation.
     */
    private void onSortIconClick(View view) {
        Animation clickAnim = AnimationUtils.
                loadAnimation(getContext(), R.anim.button_clicked);

        clickAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Toggle state
                sortState = new Pair<>(sortState.first, !sortState.second);

                if (sortState.second) {
                    sortIcon.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.sort_asc));
                    sortTransactions(sortState.first, sortState.second);

                } else {
                    sortIcon.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.sort_desc));
                    sortTransactions(sortState.first, sortState.second);

                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // findViewById on the icon itself returns the icon when its id matches, so the animation
        // runs on the tapped view.
        sortIcon.findViewById(R.id.sort_icon).startAnimation(clickAnim);

    }


    /**
     * Load transactions for client from Firebase
     */
    public final void loadTransactions() {

        // Shown here and hidden in both callbacks. The cast needs a ProMainActivity host.
        if (getActivity() != null) {
            ((ProMainActivity) getActivity()).showProgressBar(true);
        }

        try {


            // Filters server-side on user_uid. The listener fires once with the current data and
            // again on every change until it is removed.
            transactionsListener = FirebaseHelper.dbRef().child("transactions").orderByChild("user_uid")
                    .equalTo(userId)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // A null value means no transactions match the user, which is handled
                            // by the else branch below.
                            if (dataSnapshot.getValue() != null) {

                                // Children come keyed by their database keys. The map's value
                                // order is not meaningful, which is why the list is sorted after
                                // every load.
                                HashMap<String, LoyaltyTransaction> transactionMap = dataSnapshot
                                        .getValue(new GenericTypeIndicator<HashMap<String, LoyaltyTransaction>>() {
                                        });

                                // An empty map shows the no-data message.
                                if (AppHelpers.isMapEmpty(transactionMap)) {

                                    // show no data message
                                    if (rootView.findViewById(R.id.no_data_message).getVisibility() == View.GONE)
                                        rootView.findViewById(R.id.no_data_message).setVisibility(View.VISIBLE);


                                } else {

                                    try {
                                        // Clearing before adding keeps an update from duplicating
                                        // entries that an earlier update already loaded.
                                        transactions.clear();
                                        transactions.addAll(transactionMap.values());

                                        // Sorted with the current state, so a user's chosen order
                                        // survives live updates.
                                        if (transactions.size() > 0)
                                            sortTransactions(sortState.first, sortState.second);

                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    // hide no data message
                                    if (rootView.findViewById(R.id.no_data_message).getVisibility() == View.VISIBLE)
                                        rootView.findViewById(R.id.no_data_message).setVisibility(View.GONE);

                                }


                            } else {
                                // The adapter gets the empty list so rows from an earlier update
                                // disappear.
                                transactions.clear();
                                transactionAdapter.updateTransactions(transactions);
                                // show no data message
                                if (rootView.findViewById(R.id.no_data_message).getVisibility() == View.GONE)
                                    rootView.findViewById(R.id.no_data_message).setVisibility(View.VISIBLE);
                            }

                            // Runs after each update, including those with no data.
                            if (getActivity() != null) {
                                ((ProMainActivity) getActivity()).showProgressBar(false);
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // The only step on a cancelled read is hiding the progress bar.
                            if (getActivity() != null) {
                                ((ProMainActivity) getActivity()).showProgressBar(false);
                            }
                        }
                    });


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        try {
            // If inflation throws, the exception is recorded and the previous rootView is
            // returned, or null on the first call.
            rootView = inflater.inflate(R.layout.fragment_loyalty_transactions, container, false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener must be removed from an identical query (same path, ordering and equality
        // value) to match the one it was added to.
        FirebaseHelper.dbRef().child("transactions")
                .orderByChild("user_uid")
                .equalTo(userId)
                .removeEventListener(transactionsListener);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Paired with loadTransactions in onResume, so a listener is active only while the
        // fragment is resumed.
        FirebaseHelper.dbRef().child("transactions")
                .orderByChild("user_uid")
                .equalTo(userId)
                .removeEventListener(transactionsListener);


    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onViewCreated, so rootView, the adapter and userId are ready when
        // updates arrive.
        loadTransactions();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Casts the host to ProMainActivity to enable the back button and hide the progress bar.
        if (getActivity() != null) {
            ((ProMainActivity) getActivity()).setBackButtonEnabled(true);
            ((ProMainActivity) getActivity()).showProgressBar(false);
            getActivity().setTitle(R.string.drawer_loyalty_points);
        }


        // Get user ID
        if (getArguments() != null && !getArguments().isEmpty()) {

            // Read before the try, so the query key is set even if the header fails.
            userId = getArguments().getString(KEY_USERID);
            try {
                LoyaltyPoints loyaltyPoints = (LoyaltyPoints) getArguments().getSerializable(KEY_LOYALTY_POINT);

                // A missing record shows a database error message. A null record also makes the
                // points text below throw; that exception is recorded by the catch, leaving the
                // client name empty.
                if (loyaltyPoints == null && getActivity() != null
                        && (getActivity() instanceof ProMainActivity))
                    ((ProMainActivity) getActivity()).showTopMessage(R.string.error_connecting_database,
                            R.color.red_message, 6000);

                // Display client name
                ((TextView) rootView.findViewById(R.id.client_name))
                        .setText(loyaltyPoints != null ? loyaltyPoints.getUserName() : "");

                // Display loyalty points and balance
                String pointsAndBalance = getString(R.string.points_format,
                        (int) AppHelpers.roundPriceToChosenScale(loyaltyPoints.getPoints(), 3)) + " / " +
                        AppHelpers.getCurrencyFormat(loyaltyPoints.getBalance(), true);
                ((TextView) rootView.findViewById(R.id.number_of_points)).setText(pointsAndBalance);


            } catch (Exception e) {
                // Any failure while filling the header is recorded, and the rest of the setup
                // below still runs.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }


        // Setup RecyclerView for transactions
        if (transactionAdapter == null) {
            // Created once per fragment instance and reused when the view is re-created, so it
            // keeps its data.
            transactionAdapter = new LoyaltyTransactionAdapter(getActivity(), new ArrayList<>());
        }
        // A new layout manager is set on each new RecyclerView.
        RecyclerView transactionsRecyclerView = rootView.findViewById(R.id.transactions_recyclerview);
        transactionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The adapter is attached only if the view has none yet.
        if (transactionsRecyclerView.getAdapter() == null)
            transactionsRecyclerView.setAdapter(transactionAdapter);


        // Set up spinner for transactions sorting
        MaterialSpinner sortingSpinner = rootView.findViewById(R.id.spinner_sorting);

        // The sort options are set only if the spinner has none yet.
        if (sortingSpinner.getItems() == null) {
            String[] sortingItems = getResources().getStringArray(R.array.transactions_filter);
            sortingSpinner.setItems(sortingItems);
        }

        // Selecting an item resets the direction and re-sorts; see onSortSelected.
        sortingSpinner.setOnItemSelectedListener((spinner, position, id, item)
                -> onSortSelected(spinner, position, id, item));


        // Stored so the sort handlers can swap its drawable.
        sortIcon = rootView.findViewById(R.id.sort_icon);
        sortIcon.setOnClickListener(icon -> onSortIconClick(icon));


    }
}
