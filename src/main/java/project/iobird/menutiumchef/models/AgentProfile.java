/*
 * Profile of a delivery agent read from the Firebase Realtime Database. employer_id is mapped by
 * name, and image, name and phone are mapped as they are. id and location are excluded from
 * mapping, so the caller must set them separately. getDistance then measures from that location to
 * a given point.
 */
package project.iobird.menutiumchef.models;

import android.location.Location;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class AgentProfile implements Serializable {
    private String employerId;
    private String id;
    private Image image;
    private Coordinate location;
    private String name;
    private String phone;


    /**
     * Returns kilometres between the agent and destination, dividing the metres from
     * Location.distanceTo by 1000. It returns -1 when either destination coordinate is exactly
     * zero, when location is unset, or when anything throws, for example a null destination.
     */
    @Exclude
    public double getDistance(Coordinate destination){
        double distance = -1;
        try {
            if (destination.getLatitude() != 0 && destination.getLongitude() != 0 && location != null) {
                Location destinationLocation = new Location("All");
                destinationLocation.setLatitude(destination.getLatitude());
                destinationLocation.setLongitude(destination.getLongitude());
                Location agentLocation = new Location(",");
                agentLocation.setLatitude(location.getLatitude());
                agentLocation.setLongitude(location.getLongitude());
                distance = (destinationLocation.distanceTo(agentLocation) / 1000.0);
            }
        }catch (Exception ignored){
        }
        return distance;
    }

    @PropertyName("employer_id")
    public String getEmployerId() {
        return employerId;
    }

    @Exclude
    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }


    @Exclude
    public Coordinate getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    @PropertyName("employer_id")
    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Exclude
    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
