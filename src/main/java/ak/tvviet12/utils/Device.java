/*
 * Classifies the device from the resource configuration of the application context it holds. One
 * instance is shared, and each getInstance call points it at the context it is given.
 */
package ak.tvviet12.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells the kind of device, sent with a stream as "d": "tv", "tablet" or "phone".
 */
public class Device {

    private static Device mInstance;
    private Context mContext;

    private Device(Context context) {
        // Holding the application context keeps the shared instance from holding an activity.
        mContext = context.getApplicationContext();
    }

    public static Device getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Device(context);
        } else {
            // the application context can change (a new one per Robolectric test)
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    /**
     * A television UI mode gives "tv"; otherwise a large or extra large screen gives "tablet" and
     * any smaller one "phone".
     */
    public String getDeviceType() {
        Configuration config = mContext.getResources().getConfiguration();
        // The TV check comes first, so a television with a large screen is "tv", not "tablet".
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv";
        }
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Screen size constants rise from small to normal, large and extra large, so large and
        // extra large give "tablet". Small, normal and an undefined size give "phone".
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }
}
