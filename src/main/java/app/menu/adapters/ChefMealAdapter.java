/*
 * Shows the chef's meals as fixed-height rows in a RecyclerView. Each row loads the meal's image
 * with Glide and shows its name and quantity, plus the table number and a staleness warning read
 * from the shared OrdersTabsFragment.ordersById map. Tapping a row's check icon toggles it and
 * plays a circular progress animation: a 3-second green run validates the plate and a half-second
 * red run cancels it. When a validating run ends, the meal joins selectedMeals. Every holder
 * counts its animations through the one shared AnimationQueue and registers resetPlate as the
 * queue's listener, which empties selectedMeals from the shared category lists and from this
 * adapter.
 */
package app.menu.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.fragments.OrdersTabsFragment;
import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.CircleAnimation;

import java.util.List;
import java.util.Set;

import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.AnimationQueue;
import project.iobird.menutiumchef.models.Circle;
import project.iobird.menutiumchef.models.Meal;

public class ChefMealAdapter extends RecyclerView.Adapter<ChefMealAdapter.MealViewHolder> {
    public final LayoutInflater inflater;
    public List<Meal> meals;
    public final Context context;
    /**
     * Meals whose validating animation has finished. Entries are added in onAnimationEnd, dropped
     * when the plate is unchecked, and cleared only after removeSelectedMeals completes without an
     * exception.
     */
    public final Set<Meal> selectedMeals;
    /**
     * Read once from FirebaseHelper.getCellHeight and used as the height of every row layout.
     */
    public final int cellHeight;
    /**
     * One queue shared by all holders; each validating click calls increase and each finished
     * animation calls decrease.
     */
    public final AnimationQueue animationQueue;

