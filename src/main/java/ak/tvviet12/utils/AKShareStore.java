/*
 * Reads and writes string settings in the app's default shared preferences, through a shared
 * instance that holds an application context. Unlike AKSecureStore, getInstance(null) still
 * creates an instance, and that instance has no context until one is given.
 */
package ak.tvviet12.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences, where the Settings screen's
 * preferences write the same keys.
 */
public class AKShareStore {

    private static AKShareStore mInstance;
    private Context mContext;

    private AKShareStore() {
    }

    /**
     * A non-null context replaces the held application context.
     */
    public static synchronized AKShareStore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AKShareStore();
        }
        if (context != null) {
            // The application context is kept, so the shared instance never holds an activity.
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    public String getString(String key, String defValue) {
        // The default preferences are looked up on each call, so nothing is cached between calls.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defValue);
    }

    /** Written at once: a restart often follows (server, language). */
    public void saveString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).commit();
    }
}
