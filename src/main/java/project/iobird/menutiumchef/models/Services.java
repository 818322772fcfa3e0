/*
 * Three independent flags for the order modes a store offers, with helpers that test for exactly
 * one mode or for any mode. Only the in-store flag uses a custom database key.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class Services implements Serializable {
    private boolean inStore = false;
    private boolean togo = false;
    private boolean delivery = false;

    @Override
    public boolean equals(Object object){
        // Equal only when the other object is a Services whose three flags all match.
        return (object instanceof Services) && inStore == ((Services)object).isInStore() && togo == ((Services)object).isTogo() && delivery == ((Services)object).isDelivery();
    }

    public boolean isDelivery() {
        return delivery;
    }

    @PropertyName("in_store")
    public boolean isInStore() {
        return inStore;
    }

    /**
     * Each "Only" check is true when exactly its own flag is set. For example, with delivery and
     * togo both on, all three return false while isSupportingOrders stays true.
     */
    public boolean isSupportingDeliveryOnly() {
        return !isInStore() && !isTogo() && isDelivery();
    }

    public boolean isSupportingInStoreOnly() {
        return isInStore() && !isTogo() && !isDelivery();
    }

    public boolean isSupportingOrders() {
        return inStore || togo || delivery;
    }

    public boolean isSupportingTogoOnly() {
        return !isInStore() && isTogo() && !isDelivery();
    }

    public boolean isTogo() {
        return togo;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    @PropertyName("in_store")
    public void setInStore(boolean inStore) {
        this.inStore = inStore;
    }

    public void setTogo(boolean togo) {
        this.togo = togo;
    }
}
