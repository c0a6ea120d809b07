/*
 * Fills a sticky-header grid with Series items fetched from the server for the stored user. Two
 * shared instances come from static getters, and mSeriesMode picks the subtitle, the list to fetch
 * and the fragment a click opens. Parser calls SSLTransporter with the URL-encoded user name and
 * token, first getAllVOD and then getAllSeries or getAllCategories. It publishes each result, and
 * onProgress appends it to mSeries, the list behind SeriesAdapter. onTaskStart clears the list,
 * onTaskComplete stops the spinner, and once loading ends doneGetData swaps the empty text when
 * nothing came back. A click passes the chosen Series to a new SeriesFragment or MoviesFragment
 * through AKActivity.switchContent.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.content.Series;
import ak.tvviet12.content.SeriesAdapter;
import ak.tvviet12.task.OnTaskProgressListener;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.task.Task;
import ak.tvviet12.task.TaskManager;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.OnLoginChangeListener;
import ak.tvviet12.utils.Utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Grid of film categories for the logged-in user, or of series in series mode; a click opens that
 * category's films or that series' episodes.
 */
public class VodGroupFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskProgressListener, OnRefreshListener, OnLoginChangeListener, AKActivity.PullToRefresh {

    /**
     * Lazily created shared instances, one per mode; each keeps its own list and TaskManager
     * because it is retained.
     */
    private static VodGroupFragment mInstance;
    private static VodGroupFragment mSeriesInstance;
    /**
     * Set to true only by getSeriesInstance; every instance from getInstance or the public
     * constructor stays in film mode.
     */
    private boolean mSeriesMode;
    private StickyGridHeadersGridView mGridView;
    private SeriesAdapter mAdapter;
    private ArrayList<Series> mSeries = new ArrayList<Series>();

    private TextView mEmptyView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private EditText mSearchingText;

    private TaskManager mTaskManager;

    /**
     * Returns the same film-mode fragment on every call, creating it on first use.
     */
    public static VodGroupFragment getInstance() {
        if (mInstance == null) {
            mInstance = new VodGroupFragment();
        }
        return mInstance;
    }

    /**
     * The one shared fragment in series mode.
     */
    public static VodGroupFragment getSeriesInstance() {
        if (mSeriesInstance == null) {
            mSeriesInstance = new VodGroupFragment();
            // The flag is set straight after construction, before any lifecycle callback can read
            // it.
            mSeriesInstance.mSeriesMode = true;
        }
        return mSeriesInstance;
    }

