/*
 * Describes a printed order ticket stored in Firebase Realtime Database: its number, store,
 * creation time, barcode, the staff linked to it, and how many times the kitchen and cashier
 * copies were printed. Printing code raises the two counters through the increase methods.
 * isPrintableDataAvailable checks that store, time and number are all set. copy takes ticket state
 * from another instance but keeps this one's storeId.
 */
package app.cart.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import project.iobird.menutiumchef.models.ResponsibleStaffMember;

public class OrderTicket {
    private ResponsibleStaffMember assignedTo, printedBy;
    /**
     * Typed Object rather than Long so it can hold whatever value the database mapper produces or
     * receives for created_at.
     */
    private Object createdAt;
    private String barcode, storeId;
    private int ticketNumber;
    /**
     * These are counts, not flags, and each call to the matching increase method adds one.
     */
    private int kitchenTicketPrinted, cashierTicketPrinted;

    public OrderTicket() {
    }

    /**
     * The staff members are copied by reference. storeId is left alone, so a ticket built with
     * OrderTicket(storeId) keeps its own store.
     */
    public void copy(OrderTicket orderTicket) {
        this.createdAt = orderTicket.createdAt;
        this.ticketNumber = orderTicket.ticketNumber;
        this.barcode = orderTicket.barcode;
        this.kitchenTicketPrinted = orderTicket.kitchenTicketPrinted;
        this.cashierTicketPrinted = orderTicket.cashierTicketPrinted;
        this.printedBy = orderTicket.printedBy;
        this.assignedTo = orderTicket.assignedTo;
    }

    @PropertyName("assigned_to")
    public ResponsibleStaffMember getAssignedTo() {
        return assignedTo;
    }

    public String getBarcode() {
        return barcode;
    }

    @PropertyName("created_at")
    public Object getCreatedAt() {
        return createdAt;
    }

    @PropertyName("printed_by")
    public ResponsibleStaffMember getPrintedBy() {
        return printedBy;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("ticket_number")
    public int getTicketNumber() {
        return ticketNumber;
    }

    public void increaseCashierPrintCount() {
        cashierTicketPrinted++;
    }

    public void increaseKitchenPrintCount() {
        kitchenTicketPrinted++;
    }


    /**
     * Despite the is prefix, this returns the cashier print count stored under
     * cashier_ticket_printed.
     */
    @PropertyName("cashier_ticket_printed")
    public int isCashierTicketPrinted() {
        return cashierTicketPrinted;
    }

    @PropertyName("kitchen_ticket_printed")
    public int isKitchenTicketPrinted() {
        return kitchenTicketPrinted;
    }

    @Exclude
    public boolean isPrintableDataAvailable() {
        return storeId != null && createdAt != null && ticketNumber != 0;
    }

    @PropertyName("assigned_to")
    public void setAssignedTo(ResponsibleStaffMember assignedTo) {
        this.assignedTo = assignedTo;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @PropertyName("cashier_ticket_printed")
    public void setCashierTicketPrinted(int cashierTicketPrinted) {
        this.cashierTicketPrinted = cashierTicketPrinted;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Object createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("kitchen_ticket_printed")
    public void setKitchenTicketPrinted(int kitchenTicketPrinted) {
        this.kitchenTicketPrinted = kitchenTicketPrinted;
    }

    @PropertyName("printed_by")
    public void setPrintedBy(ResponsibleStaffMember printedBy) {
        this.printedBy = printedBy;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("ticket_number")
    public void setTicketNumber(int ticketNumber) {
        this.ticketNumber = ticketNumber;
    }


    public OrderTicket(String storeId) {
        this.storeId = storeId;
    }
}
