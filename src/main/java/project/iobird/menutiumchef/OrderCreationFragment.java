/*
 * Builds an order on the pro screen, with a tabbed menu of store categories and a cart with
 * running totals. While the fragment is resumed, it listens to the store's categories in the
 * realtime database. Each change rebuilds the category list, and it rebuilds the pager of
 * MenuListFragment tabs when the page count differs. Each tab gets addToCartListener, which merges
 * a picked item into the cart and refreshes the list and totals; the cart adapter's own listener
 * refreshes totals after quantity edits. The host is cast to ProMainActivity for the progress bar
 * and top messages, and onViewCreated sets databaseRef and the listener before onResume
 * subscribes.
 */
package project.iobird.menutiumchef;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import app.ui.fragments.MenuListFragment;
import app.menu.adapters.CartAdapter;
import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.Cart;
import app.cart.model.CartItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.StatefulRecyclerView;
import project.iobird.menutiumchef.models.WrapContentLinearLayoutManager;

public class OrderCreationFragment extends Fragment {
    public View cartLayout, initialPriceLayout, discountLayout;
    public CartAdapter cartAdapter;
    public ViewPager viewPager;
    public TextView initialPriceText, discountText, totalPriceText;
    /**
     * Set only by the order-type spinner; it stays null until the user picks an entry.
     */
    public String orderType;
    public FragmentTabAdapter pagerAdapter;
    public List<DrawerItemCategory> categoryList = new ArrayList<>();
    public DatabaseReference databaseRef;
    /**
     * Last map read from the database, keyed by category id; each key is copied into its category
     * with setId.
     */
    public Map<String, DrawerItemCategory> categories;
    public OnProductAddToCartListener addToCartListener;
    /**
     * Records whether toggleDetails last showed the cart list; it starts false.
     */
    public boolean detailsExpanded;
    public Cart cart = new Cart();
    /**
     * Kept so unsubscribeCategories removes the same listener that subscribeCategories registered.
     */
    public ValueEventListener categoriesListener;

    /**
     * Maps the spinner position to an order type: 0, 1 and 2 give in_store, togo and delivery, and
     * any other position falls back to in_store.
     */
    private void onOrderTypeSelected(MaterialSpinner view, int position, long id, Object item) {
        switch (position) {
            case 0:
                orderType = "in_store";
                break;
            case 1:
                orderType = "togo";
                break;
            case 2:
                orderType = "delivery";
                break;
            default:
                orderType = "in_store";
                break;
        }
    }

