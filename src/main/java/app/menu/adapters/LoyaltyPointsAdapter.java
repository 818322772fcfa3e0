/*
 * Lists customers' loyalty point balances in striped rows and lets the user search them by name.
 * Two lists are kept: loyaltyPoints holds every entry in natural sort order, and filteredPoints
 * holds the rows currently shown, filled from it by the constructor, by updatePoints or by the
 * filter. The Filter from getFilter matches names case-insensitively and swaps in a new visible
 * list when it publishes. Tapping a row opens LoyaltyTransactionsFragment for that customer in the
 * activity's drawer container.
 */
package app.menu.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.fragments.LoyaltyTransactionsFragment;
import app.auth.DebouncedClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.LoyaltyPoints;

public class LoyaltyPointsAdapter extends RecyclerView.Adapter<LoyaltyPointsAdapter.LoyaltyPointsViewHolder> implements Filterable {

    private final ProMainActivity activity;
    private List<LoyaltyPoints> loyaltyPoints;
    /**
     * Rows actually displayed; every position used by binding and by getItemCount refers to this
     * list, not to loyaltyPoints.
     */
    private List<LoyaltyPoints> filteredPoints;

    public LoyaltyPointsAdapter(@NonNull ProMainActivity activity, List<LoyaltyPoints> loyaltyPoints) {
        this.activity = activity;
        this.loyaltyPoints = loyaltyPoints;
        if (this.loyaltyPoints == null) this.loyaltyPoints = new ArrayList<>();
        this.filteredPoints =  new ArrayList<>();
        if (loyaltyPoints != null) {
            try {
                // Sorts the caller's list in place using LoyaltyPoints' own ordering; a sorting
                // failure is recorded and leaves the visible list empty.
                Collections.sort(loyaltyPoints);
                this.filteredPoints.addAll(loyaltyPoints);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @NonNull
    @Override
    public LoyaltyPointsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.user_points_item, viewGroup, false);
        return new LoyaltyPointsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoyaltyPointsViewHolder pointsViewHolder, int i) {
        pointsViewHolder.points = filteredPoints.get(i);
        // Alternates row styles: even positions get the primary background with white text, odd
        // positions gray with dark text.
        if (i % 2 == 0) {
            pointsViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            pointsViewHolder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            pointsViewHolder.pointsView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        } else {
            pointsViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
            pointsViewHolder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            pointsViewHolder.pointsView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
        pointsViewHolder.nameView.setText(
                pointsViewHolder.points.getUserName() != null ?
                        pointsViewHolder.points.getUserName() :
                        activity.getString(R.string.no_client_name));
        try {
            // The balance is cast to int before formatting, so the fractional part is dropped, for
            // example 12.9 points shows as 12.
            pointsViewHolder.pointsView.setText(activity.getString(R.string.points_format, (int)pointsViewHolder.points.getPoints()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePoints(List<LoyaltyPoints> points) {
        try {
            loyaltyPoints = points;
            // The incoming list is sorted in place and becomes the new full list; any active
            // search is discarded because the visible rows are refilled from all entries.
            Collections.sort(loyaltyPoints);
            filteredPoints.clear();
            filteredPoints.addAll(loyaltyPoints);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return filteredPoints.size();
    }

    @Override
    public long getItemId(int position) {
        return filteredPoints.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView does not hand a holder bound at one
        // position to another.
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query restores every entry, copied so later changes to the full
                // list don't alter the published result.
                if (TextUtils.isEmpty(charSequence)) {
                    try {
                        filterResults.values = new ArrayList<>(loyaltyPoints);
                        filterResults.count = loyaltyPoints.size();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    List<LoyaltyPoints> filteredPoints = new ArrayList<>();
                    for (LoyaltyPoints points : loyaltyPoints) {
                        // The query is quoted so regex characters in it match literally, and both
                        // sides are upper-cased, giving a case-insensitive substring test: "ann"
                        // matches "JOANNA". Entries without a name never match. The cast requires
                        // the query to be a String.
                        if (points.getUserName() != null &&
                                points.getUserName().toUpperCase().matches(".*" + Pattern.quote(((String) charSequence).toUpperCase()) + ".*"))
                        {
                            filteredPoints.add(points);
                        }
                    }

                    filterResults.values = filteredPoints;
                    filterResults.count = filteredPoints.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    //noinspection unchecked
                    filteredPoints = (List<LoyaltyPoints>) results.values;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
    }

    public class LoyaltyPointsViewHolder extends RecyclerView.ViewHolder {

        private LoyaltyPoints points;
        private final TextView nameView;
        private final TextView pointsView;
        private final View itemView;

        public LoyaltyPointsViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.client_name);
            pointsView = itemView.findViewById(R.id.client_points);
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // Posting to a Handler on the current looper defers the fragment transaction
                    // until after the click has finished dispatching.
                    new Handler().post(() -> openLoyaltyTransactions());
                }

                private void openLoyaltyTransactions() {
                    LoyaltyTransactionsFragment transactionsFragment =
                            LoyaltyTransactionsFragment.newInstance(points.getUserUid(), points);
                    if (transactionsFragment != null) {
                        // Replaces whatever the drawer container holds and adds the change to the
                        // back stack so Back returns to this list; committing allowing state loss
                        // lets it proceed even after the activity has saved its state.
                        activity.getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                        R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                .replace(R.id.drawer_container, transactionsFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                }
            });
        }
    }
}
