/*
 * Holds a store's ticket print layout as stored in Firebase Realtime Database: header and footer
 * text and images, a last_ticket_number counter and an update time. Each field is read and written
 * through a getter and setter pair whose @PropertyName gives the snake_case key. Renaming a Java
 * method therefore leaves the stored key unchanged.
 */
package app.cart.model;

import com.google.firebase.database.PropertyName;

import project.iobird.menutiumchef.models.Image;

public class TicketLayout {
    private int lastTicketNumber;
    private long updatedAt;
    private Image headerImage, footerImage;
    private String headerText, footerText;

    /**
     * The Firebase mapper needs this constructor: it creates the object empty and then fills it
     * through the setters. Keys missing from the record leave the int and long fields at 0 and the
     * rest null.
     */
    public TicketLayout() {
    }

    @PropertyName("footer_image")
    public Image getFooterImage() {
        return footerImage;
    }

    @PropertyName("footer_text")
    public String getFooterText() {
        return footerText;
    }

    @PropertyName("header_image")
    public Image getHeaderImage() {
        return headerImage;
    }

    @PropertyName("header_text")
    public String getHeaderText() {
        return headerText;
    }

    @PropertyName("last_ticket_number")
    public int getLastTicketNumber() {
        return lastTicketNumber;
    }

    @PropertyName("updated_at")
    public long getUpdatedAt() {
        return updatedAt;
    }

    @PropertyName("footer_image")
    public void setFooterImage(Image footerImage) {
        this.footerImage = footerImage;
    }

    @PropertyName("footer_text")
    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    @PropertyName("header_image")
    public void setHeaderImage(Image headerImage) {
        this.headerImage = headerImage;
    }

    @PropertyName("header_text")
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    @PropertyName("last_ticket_number")
    public void setLastTicketNumber(int lastTicketNumber) {
        this.lastTicketNumber = lastTicketNumber;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
