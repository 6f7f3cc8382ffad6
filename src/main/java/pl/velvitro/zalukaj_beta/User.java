package pl.velvitro.zalukaj_beta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The signed-in user, saved by PrefUtils. The login screens fill the provider fields, the page
 * gives apiToken and id through the APP2TI bridge.
 */
public class User {
    public String facebookID;
    public String googleID;
    public String email;
    public String provider;
    public String fbToken;
    public String googleToken;
    public String emailToken;
    public String name;
    public String companyName;
    public String apiToken;
    public int id;

    /**
     * Example: "LoyaltyMall/1.0 (Linux; Android 15; Pixel) Chrome/120.0.6099.43 Mobile".
     */
    public static String getUserAgent(String appName, Context context, String chromeVersion) {
        String version = "1.0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default
        }
        return appName + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
                + (chromeVersion == null ? "" : " Chrome/" + chromeVersion) + " Mobile";
    }
}
