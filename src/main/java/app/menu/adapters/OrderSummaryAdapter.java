/*
 * Renders an order's meals in a RecyclerView, followed by one closing row that breaks down what
 * the client pays. The meal list passed in is used directly, and a placeholder Meal is appended at
 * its end. getItemViewType treats the last position as the price row and every other position as a
 * classic or simple product row, depending on layoutMode. Product binding builds option, extra and
 * ingredient rows into each holder's options container, and the price row recomputes net value,
 * commission and amount due from the Order. The first classic bind measures the picture view and
 * stores a 16:9 size in static FirebaseHelper fields that later binds reuse; updateData appends to
 * the current list, so a fresh list needs clearItems first.
 */
package app.menu.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.FirebaseHelper;
import app.auth.AppHelpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Element;
import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Ingredient;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Option;
import project.iobird.menutiumchef.models.Order;

/**
 * Holder types: ProductViewHolder for classic rows, its subclass SimpleProductViewHolder for
 * compact rows, and OrderPriceViewHolder for the closing total row.
 */
public class OrderSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder maps any code other than the
     * two product codes to the price holder.
     */
    public final int TYPE_PRODUCT = 10;
    public final int TYPE_PRICE = 20;
    public final int TYPE_SIMPLE_PRODUCT = 30;

    /**
     * The same list object the caller passed, not a copy. The constructor and updateData append
     * the total-price entry to it and clearItems empties it, so the caller sees these changes.
     */
    public final List<Meal> meals;
    public LayoutInflater inflater;
    public Context context;
    /**
     * Compared against OrderListAdapter.CLASSIC_MODE; any other value selects the simple product
     * layout.
     */
    public byte layoutMode;
    public Order order;
    /**
     * Maps a meal id to the options container last bound for it, so clearItems can empty those
     * containers; two meals with the same id keep only the later container.
     */
    public HashMap<String, LinearLayout> optionViews = new HashMap<>();

    /**
     * With a non-empty list, appends a Meal named with the total-price string as the last entry so
     * that getItemCount covers the price row. An empty list gets no price row, so the adapter
     * shows nothing.
     */
    public OrderSummaryAdapter(Context context, List<Meal> products, Order order, byte layoutMode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.meals = products;
        this.order = order;
        this.layoutMode = layoutMode;
        if(meals.size()>0)
            meals.add(new Meal(this.context.getString(R.string.total_price)));
    }

    /**
     * Empties every tracked options container, forgets them, removes all meals including the
     * total-price entry, and redraws an empty list, leaving updateData free to rebuild from
     * scratch.
     */
    public void clearItems(){
        for(LinearLayout optionLinearLayout : optionViews.values()){
            optionLinearLayout.removeAllViews();
        }
        optionViews.clear();
        meals.clear();
        notifyDataSetChanged();
    }

    /**
     * Inflates a label/value row for the options container. It is inflated with no parent, so the
     * XML root's layout attributes are dropped and the container applies its own default layout
     * parameters when the row is added.
     */
    public View createOptionView(String optionName,String elementName, boolean maxLines){
        View optionView = inflater.inflate(R.layout.option_extra_item, null);
        TextView optionNameTextView = optionView.findViewById(R.id.option_name);
        optionNameTextView.setText(optionName);

        // When maxLines is false the element name is capped at one line; with true the XML setting
        // is kept. The shown callers pass true.
        if(!maxLines){
            TextView elementNameTextView = optionView.findViewById(R.id.element_name);
            elementNameTextView.setMaxLines(1);
        }

        ((TextView)optionView.findViewById(R.id.element_name)).setText(elementName);
        return optionView;
    }

    /**
     * Same row as createOptionView, but it takes styled text, so the colour, size and
     * strikethrough spans built in onBindViewHolder survive; no line limit is set here.
     */
    public View createSpannedOptionView(String optionName, @NonNull SpannableStringBuilder element){
        View optionView = inflater.inflate(R.layout.option_extra_item, null);
        TextView optionNameTextView = optionView.findViewById(R.id.option_name);
        optionNameTextView.setText(optionName);
        ((TextView)optionView.findViewById(R.id.element_name)).setText(element);
        return optionView;
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    /**
     * The last position is always the price row, whatever Meal sits there, which relies on the
     * constructor or updateData having appended the total-price entry. Example: three meals plus
     * the appended entry give positions 0 to 2 as products and 3 as the price row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == meals.size() - 1)
            return TYPE_PRICE;
        else
            if(layoutMode== OrderListAdapter.CLASSIC_MODE)
                return TYPE_PRODUCT;
            else
                return TYPE_SIMPLE_PRODUCT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layouts are inflated against parent without attaching, because RecyclerView attaches the
        // holder's view itself.
        if(viewType==TYPE_PRODUCT){
            View itemView = inflater.inflate(R.layout.adapter_order_product_item, parent, false);
            return new ProductViewHolder(itemView);
        } else
            if(viewType==TYPE_SIMPLE_PRODUCT){
                View itemView = inflater.inflate(R.layout.adapter_order_product_item_simple, parent, false);
                return new SimpleProductViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.order_price_layout, parent, false);
                return new OrderPriceViewHolder(itemView);
            }
    }

    /**
     * Fills the price row. When the order has a nonzero delivery fee, loyalty payment or discount,
     * or a positive commission value, the full breakdown is shown and the amount due is
     * recomputed. Otherwise only the order's total price is written as the amount due and the
     * breakdown rows are left untouched.
     */
    public void bindPriceSummary(@NonNull OrderPriceViewHolder vh) {
        if(order.getDeliveryFee() != null && order.getDeliveryFee()!=0 ||
                order.getPaidWithLoyalty()!=0 || order.getTotalDiscount()!=0 ||
                (order.getCommissionValue() != null && !(order.getCommissionValue() <= 0))){
            // Rebuilds the gross value by adding the discount and loyalty payment back onto the
            // total. Example: total 20, discount 3 and loyalty 2 give 25.
            double priceBeforeExtras = order.getTotalPrice()+order.getTotalDiscount()+order.getPaidWithLoyalty();
            double totalPrice = order.getTotalPrice();
            double orderNetValue = priceBeforeExtras;
            // For delivery orders a positive fee is taken off the displayed initial price, so in
            // the example above a fee of 5 shows 20. Other order types keep the fee inside the
            // initial value.
            if(order.getOrderType().equals("delivery")) {
                orderNetValue -= (order.getDeliveryFee() != null && order.getDeliveryFee() > 0 ? order.getDeliveryFee() : 0);
            }

            vh.initialPriceLayout.setVisibility(View.VISIBLE);
            vh.initialPriceText.setText(AppHelpers.getCurrencyFormat(orderNetValue,true));

            // Discount and loyalty rows show negated amounts, and only when the amount is
            // positive.
            if(order.getTotalDiscount()>0){
                vh.discountLayout.setVisibility(View.VISIBLE);
                vh.discountText.setText(AppHelpers.getCurrencyFormat(order.getTotalDiscount()*-1,true));
            }

            if(order.getPaidWithLoyalty()>0){
                vh.loyaltyLayout.setVisibility(View.VISIBLE);
                vh.loyaltyText.setText(AppHelpers.getCurrencyFormat(order.getPaidWithLoyalty()*-1,true));
            }

            double deliveryFee =0;
            // With a delivery partner id, the fee is deducted from the amount due and its row is
            // hidden. Without one, the fee row shows the fee and the amount due keeps it. Example:
            // total 35, fee 5 and a partner give 30 before commission.
            if(order.getDeliveryFee()!=null){
                deliveryFee = order.getDeliveryFee();
                if(!TextUtils.isEmpty(order.getDeliveryPartnerId())){
                    totalPrice -= order.getDeliveryFee();
                    vh.deliveryFeeLayout.setVisibility(View.GONE);
                } else {
                    vh.deliveryFeeLayout.setVisibility(View.VISIBLE);
                    vh.deliveryFeeText.setText(AppHelpers.getCurrencyFormat(order.getDeliveryFee(),true));
                }
            }

            // Pattern "0" with English symbols and up to 340 fraction digits prints the rate with
            // no grouping, a dot separator and no trailing zeros: 12.5 becomes "12.5" and 10.0
            // becomes "10".
            DecimalFormat decimalFormat= new DecimalFormat("0",
                    DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            decimalFormat.setMaximumFractionDigits(340);
            // The "*" in this title is replaced below with the formatted rate.
            String commissionTitle = context.getString(R.string.commission_title);
            // A stored positive commission value takes precedence. Its rate is the stored rate
            // when positive; otherwise it is derived from the value over total minus fee. Example:
            // value 3, total 35 and fee 5 give 3 / 30 * 100 = 10, shown as "10". The fee used here
            // is the raw fee, whatever the order type.
            if(order.getCommissionValue()!=null && order.getCommissionValue()>0){
                String rateToShow = decimalFormat.format(order.getCommissionRate()!=null && order.getCommissionRate()>0 ?
                        order.getCommissionRate() :((order.getCommissionValue()/(order.getTotalPrice()-deliveryFee))*100));
                commissionTitle = commissionTitle.replace("*",rateToShow);
                // With a partner, the commission is also deducted from the amount due; continuing
                // the example, 35 - 5 - 3 = 27.
                if(!TextUtils.isEmpty(order.getDeliveryPartnerId())){
                    totalPrice -= order.getCommissionValue();
                }
                bindCommissionRow(vh,commissionTitle, order.getCommissionValue());
            } else
            if(order.getCommissionRate()!=null && order.getCommissionRate() > 0) {
                double commissionValue = (order.getTotalPrice() - deliveryFee) * order.getCommissionRate() / 100;
                commissionTitle = context.getString(R.string.commission_title).replace("*",decimalFormat.format(order.getCommissionRate()));
                if(!TextUtils.isEmpty(order.getDeliveryPartnerId())){
                    totalPrice -= commissionValue;
                }
                bindCommissionRow(vh,commissionTitle, commissionValue);
            } else {
                // Neither value nor rate is positive, so the commission row is hidden.
                vh.commissionLayout.setVisibility(View.GONE);
            }
            vh.clientToPay.setText(AppHelpers.getCurrencyFormat(totalPrice,true));
        } else
            vh.clientToPay.setText(AppHelpers.getCurrencyFormat(order.getTotalPrice(),true));
    }

    /**
     * Shows the commission row. For partner orders the value is shown in red and negated, matching
     * its deduction from the amount due; otherwise it appears in the primary dark colour as a
     * positive figure.
     */
    public void bindCommissionRow(OrderPriceViewHolder holder,String commissionTitle, double commissionValue){
        if(!TextUtils.isEmpty(order.getDeliveryPartnerId())){
            holder.commissionText.setTextColor(ContextCompat.getColor(context,R.color.red));
            commissionValue *= -1;
        } else {
            holder.commissionText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
        }

        // The display type comes from the static ProMainActivity.deliveryPartner. "full", or a
        // missing partner or type, shows the rate title and the value. "rate" shows the rate title
        // with " - " as the value, "price" shows a title without the rate plus the value, and
        // "none" hides the row. Any other type leaves both texts as they were and still makes the
        // row visible.
        if(ProMainActivity.deliveryPartner!=null
                && !TextUtils.isEmpty(ProMainActivity.deliveryPartner.getStoresCommissionDisplayType())){

            if(!ProMainActivity.deliveryPartner.getStoresCommissionDisplayType().equals("full")){
                if(ProMainActivity.deliveryPartner.getStoresCommissionDisplayType().equals("rate")){
                    holder.commissionTitleText.setText(commissionTitle);
                    holder.commissionText.setText(" - ");
                } else
                if(ProMainActivity.deliveryPartner.getStoresCommissionDisplayType().equals("price")){
                    holder.commissionTitleText.setText(context.getString(R.string.commission_title_no_rate));
                    holder.commissionText.setText(AppHelpers.getCurrencyFormat(commissionValue,true));
                } else
                if(ProMainActivity.deliveryPartner.getStoresCommissionDisplayType().equals("none")){
                    // Returns early so the final line does not make the row visible again.
                    holder.commissionLayout.setVisibility(View.GONE);
                    return;
                }
            } else {
                holder.commissionTitleText.setText(commissionTitle);
                holder.commissionText.setText(AppHelpers.getCurrencyFormat(commissionValue,true));
            }
        } else {
            holder.commissionTitleText.setText(commissionTitle);
            holder.commissionText.setText(AppHelpers.getCurrencyFormat(commissionValue,true));
        }

        // Reached by every branch except "none". It is needed because bindPriceSummary hides this
        // layout when there is no commission, and the holder may be reused.
        holder.commissionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Binds either the price row or a product row. Product rows fill text, image, options, extras
     * and ingredients in that order; options must come before extras because single option
     * elements copy their extras into the meal first.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rvHolder, final int position) {
        if(rvHolder instanceof OrderPriceViewHolder) {
            bindPriceSummary((OrderPriceViewHolder) rvHolder);
        }  else {
            // SimpleProductViewHolder extends ProductViewHolder, so this cast covers both product
            // layouts; later checks for the subclass pick the layout-specific parts.
            final ProductViewHolder holder = (ProductViewHolder) rvHolder;
            holder.meal = meals.get(position);
            // Any exception while pricing or writing the name, price and quantity is recorded to
            // Crashlytics, and binding continues with the image, options and extras.
            try {
                // Fills totalItemPrice, which both layouts display below.
                holder.meal.calculateMealPrice();
                if(rvHolder instanceof SimpleProductViewHolder) {
                    ((TextView) ((SimpleProductViewHolder) rvHolder).totalPriceLayout
                            .findViewById(R.id.option_name)).setText(context.getString(R.string.total_price));
                    ((TextView) ((SimpleProductViewHolder) rvHolder).totalPriceLayout
                            .findViewById(R.id.element_name)).setText(
                                    AppHelpers.getCurrencyFormat(holder.meal.totalItemPrice,true));

                    // Simple rows pack quantity, category and name into one line through nested
                    // concat_two_strings, for example "2x", then "Pizzas:", then the meal name.
                    String itemName = context.getString(R.string.concat_two_strings
                            , holder.meal.getQuantity()+"x"
                            , context.getString(R.string.concat_two_strings, holder.meal.getCategoryName()+":",holder.meal.getName()));
                    // For quantities other than 1 the leading digits are red: quantity 12 colours
                    // the first 2 characters, "12", and leaves the "x" plain.
                    if(holder.meal.getQuantity()==1)
                        holder.nameView.setText(itemName);
                    else {
                        SpannableStringBuilder sb = new SpannableStringBuilder();

                        sb.append(itemName);
                        sb.setSpan(new ForegroundColorSpan(context
                                .getResources().getColor(R.color.red_message))
                                ,0,Integer.toString(holder.meal.getQuantity()).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.nameView.setText(sb);
                    }
                } else {
                    holder.priceView.setText(context.getString(R.string.concat_two_strings
                                    , context.getString(R.string.total_price)
                                    , AppHelpers.getCurrencyFormat(holder.meal.totalItemPrice,true)));
                    String itemName = context.getString(R.string.concat_two_strings
                            , holder.meal.getCategoryName()+":",holder.meal.getName());
                    holder.nameView.setText(itemName);

                    // Quantity 1 uses a plain format. Other quantities append " N" after the
                    // label, then colour that tail and enlarge it by 1.2. The spans start at the
                    // label length, so they also cover the separating space.
                    if(holder.meal.getQuantity()==1)
                        holder.quantityView.setText(context.getString(R.string.order_item_quantity, holder.meal.getQuantity()));
                    else {
                        String quantityText = context.getString(R.string.meal_quantity);
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                        stringBuilder.append(quantityText);
                        stringBuilder.append(" ").append(String.valueOf(holder.meal.getQuantity()));
                        stringBuilder.setSpan(new ForegroundColorSpan(context
                                .getResources().getColor(R.color.red_message))
                                ,quantityText.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new RelativeSizeSpan(1.2f),quantityText.length(),stringBuilder.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.quantityView.setText(stringBuilder);
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // show image view
            if(!(rvHolder instanceof SimpleProductViewHolder)) {
                // Only classic rows show a picture in the list; simple rows load theirs when the
                // card is opened. Once a size is stored in FirebaseHelper, Glide loads straight to
                // that size. The URL is the cache signature, so a new URL gives a new key, and
                // DATA caches the downloaded source rather than the resized result.
                if(FirebaseHelper.CLASSIC_PRODUCT_IMAGE_HEIGHT > 0 && FirebaseHelper.CLASSIC_PRODUCT_IMAGE_WIDTH > 0) {
                    if(holder.meal.getMainImage() != null && holder.meal.getMainImage().getUrl() != null) {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .signature(new ObjectKey(holder.meal.getMainImage().getUrl()))
                                .centerCrop()
                                .override(FirebaseHelper.CLASSIC_PRODUCT_IMAGE_WIDTH, FirebaseHelper.CLASSIC_PRODUCT_IMAGE_HEIGHT);

                        Glide.with(context)
                                .load(holder.meal.getMainImage().getUrl())
                                .apply(options)
                                .into(holder.pictureView);
                    } else {
                        Drawable placeHolder = ContextCompat.getDrawable(context,R.drawable.loading_img);
                        holder.pictureView.setImageDrawable(placeHolder);
                    }
                } else {
                    // No size is stored yet, so a placeholder is shown and the load waits for the
                    // first pre-draw, when the view has been measured.
                    Drawable placeHolder = ContextCompat.getDrawable(context,R.drawable.loading_img);
                    holder.pictureView.setImageDrawable(placeHolder);
                    final ViewTreeObserver imageObserver = holder.pictureView.getViewTreeObserver();
                    // size the image once the view has been measured
                    imageObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removes itself first, so it runs once for this bind rather than
                            // before every frame.
                            holder.pictureView.getViewTreeObserver().removeOnPreDrawListener(this);
                            FirebaseHelper.CLASSIC_PRODUCT_IMAGE_WIDTH = holder.pictureView.getMeasuredWidth();
                            // Height is 0.5625 of the width, a 16:9 box; for example, width 640
                            // gives 360. These are shared static values, so every later classic
                            // row uses them without measuring.
                            FirebaseHelper.CLASSIC_PRODUCT_IMAGE_HEIGHT = (Double.valueOf(holder.pictureView.getMeasuredWidth()*0.5625)).intValue();

                            if(holder.meal.getMainImage() != null && holder.meal.getMainImage().getUrl() != null) {
                                RequestOptions options = new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .signature(new ObjectKey(holder.meal.getMainImage().getUrl()))
                                        .centerCrop()
                                        .override(FirebaseHelper.CLASSIC_PRODUCT_IMAGE_WIDTH, FirebaseHelper.CLASSIC_PRODUCT_IMAGE_HEIGHT);

                                Glide.with(context)
                                        .load(holder.meal.getMainImage().getUrl())
                                        .apply(options)
                                        .into(holder.pictureView);
                            } else {
                                Drawable placeHolder = ContextCompat.getDrawable(context,R.drawable.loading_img);
                                holder.pictureView.setImageDrawable(placeHolder);
                            }
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
                }
            }

            // Holders are reused, so the rows of a previously bound meal are removed before this
            // meal's rows are added.
            if(holder.optionsContainer.getChildCount()>0){
                holder.optionsContainer.removeAllViews();
            }

            // Ends up holding the extras title of the last element that carries one, across all
            // multi-element options; it later titles the sub-extras row.
            String elementsExtraText=null;
            if(holder.meal.getOptions()!=null){
                for(Option option : holder.meal.getOptions().values()){
                    // An option with a single chosen element gets its own row. That element's
                    // extras are copied into the meal's extras map by key, so repeated binds
                    // overwrite them rather than duplicate them.
                    if(option.getElement()!=null ){
                        View optionView = createOptionView(option.getName()+" :",option.getElement().getName(),true);
                        holder.optionsContainer.addView(optionView);

                        if(option.getElement().getExtras()!=null){
                            for(String extraKey : option.getElement().getExtras().keySet()){
                                holder.meal.getExtras().put(extraKey,option.getElement().getExtras().get(extraKey));
                            }
                        }
                    } else
                        if(option.getElements()!=null){
                            SpannableStringBuilder elements = new SpannableStringBuilder();
                            Iterator<Map.Entry<String,Element>> iterator = option.getElements().entrySet().iterator();
                            while (iterator.hasNext()){
                                Element element = iterator.next().getValue();
                                if(element.getExtrasTitle()!=null)
                                    elementsExtraText = element.getExtrasTitle();
                                // A quantity other than 1 (null counts as 1) is written as "Nx"
                                // with both count and "x" coloured: 3 colours the last 2
                                // characters "3x", and 12 colours the last 3 characters "12x".
                                // Otherwise the extra_quantity format is filled with 1 and the
                                // name.
                                if(element.getQuantity()!=null && element.getQuantity()!=1){
                                     elements.append(String.valueOf(element.getQuantity())).append("x");
                                    elements.setSpan(new ForegroundColorSpan(context
                                                    .getResources().getColor(R.color.red_message))
                                            ,(element.getQuantity()<10 ? elements.length()-2 : elements.length()-3), elements.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                     elements.append(element.getName());
                                } else
                                    elements.append(context.getString(R.string.extra_quantity, (byte) 1,element.getName()));

                                // Separators go only between elements, never after the last one.
                                if(iterator.hasNext()){
                                    elements.append(", ");
                                }
                            }
                            View elementsView = createSpannedOptionView(option.getName()+" :",elements);
                            holder.optionsContainer.addView(elementsView);
                        }
                }
            }

            // Extras
            if(!AppHelpers.isMapEmpty(holder.meal.getExtras())){
                String extrasTitle = holder.meal.getExtrasTitle();

                // Extras are split into sub extras and plain extras, each built as its own
                // comma-separated list; the split decides the titles below.
                SpannableStringBuilder extras = new SpannableStringBuilder();
                SpannableStringBuilder subExtras = new SpannableStringBuilder();

                Iterator<Map.Entry<String,Extra>> iterator = holder.meal.getExtras().entrySet().iterator();
                while (iterator.hasNext()){
                    Extra extra = iterator.next().getValue();
                    // A quantity of 0 is written back to the model as 1, so it is shown and
                    // formatted as a single item.
                    if(extra.getQuantity()==0){
                        extra.setQuantity(Integer.valueOf(1));
                    }

                    if(extra.isSubExtra()!=null && extra.isSubExtra()) {
                        if (subExtras.length() > 0)
                            subExtras.append(", ");

                        // Same colouring as option elements: 2 colours "2x" and 15 colours "15x".
                        // A quantity of 1 goes through extra_quantity.
                        if (extra.getQuantity()>1) {
                            subExtras.append(extra.getQuantity() + "x");

                            subExtras.setSpan(new ForegroundColorSpan(context
                                            .getResources().getColor(R.color.red_message))
                                    , (extra.getQuantity()<10 ? subExtras.length()-2 : subExtras.length()-3), subExtras.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            subExtras.append(extra.getName());
                        } else
                            subExtras.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));
                    } else {
                        if (extras.length() > 0)
                            extras.append(", ");

                        if (extra.getQuantity()>1) {
                            extras.append(extra.getQuantity() + "x");

                            extras.setSpan(new ForegroundColorSpan(context
                                            .getResources().getColor(R.color.red_message))
                                    , (extra.getQuantity()<10 ? extras.length()-2 : extras.length()-3), extras.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            extras.append(extra.getName());
                        } else
                            extras.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));
                    }
                }

                // With no title from either the meal or an option element, both lists are merged
                // into one row under with_extras, sub extras first. Otherwise each non-empty list
                // gets its own row: sub extras under the element's extras title or "supplements",
                // and plain extras under the meal's extras title or with_extras.
                if(extrasTitle==null && elementsExtraText==null){
                    SpannableStringBuilder finalBuilder = new SpannableStringBuilder();

                    // subSequence of a SpannableStringBuilder keeps its spans, so the red counts
                    // carry over into finalBuilder.
                    if(subExtras.length()>0 && extras.length()>0){
                        finalBuilder.append(subExtras.subSequence(0,subExtras.length()));
                        finalBuilder.append(", ");
                        finalBuilder.append(extras.subSequence(0,extras.length()));
                    } else
                        if(subExtras.length()>0){
                            finalBuilder.append(subExtras.subSequence(0,subExtras.length()));
                        } else
                            finalBuilder.append(extras.subSequence(0,extras.length()));

                    View extraView = createSpannedOptionView(context.getString(R.string.with_extras)
                            ,finalBuilder);
                    holder.optionsContainer.addView(extraView);
                }  else {
                    if(subExtras.length()>0) {
                        View extraView = createSpannedOptionView(elementsExtraText != null ? elementsExtraText + ": "
                                : context.getString(R.string.supplements) + ": "
                                , subExtras);
                        holder.optionsContainer.addView(extraView);
                    }
                    if(extras.length()>0) {
                        View extraView = createSpannedOptionView(extrasTitle != null ? extrasTitle + ": "
                                        : context.getString(R.string.with_extras)
                                , extras);
                        holder.optionsContainer.addView(extraView);
                    }
                }
            }

            // Each ingredient name gets strikethrough and red colour over its own range only, so
            // the ", " separators stay plain.
            if(!AppHelpers.isMapEmpty(holder.meal.getIngredients())){
                SpannableStringBuilder ingredients = new SpannableStringBuilder();
                Iterator<Map.Entry<String,Ingredient>> iterator = holder.meal.getIngredients().entrySet().iterator();
                while (iterator.hasNext()){
                    Ingredient ingredient = iterator.next().getValue();
                    if(ingredients.length()>0)
                        ingredients.append(", ");

                    int startIndex = ingredients.length();
                    ingredients.append(ingredient.getName());

                    ingredients.setSpan(new StrikethroughSpan(),startIndex,ingredients.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ingredients.setSpan(new ForegroundColorSpan(context
                                    .getResources().getColor(R.color.red_message)),startIndex,ingredients.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if(ingredients.length()>0){

                    // The meal's ingredients title is cut at its first colon and followed by " :
                    // ", so "Without: pick" becomes "Without : ". A title that is empty or has no
                    // colon falls back to the without_ingredients string.
                    String extraIngredientTitle = "";
                    if(!TextUtils.isEmpty(holder.meal.getIngredientsTitle())
                            && holder.meal.getIngredientsTitle().contains(":")){
                            extraIngredientTitle = holder.meal.getIngredientsTitle().substring(0,holder.meal.getIngredientsTitle().indexOf(":"))+" : ";
                    } else
                        extraIngredientTitle = context.getResources().getString(R.string.without_ingredients)
                                + " : ";

                    View ingredientView = createSpannedOptionView(extraIngredientTitle,ingredients);
                    holder.optionsContainer.addView(ingredientView);
                }
            }
            // Records this container under the meal id so that clearItems can empty it.
            optionViews.put(holder.meal.getId(), holder.optionsContainer);
        }
    }

    /**
     * Views of the classic layout. meal is set on every bind and read by the simple subclass's
     * click handler, so a tap uses whichever meal is bound at that moment.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder{
        public ImageView pictureView;
        public TextView nameView;
        public TextView quantityView;
        public TextView priceView;
        public LinearLayout optionsContainer;
        public Meal meal;

        public ProductViewHolder(View itemView) {
            super(itemView);
            pictureView = itemView.findViewById(R.id.order_item_Pic);
            nameView = itemView.findViewById(R.id.order_item_name);
            priceView = itemView.findViewById(R.id.order_item_price);
            quantityView = itemView.findViewById(R.id.order_item_quantity);
            optionsContainer = itemView.findViewById(R.id.options_extras_container);
        }
    }

    /**
     * Compact row with a card holding the picture; tapping the row toggles the card open or
     * closed.
     */
    public class SimpleProductViewHolder extends ProductViewHolder {
        public LinearLayout totalPriceLayout;
        public ProgressBar loadingBar;
        public CardView cardView;

        public SimpleProductViewHolder(View itemView) {
            super(itemView);
            totalPriceLayout = itemView.findViewById(R.id.product_total_price);
            loadingBar = itemView.findViewById(R.id.meal_picture_loading);
            cardView = itemView.findViewById(R.id.product_cardview);

            // The listener is set once per holder but reads meal and the views at click time, so
            // it follows rebinds.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening: the card moves down by its height and fades in over 350 ms, then is
                    // made visible when the animation ends. The image is then fetched with no disk
                    // cache and a key built from the meal id, and the loading bar shows until
                    // Glide delivers or clears it.
                    if(cardView.getVisibility()== View.GONE){
                        cardView.animate()
                                .translationYBy(cardView.getHeight())
                                .alpha(1f)
                                .setDuration(350)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        cardView.setVisibility(View.VISIBLE);
                                        if(meal.getMainImage()!=null
                                                && meal.getMainImage().getUrl()!=null) {
                                            loadingBar.setVisibility(View.VISIBLE);
                                            pictureView.setVisibility(View.GONE);
                                            Glide.with(context)
                                                    .load(meal.getMainImage().getUrl())
                                                    .apply(new RequestOptions()
                                                            .format(DecodeFormat.PREFER_ARGB_8888)
                                                            .disallowHardwareConfig()
                                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                            .signature(new ObjectKey(meal.getId()))
                                                            .placeholder(R.drawable.loading_img))
                                                    .into(new CustomTarget<Drawable>() {
                                                        // On clear the bar is hidden while the picture view
                                                        // stays gone.
                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                            loadingBar.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                            loadingBar.setVisibility(View.GONE);
                                                            pictureView.setImageDrawable(resource);
                                                            pictureView.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                        }
                                    }
                                });
                    } else {
                        // Closing reverses the move and fade, then hides the loading bar and the
                        // card when the animation ends.
                        cardView.animate()
                                .translationYBy(cardView.getHeight() * -1)
                                .alpha(0f)
                                .setDuration(350)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        pictureView.clearAnimation();
                                         loadingBar.setVisibility(View.GONE);
                                        cardView.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Swaps in the new context and inflater, then appends items and a new total-price entry to the
     * existing list. The earlier total-price entry is not removed here, so rebuilding callers run
     * clearItems first; otherwise that entry would sit mid-list and be bound as a product row.
     */
    public void updateData(Context cxt,List<Meal> items, Order order, byte layoutMode){
       this.context = cxt;
       this.inflater = LayoutInflater.from(context);

       if(meals==null){
          return;
       }

        meals.addAll(items);
        this.order = order;
        this.layoutMode = layoutMode;
        if(meals.size()>0)
            meals.add(new Meal(this.context.getString(R.string.total_price)));
       notifyDataSetChanged();
    }

    /**
     * Rows of the closing price block; bindPriceSummary toggles these layouts and fills their
     * texts.
     */
    public class OrderPriceViewHolder extends RecyclerView.ViewHolder {

        public View initialPriceLayout, discountLayout, loyaltyLayout, deliveryFeeLayout, commissionLayout;
        public TextView initialPriceText, discountText, loyaltyText, deliveryFeeText, clientToPay, commissionText, commissionTitleText;

        public OrderPriceViewHolder(@NonNull View itemView) {
            super(itemView);
            initialPriceLayout = itemView.findViewById(R.id.initial_price_layout);
            discountLayout = itemView.findViewById(R.id.order_discount_layout);
            loyaltyLayout = itemView.findViewById(R.id.loyalty_layout);
            deliveryFeeLayout = itemView.findViewById(R.id.delivery_fee_layout);
            commissionLayout = itemView.findViewById(R.id.commission_layout);
            clientToPay = itemView.findViewById(R.id.client_needs_to_pay);
            initialPriceText = itemView.findViewById(R.id.order_initial_price);
            discountText = itemView.findViewById(R.id.order_discount_value);
            loyaltyText = itemView.findViewById(R.id.paid_with_loyalty_value);
            deliveryFeeText = itemView.findViewById(R.id.delivery_fee_value);
            commissionTitleText = itemView.findViewById(R.id.commission_title);
            commissionText = itemView.findViewById(R.id.commission_value);
        }
    }

}
