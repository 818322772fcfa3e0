/*
 * Staff record that adds a PIN and an integer role to the id and name inherited from
 * ResponsibleStaffMember, with the PIN stored under pin_code.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class StaffMember extends ResponsibleStaffMember implements Serializable {
    private String pinCode;
    private int role;

    public StaffMember() {}

    /**
     * Copies the four fields by reference; anything else in the parent class keeps its default.
     */
    public StaffMember(StaffMember staffMember) {
        this.id = staffMember.getId();
        this.name = staffMember.getName();
        this.role = staffMember.getRole();
        this.pinCode = staffMember.getPinCode();
    }

    public StaffMember(String id, String name, int role, String pinCode) {
        this.id = id;
        this.name = name;
        this.role = role;
        this.pinCode = pinCode;
    }

    @PropertyName("pin_code")
    public String getPinCode() {
        return pinCode;
    }

    public int getRole() {
        return role;
    }

    @Exclude
    public boolean isAdmin() {
        // Admin if the id is exactly "admin" (case-sensitive) or the role equals 99. Either
        // condition alone is enough, and a null id falls through to the role test.
        return (id != null && id.equals("admin")) || role == 99;
    }

    @PropertyName("pin_code")
    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
