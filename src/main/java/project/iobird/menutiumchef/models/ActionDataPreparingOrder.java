/*
 * Action record for an order in preparation. It adds how many minutes preparation was delayed and
 * when it should finish. The full constructor derives the finish time, while the no-argument
 * constructor and the snake_case setters serve Firestore mapping.
 */
package project.iobird.menutiumchef.models;

import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;

public class ActionDataPreparingOrder extends ActionData implements Serializable {
    private int preparationDelayedBy;
    private Date preparationFinishesAt;

    public ActionDataPreparingOrder() {
    }

    /**
     * The finish time is the timestamp plus the delay converted from minutes to milliseconds: a
     * delay of 15 from time T gives T + 900000 ms, and a delay of zero or less gives T itself.
     * timestamp must not be null.
     */
    public ActionDataPreparingOrder(String id, String name, String storeID, Date timestamp, int preparationDelayedBy) {
        this.id = id;
        this.name = name;
        this.storeID = storeID;
        this.timestamp = timestamp;
        this.preparationDelayedBy = preparationDelayedBy;
        if (preparationDelayedBy > 0)
            this.preparationFinishesAt = new Date(timestamp.getTime() + (preparationDelayedBy * 60000));
        else
            this.preparationFinishesAt = new Date(timestamp.getTime());
    }

    @PropertyName("preparation_delayed_by")
    public int getPreparationDelayedBy() {
        return preparationDelayedBy;
    }

    @PropertyName("preparation_finishes_at")
    public Date getPreparationFinishesAt() {
        return preparationFinishesAt;
    }

    @PropertyName("preparation_delayed_by")
    public void setPreparationDelayedBy(int preparationDelayedBy) {
        this.preparationDelayedBy = preparationDelayedBy;
    }

    @PropertyName("preparation_finishes_at")
    public void setPreparationFinishesAt(Date preparationFinishesAt) {
        this.preparationFinishesAt = preparationFinishesAt;
    }
}
