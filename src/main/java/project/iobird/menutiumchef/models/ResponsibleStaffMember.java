package project.iobird.menutiumchef.models;

import java.io.Serializable;

import project.iobird.menutiumchef.ProMainActivity;

/**
 * Who did something on an order, ticket or report: a staff member's id and name. Stored as is
 * under printed_by, assigned_to, validated_by and closure_made_by.
 */
public class ResponsibleStaffMember implements Serializable {
    protected String id;
    protected String name;

    public ResponsibleStaffMember() {}

    public ResponsibleStaffMember(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * With currentCashier true, names the current cashier when one is set; otherwise the store
     * itself, by its id and profile name.
     */
    public ResponsibleStaffMember(boolean currentCashier) {
        if (currentCashier && ProMainActivity.currentCashier != null) {
            this.id = ProMainActivity.currentCashier.getId();
            this.name = ProMainActivity.currentCashier.getName();
        } else {
            this.id = ProMainActivity.storeId;
            this.name = ProMainActivity.storeProfile.getName();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
