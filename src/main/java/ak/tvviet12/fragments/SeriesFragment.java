/*
 * Lists the videos of one series and plays a tapped entry. The list is first filled straight from
 * SSLTransporter when the view is built. After that, a background Parser task run by TaskManager
 * hands each Video to onProgress, which appends it and redraws. onResume, refresh(), the refresh
 * menu item and pull-to-refresh each empty the list through deleteAllItems. They start a new load
 * only when a login status string is stored and a series was given. The pull-to-refresh spinner is
 * started from onTaskStart and stopped by onTaskComplete, refresh or setVisibility(false).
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
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Shows the videos of one series, or an empty list when built without one. Offers pull-to-refresh
 * and a refresh menu that reload the list, a text box that filters the list as you type, and a
 * search action that clears the list.
 */
public class SeriesFragment extends Fragment implements AdapterView.OnItemClickListener,
		OnTaskProgressListener, OnRefreshListener, SearchView.OnQueryTextListener, AKActivity.PullToRefresh, MenuItemCompat.OnActionExpandListener {
	/**
	 * Page counter start value; deleteAllItems and onResume put mPage back to it.
	 */
	protected static final int FIRST_PAGE = 1;
	private static final int DEFAULT_SIZE = 20;
	/**
	 * Margin from the end of the list: with 20 items a selected position above 20 - 2 = 18, that
	 * is position 19, calls nextPage.
	 */
	private static final int THRESHOLD = 2;
	protected int mPage = FIRST_PAGE;
	/**
	 * Shared object handed out by getInstance; it has no series.
	 */
	private static SeriesFragment mInstance;
	private Series mSeries;
	protected VideosAdapter mAdapter;
	private String mQuery;
	protected List<Video> mList;
	protected ListView mListView;
	private TextView mEmptyView;
	private EditText mSearchingText;
	private MenuItem mSearch;
	protected TaskManager mTaskManager;
	protected Type mType;
	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Lazily creates one instance on first call and returns that same object afterwards, so its
	 * list and task manager are kept between calls.
	 */
	public static SeriesFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SeriesFragment();
		}
		return mInstance;
	}
    /**
     * Only this constructor sets mSeries; without it both load paths skip fetching, because they
     * check mSeries for null.
     */
    public SeriesFragment(Series series)
    {
		mSeries=series;
		setType(Type.MOVIES);
    }

	public SeriesFragment() {
		setType(Type.MOVIES);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vod, null);
		initViews(view);
		// Because the fragment is retained, mList is built only once and a rebuilt view reuses it.
		// The first fetch runs on the thread calling onCreateView, and Integer.valueOf throws
		// NumberFormatException if the series ID is not an integer string.
		if (mList == null) {
			if(mSeries!=null) {
				mList = SSLTransporter.getInstance(). getVideoFromSeries(Integer.valueOf(mSeries.getID()));
			}else
			{
				mList = new ArrayList<Video>();
			}
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this object and its fields, including mList and mTaskManager, across activity
		// recreation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			// Created once; the activity's last non-configuration instance is passed to
			// handleRetainedTask so a task kept over a configuration change can be picked up.
			if (mTaskManager == null) {
				mTaskManager = new TaskManager(this);
				mTaskManager.handleRetainedTask(activity
						.getLastNonConfigurationInstance());
			}
			// The adapter is given mList itself, so deleteAllItems and addItem change what it
			// shows once they call notifyDataSetChanged.
			if (mListView.getAdapter() == null) {
				mAdapter = new VideosAdapter(activity, mList);
				mListView.setAdapter(mAdapter);
			}
			mSearchingText.requestFocus();
			// Each change to the text box reruns the adapter filter with the full current text;
			// the other two callbacks do nothing.
			mSearchingText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// When user changed the Text
					mAdapter.getFilter().filter(s);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) {
			// Sets title and icon in the action bar
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(mType.getName());
				actionBar.setIcon(mType.getIcon());
			}

			// Resets the list on first run or when the session is restarted
			if (mList.isEmpty() && !mTaskManager.isWorking()) {
				mPage = FIRST_PAGE;
				if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
					deleteAllItems();
					mEmptyView.setText(getString(R.string.loading));
					mAdapter.notifyDataSetChanged();
					// With no series, the loading text is set but no task starts.
					if (mSeries != null) mTaskManager.setupTask(new Parser(activity));
				} else {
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

	/**
	 * Must run before onActivityCreated and onResume, which use these views. When attached to an
	 * activity, it picks the initial empty text from the login status and hooks every child of
	 * ptr_layout to start a pull.
	 */
	public  void initViews(View view) {
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mEmptyView = (TextView) view.findViewById(android.R.id.empty);
		mSearchingText = (EditText) view.findViewById(R.id.searching);

		Activity activity = getActivity();
		if (activity != null) {
			if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
				mEmptyView.setText(getString(R.string.loading));
			} else {
				mEmptyView.setText(getString(R.string.empty_note));
			}
			mListView.setEmptyView(mEmptyView);
			// Selecting a row near the end bumps the page through nextPage.
			mListView.setOnItemSelectedListener(new ItemSelectedListener());
			mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(activity).allChildrenArePullable()
					.listener(this).setup(mPullToRefreshLayout);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh is shown and search is hidden, but the expand listener still routes any collapse
		// of search into refresh().
		menu.findItem(R.id.refresh).setVisible(true);
		mSearch = menu.findItem(R.id.search);
		MenuItemCompat.setOnActionExpandListener(mSearch, this);
		mSearch.setVisible(false);
		SearchView searchView = (SearchView) mSearch.getActionView();
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Acts only with a network and no running task. If the search view is open it is
		// collapsed, and onMenuItemActionCollapse then calls refresh, so one refresh happens
		// either way.
		if (item.getItemId() == R.id.refresh) {
			Activity activity = getActivity();
			if (activity != null) {
				if (Utils.isNetworkAvailable(activity)) {
					if (!mTaskManager.isWorking()) {
						if (MenuItemCompat.isActionViewExpanded(mSearch)) {
							MenuItemCompat.collapseActionView(mSearch);
						} else {
							refresh();
						}
					}
				} else {
					Utils.noInternetConnection(activity);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets the page and query and empties the shared list in place, then redraws.
	 */
	public void deleteAllItems() {
		mPage = FIRST_PAGE;
		mQuery = null;
		mList.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void addItem(Video item) {
		mList.add(item);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guards against positions outside the adapter, for example after a filter shrank it.
		if (position >= 0 && position < mAdapter.getCount()) {
			String url = mAdapter.getItem(position).getMp4Path();
			if (url != null && url.toLowerCase().contains(".mp4")) {
				Activity activity = getActivity();
				if(TextUtils.isEmpty(url))
					return;
				if (AKShareStore.getInstance(activity).getString("videoPlayer", "1").equals("1")) {
					Intent intent = new Intent(activity, AKVideoPlayer.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setDataAndType(Uri.parse(url), "video/*");
					List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
					if (list.size() > 0) {
						startActivity(Intent.createChooser(	intent, getString(R.string.choose)));
					} else {
						Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onTaskComplete(Task task) {
		// Ends the spinner started by onTaskStart.
		mPullToRefreshLayout.setRefreshComplete();

	}

	@Override
	public void onProgress(Object object) {
		// Called with each Video the Parser publishes; a null is skipped so nothing empty is
		// added.
		if(object!=null) {
			addItem((Video) object);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Same checks as the refresh menu item. Without a network, the spinner the pull just
		// started is stopped at once.
		Activity activity = getActivity();
		if (activity != null) {
			if (Utils.isNetworkAvailable(activity)) {
				if (!mTaskManager.isWorking()) {
					if (MenuItemCompat.isActionViewExpanded(mSearch)) {
						MenuItemCompat.collapseActionView(mSearch);
					} else {
						refresh();
					}
				}
			} else {
				Utils.noInternetConnection(activity);
				mPullToRefreshLayout.setRefreshComplete();
			}
		}
	}

	/**
	 * Always empties the list first. It loads again only when logged in and a series exists.
	 */
	private void refresh() {
		deleteAllItems();
		Activity activity=getActivity();
		if (activity!= null) {
			if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
				mEmptyView.setText(getString(R.string.loading));
				mAdapter.notifyDataSetChanged();
				if (mSeries != null) mTaskManager.setupTask(new Parser(activity));
			} else {
				mEmptyView.setText(getString(R.string.empty_note));
			}
			// A pull with no load to follow stops its spinner here.
			if (!mTaskManager.isWorking()) mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	/**
	 * Clears the list and cancels any running load, but starts no new fetch, so the list stays
	 * empty until a refresh.
	 */
	@Override
	public boolean onQueryTextSubmit(String text) {

		deleteAllItems();
		if (mTaskManager.isWorking()) {
			mTaskManager.cancel();
		}
		try {
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onTaskStart() {
		startRefresh();
	}

	/**
	 * Requires the host to be an AKActivity. The spinner is not shown while the activity reports
	 * its slideable panel open. A NullPointerException, such as when mPullToRefreshLayout was
	 * never set, is ignored.
	 */
	private void startRefresh() {
		AKActivity activity = (AKActivity) getActivity();
		if (activity != null && !activity.isSlideableAndOpen()) {
			try{
				mPullToRefreshLayout.setRefreshing(true);
			}catch (NullPointerException npe){}
		}
	}

	@Override
	public void setVisibility(boolean visible) {
		if (visible) {
			if (mTaskManager != null && mTaskManager.isWorking()) {
				startRefresh();
			}
		} else {
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setRefreshComplete();
			}
		}
	}

	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Example: 10 items gives a threshold of 8, so selecting position 9 calls
			// nextPage(false).
			if (position > mAdapter.getCount() - THRESHOLD) {
				nextPage(false);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& mListView.getLastVisiblePosition() > (mAdapter.getCount() - THRESHOLD)) {
				nextPage(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
	// Loads the videos of the series in the background
	private class Parser extends Task {
		private Context mContext;

		public Parser(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			List<Video> list=SSLTransporter.getInstance(). getVideoFromSeries(Integer.valueOf(mSeries.getID()));
			// If there are items
			if ( list!= null) {
				for (Video item : list) {
				    publishProgress(item);
				}

			}
			return true;
		}

		/**
		 * Returns the text of the first element under root matching the CSS query. When nothing
		 * matches, first() yields null and the caught NullPointerException leaves the empty
		 * string.
		 */
		private String parseText(Element root, String query) {
			String text = "";
			try {
				text = root.select(query).first().text();
			} catch (NullPointerException exception) {
				exception.printStackTrace();
			}
			return text;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws after the last item and swaps the loading text for the empty message if
			// nothing arrived.
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			doneGetData();
		}
	}
	/**
	 * Changes the empty text only when the list ended empty and a non-empty login status exists.
	 * The IllegalStateException getString throws when the fragment is detached is ignored.
	 */
	private void doneGetData()
	{
		try{
			Activity activity = getActivity();
			if(activity!=null){
				if(mList!=null&& mList.size()==0 && mEmptyView!=null)
				{
					 String statusLogin=AKSecureStore.getInstance(activity).getLoginStatus();
					if(statusLogin!=null && !"".equals(statusLogin)){
				        mEmptyView.setText(getString(R.string.empty));
				    }
				}
				}
		}catch (IllegalStateException npe )
		{
			
		}
	}
	/**
	 * Runs when forced or when no task is working; it only raises mPage and redraws, and starts no
	 * load itself.
	 */
	private void nextPage(boolean override) {
		if (override || !mTaskManager.isWorking()) {
			mPage++;
			mAdapter.notifyDataSetChanged();
		}
	}



	/**
	 * Only MOVIES exists; onResume reads its name and icon resources for the action bar subtitle
	 * and icon.
	 */
	public enum Type {
		MOVIES("movies", R.string.films, R.drawable.ic_action_films);
		private String type;
		private int icon;
		private int name;

		private Type(String type, int name, int icon) {
			this.type = type;
			this.icon = icon;
			this.name = name;
		}

		@Override
		public String toString() {
			return "type=" + type;
		}

		public int getIcon() {
			return icon;
		}

		public int getName() {
			return name;
		}
	}
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {

		refresh();
		return true;
	}


}
