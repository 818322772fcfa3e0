/*
 * Holds one cash service session: its start and closure timestamps, who closed it, the starting
 * cash fund per cashier, the cash totals, and breakdowns by cashier and by product. Firebase
 * annotations map these fields to snake_case database keys. The readiness checks read the same
 * fields the setters fill, so the start date, closure date and closer must all be set before a
 * report counts as closed or ready for calculations. calculateDiscountAndLoyalty adds one order
 * per call to in-memory totals, and those totals are not written to storage. Reports sort with the
 * newest start first.
 */
package project.iobird.menutiumchef.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import app.cart.model.TicketSummary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServiceReport implements Serializable, Comparable<ServiceReport> {
    private String id;
    private String reportTitle;
    
    /**
     * Typed Object, but compareTo casts startDate to Long, so a report being sorted must hold a
     * Long here unless both start dates are equal.
     */
    private Object startDate;
    private Object closureDate;

    /**
     * isCashReportClosed becomes true only once this field is set along with both dates.
     */
    private ResponsibleStaffMember closureMadeBy;

    // starting cash fund per cashier id
    private Map<String, Double> startingCashFund;
    private Double receivedCashAmount;
    private Double theoreticalCashAmount;

    /**
     * Boxed types let a missing database key stay null instead of reading as zero, because the
     * setter is then never called.
     */
    private Integer ticketsCount;
    private Double ticketsCashAmount;
    private Double canceledTicketsCashAmount;
    private Double returnedTicketsCashAmount;
    private Double netTicketsCashAmount;

    // not stored in the database
    private double totalOrdersDeliveryFee;
    /**
     * These primitive totals start at 0 and only grow through calculateDiscountAndLoyalty. Nothing
     * resets them, so passing the same order twice counts it twice.
     */
    private double totalOrdersPaidWithLoyalty;
    private double totalOrdersDiscount;

    /**
     * Both breakdown maps are stored whole under their snake_case keys, and the copy constructor
     * shares them rather than copying them.
     */
    private Map<String, TicketSummary> breakdownByCashier;
    private Map<String, Map<String, ProductStatistic>> breakdownByProduct;

    /**
     * No-argument constructor that Firebase needs to create instances when reading data.
     */
    public ServiceReport() {}

    public ServiceReport(String id) {
        this.id = id;
    }

    /**
     * Compares two reports by their start timestamps, most recent first.
     *
     * @param other the report to be compared.
     * @return 0 if both start at the same time, -1 if this report starts later, 1 otherwise.
     */
    @Override
    public int compareTo(ServiceReport other) {
        // Equal start values, including both being null, return 0 before any cast, so only
        // differing values reach the Long casts. Example: this=2000 and other=1000 gives -1, which
        // puts this report first in an ascending sort.
        if (Objects.equals(this.startDate, other.getStartDate()))
            return 0;
        else if ((Long) this.startDate > (Long) other.getStartDate())
            return -1;
        else
            return 1;
    }

    @NonNull
    @Override
    public String toString() {
        // Falls back to the literal text "null" when none of the three checked fields is set.
        String result = "null";

        // Uses the first non-null value among start date, cash fund map and closure date, and any
        // exception from their toString is swallowed so the current result is returned.
        try {
            if (startDate != null) {
                result = startDate.toString();
            }
            else if (startingCashFund != null) {
                result = startingCashFund.toString();
            }
            else if (closureDate != null) {
                result = closureDate.toString();
            }

        }
        catch (Exception ignored) { }

        return result;
    }

    @Exclude
    public void addStartingCashFund(String cashierId, double amount) {
        // Creates the map on first use. A repeated cashierId replaces its earlier amount rather
        // than adding to it.
        if (startingCashFund == null) {
            startingCashFund = new HashMap<>();
        }
        startingCashFund.put(cashierId, amount);
    }

    public void calculateDiscountAndLoyalty(Order ticket) {
        // The delivery fee counts only when the order's delivery partner id is null or empty. For
        // example, a fee of 3 with no partner and a fee of 5 with a partner give a total of 3.
        if (TextUtils.isEmpty(ticket.getDeliveryPartnerId())) {
            // If reading or adding the fee throws, the fee is skipped and the loyalty and discount
            // sums below still run.
            try {
                totalOrdersDeliveryFee += ticket.getDeliveryFee();
            } catch (Exception ignored) { }
        }

        // These two sums are added for every order, with or without a partner, and exceptions here
        // are not caught.
        totalOrdersPaidWithLoyalty += ticket.getPaidWithLoyalty();
        totalOrdersDiscount += ticket.getTotalDiscount();
    }

    @Exclude
    public boolean isCashReportClosed() {
        // Closed requires the start date, the closure date and the closer to all be set. If any
        // one is missing, the report is still open.
        return startDate != null && closureDate != null && closureMadeBy != null;
    }

    @Exclude
    public boolean isCashierEnteredCashFund(StaffMember cashier) {
        // Checks that an entry exists, not what it holds, so a recorded amount of 0.0 still counts
        // as entered.
        return cashier != null && cashier.getId() != null && startingCashFund != null && startingCashFund.get(cashier.getId()) != null;
    }

    @Exclude
    public boolean isReportReadyForCalculations() {
        // An empty fund map passes this check; only a null map fails it.
        return isCashReportClosed() && startingCashFund != null;
    }

    @PropertyName("breakdown_by_cashier")
    public Map<String, TicketSummary> getBreakdownByCashier() {
        return breakdownByCashier;
    }

    @PropertyName("breakdown_by_product")
    public Map<String, Map<String, ProductStatistic>> getBreakdownByProduct() {
        return breakdownByProduct;
    }

    @PropertyName("canceled_tickets_cash_amount")
    public Double getCanceledTicketsCashAmount() {
        return canceledTicketsCashAmount;
    }

    @PropertyName("closure_date")
    public Object getClosureDate() {
        return closureDate;
    }

    @PropertyName("closure_made_by")
    public ResponsibleStaffMember getClosureMadeBy() {
        return closureMadeBy;
    }

    @Exclude
    public String getId() {
        return id;
    }

    @PropertyName("net_tickets_cash_amount")
    public Double getNetTicketsCashAmount() {
        return netTicketsCashAmount;
    }

    @PropertyName("received_cash_amount")
    public Double getReceivedCashAmount() {
        return receivedCashAmount;
    }

    @Exclude
    public String getReportTitle() {
        return reportTitle;
    }

    @PropertyName("returned_tickets_cash_amount")
    public Double getReturnedTicketsCashAmount() {
        return returnedTicketsCashAmount;
    }

    @PropertyName("start_date")
    public Object getStartDate() {
        return startDate;
    }

    @PropertyName("starting_cash_fund")
    public Map<String, Double> getStartingCashFund() {
        return startingCashFund;
    }

    @PropertyName("theoretical_cash_amount")
    public Double getTheoreticalCashAmount() {
        return theoreticalCashAmount;
    }

    @PropertyName("tickets_cash_amount")
    public Double getTicketsCashAmount() {
        return ticketsCashAmount;
    }

    @PropertyName("tickets_count")
    public Integer getTicketsCount() {
        return ticketsCount;
    }

    @Exclude
    public double getTotalOrdersDeliveryFee() {
        return totalOrdersDeliveryFee;
    }

    @Exclude
    public double getTotalOrdersDiscount() {
        return totalOrdersDiscount;
    }

    @Exclude
    public double getTotalOrdersPaidWithLoyalty() {
        return totalOrdersPaidWithLoyalty;
    }

    @PropertyName("breakdown_by_cashier")
    public void setBreakdownByCashier(Map<String, TicketSummary> breakdownByCashier) {
        this.breakdownByCashier = breakdownByCashier;
    }

    @PropertyName("breakdown_by_product")
    public void setBreakdownByProduct(Map<String, Map<String, ProductStatistic>> breakdownByProduct) {
        this.breakdownByProduct = breakdownByProduct;
    }

    @PropertyName("canceled_tickets_cash_amount")
    public void setCanceledTicketsCashAmount(Double canceledTicketsCashAmount) {
        this.canceledTicketsCashAmount = canceledTicketsCashAmount;
    }

    @PropertyName("closure_date")
    public void setClosureDate(Object reportClosingDate) {
        this.closureDate = reportClosingDate;
    }

    @PropertyName("closure_made_by")
    public void setClosureMadeBy(ResponsibleStaffMember closureMadeBy) {
        this.closureMadeBy = closureMadeBy;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("net_tickets_cash_amount")
    public void setNetTicketsCashAmount(Double netTicketsCashAmount) {
        this.netTicketsCashAmount = netTicketsCashAmount;
    }

    @PropertyName("received_cash_amount")
    public void setReceivedCashAmount(Double receivedCashAmount) {
        this.receivedCashAmount = receivedCashAmount;
    }

    @Exclude
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    @PropertyName("returned_tickets_cash_amount")
    public void setReturnedTicketsCashAmount(Double returnedTicketsCashAmount) {
        this.returnedTicketsCashAmount = returnedTicketsCashAmount;
    }

    @PropertyName("start_date")
    public void setStartDate(Object reportStartingDate) {
        this.startDate = reportStartingDate;
    }

    @PropertyName("starting_cash_fund")
    public void setStartingCashFund(Map<String, Double> startingCashFund) {
        this.startingCashFund = startingCashFund;
    }

    @PropertyName("theoretical_cash_amount")
    public void setTheoreticalCashAmount(Double theoreticalCashAmount) {
        this.theoreticalCashAmount = theoreticalCashAmount;
    }

    @PropertyName("tickets_cash_amount")
    public void setTicketsCashAmount(Double ticketsCashAmount) {
        this.ticketsCashAmount = ticketsCashAmount;
    }

    @PropertyName("tickets_count")
    public void setTicketsCount(Integer ticketsCount) {
        this.ticketsCount = ticketsCount;
    }

    /**
     * Copies references, so the fund map and both breakdown maps are shared with the source.
     * reportTitle and the three in-memory totals are not copied and stay null and 0.
     */
    public ServiceReport(ServiceReport report) {
        this.id = report.getId();

        this.startDate = report.getStartDate();
        this.closureDate = report.getClosureDate();
        this.closureMadeBy = report.getClosureMadeBy();
        this.startingCashFund = report.getStartingCashFund();

        this.receivedCashAmount = report.getReceivedCashAmount();
        this.theoreticalCashAmount = report.getTheoreticalCashAmount();

        this.ticketsCount = report.getTicketsCount();
        this.ticketsCashAmount = report.getTicketsCashAmount();
        this.canceledTicketsCashAmount = report.getCanceledTicketsCashAmount();
        this.returnedTicketsCashAmount = report.getReturnedTicketsCashAmount();

        this.netTicketsCashAmount = report.getNetTicketsCashAmount();

        this.breakdownByCashier = report.getBreakdownByCashier();
        this.breakdownByProduct = report.getBreakdownByProduct();
    }
}
