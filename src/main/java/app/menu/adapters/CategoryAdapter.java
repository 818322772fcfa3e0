/*
 * Shows a list of menu categories, each with the number of meals filed under it for one menu, and
 * highlights the tapped row. Counts are read at bind time from the static
 * OrdersTabsFragment.mealsByCategory map, keyed first by the menu name given to the constructor
 * and then by category id. The "All" row instead counts every meal of that menu. A tap recolors
 * rows through the shared selectedPair and reports the row's adapter position to the listener set
 * with setListener. A listener must be set before rows bind, or taps and the automatic "All"
 * selection do nothing.
 */
package app.menu.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragments.OrdersTabsFragment;
import app.auth.AppHelpers;

import java.util.List;

import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.DrawerItemCategory;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final List<DrawerItemCategory> categories;
    private final LayoutInflater inflater;
    private final String menuName;
    private OnCategorySelectedListener listener;
    /**
     * Row view and name label currently painted as selected, kept so the next tap on another row
     * can restore their normal colors; null until the first selection.
     */
    private Pair<View, TextView> selectedPair;
    private final Context context;

    public CategoryAdapter(@NonNull Context context, @NonNull String menuName, List<DrawerItemCategory> categories) {
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.context = context;
        this.menuName = menuName;
    }

    public DrawerItemCategory getCategory(int position) {
        return categories.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, and RecyclerView reuses a
        // holder only for the same type, so a row's holder is never rebound to a different
        // category.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder categoryViewHolder, int position) {
        DrawerItemCategory category = categories.get(position);
        categoryViewHolder.nameView.setText(category.getName());
        // "All" is matched by its displayed name, not by id, so a category literally named "All"
        // takes this branch.
        if (category.getName().equals("All")) {
            // The menu's whole category map is flattened by AppHelpers.getMealsList, so the badge
            // shows the total over all categories, for example 3 + 5 meals giving 8.
            int mealsCount = AppHelpers.getMealsList(OrdersTabsFragment.mealsByCategory.get(menuName)).size();
            if (mealsCount > 0) {
                categoryViewHolder.countView.setVisibility(View.VISIBLE);
                categoryViewHolder.countView.setText(
                        context.getString(R.string.concatenate_integer,mealsCount));
            } else {
                categoryViewHolder.countView.setVisibility(View.GONE);
            }
            // Binding the "All" row simulates a tap on it, so it is highlighted and reported to
            // the listener as the selection each time it is bound.
            categoryViewHolder.onClick(categoryViewHolder.itemView);
        } else {
            // Looks up the meal list stored for this category's id under the current menu and
            // shows its size; a count of zero hides the badge.
            int mealsCount = OrdersTabsFragment.mealsByCategory.get(menuName).get(category.getId()).size();
            if (mealsCount > 0) {
                categoryViewHolder.countView.setVisibility(View.VISIBLE);
                categoryViewHolder.countView.setText(
                        context.getString(R.string.concatenate_integer,mealsCount));
            } else {
                categoryViewHolder.countView.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View categoryView = inflater.inflate(R.layout.sub_category_item, viewGroup, false);
        return new CategoryViewHolder(categoryView);
    }

    @Override
    public int getItemCount() {
        // A null category list yields an empty adapter rather than an exception here.
        return categories == null ? 0 : categories.size();
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameView;
        private final TextView countView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.sub_textView);
            countView = itemView.findViewById(R.id.meals_count);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Without a listener the tap is ignored entirely, including the highlight.
            if (listener != null) {
                // Highlight the clicked row and restore the colors of the previously selected one
                if (selectedPair == null) {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    selectedPair = new Pair<>(view, nameView);
                } else if (selectedPair.first == view){
                    // Do nothing
                } else {
                    selectedPair.first.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    selectedPair.second.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    selectedPair = new Pair<>(view, nameView);
                }
                // Reached for a repeat tap on the already selected row as well, so the listener
                // may receive the same index twice.
                listener.onCategorySelected(getAdapterPosition());
            }
        }
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(int index);
    }
}
