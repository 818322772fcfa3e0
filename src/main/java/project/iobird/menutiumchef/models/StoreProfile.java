/*
 * Plain data holder for a store's profile and delivery settings, which Firebase reads and writes
 * through its getters and setters. Multi-word fields map to snake_case keys through matching
 * @PropertyName annotations on both accessors, and the two payment flags use shorter keys. Only
 * currency and pricingLevel are given starting values; every other field stays null, zero or false
 * until it is set.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class StoreProfile implements Serializable {
    private String country;
    /**
     * This default currency code stays in place when stored data has no currency key, because the
     * setter is then never called.
     */
    private String currency = "TND";
    /**
     * Delivery cost, radius, time and minimum price are int fields, so only whole numbers fit in
     * them.
     */
    private int deliveryCost;
    private int deliveryRadius;
    private int deliveryTime;
    private String email;
    private String facebook;
    private int globalDiscount;
    private Image logo;
    private int minimumDeliveryPrice;
    private String name;
    private int ordersCount;
    private String phone;
    private Image photo;
    private String publish;
    /**
     * Starts at 0, the same as an unset int, so this explicit default changes nothing at runtime.
     */
    private int pricingLevel = 0;
    /**
     * The only double among the numeric fields, so it alone can hold fractional values.
     */
    private double rating;
    private int reviewsCount;
    private String specializedIn;
    /**
     * Both flags are false when their keys are missing.
     */
    private boolean supportingOnlinePayment;
    private boolean supportingVouchers;
    private String website;

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    @PropertyName("delivery_cost")
    public int getDeliveryCost() {
        return deliveryCost;
    }

    @PropertyName("delivery_radius")
    public int getDeliveryRadius() {
        return deliveryRadius;
    }

    @PropertyName("delivery_time")
    public int getDeliveryTime() {
        return deliveryTime;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebook() {
        return facebook;
    }

    @PropertyName("global_discount")
    public int getGlobalDiscount() {
        return globalDiscount;
    }

    public Image getLogo() {
        return logo;
    }

    @PropertyName("minimum_delivery_price")
    public int getMinimumDeliveryPrice() {
        return minimumDeliveryPrice;
    }

    public String getName() {
        return name;
    }

    @PropertyName("orders_count")
    public int getOrdersCount() {
        return ordersCount;
    }

    public String getPhone() {
        return phone;
    }

    public Image getPhoto() {
        return photo;
    }

    @PropertyName("pricing_level")
    public int getPricingLevel() {
        return pricingLevel;
    }

    public String getPublish() {
        return publish;
    }

    public double getRating() {
        return rating;
    }

    @PropertyName("reviews_count")
    public int getReviewsCount() {
        return reviewsCount;
    }

    @PropertyName("specialized_in")
    public String getSpecializedIn() {
        return specializedIn;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * The key online_payment differs from the field name. The setter below uses the same key, so
     * reads and writes stay aligned.
     */
    @PropertyName("online_payment")
    public boolean isSupportingOnlinePayment() {
        return supportingOnlinePayment;
    }

    /**
     * Stored as vouchers rather than under a name derived from the field.
     */
    @PropertyName("vouchers")
    public boolean isSupportingVouchers() {
        return supportingVouchers;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("delivery_cost")
    public void setDeliveryCost(int deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    @PropertyName("delivery_radius")
    public void setDeliveryRadius(int deliveryRadius) {
        this.deliveryRadius = deliveryRadius;
    }

    @PropertyName("delivery_time")
    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    @PropertyName("global_discount")
    public void setGlobalDiscount(int globalDiscount) {
        this.globalDiscount = globalDiscount;
    }

    public void setLogo(Image logo) {
        this.logo = logo;
    }

    @PropertyName("minimum_delivery_price")
    public void setMinimumDeliveryPrice(int minimumDeliveryPrice) {
        this.minimumDeliveryPrice = minimumDeliveryPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("orders_count")
    public void setOrdersCount(int ordersCount) {
        this.ordersCount = ordersCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(Image photo) {
        this.photo = photo;
    }

    @PropertyName("pricing_level")
    public void setPricingLevel(int pricingLevel) {
        this.pricingLevel = pricingLevel;
    }

    /**
     * publish is a free-form string, and no values are checked here.
     */
    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    @PropertyName("reviews_count")
    public void setReviewsCount(int reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    @PropertyName("specialized_in")
    public void setSpecializedIn(String specializedIn) {
        this.specializedIn = specializedIn;
    }

    @PropertyName("online_payment")
    public void setSupportingOnlinePayment(boolean supportingOnlinePayment) {
        this.supportingOnlinePayment = supportingOnlinePayment;
    }

    @PropertyName("vouchers")
    public void setSupportingVouchers(boolean supportingVouchers) {
        this.supportingVouchers = supportingVouchers;
    }

    /**
     * None of the setters validate input, so null or empty strings are stored as given.
     */
    public void setWebsite(String website) {
        this.website = website;
    }
}
