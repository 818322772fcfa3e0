/*
 * Holds loyalty program settings loaded through Firebase, with store_number mapped to its
 * snake_case key, and reports whether all three values are present.
 */
package app.cart.model;

import android.text.TextUtils;

import com.google.firebase.database.PropertyName;

public class LoyaltyConfig {
    private String storeNumber;
    private String iv;
    private String key;

    /**
     * Firebase needs this empty constructor to instantiate the class.
     */
    public LoyaltyConfig() {
    }

    public String getIv() {
        return iv;
    }

    public String getKey() {
        return key;
    }

    @PropertyName("store_number")
    public String getStoreNumber() {
        return storeNumber;
    }

    public boolean isLoyaltyProgramCorrect() {
        // True only when store number, iv and key are each non-empty; TextUtils.isEmpty treats
        // null as empty.
        return !TextUtils.isEmpty(storeNumber) && !TextUtils.isEmpty(iv) && !TextUtils.isEmpty(key);
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @PropertyName("store_number")
    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }
}
