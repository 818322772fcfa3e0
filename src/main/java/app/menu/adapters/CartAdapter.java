/*
 * Builds cart rows for a RecyclerView, each showing a name with its quantity, a formatted price
 * and a stack of option and extra lines inside a container. Row count, binding and ids all branch
 * on the same mode string, so an editable cart and a list of read-only entries share one row
 * layout. In the editable mode, the holder's up and down buttons change the item's quantity and
 * total in place, write the item back to the cart and notify the optional listener. Going below
 * one asks for confirmation and then removes the row.
 */
package app.menu.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.auth.DebouncedClickListener;
import app.cart.model.Cart;
import app.cart.model.CartItem;
import app.cart.model.ReadOnlyCartItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Element;
import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Option;

/**
 * Shows cart rows in one of two modes, fixed at construction. "new" reads CartItem entries from
 * cart and allows quantity edits. Any other mode reads ReadOnlyCartItem entries from cartItems.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
  public final Context context;
  public final String mode;
  public Cart cart;
  /**
   * Set by the down button just before the removal dialog opens, and read later by that dialog's
   * callback to remove the list entry and notify the matching row.
   */
  public int selectedPosition;
  /**
   * Backs the read-only mode. The constructor does not fill it, and a null list counts as zero
   * rows in getItemCount.
   */
  public List<ReadOnlyCartItem> cartItems;
  public final LayoutInflater inflater;
  /**
   * Optional. When it is null, quantity changes and removals notify no one.
   */
  public CartChangeListener listener;

  /**
   * Only cart, mode and an inflater are set here. The down button later casts context to Activity
   * for its dialog, so any other Context type throws ClassCastException there.
   */
  public CartAdapter(Context context, Cart cart, String mode) {
    this.context = context;
    this.cart = cart;
    this.mode = mode;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Rebuilds the held cart's item list with fillList and then rebinds every row, because rows are
   * read straight from that list.
   */
  public void onCartUpdated(Cart cart) {
    this.cart.fillList();
    notifyDataSetChanged();
  }


  @NonNull
  @Override public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Inflating against the parent with attachToRoot false gives the row the parent's layout
    // params but leaves attaching it to the RecyclerView.
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false);
    return new CartViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
    // The same mode test appears in getItemCount and getItemId, and all three must agree on which
    // list backs a row.
    if (mode.equals("new")) {
      // getItemCount reports cart.getProductCount(), so that count must not exceed the size of
      // getItemsList(), or this get throws.
      CartItem cartItem = cart.getItemsList().get(holder.getAdapterPosition());
      holder.nameText.setText(context.getString(R.string.product_name_and_quantity,
              cartItem.getVariant().getName(),cartItem.getQuantity()));
      holder.priceText.setText(AppHelpers.getCurrencyFormat(cartItem.getTotalItemPrice(), true));
      // populate options
      if (holder.optionsContainer.getChildCount() > 0){
        holder.optionsContainer.removeAllViews();
      }
      if (cartItem.getOptions() != null) {
        for (Option option : cartItem.getOptions().values()) {
          if (option != null) {
            if (option.getElements() != null) {
              try {
                // Only the first element of each option is shown. An empty element map makes
                // next() throw NoSuchElementException; that exception is caught and reported so
                // the rest of the row still binds.
                Map.Entry<String, Element> firstElement = option.getElements().entrySet().iterator().next();
                View optionView = createOptionView(option.getName() + " :", firstElement.getValue().getName());
                holder.optionsContainer.addView(optionView);
              } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
          }
        }
      }
      // populate extras
      if (cartItem.getExtras() != null) {
        // Names are joined with ", " only between entries, so extras A, B, C give "A, B, C". An
        // empty but non-null map still adds a line with an empty value.
        StringBuilder extrasNames = new StringBuilder();
        Iterator<Map.Entry<String, Extra>> iterator = cartItem.getExtras().entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, Extra> extra = iterator.next();
          extrasNames.append(extra.getValue().getName());
          if (iterator.hasNext()) {
            extrasNames.append(", ");
          }
        }
        View optionView = createOptionView(context.getString(R.string.with_extras), extrasNames.toString());
        holder.optionsContainer.addView(optionView);
      }
    } else {
      // The read-only branch indexes cartItems, the same list whose size getItemCount returns in
      // this mode.
      ReadOnlyCartItem item = cartItems.get(holder.getAdapterPosition());
      holder.nameText.setText(context.getString(R.string.product_name_and_quantity,
              item.getName(), item.getQuantity()));
      // Shows getItemPrice(), while the editable branch shows getTotalItemPrice().
      holder.priceText.setText(AppHelpers.getCurrencyFormat(item.getItemPrice(), true));
      // INVISIBLE still reserves the buttons' space in the row. They are hidden because quantities
      // cannot be edited in this mode.
      holder.upButton.setVisibility(View.INVISIBLE);
      holder.downButton.setVisibility(View.INVISIBLE);
      if (holder.optionsContainer.getChildCount() > 0) {
        holder.optionsContainer.removeAllViews();
      }
      // populate options
      if (item.getOptions() != null) {
        for (Option option : item.getOptions().values()) {
          // Read-only options carry one element through getElement() rather than an element map. A
          // null option entry would throw here.
          if (option.getElement() != null) {
            View optionView = createOptionView(option.getName()+" :",option.getElement().getName());
            holder.optionsContainer.addView(optionView);
          }
        }
      }
      // populate extras
      if (item.getExtras() != null) {
        StringBuilder extrasNames = new StringBuilder();
        Iterator<Map.Entry<String, Extra>> iterator = item.getExtras().entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String,Extra> extra = iterator.next();
          extrasNames.append(extra.getValue().getName());
          if (iterator.hasNext()) {
            extrasNames.append(", ");
          }
        }
        View optionView = createOptionView(context.getString(R.string.with_extras), extrasNames.toString());
        holder.optionsContainer.addView(optionView);
      }
    }
  }

  /**
   * Inflated with a null parent, so the layout root's params are not applied. The caller adds the
   * returned view to a container, which gives it default params.
   */
  public final View createOptionView(String optionName, String elementName) {
    // Inflera atributa skatu
    @SuppressLint("InflateParams") final View optionView = inflater.inflate(R.layout.cart_option_item, null);

    final TextView optionNameView = optionView.findViewById(R.id.option_name);
    optionNameView.setText(optionName);

    final TextView elementNameView = optionView.findViewById(R.id.element_name);
    elementNameView.setText(elementName);
    return optionView;
  }


  @Override
  public int getItemCount() {
    if (mode.equals("new")) {
      return cart.getProductCount();
    } else {
      return cartItems != null ? cartItems.size() : 0;
    }
  }

  @Override
  public long getItemId(int position) {
    if (mode.equals("new")) {
      // An id is the item's hashCode. NO_ID is returned only when the backing list itself is null.
      return cart.getItemsList() != null ? cart.getItemsList().get(position).hashCode() : RecyclerView.NO_ID;
    } else {
      return cartItems != null ? cartItems.get(position).hashCode() : RecyclerView.NO_ID;
    }
  }

  /**
   * Click listeners are attached once per holder and look up the item by the holder's current
   * adapter position when clicked, so a recycled holder acts on the row it now shows.
   */
  public class CartViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final TextView priceText;
    public final ImageView upButton;
    public final ImageView downButton;
    public final LinearLayout optionsContainer;

    public CartViewHolder(View itemView) {
      super(itemView);
      nameText = itemView.findViewById(R.id.product_name_and_quantity);
      priceText = itemView.findViewById(R.id.order_item_price);
      upButton = itemView.findViewById(R.id.order_item_up);
      downButton = itemView.findViewById(R.id.order_item_down);
      optionsContainer = itemView.findViewById(R.id.options_extras_container);

      upButton.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick() {
          // The row is no longer bound, so there is no item to change.
          if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
          CartItem cartItem = cart.getItemsList().get(getAdapterPosition());
          // Quantity is capped at 99; at 99 a click does nothing.
          if (cartItem.getQuantity() < 99) {
            cartItem.setQuantity(cartItem.getQuantity() + 1);
            nameText.setText(context.getString(R.string.product_name_and_quantity,
                    cartItem.getVariant().getName(),cartItem.getQuantity()));
            // Total is unit price times quantity, e.g. 4.50 × 3 = 13.50. This row's texts are
            // updated directly instead of rebinding it, then the item is written back to the cart.
            cartItem.setTotalItemPrice(cartItem.getItemPrice() * cartItem.getQuantity());
            priceText.setText(AppHelpers.getCurrencyFormat(cartItem.getTotalItemPrice(), true));
            cart.putCartProductItem(cartItem);
            if (listener != null) {
              listener.onItemChanged();
            }
          }
        }
      });
      downButton.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick() {
          if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
          CartItem cartItem = cart.getItemsList().get(getAdapterPosition());
          // Above one, the quantity drops the same way the up button raises it. At one, the item
          // is removed only after the user confirms.
          if (cartItem.getQuantity() > 1) {
            cartItem.setQuantity(cartItem.getQuantity() - 1);
            nameText.setText(context.getString(R.string.product_name_and_quantity,
                    cartItem.getVariant().getName(),cartItem.getQuantity()));
            cartItem.setTotalItemPrice(cartItem.getItemPrice() * cartItem.getQuantity());
            priceText.setText(AppHelpers.getCurrencyFormat(cartItem.getTotalItemPrice(), true));
            cart.putCartProductItem(cartItem);
            if (listener != null) {
              listener.onItemChanged();
            }
          } else {
            selectedPosition = getAdapterPosition();
            // NO_POSITION is returned when the row is no longer bound to the adapter.
            if (selectedPosition != RecyclerView.NO_POSITION) {
              // On confirm, the item leaves the cart and its item list, and notifyItemRemoved
              // updates just that row. The lambda returns null because the dialog's callback
              // expects a value.
              AppHelpers.createConfirmationDialog((Activity) context,
                      R.string.confirm_remove_product,
                      () -> {
                        cart.removeCartProductItem(cartItem);
                        // Uses the position captured when the dialog opened, which assumes the
                        // list order has not changed while the dialog was showing.
                        cart.getItemsList().remove(selectedPosition);
                        notifyItemRemoved(selectedPosition);
                        if (listener != null) {
                          listener.onItemChanged();
                        }
                        return null;
                      },
                      R.color.manager_color2,
                      R.color.manager_color);
            }
          }
        }
      });
    }
  }

  /**
   * Receives no arguments, so an implementer reads the cart itself after a quantity change or a
   * removal.
   */
  public interface CartChangeListener {
    void onItemChanged();
  }
}
