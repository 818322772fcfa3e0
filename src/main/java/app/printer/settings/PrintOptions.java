/*
 * Holds the receipt-printing choices for one printer, identified by printerId, as a mutable set of
 * flags plus an optional custom footer text. A new instance starts with logo, store name, product
 * prices, total price and footer turned on, and every other part turned off. The class has no
 * logic beyond its getters and setters, so any rule about which parts actually print belongs to
 * the code that reads these flags.
 */
package app.printer.settings;

public class PrintOptions {
    private String printerId;
    /**
     * These five fields start as true: logo, store name, product prices, total price and footer.
     * The remaining boolean fields start as false by Java default, so each of those parts stays
     * off until its setter is called with true.
     */
    private boolean isPrintLogoEnabled = true;
    private boolean isPrintStoreNameEnabled = true;
    private boolean isPrintStorePhoneEnabled;
    private boolean isPrintCashierName;
    private boolean isPrintWaiterName;
    private boolean isPrintBartenderName;
    private boolean isPrintProductsPricesEnabled = true;
    private boolean isPrintTotalPriceEnabled = true;
    private boolean isPrintQRCodeEnabled;
    private boolean isPrintFooterEnabled = true;
    private boolean isPrintFacebookPageUrlEnabled;
    private boolean isPrintDeliveryAgentName;
    /**
     * Stays null until setCustomFooterText is called, and no check stops it from being set back to
     * null or to an empty string.
     */
    private String customFooterText;

    /**
     * Only the printer id is taken here, so all other options keep the defaults given at their
     * field declarations.
     */
    public PrintOptions(String printerId) {
        this.printerId = printerId;
    }

    /**
     * Returns null when no footer text has been set, so callers must handle the unset case
     * themselves.
     */
    public String getCustomFooterText() {
        return customFooterText;
    }

    public String getPrinterId() {
        return printerId;
    }

    public boolean isPrintBartenderName() {
        return isPrintBartenderName;
    }

    public boolean isPrintCashierName() {
        return isPrintCashierName;
    }

    public boolean isPrintDeliveryAgentName() {
        return isPrintDeliveryAgentName;
    }

    public boolean isPrintFacebookPageUrlEnabled() {
        return isPrintFacebookPageUrlEnabled;
    }

    public boolean isPrintFooterEnabled() {
        return isPrintFooterEnabled;
    }

    public boolean isPrintLogoEnabled() {
        return isPrintLogoEnabled;
    }

    public boolean isPrintProductsPricesEnabled() {
        return isPrintProductsPricesEnabled;
    }

    public boolean isPrintQRCodeEnabled() {
        return isPrintQRCodeEnabled;
    }

    public boolean isPrintStoreNameEnabled() {
        return isPrintStoreNameEnabled;
    }

    public boolean isPrintStorePhoneEnabled() {
        return isPrintStorePhoneEnabled;
    }

    public boolean isPrintTotalPriceEnabled() {
        return isPrintTotalPriceEnabled;
    }

    public boolean isPrintWaiterName() {
        return isPrintWaiterName;
    }

    public void setCustomFooterText(String customFooterText) {
        this.customFooterText = customFooterText;
    }

    public void setPrintBartenderName(boolean printBartenderName) {
        isPrintBartenderName = printBartenderName;
    }

    public void setPrintCashierName(boolean printCashierName) {
        isPrintCashierName = printCashierName;
    }

    public void setPrintDeliveryAgentName(boolean printDeliveryAgentName) {
        isPrintDeliveryAgentName = printDeliveryAgentName;
    }

    public void setPrintFacebookPageUrlEnabled(boolean printFacebookPageUrlEnabled) {
        isPrintFacebookPageUrlEnabled = printFacebookPageUrlEnabled;
    }

    public void setPrintFooterEnabled(boolean printFooterEnabled) {
        isPrintFooterEnabled = printFooterEnabled;
    }

    public void setPrintLogoEnabled(boolean printLogoEnabled) {
        isPrintLogoEnabled = printLogoEnabled;
    }

    public void setPrintProductsPricesEnabled(boolean printProductsPricesEnabled) {
        isPrintProductsPricesEnabled = printProductsPricesEnabled;
    }

    public void setPrintQRCodeEnabled(boolean printQRCodeEnabled) {
        isPrintQRCodeEnabled = printQRCodeEnabled;
    }

    public void setPrintStoreNameEnabled(boolean printStoreNameEnabled) {
        isPrintStoreNameEnabled = printStoreNameEnabled;
    }

    public void setPrintStorePhoneEnabled(boolean printStorePhoneEnabled) {
        isPrintStorePhoneEnabled = printStorePhoneEnabled;
    }

    public void setPrintTotalPriceEnabled(boolean printTotalPriceEnabled) {
        isPrintTotalPriceEnabled = printTotalPriceEnabled;
    }

    public void setPrintWaiterName(boolean printWaiterName) {
        isPrintWaiterName = printWaiterName;
    }

    /**
     * The id can be changed after construction, and nothing checks it for null.
     */
    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }
}