    public ChefMealAdapter(Context context, List<Meal> meals) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.meals = meals;
        selectedMeals = new ArraySet<>();
        cellHeight = FirebaseHelper.getCellHeight(context);
        animationQueue = new AnimationQueue();
    }

    @Override
    @NonNull
    public MealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.chef_meal_item, parent, false);
        return new MealViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MealViewHolder holder, int position) {
        // The meal is stored on the holder first because the click and animation listeners later
        // read it to know which meal to select or drop.
        holder.meal = meals.get(position);

        if (holder.meal != null) {

            // An image load starts only when the meal has a main image with a URL; otherwise the
            // image and loading bar keep their current visibility.
            if (holder.meal.getMainImage() != null && holder.meal.getMainImage().getUrl() != null) {

                // Keying the signature on the URL gives each distinct URL its own cache entry.
                // DATA keeps the downloaded bytes on disk, and dontAnimate swaps out the
                // placeholder with no transition.
                RequestOptions options = new RequestOptions()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .signature(new ObjectKey(holder.meal.getMainImage().getUrl()))
                        .placeholder(R.drawable.loading_img);

                Glide.with(context)
                        .asBitmap()
                        .load(holder.meal.getMainImage().getUrl())
                        .apply(options)
                        .into(new BitmapImageViewTarget(holder.plateImage) {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The progress bar is hidden and the image shown before super
                                // places the bitmap into plateImage.
                                holder.loadingBar.setVisibility(View.GONE);
                                holder.plateImage.setVisibility(View.VISIBLE);
                                super.onResourceReady(resource, transition);
                            }
                        });
            }

            try {
                holder.nameText.setText(holder.meal.getName());
                holder.countText.setText(String.valueOf(holder.meal.getQuantity()));

                // The table number is only updated for meals attached to an order. Any exception
                // in this block is reported to Crashlytics, leaving the remaining text fields of
                // this block unset for this bind.
                if (holder.meal.getOrderId() != null) {

                    String tableNumber = null;
                    // A table number is shown only when it is positive; for table 7 the text is
                    // the table_number string followed by "7". Zero or a negative number hides the
                    // view.
                    if (OrdersTabsFragment.ordersById.get(holder.meal.getOrderId()).getTableNumber() > 0) {
                        tableNumber = context.getString(R.string.table_number) + OrdersTabsFragment.ordersById.get(holder.meal.getOrderId()).getTableNumber();
                    }

                    if (tableNumber != null) {
                        holder.tableNumberText.setText(tableNumber);
                        holder.tableNumberText.setVisibility(View.VISIBLE);
                    } else {
                        holder.tableNumberText.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // The staleness check runs only when the shared orders map holds at least one order;
            // failures are reported rather than thrown.
            if (OrdersTabsFragment.ordersById.size() > 0) {
                try {
                    updateWarning(holder.meal, holder.warningImage);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    // Shows the warning when the meal's order was last updated more than 10 minutes ago
    public final void updateWarning(Meal meal, ImageView warningImage) {
        // Both times are in whole minutes since the epoch. The warning needs a delta of at least
        // 11, so a delta of exactly 10 hides it.
        Long nowTime = System.currentTimeMillis() / 1000 / 60;
        // Both divisions truncate, so the delta counts minute boundaries crossed. For example, an
        // update at 12:00:59 and a current time of 12:11:00 give 720 and 731, a delta of 11, which
        // shows the warning even though only 10 minutes and 1 second have passed.
        Long updateTime = OrdersTabsFragment.ordersById.get(meal.getOrderId()).getUpdatedAt().getTime() / 1000 / 60;
        Long delta = nowTime - updateTime;

        // A recycled holder may still show the warning of the meal it held before, so it is hidden
        // otherwise.
        if (delta > 10) {
            warningImage.setVisibility(View.VISIBLE);
        } else {
            warningImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    /**
     * Only the list reference is replaced, so the caller has to trigger a notify for the rows to
     * change.
     */
    public void setMeals(List<Meal> meals) {
        this.meals = meals;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions, so an id follows the row's place rather than the meal.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Because every position is its own view type, RecyclerView reuses a holder only for the
        // same position.
        return position;
    }

    /**
     * checked is true from a validating click until that animation ends or the plate is clicked
     * again.
     */
    public class MealViewHolder extends RecyclerView.ViewHolder {
        public Meal meal;

        public final RelativeLayout layout;
        public final ImageView plateImage;
        public final TextView countText;
        public final TextView nameText;
        public final TextView tableNumberText;
        public final ProgressBar loadingBar;
        public final ImageView warningImage;

        public final ImageView checkImage;
        public final Circle backgroundCircle;
        public final Circle foregroundCircle;
        public final CircleAnimation animation;
        public final RelativeLayout circlesContainer;

        public boolean checked = false;

        public MealViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.item_layout);
            // Full width; the height is the screen-derived cell height.
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cellHeight));
            plateImage = view.findViewById(R.id.plate_picture);
            checkImage = view.findViewById(R.id.plate_check);
            countText = view.findViewById(R.id.plateCount);
            nameText = view.findViewById(R.id.plate_name);
            tableNumberText = view.findViewById(R.id.table_number);
            loadingBar = view.findViewById(R.id.plate_loading);
            warningImage = view.findViewById(R.id.warning);
            backgroundCircle = view.findViewById(R.id.backgroundCircle);
            foregroundCircle = view.findViewById(R.id.foregroundCircle);
            circlesContainer = view.findViewById(R.id.circles_container);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) foregroundCircle.getLayoutParams();
            // Both circles share one LayoutParams sized to a quarter of the cell height plus 30
            // pixels; a 400-pixel cell gives 130 by 130.
            params.height = (FirebaseHelper.getCellHeight(context) / 4) + 30;
            params.width = (FirebaseHelper.getCellHeight(context) / 4) + 30;
            foregroundCircle.setLayoutParams(params);
            backgroundCircle.setLayoutParams(params);
            // The background circle is drawn as a full ring, while the foreground circle's sweep
            // is animated from 0.
            backgroundCircle.setAngle(360f);
            animation = new CircleAnimation(foregroundCircle);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only a validating run, with checked still true, adds the meal and resets the
                    // check icon. Both validating and cancelling runs hide the circles and
                    // decrease the queue.
                    if (checked) {
                        selectedMeals.add(meal);
                        checked = false;
                        checkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unchecked));
                    }
                    circlesContainer.setVisibility(View.GONE);
                    animationQueue.decrease();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The queue calls back into this holder's resetPlate through this listener.
            animationQueue.setListener(() -> resetPlate());

            checkImage.setOnClickListener(this::onCheckClicked);
        }

        /**
         * Clears a pending check on this holder, then drops every selected meal adapter-wide.
         */
        private void resetPlate() {
            if (checked) {
                try {
                    circlesContainer.setVisibility(View.GONE);
                    checked = false;
                    checkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unchecked));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            removeSelectedMeals();
        }

        private void onCheckClicked(View view) {
            // The first tap validates and the second cancels. The Activity casts in both branches
            // require the adapter to have been built with an Activity context.
            checked = !checked;
            if (checked) {
                AppHelpers.showToast((Activity)context, R.string.validate_ready_plate);
                // Paired with the decrease in onAnimationEnd.
                animationQueue.increase();
                checkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checked));

                backgroundCircle.setColor(ContextCompat.getColor(context, R.color.button_color));
                foregroundCircle.setAngle(0);
                foregroundCircle.setColor(ContextCompat.getColor(context, R.color.green));

                circlesContainer.setVisibility(View.VISIBLE);
                animation.updateCircle(foregroundCircle);
                animation.setDuration(3000);
                foregroundCircle.startAnimation(animation);
            } else {
                AppHelpers.showToast((Activity)context, R.string.plate_validation_suspended);
                // Cancelling after the validating run has finished takes the meal back out of the
                // selection.
                if (selectedMeals.contains(meal)) {
                    selectedMeals.remove(meal);
                }
                checkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unchecked));

                backgroundCircle.setColor(ContextCompat.getColor(context, R.color.transparent));
                foregroundCircle.setAngle(0);
                foregroundCircle.setColor(ContextCompat.getColor(context, R.color.red));

                circlesContainer.setVisibility(View.VISIBLE);
                animation.updateCircle(foregroundCircle);
                animation.setDuration(500);
                foregroundCircle.startAnimation(animation);
            }
        }
    }

    // Removes the validated meals from the shared category lists and from this adapter
    public final void removeSelectedMeals() {
        try {
            for (Meal meal : selectedMeals) {
                final List<Meal> categoryMeals = OrdersTabsFragment.mealsByCategory.get(meal.getCategoryID()).get(meal.getSub_category_id());
                final int index = categoryMeals.indexOf(meal);
                OrdersTabsFragment.mealsByCategory.get(meal.getCategoryID()).get(meal.getSub_category_id()).remove(index);
                OrdersTabsFragment.removeOrderIfUnused(meal.getOrderId());
                this.meals.remove(meal);
            }

            // The refresh runs before the set is cleared, and both run only if every removal
            // succeeded.
            notifyDataSetChanged();
            selectedMeals.clear();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
