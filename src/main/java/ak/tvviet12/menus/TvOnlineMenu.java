/*
 * Menu row whose screen is the shared instance of TvOnlineFragment.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.TvOnlineFragment;

import android.app.Fragment;

public class TvOnlineMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return TvOnlineFragment.getInstance();
    }
}
