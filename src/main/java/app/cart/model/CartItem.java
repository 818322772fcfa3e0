/*
 * Cart stores each line under getId, so a line with an existing id replaces the old one, and
 * Cart.containsSameProduct compares variant id, options and extras to find a line to merge into.
 * Cart's totals read totalItemPrice as is and multiply discountValue by quantity. With itemPrice
 * 4.5, discountValue 0.5 and quantity 2, the line adds 9.0 to the total, 1.0 to the discount and
 * 10.0 to the initial total.
 */
package app.cart.model;

import app.menu.core.cart.CartMeal;

import java.util.Map;

import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Ingredient;
import project.iobird.menutiumchef.models.Option;

/**
 * One line of the cart being built: a product (variant) with its chosen options and extras, the
 * unit price after discount, the unit discount, the quantity and the line total.
 */
public class CartItem {
    private final String id;
    private final double itemPrice;
    private final double discountValue;
    private int quantity;
    private double totalItemPrice;
    private final Map<String, Option> options;
    private final Map<String, Extra> extras;
    private final Map<String, Ingredient> ingredients;
    private final String note;
    private final CartMeal variant;

    /**
     * The line total starts as itemPrice × quantity.
     */
    public CartItem(String id, double itemPrice, double discountValue, int quantity,
                    Map<String, Option> options, Map<String, Extra> extras,
                    Map<String, Ingredient> ingredients, String note, CartMeal variant) {
        this.id = id;
        this.itemPrice = itemPrice;
        this.discountValue = discountValue;
        this.quantity = quantity;
        this.totalItemPrice = itemPrice * quantity;
        this.options = options;
        this.extras = extras;
        this.ingredients = ingredients;
        this.note = note;
        this.variant = variant;
    }

    public String getId() {
        return id;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTotalItemPrice() {
        return totalItemPrice;
    }

    public Map<String, Option> getOptions() {
        return options;
    }

    public Map<String, Extra> getExtras() {
        return extras;
    }

    public CartMeal getVariant() {
        return variant;
    }

    /**
     * Only the quantity changes here: totalItemPrice keeps its old value until setTotalItemPrice
     * is called, so a caller that changes one also sets the other.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTotalItemPrice(double totalItemPrice) {
        this.totalItemPrice = totalItemPrice;
    }
}
