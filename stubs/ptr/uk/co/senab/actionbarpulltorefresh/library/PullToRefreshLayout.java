/*
 * Stand-in: a small replacement, written for this project, for the pull-to-refresh library of
 * this package, which no registry serves. Only the members the app calls exist.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A FrameLayout around pullable content. A drag that starts while no child can scroll up and goes
 * down past the threshold (64dp) starts a refresh: the indeterminate bar along the top shows and
 * the listener's onRefreshStarted is called. The bar stays until setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {

    private final ProgressBar mProgress;
    private final float mThreshold;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mTracking;
    private float mStartY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = 64 * getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The bar sits inside this layout, whereas the library shows its progress in a header over
        // the action bar.
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added last, so it is drawn over the content.
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return mTracking;
    }

    /** Follows a drag and starts the refresh once it passes the threshold; true while pulling. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                mTracking = mListener != null && !mRefreshing && !contentCanScrollUp();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && ev.getY() - mStartY > mThreshold) {
                    mTracking = false;
                    setRefreshing(true);
                    mListener.onRefreshStarted(this);
                }
                break;
            default:
                mTracking = false;
        }
        return mTracking && ev.getY() - mStartY > mTouchSlop;
    }

    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgress && child.getVisibility() == View.VISIBLE
                    && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
