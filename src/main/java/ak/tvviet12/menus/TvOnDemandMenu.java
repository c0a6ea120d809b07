/*
 * Menu row whose screen is the shared instance of TvOnDemandFragment.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.TvOnDemandFragment;

import android.app.Fragment;

public class TvOnDemandMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return TvOnDemandFragment.getInstance();
    }
}
