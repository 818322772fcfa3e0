/*
 * Holds one loyalty points record read from or written to Firebase Realtime Database. Each getter
 * and setter pair is annotated so the database's snake_case keys map onto the Java fields.
 * Instances sort newest first through compareTo, which reads only createdAt.
 */
package app.cart.model;

import androidx.annotation.NonNull;

import com.google.firebase.database.PropertyName;

public class LoyaltyTransaction implements Comparable<LoyaltyTransaction> {
    private String barcode;
    /**
     * Defaults to 0 so an object whose stored record has no created_at key still gives compareTo a
     * value to read.
     */
    private Long createdAt = 0L;
    private double numberOfPoints, moneyAmount;
    private String userUid, storeId, type, orderId;

    /**
     * Firebase's data mapper needs a public no-argument constructor to build the instance before
     * it calls the setters.
     */
    public LoyaltyTransaction() {

    }

    @PropertyName("barcode")
    public String getBarcode() {
        return barcode;
    }

    @PropertyName("barcode")
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @PropertyName("created_at")
    public Long getCreatedAt() {
        return createdAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("money_amount")
    public double getMoneyAmount() {
        return moneyAmount;
    }

    @PropertyName("money_amount")
    public void setMoneyAmount(double moneyAmount) {
        this.moneyAmount = moneyAmount;
    }

    @PropertyName("points")
    public double getNumberOfPoints() {
        return numberOfPoints;
    }

    @PropertyName("points")
    public void setNumberOfPoints(double numberOfPoints) {
        this.numberOfPoints = numberOfPoints;
    }

    @PropertyName("order_id")
    public String getOrderId() {
        return orderId;
    }

    @PropertyName("order_id")
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("type")
    public String getType() {
        return type;
    }

    @PropertyName("type")
    public void setType(String type) {
        this.type = type;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }


    /**
     * Compares the argument's timestamp against this one's, which reverses the natural order. A
     * record created at 200 sorts before one created at 100, so a sorted list runs from newest to
     * oldest.
     */
    @Override
    public int compareTo(@NonNull LoyaltyTransaction loyaltyTransaction) {

        return loyaltyTransaction.createdAt.compareTo(createdAt);
    }
}
