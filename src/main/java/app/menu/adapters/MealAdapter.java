/*
 * Displays menu meals as product cards with a name, price or price range, discount badge and
 * image, supports searching by name, and turns a tap into a cart item. The full list meals and the
 * shown list filteredMeals are both kept sorted; addMeal, removeMeal and updateMeal change both,
 * while the Filter replaces only the shown list. Binding computes price ranges through
 * accumulatePrices, which writes into the shared totalPrice and maxTotalPrice fields that
 * onBindViewHolder resets first. Taps build a CartItem and pass it to the
 * OnProductAddToCartListener from the constructor.
 */
package app.menu.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.DecodeFormat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.CartItem;
import app.menu.core.cart.CartMeal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import project.iobird.menutiumchef.OrderCreationFragment;
import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Element;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Option;
import project.iobird.menutiumchef.models.StoreProfile;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> implements Filterable {

    private final FragmentActivity context;
    private List<Meal> meals;
    private List<Meal> filteredMeals;
    private OrderCreationFragment.OnProductAddToCartListener addToCartListener;
    /**
     * One LayoutParams instance shared by every card: full width, content height, with a right
     * margin of the divider_size integer and a bottom margin of 10, both in pixels.
     */
    private FrameLayout.LayoutParams itemLayoutParams;
    private final double defaultRate = 0.29;
    /**
     * Scratch totals for the meal being bound; they are reset at the start of each priced bind and
     * only meaningful until that bind finishes.
     */
    private double totalPrice = 0;
    private double maxTotalPrice = 0;
    RequestOptions imageOptions;

    public MealAdapter(@NonNull FragmentActivity context, List<Meal> meals,
                       OrderCreationFragment.OnProductAddToCartListener addToCartListener) {
        this.context = context;
        this.meals = meals;
        if (this.meals == null) this.meals = new ArrayList<>();
        this.filteredMeals = new ArrayList<>();
        this.imageOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .disallowHardwareConfig()
                .dontAnimate()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.loading_img);
        this.itemLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(0, 0, context.getResources().getInteger(R.integer.divider_size), 10);
        this.addToCartListener = addToCartListener;
    }

    public void addMeal(Meal meal) {
        // Duplicates are detected with Meal.equals. A new meal is appended to the shown list as
        // well, so it appears even while a search query would have excluded it, until the filter
        // runs again.
        if (!meals.contains(meal)) {
            meals.add(meal);
            filteredMeals.add(meal);
            Collections.sort(meals);
            Collections.sort(filteredMeals);
            notifyDataSetChanged();
        }
    }

    private Meal getMealAt(int position) {
        return filteredMeals.get(position);
    }

    // Adds the cheapest and the most expensive element of the option to the running totals
    private void accumulatePrices(Option option) {
        try {
            // The first element seeds both bounds. An option whose element map is empty throws
            // here, the exception is recorded, and that option adds nothing to either total.
            double minPrice = option.getElements().values().iterator().next().getPrice();
            double maxPrice = minPrice;
            for (Element element : option.getElements().values()) {
                if (element.getPrice() < minPrice) {
                    minPrice = element.getPrice();
                }
                if (element.getPrice() > maxPrice) {
                    maxPrice = element.getPrice();
                }
            }
            // Each option contributes its cheapest element to the minimum total and its dearest to
            // the maximum: elements priced 2, 5 and 3 add 2 and 5 respectively.
            totalPrice += minPrice;
            maxTotalPrice += maxPrice;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // An empty query restores a copy of all meals, so the published list is separate
                // from the full list.
                if (charSequence == null || charSequence.length() == 0) {
                    // set the Original result to return
                    try {
                        filterResults.values = new ArrayList<>(meals);
                        filterResults.count = meals.size();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    List<Meal> matchingMeals = new ArrayList<>();
                    for (Meal meal : meals) {
                        // Case-insensitive literal substring match on the meal name, with regex
                        // characters in the query quoted; the cast requires the query to be a
                        // String.
                        if (meal.getName().toUpperCase().matches(".*" + Pattern.quote(((String) charSequence).toUpperCase()) + ".*")){
                            matchingMeals.add(meal);
                        }
                    }
                    filterResults.values = matchingMeals;
                    filterResults.count = matchingMeals.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    //noinspection unchecked
                    filteredMeals = (List<Meal>) results.values;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredMeals.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from each meal's hashCode, so equal meals report the same id.
        return filteredMeals.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull MealViewHolder holder, int position) {
        holder.meal = getMealAt(position);
        holder.nameView.setText(holder.meal.getName());
        if (holder.meal.getOptions() != null && !holder.meal.isPriceHidden()) {
            // Reset needed because the totals are fields shared across binds; without it one
            // card's option prices would add to the next card's.
            totalPrice = 0;
            maxTotalPrice = 0;
            for (final Option option : holder.meal.getOptions().values()) {
                if (option.getElements() != null) {
                    accumulatePrices(option);
                }
            }
            // Option totals are added to the meal's getDiscount_price value. For instance a value
            // of 10 with options priced [1, 3] and [0, 2] gives 11 to 15.
            holder.totalPrice = totalPrice + holder.meal.getDiscount_price();
            holder.maxTotalPrice = maxTotalPrice + holder.meal.getDiscount_price();
            // A range is shown only when the cheapest and dearest combinations differ; otherwise
            // the single price path below is used.
            if (totalPrice != maxTotalPrice) {
                AppHelpers.displayPriceWithMinMax(holder.priceView, holder.totalPrice, holder.maxTotalPrice);
                // Because && binds tighter than ||, the badge shows when the store has a positive
                // global discount or the meal has a positive discount of its own, and the store's
                // percentage wins when both exist.
                if (ProMainActivity.storeProfile != null && ProMainActivity.storeProfile.getGlobalDiscount() > 0 || holder.meal.getDiscount() != null && holder.meal.getDiscount() > 0) {
                    holder.discountView.setText(String.format(Locale.getDefault(), "- %d %%",
                            ProMainActivity.storeProfile != null && ProMainActivity.storeProfile.getGlobalDiscount() > 0 ? ProMainActivity.storeProfile.getGlobalDiscount() :
                                    holder.meal.getDiscount()));
                    holder.discountView.setVisibility(View.VISIBLE);
                } else {
                    holder.discountView.setText(" - ");
                    holder.discountView.setVisibility(View.INVISIBLE);
                }
            } else if (ProMainActivity.storeProfile != null){
                AppHelpers.displayProductPrice(context, holder.meal, holder.priceView, holder.discountView,
                        ProMainActivity.storeProfile.getGlobalDiscount());
            } else {
                AppHelpers.displayProductPrice(context, holder.meal, holder.priceView, holder.discountView, 0);
            }
        } else if (ProMainActivity.storeProfile != null){
            AppHelpers.displayProductPrice(context, holder.meal, holder.priceView, holder.discountView, ProMainActivity.storeProfile.getGlobalDiscount());
        } else {
            AppHelpers.displayProductPrice(context, holder.meal, holder.priceView, holder.discountView, 0);
        }
        if (holder.meal.getMainImage() != null && !TextUtils.isEmpty(holder.meal.getMainImage().getUrl())) {
            try {
                // The URL is used as the cache signature, and disk caching is off, so images are
                // fetched again rather than served from disk; a missing URL or an exception falls
                // back to the loading image.
                Glide.with(context)
                        .load(holder.meal.getMainImage().getUrl())
                        .apply(imageOptions.signature(new ObjectKey(holder.meal.getMainImage().getUrl())))
                        .into(holder.pictureView);
            } catch (Exception e) {
                Glide.with(context)
                        .load(R.drawable.loading_img)
                        .apply(imageOptions)
                        .into(holder.pictureView);
            }
        } else {
            Glide.with(context)
                    .load(R.drawable.loading_img)
                    .apply(imageOptions)
                    .into(holder.pictureView);
        }
    }

    @NonNull
    @Override
    public MealViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the card's layout params come from itemLayoutParams
        // applied in the holder rather than from the layout file.
        return new MealViewHolder(View.inflate(context, R.layout.product_item_layout, null));
    }

    public void removeMeal(Meal meal) {
        meals.remove(meal);
        // The position is taken before removal because notifyItemRemoved needs the old index. A
        // meal the filter hides has no row, so no removal is notified.
        int position = filteredMeals.indexOf(meal);
        filteredMeals.remove(meal);
        Collections.sort(meals);
        Collections.sort(filteredMeals);
        if (position >= 0) notifyItemRemoved(position);
    }

    public void updateMeal(@NonNull Meal meal) {
        try {
            // The stored meal equal to the new one is found with equals, then replaced in place in
            // both lists.
            int index = meals.indexOf(meal);
            if (index >= 0) {
                // The shown list is touched only if the meal is visible there; every visible row
                // is then redrawn because sorting may have moved it.
                if (filteredMeals.contains(meals.get(index))) {
                    filteredMeals.set(filteredMeals.indexOf(meals.get(index)), meal);
                    Collections.sort(filteredMeals);
                    notifyItemRangeChanged(0, filteredMeals.size());
                }
                meals.set(index, meal);
                Collections.sort(meals);
            } else {
                // An unknown meal is inserted through addMeal, which also handles sorting and the
                // refresh.
                addMeal(meal);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public class MealViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView priceView;
        private final TextView discountView;
        private final ImageView pictureView;
        private Meal meal;
        private double totalPrice;
        private double maxTotalPrice;

        public MealViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.menu_item_name);
            priceView = itemView.findViewById(R.id.menu_item_price);
            discountView = itemView.findViewById(R.id.menu_item_discount);
            pictureView = itemView.findViewById(R.id.menu_item_picture);
            itemView.setLayoutParams(itemLayoutParams);
            itemView.setOnClickListener(this::addToCart);
        }

        private void addToCart(View view) {
            // Must run before reading itemPrice and discountValue, which the meal fills in from
            // its current selection.
            meal.calculateMealPrice();
            // The item id is a fresh Firebase push key. The stored price is the net price,
            // itemPrice minus discountValue, both rounded to three decimals: 12.5 and 1.25 store
            // 11.25 and 1.25.
            CartItem cartItem = new CartItem(FirebaseHelper.dbRef().push().getKey(),
                    AppHelpers.roundPriceToChosenScale(meal.itemPrice - meal.discountValue, 3),
                    AppHelpers.roundPriceToChosenScale(meal.discountValue, 3),
                    meal.getQuantity(), null, null, null, null,
                    new CartMeal(meal));
            addToCartListener.onProductAdded(cartItem);
        }
    }
}
