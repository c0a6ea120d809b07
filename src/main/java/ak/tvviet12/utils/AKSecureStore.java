/*
 * Keeps the account fields in the private "account" preferences file, read and written through get
 * and put. One instance is shared and holds an application context. getInstance must have been
 * given a context before any getter or setter is called. A missing or empty value reads as "",
 * never null.
 */
package ak.tvviet12.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The account: username, password, login status and favourite channels, in a preferences file
 * private to the app.
 */
public class AKSecureStore {

    private static final String FILE = "account";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String LOGIN_STATUS = "loginStatus";
    /**
     * Holds the list that getFavouriteChannels reads as comma-separated ids.
     */
    private static final String FAVOURITE_CHANNELS = "favouriteChannels";

    private static AKSecureStore mInstance;
    private Context mContext;

    private AKSecureStore() {
    }

    /**
     * A non-null context replaces the held application context; null returns the store made
     * before (null if none was).
     */
    public static synchronized AKSecureStore getInstance(Context context) {
        if (context == null) {
            return mInstance;
        }
        if (mInstance == null) {
            mInstance = new AKSecureStore();
        }
        // Switching to the application context keeps the shared instance from holding an activity.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    public String getUsername() {
        return get(USERNAME);
    }

    public void setUsername(String username) {
        put(USERNAME, username);
    }

    public String getPassword() {
        return get(PASSWORD);
    }

    public void setPassword(String password) {
        put(PASSWORD, password);
    }

    /** "" when no one is logged in. */
    public String getLoginStatus() {
        return get(LOGIN_STATUS);
    }

    public void setLoginStatus(String status) {
        put(LOGIN_STATUS, status);
    }

    /** Comma-separated channel ids, "" when none. */
    public String getFavouriteChannels() {
        return get(FAVOURITE_CHANNELS);
    }

    public void setFavouriteChannels(String ids) {
        put(FAVOURITE_CHANNELS, ids);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        String value = prefs().getString(key, null);
        // An absent key and a stored "" both read as "".
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private void put(String key, String value) {
        // commit writes to disk before returning, so a value set just before a restart is not
        // lost; its result is not checked.
        prefs().edit().putString(key, value).commit();
    }
}
