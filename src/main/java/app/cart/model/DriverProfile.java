/*
 * Holds a driver's record as read and written by Firebase Realtime Database. Its paired getters
 * and setters map to snake_case keys such as employer_id, is_active and is_ready, while the id is
 * excluded from stored data and set separately.
 */
package app.cart.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

public class DriverProfile {

    private String employerId;
    private int vehicle;
    private boolean isActive;
    private boolean isReady;

    private String id;

    /**
     * Firebase needs this no-argument constructor to create instances when reading data.
     */
    public DriverProfile() {
    }

    @PropertyName("employer_id")
    public String getEmployerId() {
        return employerId;
    }

    /**
     * Excluded, so the id is never written as a field; fill it in with setId after reading,
     * typically from the record's key.
     */
    @Exclude
    public String getId() {
        return id;
    }

    public int getVehicle() {
        return vehicle;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_ready")
    public boolean isReady() {
        return isReady;
    }

    /**
     * Getter and setter share one key, so reads and writes use the same stored name.
     */
    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    @PropertyName("employer_id")
    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("is_ready")
    public void setReady(boolean ready) {
        isReady = ready;
    }

    public void setVehicle(int vehicle) {
        this.vehicle = vehicle;
    }
}
