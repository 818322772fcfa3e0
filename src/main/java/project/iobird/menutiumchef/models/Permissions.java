/*
 * Holds a store's on/off feature flags, mapped with the Realtime Database PropertyName, which
 * renames two flags to snake_case. The acquired... helpers classify the three order channels (in
 * store, to go and delivery): each of them exactly one channel alone, or any channel at all.
 * equals looks only at publish and the three channel flags, so objects that differ only in
 * loyalty, notifications or posPrint are equal.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class Permissions implements Serializable {
    private boolean inStore = false;
    private boolean togo = false;
    private boolean delivery = false;
    private boolean loyalty = false;
    private boolean notifications = false;
    private boolean publish = false;
    private boolean posPrint = false;

    /**
     * True only when delivery is the sole channel enabled; delivery together with to-go gives
     * false.
     */
    public boolean acquiredDeliveryPermissionOnly() {
        return !isInStore() && !isTogo() && isDelivery();
    }

    public boolean acquiredInStorePermissionOnly() {
        return  isInStore() && !isTogo() && !isDelivery();
    }

    /**
     * True when at least one of the three channels is on, and false when all are off.
     */
    public boolean acquiredOnlineOrdersPermissions() {
        return inStore || togo || delivery;
    }

    public boolean acquiredTogoPermissionOnly() {
        return !isInStore() && isTogo() && !isDelivery();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Permissions) {
            return publish == ((Permissions) obj).isPublish()
                    && inStore == ((Permissions) obj).isInStore()
                    && togo == ((Permissions) obj).isTogo()
                    && delivery == ((Permissions) obj).isDelivery();
        } else {
            return false;
        }
    }

    public boolean isDelivery() {
        return delivery;
    }

    /**
     * Mapped to "in_store"; the plain boolean flags keep their bean-derived names.
     */
    @PropertyName("in_store")
    public boolean isInStore() {
        return inStore;
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    public boolean isNotifications() {
        return notifications;
    }

    /**
     * Mapped to "pos_print"; it is left out of equals, so changing it alone never makes two
     * Permissions differ.
     */
    @PropertyName("pos_print")
    public boolean isPosPrint() {
        return posPrint;
    }

    public boolean isPublish() {
        return publish;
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

    public void setLoyalty(boolean loyalty) {
        this.loyalty = loyalty;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    @PropertyName("pos_print")
    public void setPosPrint(boolean posPrint) {
        this.posPrint = posPrint;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public void setTogo(boolean togo) {
        this.togo = togo;
    }
}
