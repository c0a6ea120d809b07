/*
 * A side menu row whose label and icon come from setters, while each subclass decides what
 * getFragment returns or does.
 */
package ak.tvviet12.menus;

import android.app.Fragment;

/**
 * A row of the side menu: its label, its icon (a drawable id, 0 for none) and the screen it opens.
 */
public abstract class MenuItem {

    /**
     * Null until setLabel is called.
     */
    private String mLabel;
    /**
     * 0 until setImage is called.
     */
    private int mImage;

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public int getImage() {
        return mImage;
    }

    public void setImage(int image) {
        this.mImage = image;
    }

    /**
     * The screen to show, or null when the item switches nothing.
     */
    public abstract Fragment getFragment();
}
