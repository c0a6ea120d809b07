/*
 * Loads the videos of a Series with a Parser task run by a TaskManager. The task calls
 * SSLTransporter in doInBackground and publishes each Video, and onProgress appends each one to
 * mList. mList is the same list the VideosAdapter holds, so every add updates the ListView. The
 * pull gesture, the refresh menu item and collapsing the search item all end in refresh().
 * refresh() clears the list and starts a new Parser only when a series is set and the stored login
 * status is non-empty. onTaskStart and onTaskComplete drive the pull-to-refresh spinner, and
 * doneGetData swaps the loading text for an empty-list message when a load finds nothing.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.content.Series;
import ak.tvviet12.content.Video;
import ak.tvviet12.content.VideosAdapter;
import ak.tvviet12.players.AKVideoPlayer;
import ak.tvviet12.task.OnTaskProgressListener;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.task.Task;
import ak.tvviet12.task.TaskManager;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;
import ak.tvviet12.utils.Utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Video list for one Series, or an empty list when no series is given. Typing filters the list,
 * and pull-to-refresh or the refresh menu reloads it. A clicked .mp4 plays in the built-in player
 * or in an external app, depending on a setting.
 */
public class MoviesFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskProgressListener,
        OnRefreshListener, SearchView.OnQueryTextListener, AKActivity.PullToRefresh,
        MenuItemCompat.OnActionExpandListener {

    private static final int DEFAULT_SIZE = 20;
    /**
     * Rows from the end that count as near the end for nextPage: with 20 items, only position 19
     * qualifies, since 19 > 20 - 2.
     */
    private static final int THRESHOLD = 2;

    protected static final int FIRST_PAGE = 1;
    /**
     * Shared instance for getInstance, created lazily with the no-series constructor.
     */
    private static MoviesFragment mInstance;
    protected VideosAdapter mAdapter;

    protected List<Video> mList;

    protected ListView mListView;

    /**
     * Page counter, reset to FIRST_PAGE by deleteAllItems and onResume and raised by nextPage.
     */
    protected int mPage = FIRST_PAGE;
    protected TaskManager mTaskManager;

    private TextView mEmptyView;

    protected Type mType;

    private PullToRefreshLayout mPullToRefreshLayout;
    private MenuItem mSearch;
    private String mQuery;

    /**
     * Series whose videos are listed; while it is null no Parser is started and the list starts
     * empty.
     */
    private Series mSeries;
    
    
    
    private EditText mSearchingText;

    /**
     * Returns one shared instance; since it is built without a series, its list starts empty and
     * no load is started for it.
     */
    public static MoviesFragment getInstance() {
        if ( mInstance == null ) {
            mInstance = new MoviesFragment();
        }
        return mInstance;
    }

    public MoviesFragment() {
        super();
        this.setType(Type.MOVIES);
    }
    
    /**
     * The series is held only in this field, not in the fragment's arguments.
     */
    public MoviesFragment(Series series) {
		super();
		mSeries = series;
		this.setType(Type.MOVIES);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.vod, null);
        this.initViews(view);
        
        
        // Runs only when no list exists yet; a retained instance keeps its list when the view is
        // recreated. With a series set, the first list is fetched here on the calling thread,
        // before any Parser runs.
        if ( this.mList == null ) {
            if(mSeries != null) {
            	mList = SSLTransporter.getInstance().getVideoFromCategories(Integer.valueOf(mSeries.getID()));
            }
            else {
            	 this.mList = new ArrayList<Video>();
            }
        	
        }

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity act = this.getActivity();

        if ( act == null ) {
            return;
        }
        // Created once per retained instance; handleRetainedTask receives whatever the activity
        // returns from getLastNonConfigurationInstance.
        if ( this.mTaskManager == null ) {
            this.mTaskManager = new TaskManager(this);
            this.mTaskManager.handleRetainedTask(act.getLastNonConfigurationInstance());
        }

        // initViews has just bound mListView to the new view, so this builds a new adapter over
        // the same mList each time the view is created.
        if ( this.mListView.getAdapter() == null ) {
            this.mAdapter = new VideosAdapter(act, this.mList);
            this.mListView.setAdapter(this.mAdapter);
        }
        
        mSearchingText.requestFocus();
        
        // Filter the list as the user types
        mSearchingText.addTextChangedListener(new TextWatcher() {
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters the adapter, not mList, which is why onItemClick resolves rows through
				// mAdapter.getItem.
				mAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity act = this.getActivity();

        if ( act == null ) {
            return;
        }

        // The subtitle and icon come from the Type's string and drawable resources.
        ActionBar a = act.getActionBar();

        if ( a != null ) {
            a.setSubtitle(this.mType.getName());
            a.setIcon(this.mType.getIcon());
        }

        // An empty list with no task running starts a fresh load; a running task is left alone so
        // items are not loaded twice.
        if ( this.mList.isEmpty() ) {
            if ( this.mTaskManager.isWorking() ) {
                return;
            }
            this.mPage = FIRST_PAGE;
            // A null login status also passes this test, because "".equals(null) is false.
            if(!"".equals(AKSecureStore.getInstance(act).getLoginStatus())) {
            	 this.deleteAllItems();
                 this.mEmptyView.setText(getString(R.string.loading));
                 this.mAdapter.notifyDataSetChanged();
                 if ( this.mSeries != null ) this.mTaskManager.setupTask(new Parser(act));
            }
            else
            	 this.mEmptyView.setText(getString(R.string.empty_note));
           
        }
    }

    protected void setType(final Type t) {
        mType = t;
    }

    protected Type getType() {
        return mType;
    }

    /**
     * Binds views from the vod layout and wires the click, selection and pull listeners;
     * onCreateView calls it before the list exists.
     */
    public void initViews(final View view) {
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        
        mSearchingText = (EditText)view.findViewById(R.id.searching);
        
        final Activity act = this.getActivity();
        
       

        // Without an activity this returns early, leaving the empty view unbound and
        // mPullToRefreshLayout null.
        if ( act == null ) {
            return;
        }
        if(!"".equals(AKSecureStore.getInstance(act).getLoginStatus())) {
        	 this.mEmptyView.setText(getString(R.string.loading));
        }
        else
        	 this.mEmptyView.setText(getString(R.string.empty_note));
       
        mListView.setEmptyView(this.mEmptyView);
        this.mListView.setOnItemSelectedListener(new ItemSelectedListener());
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Any child of the layout can start a pull, and each pull calls onRefreshStarted.
        ActionBarPullToRefresh.from(act).allChildrenArePullable().listener(this).setup(this.mPullToRefreshLayout);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Assumes the menu already holds items with ids refresh and search; this fragment inflates
        // none, so a missing item throws.
        final MenuItem refresh = menu.findItem(R.id.refresh);
        refresh.setVisible(true);

        this.mSearch = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(this.mSearch, this);
        // Search stays hidden, but its collapse listener still leads to refresh.
        this.mSearch.setVisible(false);

        final SearchView sv = (SearchView) this.mSearch.getActionView();
        sv.setQueryHint(this.getString(R.string.search));
        sv.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Ignored while a task runs, and offline a message is shown instead. An expanded search is
        // only collapsed, because onMenuItemActionCollapse then calls refresh itself.
        if ( id == R.id.refresh ) {
            final Activity act = this.getActivity();
            if ( act != null ) {
                if ( Utils.isNetworkAvailable(act) ) {
                    if ( !this.mTaskManager.isWorking() ) {
                        if ( MenuItemCompat.isActionViewExpanded(this.mSearch) ) {
                            MenuItemCompat.collapseActionView(this.mSearch);
                        } else {
                            this.refresh();
                        }
                    }
                } else {
                    Utils.noInternetConnection(act);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets paging and the query along with the list; the adapter shares mList, so clearing the
     * list empties the view.
     */
    public void deleteAllItems() {
        this.mPage = FIRST_PAGE;
        this.mQuery = null;
        this.mList.clear();
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Notifies on every add, so videos appear one by one as they arrive.
     */
    public void addItem(final Video p) {
        this.mList.add(p);
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Rejects positions outside the adapter's current, possibly filtered, count.
        if ( position < 0 || position >= this.mAdapter.getCount() ) {
            return;
        }

        final Video video = this.mAdapter.getItem(position);
        
        String videoSource = video.getMp4Path();
        
        		
        // Only sources containing .mp4, in any letter case, are played; other clicks do nothing.
        if(videoSource != null && videoSource.toLowerCase().contains(".mp4")) {
			final Activity act = this.getActivity();
			
			if(TextUtils.isEmpty(videoSource)) {
				return;
			}
			// The videoPlayer setting defaults to "1", which opens AKVideoPlayer with the source
			// in the url extra; any other value hands the URI to another app.
			if(AKShareStore.getInstance(act).getString("videoPlayer", "1").equals("1")) {
				Intent intent = new Intent(act, AKVideoPlayer.class);
				intent.putExtra("url", videoSource);
				startActivity(intent);
			}
			else 
			{
				
				Intent i = new Intent();
				Uri playUri = Uri.parse(videoSource); 

				i.setDataAndType(playUri, "video/*");

				 final PackageManager packageManager = act.getPackageManager();

				 List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
				            if (list.size() > 0) {
				                startActivity(Intent.createChooser(i, getString(R.string.choose)));

				            } else {
				                Toast.makeText(act, getString(R.string.not_found), Toast.LENGTH_SHORT)
				                        .show();
				            }

			}
        }
    }

    @Override
    public void onTaskComplete(final Task task) {
        // Ends the spinner whether or not the load produced items.
        this.mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onProgress(final Object progress) {
        // Progress values are the Video objects Parser publishes; null values are skipped.
        if ( progress != null ) {
            this.addItem((Video) progress);
        }
    }

    @Override
    public void onRefreshStarted(final View view) {
        final Activity act = this.getActivity();

        if ( act == null ) {
            return;
        } else {
            if ( Utils.isNetworkAvailable(act) ) {
                // A load is already running, so stopping this pull's spinner is left to
                // onTaskComplete.
                if ( this.mTaskManager.isWorking() ) {
                    return;
                } else {
                    if ( MenuItemCompat.isActionViewExpanded(this.mSearch) ) {
                        MenuItemCompat.collapseActionView(this.mSearch);
                    } else {
                        this.refresh();
                    }
                }
            } else {
                // Offline, the spinner is stopped at once, since no task will end it.
                Utils.noInternetConnection(act);
                this.mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    /**
     * Clears the list, sets the placeholder text for the current login status and, when logged in,
     * reloads the series' videos.
     */
    private void refresh() {
        // Clears the list before the activity check, so the list empties even when the fragment is
        // detached.
        this.deleteAllItems();
        final Activity act = this.getActivity();

        if ( act == null ) {
            return;
        }
        if(!"".equals(AKSecureStore.getInstance(act).getLoginStatus())) {
        	 this.mEmptyView.setText(getString(R.string.loading));
             this.mAdapter.notifyDataSetChanged();
             if ( this.mSeries != null ) this.mTaskManager.setupTask(new Parser(act));
        }
        else
        {
        	  this.mEmptyView.setText(getString(R.string.empty_note));
        }
        // A pull with no load to follow stops its spinner here.
        if ( !this.mTaskManager.isWorking() ) this.mPullToRefreshLayout.setRefreshComplete();
       

        
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Clears the list and cancels any running load without starting a new one, so the list
        // stays empty until a refresh.
        this.deleteAllItems();
        if ( this.mTaskManager.isWorking() ) {
            this.mTaskManager.cancel();
        }
        try {
            this.mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onTaskStart() {
        this.startRefresh();
    }

    /**
     * Shows the spinner unless the activity is gone or reports isSlideableAndOpen; a
     * NullPointerException from a layout not yet set up is swallowed.
     */
    private void startRefresh() {
        final AKActivity a = (AKActivity) this.getActivity();

        if ( a == null ) {
            return;
        } else {
            if ( a.isSlideableAndOpen() ) {
                return;
            } else {
                try {
                    this.mPullToRefreshLayout.setRefreshing(true);

                } catch (final java.lang.NullPointerException e) {

                }

            }
        }
    }

    @Override
    public void setVisibility(final boolean visible) {
        // Called through AKActivity.PullToRefresh: on becoming visible while a task runs, the
        // spinner comes back; when hidden, the spinner is stopped.
        if ( visible ) {
            if ( this.mTaskManager != null ) {
                if ( this.mTaskManager.isWorking() ) {
                    this.startRefresh();
                }
            }
        } else {
            if ( this.mPullToRefreshLayout != null ) {
                this.mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    /**
     * Advances mPage when forced or when no task runs, then refreshes the adapter.
     */
    private void nextPage(final boolean force) {
        if ( force || !this.mTaskManager.isWorking() ) {
            this.mPage++;
            this.mAdapter.notifyDataSetChanged();
        }
    }

    private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(final AdapterView<?> adv, final View view, final int position, final long id) {
            // Selecting one of the last rows asks for the next page unforced, so nothing happens
            // while a load is running.
            if ( position > MoviesFragment.this.mAdapter.getCount() - THRESHOLD ) {
                MoviesFragment.this.nextPage(false);
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {

        }
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Typing in the SearchView is consumed without filtering; the list is filtered from
        // mSearchingText instead.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Closing the search reloads the list; returning true lets the collapse go ahead.
        this.refresh();

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
    }

    public enum Type {
        MOVIES("movies", R.string.films, R.drawable.ic_action_films);

        private String type;

        private int icon;
        private int name;

        /**
         * Arguments are in the order type, name, icon, so MOVIES gets name R.string.films and icon
         * R.drawable.ic_action_films, and toString gives type=movies.
         */
        Type(final String t, final int n, final int i) {
            this.type = t;
            this.icon = i;
            this.name = n;
        }

        @Override
        public String toString() {
            return "type=" + this.type;
        }

        public int getIcon() {
            return this.icon;
        }

        public int getName() {
            return this.name;
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                final int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // When scrolling stops with the last visible row past count minus THRESHOLD, for
            // example row 19 of 20, this asks for the next page.
            if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && MoviesFragment.this.mListView.getLastVisiblePosition() > MoviesFragment.this.mAdapter.getCount()
                            - THRESHOLD ) {
                MoviesFragment.this.nextPage(false);
            }

        }

    }

    private class Parser extends Task {

        private Context mContext;

        public Parser(final Context c) {
            this.mContext = c;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
   
        			// Fetches the series' whole list in one call; a null result publishes nothing
        			// but still returns true.
        			List<Video> list = SSLTransporter.getInstance().getVideoFromCategories(Integer.valueOf(mSeries.getID()));
        
            if(list != null)
            for ( Video p : list ) {
            	
                this.publishProgress(p);
            }

            return true;
        }

        /**
         * Returns the text of the first match for selector, or "" when nothing matches: first()
         * then yields null and the resulting NullPointerException is caught.
         */
        private String parseText(final Element tab, final String selector) {
            String text = "";
            try {
                text = tab.select(selector).first().text();
            } catch (final NullPointerException e) {
                e.printStackTrace();
            }

            return text;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Refreshes the list once more after the load, then lets doneGetData update the empty
            // text.
            super.onPostExecute(result);
            MoviesFragment.this.mAdapter.notifyDataSetChanged();
            MoviesFragment.this.doneGetData();

        }
    }

    /**
     * If a finished load left the list empty and the login status is neither null nor empty, the
     * loading text becomes the empty message. getString on a detached fragment throws
     * IllegalStateException, which is caught here.
     */
    private void doneGetData() {
        try {
            final Activity act = this.getActivity();

            if ( act == null ) {
                return;
            }

            if ( this.mList != null && this.mList.size() == 0 && this.mEmptyView != null ) {
            	String loginStatus = AKSecureStore.getInstance(act).getLoginStatus();
            	if(loginStatus != null && !"".equals(loginStatus))
                this.mEmptyView.setText(this.getString(R.string.empty));
            }
        } catch (final IllegalStateException e) {
        }
        
        
        
    }
}
