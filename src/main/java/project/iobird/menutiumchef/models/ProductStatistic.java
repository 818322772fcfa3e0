/*
 * Accumulates serving counts and cash totals for one product from the meals passed in, and is
 * mapped with the Realtime Database SDK. The category id and name are kept in memory only, through
 * @Exclude. The two-argument constructor copies identity fields from a first meal and counts it,
 * and further meals for the same product go through addProductStatistic. Instances sort by name.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class ProductStatistic implements Serializable, Comparable<ProductStatistic> {
    private String id;
    private String name;
    /**
     * Both counts add up meal quantities, not the number of meals, so a meal with quantity 3 adds
     * 3.
     */
    private int invalidServingCount;
    private int validServingCount;
    private double validProductsCashAmount;

    /**
     * Excluded on both accessors, so these two are never read from or written to the database.
     */
    private String categoryID;
    private String categoryName;

    public ProductStatistic() {}

    @Exclude
    public void addProductStatistic(String receiptStatus, Meal meal) {
        // A null meal is ignored and leaves every total unchanged.
        if (meal != null) {
            // Only "received", "canceled" and "returned" count as invalid servings, and they add
            // no cash. Every other status, or none, counts as valid and adds the price.
            if ("received".equals(receiptStatus) || "canceled".equals(receiptStatus) || "returned".equals(receiptStatus)) {
                // For example, a quantity-3 meal with status "canceled" adds 3 here and nothing to
                // the cash amount.
                invalidServingCount += meal.getQuantity();
            } else {
                validServingCount += meal.getQuantity();
                // The price is recomputed before totalItemPrice is read, so the amount added is
                // whatever that call leaves in the field; a quantity-2 meal with a null status
                // adds 2 servings and that price.
                meal.calculateMealPrice();
                validProductsCashAmount += meal.totalItemPrice;
            }
        }
    }

    @Exclude
    public String getCategoryID() {
        return categoryID;
    }

    @Exclude
    public String getCategoryName() {
        return categoryName;
    }

    public String getId() {
        return id;
    }

    @PropertyName("invalid_serving_count")
    public int getInvalidServingCount() {
        return invalidServingCount;
    }

    public String getName() {
        return name;
    }

    @PropertyName("valid_products_cash_amount")
    public double getValidProductsCashAmount() {
        return validProductsCashAmount;
    }

    @PropertyName("valid_serving_count")
    public int getValidServingCount() {
        return validServingCount;
    }

    @Exclude
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    @Exclude
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("invalid_serving_count")
    public void setInvalidServingCount(int invalidServingCount) {
        this.invalidServingCount = invalidServingCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("valid_products_cash_amount")
    public void setValidProductsCashAmount(double validProductsCashAmount) {
        this.validProductsCashAmount = validProductsCashAmount;
    }

    @PropertyName("valid_serving_count")
    public void setValidServingCount(int validServingCount) {
        this.validServingCount = validServingCount;
    }

    /**
     * Needs a non-null meal, since its fields are read before the null check inside
     * addProductStatistic is reached.
     */
    public ProductStatistic(String receiptStatus, Meal meal) {
        this.id = meal.getId();
        this.name = meal.getName();
        this.categoryID = meal.getCategoryID();
        this.categoryName = meal.getCategoryName();
        addProductStatistic(receiptStatus, meal);
    }

    @Override
    public int compareTo(ProductStatistic productStatistic) {
        // Case-sensitive String order by name; a null name on this instance throws.
        return name.compareTo(productStatistic.getName());
    }
}
