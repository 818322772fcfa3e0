/*
 * Holds one user's loyalty record: points, balance, and a name and uid mapped to "user_name" and
 * "user_uid" for Realtime Database. The natural order ranks records by points for a
 * leaderboard-style listing.
 */
package project.iobird.menutiumchef.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class LoyaltyPoints implements Serializable, Comparable<LoyaltyPoints> {
    private String userName;

    private String userUid;

    private double points,balance;

    public LoyaltyPoints() {
    }

    public double getBalance() {
        return balance;
    }

    public double getPoints() {
        return points;
    }

   @PropertyName(value = "user_name")
	public String getUserName() {
        return userName;
    }

	@PropertyName(value = "user_uid")
	public String getUserUid() {
        return userUid;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    @PropertyName(value = "user_name")
	public void setUserName(String userName) {
        this.userName = userName;
    }

	@PropertyName(value = "user_uid")
	public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * Higher points sort first: 50 against 30 returns -1, placing 50 ahead. Equal points fall back
     * to name order, and a null name on this side sorts it first.
     */
    @Override
    public int compareTo(@NonNull LoyaltyPoints o) {
        if (points > o.getPoints())
            return -1;
        else if (points < o.getPoints()) {
            return 1;
        } else {
            if (userName == null)
                return -1;
            if (o.getUserName() == null)
                return 1;
            return userName.compareTo(o.getUserName());
        }
    }


}
