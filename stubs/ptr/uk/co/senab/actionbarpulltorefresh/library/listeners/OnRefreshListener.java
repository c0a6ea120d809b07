/*
 * Stand-in: a small replacement, written for this project, for the pull-to-refresh library of
 * this package, which no registry serves. Only the members the app calls exist.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** Called when the content of a PullToRefreshLayout is pulled down past the threshold. */
    void onRefreshStarted(View view);
}
