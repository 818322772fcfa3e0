package project.iobird.menutiumchef.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Map;

/**
 * One choice of a meal option, with its price, a quantity when several may be taken, and the
 * extras that come with it.
 */
public class Element implements Serializable {
    private String name;
    private double price;
    private Integer quantity;
    private Map<String, Extra> extras;
    private String extrasTitle;

    public Element() {}

    public Map<String, Extra> getExtras() {
        return extras;
    }

    @PropertyName("extras_title")
    @com.google.firebase.firestore.PropertyName("extras_title")
    public String getExtrasTitle() {
        return extrasTitle;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Null when the element is taken once.
     */
    public Integer getQuantity() {
        return quantity;
    }

    public void setExtras(Map<String, Extra> extras) {
        this.extras = extras;
    }

    @PropertyName("extras_title")
    @com.google.firebase.firestore.PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) {
        this.extrasTitle = extrasTitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
