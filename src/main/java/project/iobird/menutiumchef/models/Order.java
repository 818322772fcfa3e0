/*
 * Holds one order document mapped to and from Firestore fields, using @PropertyName on each getter
 * and setter pair and @Exclude to keep helper members out of the mapping. The items map arrives
 * keyed by meal id, and generateMealsList turns it into myMealsList, so it must run after setItems
 * and before the list is read. isImportantDataChanged compares this instance with an older
 * snapshot of the same order, and the is...ByOtherMember checks compare the staff member recorded
 * on an action with the current operator. Orders sort by creation time and count as equal when
 * both order id and store id match.
 */
package project.iobird.menutiumchef.models;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order implements Serializable, Comparable<Order> {
    /**
     * Holds "_" until a user name is set, so an order that never receives one still has a non-null
     * name.
     */
    private String userName = "_";
    private Date createdAt;
    private String storeId;
    private String storeName;
    private Map<String, Meal> items;
    private String orderType;
    private String status;
    private int tableNumber;
    private double totalPrice;
    private Date updatedAt;
    private String userAddress;
    private String userCoordinates;
    private String userPhone;
    private String userUid;
    private String orderId;
    private String deliveryPartnerId;
    private String deliveryPartnerName;
    private String deliveryAgentId;
    private String deliveryAgentName;
    private String deliveryAssignmentStatus;
    private Boolean acceptedByPartner;
    private String note;
    /**
     * The getter and setter for this flag are named differently from the field, and both are tied
     * to "is_delegated_to_partner" by their annotations.
     */
    private boolean isDelegatedToPartner = false;
    /**
     * Primitive, so a missing value reads as 0 instead of null; its setter maps a null Double to
     * 0.
     */
    private double paidWithLoyalty;
    /**
     * Boxed, unlike the other amounts, so a missing fee stays null and readers must check for it.
     */
    private Double deliveryFee;
    /**
     * Derived from items by generateMealsList and excluded from Firestore through its getter; it
     * is empty until that method runs.
     */
    public List<Meal> myMealsList;
    private double totalDiscount;
    private boolean closed;
    /**
     * Boxed so that a missing number can be told apart, but getOrderNumber turns null into -1.
     */
    private Integer orderNumber;

    private ActionData acceptedBy;
    private ActionData canceledBy;
    private ActionDataPreparingOrder processedBy;
    private ResponsibleStaffMember validatedBy;

    private boolean paid;
    private Double commissionRate;
    private Double commissionValue;

    /**
     * Starts with an empty map and list, so generateMealsList and getMyMealsList work on an order
     * that has no items yet.
     */
    public Order() {
        items = new HashMap<>();
        myMealsList = new ArrayList<>();
    }

    /**
     * Requires orderId and storeId to be set on this instance, because equals is called on them
     * directly; a null id on the other order just yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Order) {
            return orderId.equals(((Order) obj).getOrderId()) && storeId.equals(((Order) obj).getStoreId());
        } else {
            return false;
        }
    }

    /**
     * Rebuilds myMealsList from scratch on every call, so repeated calls never duplicate entries.
     * The list holds the same Meal objects as the map, and each one has its id overwritten with
     * its map key. List order follows the map's key iteration order.
     */
    public void generateMealsList() {
        try {
            myMealsList = new ArrayList<>();
            for (String key : items.keySet()) {
                try {
                    // A null map value throws on setId; the inner catch records it and skips only
                    // that entry. For example, {"a1": meal, "b2": null} gives a one-item list with
                    // its id set to "a1" and records one exception.
                    Meal meal = items.get(key);
                    meal.setId(key);
                    myMealsList.add(meal);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception ignored) {}
    }

    @PropertyName("accepted_by")
    public ActionData getAcceptedBy() {
        return acceptedBy;
    }

    @PropertyName("accepted_by_partner")
    public Boolean getAcceptedByPartner() {
        return acceptedByPartner;
    }

    @PropertyName("canceled_by")
    public ActionData getCanceledBy() {
        return canceledBy;
    }

    @PropertyName("commission_rate")
    public Double getCommissionRate() {
        return commissionRate;
    }

    @PropertyName("commission_value")
    public Double getCommissionValue() {
        return commissionValue;
    }

    @PropertyName("created_at")
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("delivery_agent_id")
    public String getDeliveryAgentId() {
        return deliveryAgentId;
    }

    @PropertyName("delivery_agent_name")
    public String getDeliveryAgentName() {
        return deliveryAgentName;
    }

    @PropertyName("delivery_assignment_status")
    public String getDeliveryAssignmentStatus() {
        return deliveryAssignmentStatus;
    }

    @PropertyName("delivery_fee")
    public Double getDeliveryFee() {
        return deliveryFee;
    }

    @PropertyName("delivery_partner_id")
    public String getDeliveryPartnerId() {
        return deliveryPartnerId;
    }

    @PropertyName("delivery_partner_name")
    public String getDeliveryPartnerName() {
        return deliveryPartnerName;
    }

    @PropertyName("items")
    public Map<String, Meal> getItems() {
        return items;
    }

    /**
     * Excluded so the derived list is never written back as its own field.
     */
    @Exclude
    public List<Meal> getMyMealsList() {
        return myMealsList;
    }

    @PropertyName("note")
    public String getNote() {
        return note;
    }

    @PropertyName("order_id")
    public String getOrderId() {
        return orderId;
    }

    @PropertyName("order_number")
    public Integer getOrderNumber() {
        // Reports -1 when no number is stored, and that -1 is what gets serialized and what the
        // copy constructor copies.
        return orderNumber != null ? orderNumber : -1;
    }

    @PropertyName("order_type")
    public String getOrderType() {
        return orderType;
    }

    @PropertyName("paid_with_loyalty")
    public double getPaidWithLoyalty() {
        return paidWithLoyalty;
    }

    @PropertyName("processed_by")
    public ActionDataPreparingOrder getProcessedBy() {
        return processedBy;
    }

    @PropertyName("status")
    public String getStatus() {
        return status;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("store_name")
    public String getStoreName() {
        return storeName;
    }

    /**
     * Annotated for both the Firestore and the Realtime Database SDKs, so either one maps it to
     * "table_number".
     */
    @PropertyName("table_number")
    @com.google.firebase.database.PropertyName("table_number")
    public int getTableNumber() {
        return tableNumber;
    }

    @PropertyName("total_discount")
    public double getTotalDiscount() {
        return totalDiscount;
    }

    @PropertyName("total_price")
    public double getTotalPrice() {
        return totalPrice;
    }

    @PropertyName("updated_at")
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @PropertyName("user_address")
    public String getUserAddress() {
        return userAddress;
    }

    @PropertyName("user_coordinates")
    public String getUserCoordinates() {
        return userCoordinates;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_phone")
    public String getUserPhone() {
        return userPhone;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    @PropertyName("validated_by")
    public ResponsibleStaffMember getValidatedBy() {
        return validatedBy;
    }

    @Exclude
    public boolean isCanceledByOtherMember(StaffMember operator) {
        // True only when a canceler id is recorded and differs from the operator's id; for
        // example, a canceler "s1" with operator "s2" gives true, and operator "s1" gives false.
        // With no record the result is false and operator is not touched.
        return (canceledBy != null && canceledBy.getId() != null && !canceledBy.getId().equals(operator.getId()));
    }

    @PropertyName("is_delegated_to_partner")
    public boolean isDelegatedToPartner() {
        return isDelegatedToPartner;
    }

    @Exclude
    public boolean isImportantDataChanged(Order oldVersionOfTheOrder) {
        // Checks whether important order data differs from the older version of the order.
        try {
            // Counts as a change when the status differs, when the order was closed before but is
            // open now, when the agent id or assignment status was cleared or replaced by a
            // different value, or when a partner acceptance value is set and differs from the old
            // one. A first-time agent id or assignment status, where the old value was null, does
            // not match these clauses.
            return !status.equals(oldVersionOfTheOrder.status)
                    || !closed && oldVersionOfTheOrder.isClosed()
                    || (deliveryAgentId == null && oldVersionOfTheOrder.getDeliveryAgentId() != null)
                    || (deliveryAgentId != null && oldVersionOfTheOrder.getDeliveryAgentId() != null && !deliveryAgentId.equals(oldVersionOfTheOrder.getDeliveryAgentId()))
                    || (deliveryAssignmentStatus == null && oldVersionOfTheOrder.getDeliveryAssignmentStatus() != null)
                    || (deliveryAssignmentStatus != null && oldVersionOfTheOrder.getDeliveryAssignmentStatus() != null && !deliveryAssignmentStatus.equals(oldVersionOfTheOrder.getDeliveryAssignmentStatus()))
                    || (acceptedByPartner != null && acceptedByPartner != oldVersionOfTheOrder.getAcceptedByPartner());
        } catch (Exception e) {
            // A null status on this version or a null argument throws; the exception is recorded
            // and the order is reported as unchanged.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public boolean isPaid() {
        return paid;
    }

    @Exclude
    public boolean isProcessedByOtherMember(StaffMember operator) {
        // Same rule as the cancel check, applied to whoever prepared the order.
        return (processedBy != null && processedBy.getId() != null && !processedBy.getId().equals(operator.getId()));
    }

    @PropertyName("closed")
    public boolean isClosed() {
        return closed;
    }

    @Exclude
    public boolean isValidatedByOtherMember(StaffMember operator) {
        // Same rule as the cancel check, applied to whoever validated the order.
        return (validatedBy != null && validatedBy.getId() != null && !validatedBy.getId().equals(operator.getId()));
    }

    @PropertyName("accepted_by")
    public void setAcceptedBy(ActionData acceptedBy) {
        this.acceptedBy = acceptedBy;
    }

    @PropertyName("accepted_by_partner")
    public void setAcceptedByPartner(Boolean acceptedByPartner) {
        this.acceptedByPartner = acceptedByPartner;
    }

    @PropertyName("canceled_by")
    public void setCanceledBy(ActionData canceledBy) {
        this.canceledBy = canceledBy;
    }

    @PropertyName("closed")
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @PropertyName("commission_rate")
    public void setCommissionRate(Double commissionRate) {
        this.commissionRate = commissionRate;
    }

    @PropertyName("commission_value")
    public void setCommissionValue(Double commissionValue) {
        this.commissionValue = commissionValue;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        // Keeps its own copy of the Date, so later changes to the caller's instance do not move
        // this order's creation time; the getter returns the stored instance itself.
        this.createdAt = createdAt != null ? new Date(createdAt.getTime()) : null;
    }

    @PropertyName("is_delegated_to_partner")
    public void setDelegatedToPartner(boolean delegatedToPartner) {
        isDelegatedToPartner = delegatedToPartner;
    }

    @PropertyName("delivery_agent_id")
    public void setDeliveryAgentId(String deliveryAgentId) {
        this.deliveryAgentId = deliveryAgentId;
    }

    @PropertyName("delivery_agent_name")
    public void setDeliveryAgentName(String deliveryAgentName) {
        this.deliveryAgentName = deliveryAgentName;
    }

    @PropertyName("delivery_assignment_status")
    public void setDeliveryAssignmentStatus(String deliveryAssignmentStatus) {
        this.deliveryAssignmentStatus = deliveryAssignmentStatus;
    }

    @PropertyName("delivery_fee")
    public void setDeliveryFee(Double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    @PropertyName("delivery_partner_id")
    public void setDeliveryPartnerId(String deliveryPartnerId) {
        this.deliveryPartnerId = deliveryPartnerId;
    }

    @PropertyName("delivery_partner_name")
    public void setDeliveryPartnerName(String deliveryPartnerName) {
        this.deliveryPartnerName = deliveryPartnerName;
    }

    @PropertyName("items")
    public void setItems(Map<String, Meal> items) {
        this.items = items;
    }

    @PropertyName("note")
    public void setNote(String note) {
        this.note = note;
    }

    @PropertyName("order_id")
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @PropertyName("order_number")
    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    @PropertyName("order_type")
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @PropertyName("paid_with_loyalty")
    public void setPaidWithLoyalty(Double paidWithLoyalty) {
        // Takes a boxed value so that a missing field maps to 0, which fits the primitive field.
        this.paidWithLoyalty = paidWithLoyalty != null ? paidWithLoyalty : 0;
    }

    @PropertyName("processed_by")
    public void setProcessedBy(ActionDataPreparingOrder processedBy) {
        this.processedBy = processedBy;
    }

    @PropertyName("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("store_name")
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @PropertyName("table_number")
    @com.google.firebase.database.PropertyName("table_number")
    public void setTableNumber(Integer tableNumber) {
        // A missing table number becomes 0, the same value an unset order already has.
        this.tableNumber = tableNumber != null ? tableNumber : 0;
    }

    @PropertyName("total_discount")
    public void setTotalDiscount(Double totalDiscount) {
        this.totalDiscount = totalDiscount != null ? totalDiscount : 0;
    }

    @PropertyName("total_price")
    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice != null ? totalPrice : 0;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Date updatedAt) {
        // Copies the Date for the same reason as setCreatedAt.
        this.updatedAt = updatedAt != null ? new Date(updatedAt.getTime()) : null;
    }

    @PropertyName("user_address")
    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    @PropertyName("user_coordinates")
    public void setUserCoordinates(String userCoordinates) {
        this.userCoordinates = userCoordinates;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_phone")
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    @PropertyName("validated_by")
    public void setValidatedBy(ResponsibleStaffMember validatedBy) {
        this.validatedBy = validatedBy;
    }

    @Override
    public int compareTo(@NonNull Order order) {
        try {
            // Sorts by creation time, oldest first. If either createdAt is null, the exception is
            // recorded and the pair compares as equal, so such orders have no fixed place in a
            // sort.
            return createdAt.compareTo(order.getCreatedAt());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        }
    }

    /**
     * Makes a shallow copy: items, myMealsList, the action records and the Date instances are
     * shared with the source rather than duplicated. A null orderNumber arrives as -1 because the
     * getter is used. If anything throws, for example when order is null, the fields assigned so
     * far stay set and the rest keep their defaults, including null items and a null list, because
     * this constructor does not run the no-arg one.
     */
    public Order(Order order) {
        try {
            this.createdAt = order.getCreatedAt();
            this.storeId = order.getStoreId();
            this.storeName = order.getStoreName();
            this.items = order.getItems();
            this.orderType = order.getOrderType();
            this.status = order.getStatus();
            this.tableNumber = order.getTableNumber();
            this.totalPrice = order.getTotalPrice();
            this.updatedAt = order.getUpdatedAt();
            this.userAddress = order.getUserAddress();
            this.userCoordinates = order.getUserCoordinates();
            this.userName = order.getUserName();
            this.userPhone = order.getUserPhone();
            this.userUid = order.getUserUid();
            this.orderId = order.getOrderId();
            this.deliveryPartnerId = order.getDeliveryPartnerId();
            this.deliveryPartnerName = order.getDeliveryPartnerName();
            this.deliveryAgentId = order.getDeliveryAgentId();
            this.deliveryAgentName = order.getDeliveryAgentName();
            this.deliveryAssignmentStatus = order.getDeliveryAssignmentStatus();
            this.note = order.getNote();
            this.isDelegatedToPartner = order.isDelegatedToPartner();
            this.acceptedByPartner = order.getAcceptedByPartner();
            this.paidWithLoyalty = order.getPaidWithLoyalty();
            this.deliveryFee = order.getDeliveryFee();
            this.myMealsList = order.getMyMealsList();
            this.totalDiscount = order.getTotalDiscount();
            this.closed = order.isClosed();
            this.orderNumber = order.getOrderNumber();
            this.acceptedBy = order.getAcceptedBy();
            this.canceledBy = order.getCanceledBy();
            this.processedBy = order.getProcessedBy();
            this.validatedBy = order.getValidatedBy();
            this.paid = order.isPaid();
            this.commissionRate = order.getCommissionRate();
            this.commissionValue = order.getCommissionValue();
        } catch (Exception ignored) {}
    }
}
