/*
 * Menu row that gives a new SupportFragment each time it is asked.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.SupportFragment;

import android.app.Fragment;

public class SupportMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return new SupportFragment();
    }
}
