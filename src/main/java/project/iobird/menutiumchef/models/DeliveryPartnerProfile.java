/*
 * Profile of a delivery partner mapped from the Firebase Realtime Database, holding an id, a name
 * and how store commissions are displayed. The four constants name the expected display types, and
 * full is the default at construction and whenever the stored value is empty.
 */
package project.iobird.menutiumchef.models;

import android.text.TextUtils;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class DeliveryPartnerProfile implements Serializable {
    public static final String COMMISSION_DISPLAY_NONE = "none";
    public static final String COMMISSION_DISPLAY_PRICE = "price";
    public static final String COMMISSION_DISPLAY_RATE = "rate";
    public static final String COMMISSION_DISPLAY_FULL = "full";

    private String id;
    private String name;
    private String storesCommissionDisplayType = COMMISSION_DISPLAY_FULL;


    public DeliveryPartnerProfile() {

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @PropertyName("stores_commission_display_type")
    public String getStoresCommissionDisplayType() {
        return storesCommissionDisplayType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null or empty input falls back to full, so the getter never yields null or empty. Any other
     * string is kept as given, even one matching no constant.
     */
    @PropertyName("stores_commission_display_type")
    public void setStoresCommissionDisplayType(String storesCommissionDisplayType) {
        if (TextUtils.isEmpty(storesCommissionDisplayType))
            this.storesCommissionDisplayType = COMMISSION_DISPLAY_FULL;
        else
            this.storesCommissionDisplayType = storesCommissionDisplayType;
    }
}
