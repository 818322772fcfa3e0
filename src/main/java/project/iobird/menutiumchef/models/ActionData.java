/*
 * Plain data record of one action linked to a store: an id, a name, the store it belongs to and
 * the moment it happened. Firestore maps it through the public no-argument constructor and the
 * getters and setters, and Serializable lets it be passed whole.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;

public class ActionData implements Serializable {
    public String id;
    public String name;
    public String storeID;
    public Date timestamp;

    public ActionData() {
    }

    public ActionData(String id, String name, String storeID, Date timestamp) {
        this.id = id;
        this.name = name;
        this.storeID = storeID;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The same annotation sits on the getter and the setter, so reads and writes both use the
     * store_id key.
     */
    @PropertyName("store_id")
    public String getStoreID() {
        return storeID;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("store_id")
    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
