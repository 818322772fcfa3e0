/*
 * Callback that receives a staff member id when one is selected.
 */
package project.iobird.menutiumchef.models;

public interface StaffMemberSelectionListener {
    void onStaffMemberSelected(String staffMemberId);
}
