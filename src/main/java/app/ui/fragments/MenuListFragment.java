/*
 * Shows one menu category's products as a three-column grid and keeps it in step with the
 * database. A ChildEventListener on products/<storeId>, filtered by category_id, adds available
 * products, updates changed ones and removes those that become unavailable or are deleted,
 * switching between the grid and an error layout as the list empties or fills. The layout,
 * adapter, meal list and listener outlive the view: onResume subscribes only when no listener is
 * held, onDestroyView saves the scroll state and detaches the listener, and onResume restores that
 * scroll state. The category id and cart listener come from the arguments set in newInstance.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import app.menu.adapters.MealAdapter;
import app.auth.FirebaseHelper;

import java.util.ArrayList;
import java.util.List;

import project.iobird.menutiumchef.OrderCreationFragment;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.StatefulRecyclerView;
import project.iobird.menutiumchef.models.WrapContentGridLayoutManager;

/**
 * The fragment that displays list of products following every category tab in the menu.
 */
public class MenuListFragment extends Fragment {

    /**
     * Set by the first onResume after the view is created. onDestroyView detaches the instance
     * held here, through a query built the same way as the one it was added on, and clears it.
     */
    public ChildEventListener productsListener;
    /**
     * Read from the arguments on the first onViewCreated and used as the equalTo value of the
     * products query.
     */
    public String categoryId;
    /**
     * Captured in onDestroyView and applied in each later onResume.
     */
    public Parcelable savedRecyclerState;
    /**
     * Passed to the adapter, which is created once, so a listener obtained later does not reach an
     * existing adapter.
     */
    public OrderCreationFragment.OnProductAddToCartListener cartListener;

    /**
     * Inflated once and returned by every later onCreateView.
     */
    public FrameLayout rootLayout;

    public MealAdapter adapter;
    public StatefulRecyclerView recyclerView;
    /**
     * The list handed to the adapter; the child callbacks check meals.isEmpty() to choose between
     * the grid and the error layout.
     */
    public List<Meal> meals;

    /**
     * Returns a new instance of this fragment for the given category ID
     */
    public static MenuListFragment newInstance(String categoryId, final OrderCreationFragment.OnProductAddToCartListener cartListener) {
        // The cart listener travels in the arguments as a Serializable; onViewCreated removes it
        // after reading.
        MenuListFragment listFragment = new MenuListFragment();
        Bundle args = new Bundle();
        args.putString("category_id", categoryId);
        args.putSerializable("cart", cartListener);
        listFragment.setArguments(args);
        return listFragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (FrameLayout) inflater
                    .inflate(R.layout.fragment_menu_list, container, false);
        }

        // Category tabs add no options-menu items.
        setHasOptionsMenu(false);

        // The error layout's text is set to the no-products message; that layout is shown when the
        // category has no available product.
        final TextView firebaseErrorMessage = rootLayout.findViewById(R.id.firebase_error_message);
        firebaseErrorMessage.setText(R.string.no_products_available);


        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Scroll state is saved before the view goes, and the listener is removed and cleared so
        // the next onResume subscribes again; any exception is recorded and super still runs.
        try {
            if (recyclerView != null)
                savedRecyclerState = recyclerView.onSaveInstanceState();

            FirebaseHelper.dbRef().child("products")
                    .child(ProMainActivity.storeId).orderByChild("category_id")
                    .equalTo(categoryId)
                    .removeEventListener(productsListener);
            productsListener = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes only when no listener is active, so a resume without an onDestroyView in
        // between does not add a second listener.
        if (productsListener == null)
            subscribeToProducts();

        // Restores the scroll position saved in onDestroyView; the field is not cleared, so every
        // later resume applies it again.
        if (savedRecyclerState != null)
            recyclerView.onRestoreInstanceState(savedRecyclerState);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are read once. The cart listener is then dropped from them, as it cannot be
        // saved with them, so a tab rebuilt from saved state takes its parent's listener.
        if (categoryId == null) {
            categoryId = getArguments().getString("category_id");
            cartListener = (OrderCreationFragment.OnProductAddToCartListener) getArguments().getSerializable("cart");
            getArguments().remove("cart");
            if (cartListener == null)
                cartListener = ((OrderCreationFragment) getParentFragment()).addToCartListener;
        }

        // The recycler and its layout manager are looked up and set on every view creation, while
        // the list and adapter below are reused.
        recyclerView = rootLayout.findViewById(R.id.menuRecyclerView);

        // Three columns, vertical, not reversed.
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));

        if (meals == null)
            meals = new ArrayList<>();

        if (adapter == null) {
            adapter = new MealAdapter(getActivity(), meals, cartListener);
            // Stable ids let the RecyclerView track items by id across the add, update and remove
            // calls made by the listener.
            adapter.setHasStableIds(true);
        }


        // Skipped when the recycler already has an adapter, since rootLayout and its recycler can
        // be reused.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(adapter);
    }


    /**
     * Subscribe to realtime updates of the products in this category
     */
    public final void subscribeToProducts() {
        // Each callback maps the snapshot to a Meal and sets its id from the snapshot key; a
        // mapping error is recorded and that event dropped.
        productsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, final String s) {
                if (dataSnapshot.getValue() != null)
                    try {
                        Meal product = dataSnapshot.getValue(Meal.class);
                        if (product != null) {
                            product.setId(dataSnapshot.getKey());

                            // An available product reveals the grid if the error layout was
                            // showing, then is added. An unavailable one is skipped unless the
                            // list is empty, in which case the error layout is shown and
                            // updateMeal is called.
                            if (product.isAvailable()) {
                                if (rootLayout.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE) {
                                    rootLayout.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
                                    rootLayout.findViewById(R.id.error_layout).setVisibility(View.GONE);
                                }
                                adapter.addMeal(product);

                            } else if (meals.isEmpty()) {

                                rootLayout.findViewById(R.id.grid_layout).setVisibility(View.GONE);
                                rootLayout.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);

                                adapter.updateMeal(product);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getValue() != null)
                    try {
                        Meal product = dataSnapshot.getValue(Meal.class);
                        if (product != null) {

                            product.setId(dataSnapshot.getKey());

                            // A change to available updates the item; a change to unavailable
                            // removes it and shows the error layout if that empties the list.
                            // Example: marking the only available product unavailable leaves meals
                            // empty and hides the grid.
                            if (product.isAvailable()) {
                                if (rootLayout.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE) {
                                    rootLayout.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
                                    rootLayout.findViewById(R.id.error_layout).setVisibility(View.GONE);
                                }
                                adapter.updateMeal(product);

                            } else {
                                adapter.removeMeal(product);

                                if (meals.isEmpty()) {
                                    rootLayout.findViewById(R.id.grid_layout).setVisibility(View.GONE);
                                    rootLayout.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null)
                    try {
                        Meal product = dataSnapshot.getValue(Meal.class);
                        if (product != null) {
                            product.setId(dataSnapshot.getKey());
                        }

                        // removeMeal is called even when the snapshot maps to null.
                        adapter.removeMeal(product);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
            }

            // Moves and cancellations are ignored.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        };

        // Query: products under this store whose category_id equals categoryId; the listener first
        // receives onChildAdded for every existing match.
        FirebaseHelper.dbRef().child("products")
                .child(ProMainActivity.storeId).orderByChild("category_id")
                .equalTo(categoryId)
                .addChildEventListener(productsListener);
    }

}
