/*
 * Stand-in: a small replacement, written for this project, for the pull-to-refresh library of
 * this package, which no registry serves. Only the members the app calls exist.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Fluent set-up: ActionBarPullToRefresh.from(activity).allChildrenArePullable().listener(l)
 * .setup(layout).
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        // The activity is dropped here, while the library's wizard keeps it to place its header.
        return new SetupWizard();
    }

    public static class SetupWizard {

        private OnRefreshListener mListener;

        /** Every child of the layout starts a pull; this stand-in knows no other mode. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setOnRefreshListener(mListener);
        }
    }
}
