/*
 * Holds one add-on for a meal: name, price, quantity, display row, a max value and a sub-extra
 * flag, with the flag mapped to "is_sub_extra" for both Realtime Database and Firestore. The
 * Integer setters turn a missing value into a default (quantity 1, max 0, row 0). The id is
 * excluded from serialization, so code must set it after loading; equality rests on it alone.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class Extra implements Serializable {
    private String id;
    private String name;
    private double price;
    private int quantity;
    private int row;
    private int max;
    private Boolean isSubExtra;




    /**
     * Neither quantity method checks max or zero, so the caller keeps quantity in range.
     */
    @Exclude
    public void decreaseQuantity() {
        quantity--;
    }

    @Exclude
    public void increaseQuantity() {
        quantity++;
    }

    @Exclude
    private String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Equal only when both ids are non-null and match, so an extra with a null id equals nothing,
     * not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Extra && id != null && ((Extra) obj).getId() != null && id.equals((((Extra) obj).getId()));
    }

    public int getMax() {
        return max;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getRow() {
        return row;
    }

    @com.google.firebase.firestore.PropertyName("is_sub_extra")
	@PropertyName("is_sub_extra")
    public Boolean isSubExtra() {
        return isSubExtra;
    }

    public void setMax(Integer max) {
        this.max = max == null ? 0 : max;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * A stored extra with no quantity counts once when a meal's price is summed.
     */
    public void setQuantity(Integer quantity) {
        this.quantity = quantity == null ? 1 : quantity;
    }

    public void setRow(Integer row) {
        this.row = row == null ? 0 : row;
    }

    @com.google.firebase.firestore.PropertyName("is_sub_extra")
	@PropertyName("is_sub_extra")
    public void setSubExtra(Boolean subExtra) {
        isSubExtra = subExtra;
    }
}