    public VodGroupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View v) {
        mGridView = (StickyGridHeadersGridView) v.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(this);

        mEmptyView = (TextView) v.findViewById(R.id.grid_empty_view);
        mSearchingText = (EditText) v.findViewById(R.id.searching);
        final Activity activity = getActivity();
        if (activity != null) {
            // The empty view reads "loading" only when a login status is stored, otherwise the
            // empty note.
            if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                mEmptyView.setText(getString(R.string.loading));
            } else {
                mEmptyView.setText(getString(R.string.empty_note));
            }
            mGridView.setEmptyView(mEmptyView);

            mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
            // Every child can start a pull, and the pull is reported to onRefreshStarted.
            ActionBarPullToRefresh.from(activity).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        if (activity != null) {
            // Built once per retained instance, so a rebuilt view reuses the manager and any task
            // already running.
            if (mTaskManager == null) {
                mTaskManager = new TaskManager(this);
                mTaskManager.handleRetainedTask(getActivity().getLastNonConfigurationInstance());
            }
            // A newly inflated grid has no adapter, so each recreation wraps a new SeriesAdapter
            // around the retained mSeries.
            if (mGridView.getAdapter() == null) {
                mAdapter = new SeriesAdapter(activity, mSeries);
                mGridView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

            mSearchingText.requestFocus();
            // Each keystroke filters the adapter by the full current text.
            mSearchingText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mSeries, mSeriesMode and mTaskManager across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        final MenuItem refreshItem = menu.findItem(R.id.refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.ic_action_films);
                actionBar.setSubtitle(mSeriesMode ? R.string.series : R.string.films);
            }
            // Auto-loads only when the grid is empty, no task runs and a network exists; the list
            // is cleared before the load begins.
            if (mAdapter.isEmpty() && !mTaskManager.isWorking() && Utils.isNetworkAvailable(activity)) {
                startRefresh();
                deleteAllItems();

                if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                    mEmptyView.setText(getString(R.string.loading));
                    mTaskManager.setupTask(new Parser(activity));
                } else {
                    mEmptyView.setText(getString(R.string.empty_note));
                    // No task starts when logged out, so the spinner started above is stopped
                    // here.
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
        }
    }

    private void startRefresh() {
        final AKActivity activity = (AKActivity) getActivity();
        // The spinner is not shown while the activity's slideable pane is open; the
        // NullPointerException covers a missing mPullToRefreshLayout.
        if (activity != null && !activity.isSlideableAndOpen()) {
            try {
                mPullToRefreshLayout.setRefreshing(true);
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            Activity activity = getActivity();
            if (activity != null) {
                if (Utils.isNetworkAvailable(activity)) {
                    if (!mTaskManager.isWorking()) {
                        // The menu refresh checks the login status before loading, which the pull
                        // gesture does not.
                        if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                            mEmptyView.setText(getString(R.string.loading));
                            mTaskManager.setupTask(new Parser(activity));
                        } else {
                            mEmptyView.setText(getString(R.string.empty_note));
                        }
                    }
                } else {
                    Context context = activity.getApplicationContext();
                    Utils.noInternetConnection(context);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each item triggers its own adapter refresh, so the grid grows as results arrive.
     */
    private void addItem(Series item) {
        mSeries.add(item);

        mAdapter.notifyDataSetChanged();
    }

    private void deleteAllItems() {
        mSeries.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Bounds are checked against the filtered count, so positions refer to the rows currently
        // shown.
        if ((position >= 0) && (position < mAdapter.getCount())) {
            final Series item = mAdapter.getItem(position);

            // Series mode opens the series' episodes, and film mode opens the films of the chosen
            // category.
            switchFragment(mSeriesMode ? new SeriesFragment(item) : new MoviesFragment(item));
        }
    }

    @Override
    public void onTaskStart() {
        // Clearing first keeps a reload from showing each item twice.
        deleteAllItems();
        startRefresh();
    }

    @Override
    public void onTaskComplete(Task task) {
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onProgress(Object result_item) {
        if (result_item != null) {
            addItem((Series) result_item);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            // The library already shows its spinner when the pull starts, so it is stopped here
            // when there is no network.
            if (!Utils.isNetworkAvailable(activity)) {
                Utils.noInternetConnection(activity);
                mPullToRefreshLayout.setRefreshComplete();
                return;
            }

            if (!mTaskManager.isWorking()) {
                mTaskManager.setupTask(new Parser(activity));
            }
        }
    }

    @Override
    public void onLoginChange() {
        // A running load is cancelled first so results for the old account cannot mix with the new
        // ones.
        if (mTaskManager.isWorking()) {
            mTaskManager.cancel();
        }
        Activity activity = getActivity();
        if (activity != null) {
            if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                mEmptyView.setText(getString(R.string.loading));
                mTaskManager.setupTask(new Parser(activity));
            } else {
                // When logged out, the list is emptied without contacting the server.
                deleteAllItems();
                mEmptyView.setText(getString(R.string.empty_note));
            }
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        // Showing the fragment restores the spinner only while a task runs; hiding it stops the
        // spinner but not the task.
        if (visible) {
            if (mTaskManager != null) {
                if (mTaskManager.isWorking()) {
                    startRefresh();
                }
            }
        } else {
            if (mPullToRefreshLayout != null)
                mPullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Loads the VOD list, which holds the films and episodes, then the film categories or the
     * series for the logged-in user.
     */
    private class Parser extends Task {

        private Context mContext;

        public Parser(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reads the credentials through the fragment's current activity; if it is detached,
            // nothing is fetched but the result is still true.
            Activity activity = VodGroupFragment.this.getActivity();
            if (activity != null) {
                AKSecureStore store = AKSecureStore.getInstance(activity);
                // Both values go through Uri.encode so reserved characters survive in the query; a
                // user name "a b&c" is sent as "a%20b%26c".
                String parameters = "&user=" + Uri.encode(store.getUsername()) + "&token=" + Uri.encode(store.getPassword());
                SSLTransporter.getInstance().getAllVOD(parameters);
                // The mode chooses which call fills the grid; every returned item goes through
                // publishProgress in list order.
                List<Series> list = mSeriesMode ? SSLTransporter.getInstance().getAllSeries(parameters)
                        : SSLTransporter.getInstance().getAllCategories(parameters);
                // A null list publishes nothing, leaving the grid empty for doneGetData to label.
                if (list != null) {
                    for (Series movie : list) {
                        publishProgress(movie);
                    }
                }
            }
            return true;
        }

        private String parseText(Element element, String query) {
            String temp = "";
            try {
                temp = element.select(query).first().text();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return temp;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mAdapter.notifyDataSetChanged();
            // Runs after the final adapter refresh, so doneGetData sees the fully loaded list.
            doneGetData();
        }
    }

    private void switchFragment(Fragment fragment) {
        // A detached fragment cannot switch content, so the click is only logged.
        if (getActivity() == null) {
            Log.d("ERROR: ", "AKActivity null.");
            return;
        }

        // Only an AKActivity host can swap the content; any other host ignores the click.
        if (getActivity() instanceof AKActivity) {
            ((AKActivity) getActivity()).switchContent(fragment);
        }
    }

    private void doneGetData() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // The text changes to "empty" only if the load produced no series while a login
                // status is stored; otherwise the text already set stays.
                if (mSeries != null && mSeries.size() == 0 && mEmptyView != null) {
                    String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
                    if (loginStatus != null && !"".equals(loginStatus)) {
                        mEmptyView.setText(getString(R.string.empty));
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }
}
