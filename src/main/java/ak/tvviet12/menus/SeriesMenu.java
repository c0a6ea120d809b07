/*
 * Menu row whose screen is the series instance of VodGroupFragment.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.VodGroupFragment;

import android.app.Fragment;

public class SeriesMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return VodGroupFragment.getSeriesInstance();
    }
}
