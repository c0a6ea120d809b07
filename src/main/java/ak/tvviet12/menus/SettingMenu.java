/*
 * Menu row whose screen is the shared instance of SettingsFragment.
 */
package ak.tvviet12.menus;

import ak.tvviet12.fragments.SettingsFragment;

import android.app.Fragment;

public class SettingMenu extends MenuItem {

    @Override
    public Fragment getFragment() {
        return SettingsFragment.getInstance();
    }
}
