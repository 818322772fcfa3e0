/*
 * Maps a location record whose stored keys are "g" for the id and "l" for a coordinate list. It
 * reads latitude and longitude from that list by position.
 */
package app.cart.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

public class GeoRecord {
    private List<Object> coordinates = new ArrayList<>();
    private String id;

    @PropertyName("l")
    public List<Object> getCoordinates() {
        return coordinates;
    }

    @PropertyName("g")
    public String getId() {
        return id;
    }

    @Exclude
    public double getLatitude() {
        // Requires element 0 to be a Double: an empty list throws IndexOutOfBoundsException, and
        // the latitude must sit first.
        return (double) coordinates.get(0);
    }

    @Exclude
    public double getLongitude() {
        // Longitude must be element 1 of the same list.
        return (double) coordinates.get(1);
    }

    @PropertyName("l")
    public void setCoordinates(List<Object> coordinates) {
        this.coordinates = coordinates;
    }

    @PropertyName("g")
    public void setId(String id) {
        this.id = id;
    }
}