    /**
     * Switches the cart list between shown and hidden and swaps the arrow at the right end of the
     * clicked view to match; the clicked view must be a TextView, or the cast throws.
     */
    private void toggleDetails(View view) {
        if (detailsExpanded) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_down_float), null);
            cartLayout.setVisibility(View.GONE);
            detailsExpanded = false;
        } else {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_up_float), null);
            cartLayout.setVisibility(View.VISIBLE);
            detailsExpanded = true;
        }
    }

    /**
     * Registers a value listener on stores_categories/<storeId> and stores it in
     * categoriesListener; Firebase calls it with the current data and again after each change
     * until it is removed.
     */
    public final void subscribeCategories() {
        categoriesListener = databaseRef.child("stores_categories").child(ProMainActivity.storeId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A null value leaves the list and pages unchanged, and it does not hide the
                // progress bar shown in onViewCreated.
                if (dataSnapshot.getValue() != null) {
                    try {
                        categories = dataSnapshot.getValue(
                                new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {
                                });
                        // If AppHelpers.isMapEmpty reports the map empty, categoryList keeps its
                        // previous contents.
                        if (!AppHelpers.isMapEmpty(categories)) {
                            categoryList.clear();
                            for (String key : categories.keySet()) {
                                DrawerItemCategory drawerItemCategory = categories.get(key);
                                drawerItemCategory.setId(key);
                                // Categories with no products get no tab, but every category still
                                // receives its id.
                                if (drawerItemCategory.getProductCount()>0) {
                                    categoryList.add(categories.get(key));
                                }
                            }
                            // Sorting uses DrawerItemCategory's natural ordering, which fixes the
                            // tab order.
                            Collections.sort(categoryList);
                        }
                        // Pages are rebuilt only when there is no adapter yet or the count
                        // changed; for example, going from 5 categories to 5 with one renamed
                        // keeps the old tabs.
                        if (pagerAdapter == null || pagerAdapter.getCount() != categoryList.size()) {
                            // Saves the selected tab, because buildPages sets a fresh adapter and
                            // the selection must be restored afterwards.
                            int current = viewPager!=null? viewPager.getCurrentItem() : 0;
                            buildPages();
                            // If the previously selected index is past the new page count, the
                            // last page is used instead.
                            if (pagerAdapter.getCount() <= current) {
                                // For example, with tab 4 selected and 3 pages left, current
                                // becomes 2.
                                current = pagerAdapter.getCount() - 1;
                            }
                            viewPager.setCurrentItem(current);
                        }
                    } catch (Exception ae) {
                        // A failure while parsing or rebuilding is reported to Crashlytics and
                        // shows a red connection error for 6000 ms; the return skips the
                        // progress-bar hide below.
                        FirebaseCrashlytics.getInstance().recordException(ae);
                        // Any exception from hiding the progress bar is ignored here and in the
                        // two blocks below.
                        try {
                            ((ProMainActivity) getActivity())
                                    .showProgressBar(false);
                        } catch (Exception e) {
                        }
                        ((ProMainActivity) getActivity())
                                .showTopMessageText(getString(R.string.error_connecting_database),
                                        R.color.red_message, 6000);
                        return;
                    }
                    try {
                        ((ProMainActivity) getActivity())
                                .showProgressBar(false);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                try {
                    ((ProMainActivity) getActivity())
                            .showProgressBar(false);
                } catch (Exception e) {
                }
                ((ProMainActivity) getActivity())
                        .showTopMessageText(getString(R.string.error_connecting_database),
                                R.color.red_message, 6000);
            }
        });
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_creation, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unsubscribeCategories();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause and on view destruction, and onResume adds it again, so
        // the fragment listens only while it is resumed.
        unsubscribeCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated has set databaseRef, so the first snapshot can build the pages.
        subscribeCategories();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Disables the host's back button and shows the progress bar until the first snapshot or
        // an error hides it.
        if(getActivity()!=null) {
            ((ProMainActivity) getActivity()).setBackButtonEnabled(false);
            ((ProMainActivity) getActivity()).showProgressBar(true);
        }
        databaseRef = FirebaseHelper.dbRef();
        viewPager = view.findViewById(R.id.menu_viewpager);
        TabLayout tabLayout = view.findViewById(R.id.menu_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // An adapter kept from an earlier view is reattached to the new ViewPager; without this a
        // recreated view stays empty while the category count is unchanged, because no rebuild
        // happens.
        if (pagerAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
        }
        initialPriceLayout = view.findViewById(R.id.initial_price_layout);
        initialPriceText = view.findViewById(R.id.order_initial_price);
        discountLayout = view.findViewById(R.id.order_discount_layout);
        discountText = view.findViewById(R.id.order_discount_value);
        totalPriceText = view.findViewById(R.id.client_needs_to_pay);
        cartLayout = view.findViewById(R.id.cart_layout);
        MaterialSpinner orderTypeSpinner = view.findViewById(R.id.order_type_spinner);
        orderTypeSpinner.setItems(getResources().getStringArray(R.array.order_type_spinner));
        orderTypeSpinner.setOnItemSelectedListener((spinner, position, id, item) -> {
            onOrderTypeSelected(spinner, position, id, item);
        });
        view.findViewById(R.id.order_details_btn).setOnClickListener(v -> toggleDetails(v));
        cartAdapter = new CartAdapter(getContext(), cart, "new");
        // Stable ids must be set before the adapter is attached to the list, which happens below.
        cartAdapter.setHasStableIds(true);
        StatefulRecyclerView cartList = view.findViewById(R.id.cart_products_list);
        cartList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        cartList.setAdapter(cartAdapter);

        // containsSameProduct returns the key of a matching cart entry or null; on a match the
        // quantity rises by one and the line total becomes unit price times quantity, so a line of
        // 2 at 4.50 becomes 3 at 13.50.
        addToCartListener = new OnProductAddToCartListener() {
            @Override
            public void onProductAdded(CartItem cartItem) {

                String sameProductKey = cart.containsSameProduct(cartItem);
                if (sameProductKey!=null) {
                    CartItem existingItem = cart.getItems().get(sameProductKey);
                    int currentQuantity = existingItem.getQuantity();
                    // quantity is capped at 99
                    if (currentQuantity<99) {
                        existingItem.setQuantity(currentQuantity + 1);
                        existingItem.setTotalItemPrice(existingItem.getItemPrice() *
                                existingItem.getQuantity());
                        cart.putCartProductItem(existingItem);
                        ((ProMainActivity) getActivity())
                                .showTopMessageText(getResources()
                                        .getString(R.string.product_added_to_cart, cartItem.getVariant().getName()),
                                R.color.manager_color, 3000);
                    }
                } else {
                    // A new product is stored as its own entry with the quantity it arrived with,
                    // and no message is shown.
                    cart.putCartProductItem(cartItem);
                }
                cartAdapter.onCartUpdated(cart);
                showTotals();
            }
        };
        // The cart's +, - and remove change the totals too.
        cartAdapter.listener = this::showTotals;
    }

    /**
     * Shows the discount row and the pre-discount total only when the cart's total discount is
     * positive; the final total is written on both branches, and all amounts go through
     * AppHelpers.getCurrencyFormat.
     */
    public final void showTotals() {
        if (cart.getTotalDiscountValue()>0){
            discountLayout.setVisibility(View.VISIBLE);
            discountText.setText(AppHelpers.getCurrencyFormat(cart.getTotalDiscountValue(),true));
            initialPriceLayout.setVisibility(View.VISIBLE);
            initialPriceText.setText(AppHelpers.getCurrencyFormat(cart.getInitialTotalPrice(),true));
        } else {
            discountLayout.setVisibility(View.GONE);
            initialPriceLayout.setVisibility(View.GONE);
        }
        totalPriceText.setText(AppHelpers.getCurrencyFormat(cart.getTotalPrice(),true));
    }

    /**
     * The removal targets the same stores_categories/<storeId> path as subscribeCategories,
     * because a listener is removed from the location it was added on.
     */
    public void unsubscribeCategories() {
        databaseRef.child("stores_categories")
                .child(ProMainActivity.storeId)
                .removeEventListener(categoriesListener);
    }

    /**
     * Replaces pagerAdapter with a new one holding one MenuListFragment per category with
     * products, titled with the category name and given addToCartListener.
     */
    public final void buildPages() {
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager());
        // With no categories, the new empty adapter is kept but not set on the ViewPager, and a
        // yellow no-data message shows for 3000 ms.
        if (!categoryList.isEmpty()) {
            for (DrawerItemCategory category : categoryList) {
                if (category.getProductCount()>0) {
                    try {
                        pagerAdapter.addFragment(MenuListFragment.newInstance(category.getId(),
                                addToCartListener), category.getName());
                    } catch (Exception e) {
                        // A category whose fragment creation throws is logged and skipped, so tab
                        // positions can differ from categoryList positions.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            viewPager.setAdapter(pagerAdapter);
        } else {
            String noProducts = getResources().getString(R.string.no_data_found)
                    + "\n" + getResources().getString(R.string.empty_menu_list);
            if (getActivity() != null) {
                ((ProMainActivity) getActivity()).showTopMessageText(noProducts, R.color.yellow_message, 3000);
            }
        }
        // The progress bar is hidden on both branches; any exception from it is ignored.
        try {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        } catch (Exception e) {
        }
    }

    /**
     * Backed by two parallel lists in which index i of fragments is page i and index i of titles
     * is its tab label; addFragment keeps them aligned by appending to both.
     */
    public class FragmentTabAdapter extends FragmentPagerAdapter {

        public final List<androidx.fragment.app.Fragment> fragments = new ArrayList<>();
        // This keeps the titles of each tab
        public final List<String> titles = new ArrayList<>();

        private FragmentTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public final void addFragment(androidx.fragment.app.Fragment fragment, String tabTitle) {
            fragments.add(fragment);
            titles.add(tabTitle);
        }
    }

    /**
     * Callback passed to each MenuListFragment through newInstance; the implementation in
     * onViewCreated merges the item into the cart.
     */
    public interface OnProductAddToCartListener extends Serializable {
        void onProductAdded(CartItem cartItem);
    }
}
