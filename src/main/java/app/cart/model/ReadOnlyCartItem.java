package app.cart.model;

import java.util.Map;

import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Option;

/**
 * A read-only cart line (CartAdapter's non-"new" mode): name, quantity, price, and options that
 * each hold a single chosen element.
 */
public class ReadOnlyCartItem {
    private String name;
    private int quantity;
    private double itemPrice;
    private Map<String, Option> options;
    private Map<String, Extra> extras;

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public Map<String, Option> getOptions() {
        return options;
    }

    public Map<String, Extra> getExtras() {
        return extras;
    }
}
