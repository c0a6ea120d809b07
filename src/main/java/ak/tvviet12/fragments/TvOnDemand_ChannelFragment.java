/*
 * Shows a paged, searchable list of one channel's on-demand videos and plays the one the user
 * picks. Loading goes through a TaskManager: setupTask starts a Parser, whose doInBackground
 * builds a query from the user, token and channel plus any extra parameters, fetches videos
 * through SSLTransporter and publishes each one. onProgress then appends it to mList, which backs
 * VideosAdapter. The page number mPage and the encoded query mQuery are shared state:
 * deleteAllItems resets both before a refresh or a new search, and nextPage raises mPage when the
 * list nears its end. Pull-to-refresh, the refresh menu item and collapsing the search view all
 * lead to refresh, and the spinner follows the task's start and completion callbacks.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.AKApplication;
import ak.tvviet12.R;
import ak.tvviet12.content.Channel;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TvOnDemand_ChannelFragment  extends Fragment implements AdapterView.OnItemClickListener,OnTaskProgressListener, OnRefreshListener,SearchView.OnQueryTextListener,AKActivity.PullToRefresh,MenuItemCompat.OnActionExpandListener{
    private static final int DEFAULT_SIZE = 20;
    protected static final int FIRST_PAGE = 1;
    /**
     * Rows from the end that trigger the next page; with 20 rows loaded, reaching position 19
     * (greater than 20 - 2 = 18) requests more.
     */
    private static final int THRESHOLD = 2;
    /**
     * Starts at FIRST_PAGE and is raised by nextPage before each further request, so the first
     * paged request asks for page 2.
     */
    protected int mPage = FIRST_PAGE;
    protected TaskManager mTaskManager;
    protected List<Video> mList;
    protected ListView mListView;
    protected VideosAdapter mAdapter;
    private TextView mEmptyView;
    protected Type mType;
    private PullToRefreshLayout mPullToRefreshLayout;
    private MenuItem mSearch;
    /**
     * Holds the URL-encoded search text, or null after deleteAllItems; nextPage appends it as the
     * keyword for later pages.
     */
    private String mQuery;
    /**
     * The channel whose videos are fetched; while it is null, Parser fetches nothing and the list
     * stays empty.
     */
    private Channel _channel;
    private static final String CHANNEL = "channel";

    public TvOnDemand_ChannelFragment(Channel pChannel){
      super();
      _channel = pChannel;
      setType(Type.TVOD);
      // Kept in the arguments, so a fragment that the system recreates finds its channel again.
      Bundle args = new Bundle();
      args.putParcelable(CHANNEL, pChannel);
      setArguments(args);
    }
    /**
     * Leaves the channel null until onCreate reads it back from the arguments, which are present
     * only when the one-argument constructor created the fragment.
     */
    public TvOnDemand_ChannelFragment(){
      super();
      _channel = null;
      setType(Type.TVOD);
    }
    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.videos, null);
        initViews(v);

        // The instance is retained, so on view recreation the existing list is kept and only the
        // views are rebuilt.
        if (mList == null)
            mList = new ArrayList<Video>();

        return v;
    }
    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps mList, mTaskManager and mPage alive across configuration changes, which is why
        // later setup steps check for existing objects before creating new ones.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null)
            _channel = getArguments().getParcelable(CHANNEL);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The TaskManager is created once per retained instance, and a task carried over from
            // the previous activity is handed back to it.
            if (mTaskManager == null) {
                mTaskManager = new TaskManager(this);
                mTaskManager.handleRetainedTask(activity.getLastNonConfigurationInstance());
            }

            // A fresh ListView from onCreateView has no adapter yet, so a new adapter is wrapped
            // around the surviving mList.
            if (mListView.getAdapter() == null) {
                mAdapter = new VideosAdapter(activity, mList);
                mListView.setAdapter(mAdapter);
            }
            if (mListView.getChildCount() > 0) {
                // FIRST_PAGE - 1 is 0, so focus goes to the first child row.
                mListView.getChildAt(FIRST_PAGE - 1).requestFocus();
            }

        }
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar ab = activity.getActionBar();
            if (ab != null) {
                ab.setSubtitle(mType.getName());
                ab.setIcon(mType.getIcon());
            }

            // Loads only when nothing is shown and no task is running, so returning to the
            // fragment does not reload or duplicate items.
            if (mList.isEmpty() && !mTaskManager.isWorking()) {
                mPage = FIRST_PAGE;
                // Any login status other than the empty string counts as logged in and starts
                // loading page one; otherwise the note asking to log in is shown.
                if(!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                  mEmptyView.setText(getString(R.string.loading));
                  mTaskManager.setupTask(new Parser(activity), "");
                }
                else{
                	mEmptyView.setText(getString(R.string.empty_note));
                }
            }
        }
    }

    protected void setType(Type type) {
        mType = type;
    }

    protected Type getType() {
        return mType;
    }

    public void initViews(View view) {
        mListView = (ListView)view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        Activity activity = getActivity();
        if (activity != null) {
          if(!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
            mEmptyView.setText(getString(R.string.loading));
          }
          else{
          	mEmptyView.setText(getString(R.string.empty_note));
          }

          // The ListView shows this text whenever the adapter is empty, so the text set above and
          // in doneGetData is what the user sees without items.
          mListView.setEmptyView(mEmptyView);
          mListView.setOnScrollListener(new ScrollListener());
          mListView.setOnItemSelectedListener(new ItemSelectedListener());

          mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
          ActionBarPullToRefresh.from(activity)
          .allChildrenArePullable()
          .listener(this)
          .setup(mPullToRefreshLayout);
        }
    }

    /**
     * Handles selection (for example by keys) reaching the last THRESHOLD rows, which requests the
     * next page just as scrolling does.
     */
    private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (position > mAdapter.getCount() - THRESHOLD)
                nextPage(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == SCROLL_STATE_IDLE) {
                // Checked only once scrolling stops, so a fling starts at most one page load;
                // nextPage itself skips while a task runs.
                if (mListView.getLastVisiblePosition() > (mAdapter.getCount() - THRESHOLD)) {
                    nextPage(false);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.findItem(R.id.refresh)
        .setVisible(true);

        mSearch = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(mSearch, this);
        // The refresh item is shown and the search item is hidden here, though the expand listener
        // and query listener are still attached to it.
        mSearch.setVisible(false);

        SearchView actionView = (SearchView)mSearch.getActionView();
        actionView.setQueryHint(getString(R.string.search));
        actionView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.refresh:
            Activity activity = getActivity();
            if (activity != null) {
                if (Utils.isNetworkAvailable(activity)) {
                    if (!mTaskManager.isWorking()) {

                        // When search is expanded, collapsing it triggers
                        // onMenuItemActionCollapse, which reloads the list; the direct refresh
                        // covers the other case.
                        if (MenuItemCompat.isActionViewExpanded(mSearch)) {

                            MenuItemCompat.collapseActionView(mSearch);
                        }
                        else {

                            refresh();
                        }
                    }
                }
                else {
                    Utils.noInternetConnection(activity);
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void deleteAllItems() {

        mPage = FIRST_PAGE;
        // Clearing the query here means a later refresh or page load runs without the keyword.
        mQuery = null;
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * @param video
     */
    public void addItem(Video video) {
        mList.add(video);
        mAdapter.notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView$OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Activity activity = getActivity();
      // Playback is refused once the session is within three minutes of 23 hours since app start
      if(AKApplication.mAppStartingTime + 82800000L > System.currentTimeMillis() + 180000L){
    	String path = mList.get(position).getMp4Path();
    	// Only paths ending in "mp4", in any case, are played; other entries are ignored without
    	// feedback.
    	if(path != null){
    		if ( !path.toLowerCase().endsWith("mp4"))
    			return;

    		if (!TextUtils.isEmpty(path)) {
        		
            // The "videoPlayer" setting defaults to "1", which picks the built-in AKVideoPlayer;
            // any other value hands the URL to an external app through a chooser.
            if(AKShareStore.getInstance(activity).getString("videoPlayer", "1").equals("1")){
        			Intent intent = new Intent(activity, AKVideoPlayer.class);
        			intent.putExtra("url", path);
        			startActivity(intent);
        			
        		}
        		else {
        			Intent intent = new Intent();
        			intent.setDataAndType(Uri.parse(path), "video/*");
        			PackageManager pm = activity.getPackageManager();
        			List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        			// The chooser is opened only if some installed activity accepts a video URI;
        			// otherwise a not-found toast is shown.
        			if(apps.size() > 0) {
        			    startActivity(Intent.createChooser(intent, getString(R.string.choose)));
        			}
        			else {
        			    Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
        			}
        		}
        	}
        }
      }
      else{
        Toast.makeText(activity, getString(R.string.restart_note), Toast.LENGTH_LONG).show();
      }
    }
    /* (non-Javadoc)
     * @see ak.tvviet12.task.OnTaskProgressListener#onTaskComplete(ak.tvviet12.task.Task)
     */
    public void onTaskComplete(Task task) {
    	// Stops the pull-to-refresh spinner that onTaskStart turned on.
    	mPullToRefreshLayout.setRefreshComplete();
    }

    /* (non-Javadoc)
     * @see ak.tvviet12.task.OnTaskProgressListener#onProgress(java.lang.Object)
     */
    public void onProgress(Object obj) {
        // Each video published from the background task is appended, so the list fills one row at
        // a time.
        if(obj != null)
             addItem((Video)obj);
    }

    /* (non-Javadoc)
     * @see uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener#onRefreshStarted(android.view.View)
     */
    public void onRefreshStarted(View view) {

        Activity activity = getActivity();
        if (activity != null) {
            if (Utils.isNetworkAvailable(activity)) {
                if (!mTaskManager.isWorking()) {

                    if (MenuItemCompat.isActionViewExpanded(mSearch)) {

                        MenuItemCompat.collapseActionView(mSearch);
                    }
                    else {

                        refresh();
                    }
                }
            }
            else {
                Utils.noInternetConnection(activity);
                // No task starts without a network, so the spinner started by the pull is stopped
                // here instead of in onTaskComplete.
                mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    /**
     * Clears the list and page state first, then loads page one with an empty extra parameter.
     */
    private void refresh() {
        deleteAllItems();
        mTaskManager.setupTask(new Parser(getActivity()), "");
    }

    /* (non-Javadoc)
     * @see android.widget.SearchView$OnQueryTextListener#onQueryTextSubmit(java.lang.String)
     */
    public boolean onQueryTextSubmit(String query) {

        // The list is cleared before mQuery is set, because deleteAllItems resets mQuery to null;
        // for "ca nhac" the encoded query is "ca+nhac" and the task receives "search=ca+nhac".
        deleteAllItems();
        if (mTaskManager.isWorking()) {
            mTaskManager.cancel();
        }

        try {
            mQuery = URLEncoder.encode(query, "UTF-8");
            Log.d("QUERY", mQuery);
            mTaskManager.setupTask(new Parser(getActivity()), "", "search="+mQuery);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /* (non-Javadoc)
     * @see ak.tvviet12.task.OnTaskProgressListener#onTaskStart()
     */
    public void onTaskStart() {
        startRefresh();

    }


    private void startRefresh() {
        // The spinner is not shown while the sliding pane is open; a NullPointerException from a
        // layout that is not yet set up is ignored.
        AKActivity activity = (AKActivity)getActivity();
        if (activity != null) {
            if (!activity.isSlideableAndOpen()) {
                try {
                    mPullToRefreshLayout.setRefreshing(true);
                }
                catch (NullPointerException e) {}
            }
        }
    }

    /* (non-Javadoc)
     * @see ak.tvviet12.AKActivity.PullToRefresh#setVisibility(boolean)
     */
    public void setVisibility(boolean visible) {

        // When the fragment becomes visible again, a task still running gets its spinner back;
        // when hidden, the spinner is stopped.
        if (visible) {
            if (mTaskManager != null && mTaskManager.isWorking()) {
                startRefresh();
            }
        }
        else {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    private void nextPage(boolean refresh) {

        // The refresh flag bypasses the busy check; with false, no second page starts while one is
        // loading.
        if (refresh || !mTaskManager.isWorking()) {

            mPage += 1;
            // With mPage at 1 and query "ca+nhac", this becomes "&page=2&keyword=ca+nhac".
            StringBuilder params = new StringBuilder("&page=");
            params.append(mPage);

            if (!TextUtils.isEmpty(mQuery)) {

                params.append("&keyword=");
                params.append(mQuery);
            }
            mTaskManager.setupTask(new Parser(getActivity()), params.toString());
        }
    }

    /* (non-Javadoc)
     * @see android.widget.SearchView$OnQueryTextListener#onQueryTextChange(java.lang.String)
     */
    public boolean onQueryTextChange(String newText) {
        // Searching starts only on submit; typing does nothing.
        return true;
    }

    /**
     * Runs the fetch off the main thread and feeds each result to onProgress through
     * publishProgress.
     */
    private class Parser extends Task {

        private Context mContext;

        public Parser(Context context) {
            this.mContext = context;
        }

        protected Boolean doInBackground(String... args) {
            Activity activity = getActivity();
            if (activity != null) {
                if(_channel != null){


                  AKSecureStore ak_SecureStore = AKSecureStore.getInstance(activity);

                  String params = "&user=" + Uri.encode(ak_SecureStore.getUsername()) + "&token=" + Uri.encode(ak_SecureStore.getPassword()) + "&channel=" + Uri.encode(_channel.getName());
                  // Every arg is joined with '&'; for refresh args is {""} giving "", for search
                  // {"", "search=x"} giving "&search=x", and for paging {"&page=2"} giving
                  // "&page=2", each appended after the channel.
                  if (args.length > 0) {

                    StringBuilder builder = new StringBuilder("");
                    for (String arg : args) {
                      builder.append(arg);
                      builder.append('&');
                    }

                    // Removes the trailing '&' added after the last arg.
                    builder.deleteCharAt(builder.length()-1);
                    params = params + builder.toString();
                  }

                  // A null result publishes nothing, so the list stays as it was.
                  List<Video> videoList = SSLTransporter.getInstance().getChannel_TVOD(params);
                  if(videoList != null){
                    for(Video v: videoList){
                      publishProgress(v);
                    }
                  }


                }
            }
            // Returns true whether or not anything was fetched.
            return true;
        }

        /**
         * Returns the text of the first element matching cssQuery, or an empty string.
         */
        private String parseText(Element element, String cssQuery) {
            String parse = "";
            try {
                parse = element.select(cssQuery)
                        .first().text();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
            return parse;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Refreshes the adapter once more after all items are published, then updates the
            // empty text.
            mAdapter.notifyDataSetChanged();
            doneGetData();
        }
    }

    /**
     * Supplies the action bar subtitle and icon shown in onResume.
     */
    public enum Type {
        TVOD("tvod", R.string.tv_ondemand, R.drawable.ic_action_tv_ondemand);

        private int name;
        private String type;
        private int icon;

        Type(String type, int name, int icon) {
            this.type = type;
            this.icon = icon;
            this.name = name;
        }

        /**
         * Renders as "type=tvod" for TVOD.
         */
        public String toString() {
            return "type="+type;
        }
        public int getIcon() {
            return icon;
        }
        public int getName() {
            return name;
        }
    }

   /**
    * Changes the empty text to the no-results message only when the list is empty and the user is
    * logged in; getString throws IllegalStateException if the fragment is detached, which is
    * caught and ignored.
    */
   private void doneGetData(){
     try{
         Activity activity = getActivity();
         if( activity != null){
           if(mList != null){
             if (mList.size() == 0 && mEmptyView != null)
             {
               AKSecureStore ak_securestore = AKSecureStore.getInstance(activity);
               String log_status = ak_securestore.getLoginStatus();
               // A null or empty login status leaves the log-in note in place.
               if(log_status == null || log_status.isEmpty())
                 return;
               else{
                 mEmptyView.setText(getString(R.string.empty));
               }
             }
           }
         }
     }
     catch(java.lang.IllegalStateException ex){
     }

   }

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
      // Closing the search view reloads the full list, because refresh clears mQuery.
      refresh();

      return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the search view expand.
		return true;
	}
}
