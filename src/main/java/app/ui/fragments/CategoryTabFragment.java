/*
 * Shows one main category as a horizontal strip of sub-categories above a grid of its meals. The
 * meals come from the static OrdersTabsFragment.mealsByCategory through AppHelpers.getMealsList.
 * They are read again on view creation, on reloadMeals and on each sub-category choice, which also
 * filters them. While the view exists, a Handler redraws the grid every 30 seconds. The root view
 * and both adapters are kept across view recreation, and the attached flag makes the update entry
 * points do nothing while the fragment is detached.
 */
package app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.menu.adapters.CategoryAdapter;
import app.menu.adapters.ChefMealAdapter;
import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.OffsetItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.Meal;

/**
 * Fragment allowing for user choice of sub-category
 * and displaying underlying dishes.
 */

public class CategoryTabFragment extends Fragment implements CategoryAdapter.OnCategorySelectedListener {

    public String category;
    public List<DrawerItemCategory> subCategories;
    public CategoryAdapter subCategoryAdapter;
    public View rootView;
    public ChefMealAdapter mealsAdapter;
    public List<Meal> meals;
    public Handler refreshHandler;
    public Runnable refreshTask;
    /**
     * True from onAttach to onDetach; reloadMeals and onCategorySelected return early while it is
     * false.
     */
    public boolean attached = false;

    public CategoryTabFragment() {}

    /**
     * Creates fragment instance.
     *
     * @param category Name of current main category
     * @param displayedCategories List of sub-categories
     * @return Fragment instance
     */
    public static CategoryTabFragment newInstance(String category, List<DrawerItemCategory> displayedCategories) {

        CategoryTabFragment categoryTabFragment = new CategoryTabFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        // The list must implement Serializable, or this cast throws.
        args.putSerializable("list", (Serializable) displayedCategories);
        categoryTabFragment.setArguments(args);

        return categoryTabFragment;
    }

    /**
     * Accessors used by the anonymous refresh runnable.
     */
    public static ChefMealAdapter getMealsAdapter(CategoryTabFragment fragment) {

        return fragment.mealsAdapter;
    }

    public static Handler getRefreshHandler(CategoryTabFragment fragment) {

        return fragment.refreshHandler;
    }

    /**
     * On sub-category click event.
     *
     * @param selectedCategoryIndex Index of selected category in sub-categories list
     */
    @Override
    public void onCategorySelected(int selectedCategoryIndex) {

        // Filters the meals shown to the chosen sub-category. The meals are read again first:
        // plates ticked while a sub-category was shown left the shared lists, not this one.
        if (!attached) return;

        meals = AppHelpers.getMealsList(OrdersTabsFragment.mealsByCategory.get(category));
        mealsAdapter.setMeals(filterMeals(subCategoryAdapter.getCategory(selectedCategoryIndex)));
        mealsAdapter.notifyDataSetChanged();
    }

    public final void startRefreshing() {

        // The Handler uses the calling thread's looper, which is the main thread here since this
        // runs from onViewCreated. Rescheduling in finally keeps the 30-second loop running even
        // when a redraw throws.
        this.refreshHandler = new Handler();
        refreshTask = new Runnable() {

            @Override
            public void run() {

                try {

                    getMealsAdapter(CategoryTabFragment.this).notifyDataSetChanged();
                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {

                    getRefreshHandler(CategoryTabFragment.this).postDelayed(this, 30000);
                }
            }
        };

        refreshHandler.postDelayed(refreshTask, 30000);
    }

    public final List<Meal> filterMeals(DrawerItemCategory subCategory) {

        // The sub-category named All returns the shared meals list itself, or an empty list when
        // there is none. Any other sub-category filters by sub_category_id: an id of 7 keeps meals
        // with 7 and drops those with 3 or with no id.
        if (subCategory.getName().equals("All")) {

            return meals == null ? new ArrayList<>() : meals;
        }

        List<Meal> mealsList = new ArrayList<>();
        for (Meal meal : meals) {

            // A meal that throws during the comparison is recorded and left out.
            try {

                if (meal.getSub_category_id() != null && meal.getSub_category_id().equals(subCategory.getId())) {

                    mealsList.add(meal);
                }
            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return mealsList;
    }

    /**
     * Updates meals list and UI of this fragment.
     */
    public void reloadMeals() {

        if (!attached) return;

        // Shows the full list again, dropping any sub-category filter.
        meals = AppHelpers.getMealsList(OrdersTabsFragment.mealsByCategory.get(category));
        mealsAdapter.setMeals(meals);
        mealsAdapter.notifyDataSetChanged();
        subCategoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        attached = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once; later calls hand back the same view, so a recreated view keeps its
        // adapters and decorations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category_tab, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Cancels the pending redraw posted by the current refresh loop.
        refreshHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        attached = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Arguments are read only while the fields are still null, so values kept from an earlier
        // view are not replaced.
        if (category == null && getArguments() != null) {

            category = (String) getArguments().get("category");
        }

        if (subCategories == null && getArguments() != null) {

            subCategories = (List<DrawerItemCategory>) getArguments().getSerializable("list");
        }

        // meals is read again on each view creation, but an existing adapter keeps the list it
        // already has until reloadMeals or onCategorySelected sets a new one.
        meals = AppHelpers.getMealsList(OrdersTabsFragment.mealsByCategory.get(category));
        if (mealsAdapter == null) {

            mealsAdapter = new ChefMealAdapter(getContext(), meals);
        }

        RecyclerView mealsList = rootView.findViewById(R.id.meals_recycler);
        mealsList.setLayoutManager(new GridLayoutManager(getContext(), FirebaseHelper.getColumnsNumber(getContext())));

        // Adding the decoration only while the recycler has no adapter stops a reused view from
        // stacking offsets on every recreation.
        if (mealsList.getAdapter() == null && getContext() != null) {

            mealsList.addItemDecoration(new OffsetItemDecoration(getContext()));
            mealsList.setAdapter(mealsAdapter);
        }

        RecyclerView subCategoryList = rootView.findViewById(R.id.sub_list_recycler);
        subCategoryList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        if (subCategoryAdapter == null) {

            subCategoryAdapter = new CategoryAdapter(getContext(), category, subCategories);
        }

        // The listener is reassigned on each view creation, even when the adapter is reused.
        subCategoryAdapter.setListener(this);
        if (subCategoryList.getAdapter() == null) {

            subCategoryList.setAdapter(subCategoryAdapter);
        }

        startRefreshing();
    }
}
