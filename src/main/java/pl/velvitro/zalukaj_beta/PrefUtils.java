package pl.velvitro.zalukaj_beta;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps the chosen company and the signed-in user in SharedPreferences as JSON.
 */
public class PrefUtils {
    private static final String PREFS = "ZALUKAJ_PREF";
    private static final String COMPANY = "company";
    private static final String USER = "user";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        String json = prefs(context).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /** The saved company, or null where none is saved. */
    public static Company getCompany(Context context) {
        return read(context, COMPANY, Company.class);
    }

    public static void setCurrentCompany(Company company, Context context) {
        prefs(context).edit().putString(COMPANY, new Gson().toJson(company)).apply();
    }

    /** The saved user, or null where nobody is signed in. */
    public static User getCurrentUser(Context context) {
        return read(context, USER, User.class);
    }

    public static void setCurrentUser(User user, Context context) {
        prefs(context).edit().putString(USER, new Gson().toJson(user)).apply();
    }

    public static void clearCurrentUser(Context context) {
        prefs(context).edit().remove(USER).apply();
    }
}
