/*
 * Menu row whose screen is the shared instance of TvGroupFragment.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.TvGroupFragment;

import android.app.Fragment;

public class TvGroupMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return TvGroupFragment.getInstance();
    }
}
