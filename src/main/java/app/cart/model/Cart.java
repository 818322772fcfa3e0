package app.cart.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The lines of the order being built, keyed by line id in the order they were added. itemsList
 * is the adapter's copy of the lines: fillList refreshes it, nothing else does.
 */
public class Cart {
    private final Map<String, CartItem> items = new LinkedHashMap<>();
    private List<CartItem> itemsList = new ArrayList<>();

    public Map<String, CartItem> getItems() {
        return items;
    }

    public List<CartItem> getItemsList() {
        return itemsList;
    }

    public void fillList() {
        itemsList = new ArrayList<>(items.values());
    }

    /**
     * Number of lines, not of units.
     */
    public int getProductCount() {
        return items.size();
    }

    /**
     * Adds the line, or replaces the one with the same id.
     */
    public void putCartProductItem(CartItem cartItem) {
        items.put(cartItem.getId(), cartItem);
    }

    public void removeCartProductItem(CartItem cartItem) {
        items.remove(cartItem.getId());
    }

    /**
     * Key of the line holding the same product with the same options and extras, or null.
     */
    public String containsSameProduct(CartItem cartItem) {
        for (Map.Entry<String, CartItem> entry : items.entrySet()) {
            CartItem item = entry.getValue();
            if (Objects.equals(item.getVariant().getId(), cartItem.getVariant().getId())
                    && Objects.equals(item.getOptions(), cartItem.getOptions())
                    && Objects.equals(item.getExtras(), cartItem.getExtras())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Sum of the line totals, discounts already taken off.
     */
    public double getTotalPrice() {
        double total = 0;
        for (CartItem item : items.values()) {
            total += item.getTotalItemPrice();
        }
        return total;
    }

    /**
     * Sum of each line's unit discount times its quantity.
     */
    public double getTotalDiscountValue() {
        double total = 0;
        for (CartItem item : items.values()) {
            total += item.getDiscountValue() * item.getQuantity();
        }
        return total;
    }

    /**
     * The total before discounts.
     */
    public double getInitialTotalPrice() {
        return getTotalPrice() + getTotalDiscountValue();
    }
}
