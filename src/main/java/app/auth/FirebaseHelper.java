package app.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.countries.model.Country;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * App-wide state and helpers shared through static members: the database chosen by the country,
 * the country itself with its price format, screen measures, display settings and web addresses.
 */
public class FirebaseHelper {

    /**
     * Database of the chosen country (its database_name). Null means the app's default database.
     */
    public static String dbUrl;
    public static Country country = new Country();
    /**
     * Built from country on first use by AppHelpers.formatPriceUsingCountryData.
     */
    public static DecimalFormat customPricesFormatter;

    /**
     * Share of the screen's short side taken by round photos; ProMainActivity sets 0.18 on
     * tablets and 0.2 on phones.
     */
    public static float CIRCULAR_PHOTO_RATIO = 0.2f;
    /**
     * 0 until the first product picture is measured in OrderSummaryAdapter.
     */
    public static int CLASSIC_PRODUCT_IMAGE_WIDTH;
    public static int CLASSIC_PRODUCT_IMAGE_HEIGHT;
    /**
     * Date and time of tickets and reports; ProMainActivity builds it from R.string.date_format.
     */
    public static SimpleDateFormat DATE_FORMAT;
    /**
     * true shows the order's date and time, false the time elapsed since it; kept in the "fixed_date"
     * preference.
     */
    public static boolean FIXED_DATE_DISPLAY = false;

    /**
     * Defaults handed to Remote Config, then replaced by its values (ForceUpdateChecker).
     */
    public static String IOBIRD_PRIVACY_POLICY = "https://privacy.example.test";
    public static String MANAGER_WEB_APP = "https://manager.example.test";

    /**
     * Makers' own settings screens that stop apps running in the background. Only those that
     * resolve on the device are offered (AppHelpers.startPowerSaverIntent).
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"))
    );

    /**
     * Root of the database named by dbUrl, or of the default database when dbUrl is null.
     */
    public static DatabaseReference dbRef() {
        if (dbUrl == null) {
            return FirebaseDatabase.getInstance().getReference();
        }
        return dbRef(dbUrl);
    }

    public static DatabaseReference dbRef(String url) {
        return FirebaseDatabase.getInstance(url).getReference();
    }

    /**
     * Prices get the country's number of decimals and its decimal and thousands separators; an
     * empty thousands separator means no grouping, a missing separator keeps the device's own.
     */
    public static void createCustomPricesFormat() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        if (!TextUtils.isEmpty(country.getDecimalSeparator())) {
            symbols.setDecimalSeparator(country.getDecimalSeparator().charAt(0));
        }
        if (!TextUtils.isEmpty(country.getThousandsSeparator())) {
            symbols.setGroupingSeparator(country.getThousandsSeparator().charAt(0));
        }
        DecimalFormat formatter = new DecimalFormat("#,##0", symbols);
        formatter.setGroupingUsed(country.getThousandsSeparator() == null || !country.getThousandsSeparator().isEmpty());
        formatter.setMinimumFractionDigits(country.getDecimalPointDigits());
        formatter.setMaximumFractionDigits(country.getDecimalPointDigits());
        customPricesFormatter = formatter;
    }

    public static DisplayMetrics getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Columns of the kitchen board's plate grid: one per 200 dp of screen width, at least two.
     */
    public static int getColumnsNumber(Context context) {
        DisplayMetrics metrics = getScreenSize(context);
        return Math.max(2, (int) (metrics.widthPixels / metrics.density / 200));
    }

    /**
     * Height of a plate cell in pixels: the width of one grid column, so cells are square.
     */
    public static int getCellHeight(Context context) {
        return getScreenSize(context).widthPixels / getColumnsNumber(context);
    }
}
