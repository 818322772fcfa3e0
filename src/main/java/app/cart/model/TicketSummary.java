/*
 * Tallies orders into a summary. countThisOrder puts each order into invalid (canceled or
 * returned) or valid, adds valid order totals to a running cash amount and, for orders without a
 * delivery partner, adds their delivery fee to a separate total. The counts and cash amount are
 * stored under snake_case keys through Firebase, while the delivery fee total and the counting
 * method are excluded. Totals only grow across calls, so passing the same order twice counts it
 * twice.
 */
package app.cart.model;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import app.auth.AppHelpers;

import project.iobird.menutiumchef.models.Order;

public class TicketSummary {

    private int invalidTicketsCount;
    private double validTicketsCashAmount;
    private int validTicketsCount;
    private double validTicketsDeliveryFee;

    private String id;
    private String name;

    @Exclude
    public void countThisOrder(Order order) {
        // Null orders are skipped; a non-null order must have a non-null status.
        if (order != null) {
            if (order.getStatus().equals("canceled") || order.getStatus().equals("returned")) {
                invalidTicketsCount += 1;
            } else {
                validTicketsCount += 1;
                // Orders handled by a delivery partner don't count the delivery fee as cash
                validTicketsCashAmount += TextUtils.isEmpty(order.getDeliveryPartnerId()) ?
                        order.getTotalPrice()
                        : order.getTotalPrice() - (order.getDeliveryFee() != null ? order.getDeliveryFee() : 0);
                // The running sum goes through AppHelpers.roundPriceToChosenScale with scale 3
                // after each addition rather than once at the end.
                validTicketsCashAmount = AppHelpers.roundPriceToChosenScale(validTicketsCashAmount, 3);

                // Example: total 25 with fee 5 adds 25 to cash and 5 here when there is no
                // partner; with a partner it adds 20 to cash and nothing here. A null fee counts
                // as 0.
                if (TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                    validTicketsDeliveryFee += order.getDeliveryFee() != null ?
                            order.getDeliveryFee() : 0;
                }
            }
        }
    }

    /**
     * Firebase needs this no-argument constructor to create instances when reading data.
     */
    public TicketSummary() {
    }

    public TicketSummary(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @PropertyName("invalid_tickets_count")
    public int getInvalidTicketsCount() {
        return invalidTicketsCount;
    }

    public String getName() {
        return name;
    }

    @PropertyName("valid_tickets_cash_amount")
    public double getValidTicketsCashAmount() {
        return validTicketsCashAmount;
    }

    @PropertyName("valid_tickets_count")
    public int getValidTicketsCount() {
        return validTicketsCount;
    }

    /**
     * Excluded, so this total is never saved to or loaded from the database.
     */
    @Exclude
    public double getValidTicketsDeliveryFee() {
        return validTicketsDeliveryFee;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("invalid_tickets_count")
    public void setInvalidTicketsCount(int invalidTicketsCount) {
        this.invalidTicketsCount = invalidTicketsCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("valid_tickets_cash_amount")
    public void setValidTicketsCashAmount(double validTicketsCashAmount) {
        this.validTicketsCashAmount = validTicketsCashAmount;
    }

    @PropertyName("valid_tickets_count")
    public void setValidTicketsCount(int validTicketsCount) {
        this.validTicketsCount = validTicketsCount;
    }

    @Exclude
    public void setValidTicketsDeliveryFee(double validTicketsDeliveryFee) {
        this.validTicketsDeliveryFee = validTicketsDeliveryFee;
    }
}
