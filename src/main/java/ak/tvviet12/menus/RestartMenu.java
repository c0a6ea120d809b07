/*
 * Menu row that restarts the app through its activity and shows no screen. The activity must be
 * set first, or the tap does nothing.
 */
package ak.tvviet12.menus;

import ak.tvviet12.AKActivity;

import android.app.Fragment;

/**
 * Restarts the app instead of opening a screen.
 */
public class RestartMenu extends MenuItem {

    private AKActivity mActivity;

    public void setActivity(AKActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public Fragment getFragment() {
        if (mActivity != null) {
            // Calls the activity's restart with 1000; this happens each time the fragment is asked
            // for.
            mActivity.restart(1000);
        }
        return null;
    }
}
