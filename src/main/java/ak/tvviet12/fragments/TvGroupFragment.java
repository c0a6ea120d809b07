/*
 * Shows the server's channel groups in a sticky-header grid, with a search box whose text filters
 * the adapter on every keystroke. onCreateView builds the views, and onActivityCreated attaches a
 * TaskManager and a CategoriesAdapter over two lists the fragment owns. onResume, the refresh menu
 * item, pull-to-refresh and login changes can each start a background Parser while no task is
 * running; all but pull-to-refresh also need a non-empty stored login status. The Parser fetches
 * the groups with the stored credentials and publishes each one as progress, and onProgress adds
 * it to the free or paid list. When the task ends, the spinner stops and the empty view text is
 * updated.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.content.CategoriesAdapter;
import ak.tvviet12.content.Category;
import ak.tvviet12.content.Channel;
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TvGroupFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskProgressListener, OnRefreshListener, OnLoginChangeListener, AKActivity.PullToRefresh {

	/**
	 * Lazily created shared instance that getInstance returns on every call after the first.
	 */
	private static TvGroupFragment mInstance;
	
	private StickyGridHeadersGridView mGridView;
	private TextView mEmptyView;
	private CategoriesAdapter mAdapter;
	private EditText mSearchingText;

    private PullToRefreshLayout mPullToRefreshLayout;

    private TaskManager mTaskManager;
	/**
	 * The adapter reads these lists directly, so a change made anywhere other than addItem or
	 * deleteAllItems must also be followed by notifyDataSetChanged before the grid shows it.
	 */
	private ArrayList<Channel> mFreeChannels = new ArrayList<Channel>();
	private ArrayList<Channel> mPaidChannels = new ArrayList<Channel>();


	public TvGroupFragment() {
	}

	/**
	 * Together with setRetainInstance in onCreate, the single instance keeps its lists and task
	 * manager when the activity is recreated.
	 */
	public static TvGroupFragment getInstance() {		
		if (mInstance == null) {
			mInstance = new TvGroupFragment();
		}
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.grid_layout, parent, false);
		initViews(rootView);

		return rootView;
	}

	/**
	 * Sets the empty view's first text from the login status: loading when a status is stored, the
	 * empty note when it is blank. If there is no activity it returns early, and the
	 * pull-to-refresh layout stays null; startRefresh and setVisibility allow for that.
	 */
	private void initViews(View rootView) {
		mGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.grid_view);
		mGridView.setOnItemClickListener(this);
		mEmptyView = (TextView) rootView.findViewById(R.id.grid_empty_view);
		mSearchingText = (EditText) rootView.findViewById(R.id.searching);

		final Activity ac = getActivity();
		if (ac == null) {
			return;
		}

		final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
		String status = akEncrypt.getLoginStatus();
		if (!"".equals(status)) {
			mEmptyView.setText(getString(R.string.loading));
		} else {
			mEmptyView.setText(getString(R.string.empty_note));
		}

		// From here the grid shows this text in place of its items whenever the adapter reports no
		// items.
		mGridView.setEmptyView(mEmptyView);

        mPullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(this)
                .setup(mPullToRefreshLayout);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Activity ac = getActivity();
		if (ac == null) {
			return;
		}
		// The manager is null only the first time for this retained instance, so it is built, and
		// given the activity's last non-configuration instance, just once.
		if (mTaskManager == null) {
			mTaskManager = new TaskManager(this);
			mTaskManager.handleRetainedTask(ac.getLastNonConfigurationInstance());
		}
		
		// Each onCreateView inflates a new grid with no adapter, so a new adapter is built here
		// over the same retained lists, and the data already loaded shows again at once.
		if (mGridView.getAdapter() == null) {
			mAdapter = new CategoriesAdapter(ac, Channel.Type.TV_ONLINE, mFreeChannels, mPaidChannels);
			mGridView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
		
		mSearchingText.requestFocus();
		// The EditText is also new after each inflation, so each one gets exactly one watcher; the
		// whole current text goes to the filter on each change.
		mSearchingText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mAdapter.getFilter().filter(s);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem searchItem = menu.findItem(R.id.search);
		if (searchItem != null) {
			searchItem.setVisible(false);
		}
		
		MenuItem refreshItem = menu.findItem(R.id.refresh);
		if (refreshItem != null) {
			refreshItem.setVisible(true);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final Activity ac = getActivity();
		if (ac == null) {
			return;
		}
		
		ActionBar actionBar = ac.getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.ic_action_tv_ondemand);
			actionBar.setSubtitle(R.string.tv_group);
		}
		
		// A fetch starts only if nothing is listed and no task is running, so going back to this
		// screen does not reload data it already has. Without a network it does nothing.
		if (mAdapter.isEmpty() && !mTaskManager.isWorking()) {
			if (Utils.isNetworkAvailable(ac)) {
				startRefresh();
				deleteAllItems();

				final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
				String status = akEncrypt.getLoginStatus();
				if (!"".equals(status)) {
					mEmptyView.setText(getString(R.string.loading));
					mTaskManager.setupTask(new Parser(ac));
				} else {
					mEmptyView.setText(getString(R.string.empty_note));
					// startRefresh above has already shown the spinner, so it is stopped here when
					// there is no login and so no task.
					mPullToRefreshLayout.setRefreshComplete();
				}
			}
		}
	}


    /**
     * The spinner is shown only while the activity's slideable panel is not open. If the layout
     * was never set up, the NullPointerException is ignored and no spinner appears.
     */
    private void startRefresh() {
        final AKActivity ac = (AKActivity)getActivity();
        if (ac == null) return;
        if(!ac.isSlideableAndOpen()) {
            try {
                mPullToRefreshLayout.setRefreshing(true);
            } catch (NullPointerException e) {
            }
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Always returns true for refresh, even with no activity or no network, so the click goes
		// no further. A task that is already running is left alone.
		case R.id.refresh:
			final Activity ac = getActivity();
			if (ac == null) {
				return true;
			}
			if (Utils.isNetworkAvailable(ac)) {				
				if (!mTaskManager.isWorking()) {
					final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
					String status = akEncrypt.getLoginStatus();
					if (!"".equals(status)) {
						mEmptyView.setText(getString(R.string.loading));
						mTaskManager.setupTask(new Parser(ac));
					} else {
						mEmptyView.setText(getString(R.string.empty_note));
					}
				}
			} else {
				Utils.noInternetConnection(ac.getApplicationContext());
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sorts each item by isFree into one of the two lists and redraws once for each item, so
	 * groups appear one by one as they arrive.
	 */
	private void addItem(Channel item) {
		if (item.isFree()) {
			mFreeChannels.add(item);
		} else {
			mPaidChannels.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void deleteAllItems() {
		mFreeChannels.clear();
		mPaidChannels.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions outside the adapter's current, possibly filtered, count before the
		// item is cast to Category and opened in TvOnline_GroupFragment.
		if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		final Category cg = (Category) mAdapter.getItem(position);
		switchFragment(new TvOnline_GroupFragment(cg));
	}

	@Override
	public void onTaskStart() {
		deleteAllItems();
		startRefresh();
	}
	
	@Override
	public void onTaskComplete(Task task) {
        mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void onProgress(Object value) {
		// Null progress values are dropped. Any other value is cast to Channel for addItem.
		if (value != null) {
			addItem((Channel) value);
		}
	}
	
	private class Parser extends Task {
		
		private Context mContext;
		
		public Parser(Context mContext) {
			this.mContext = mContext;
		}
		
		/**
		 * Returns true in every case: with no activity, or when the fetch gives null, nothing is
		 * published. Otherwise each group is published in the order the server list gives.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			final Activity ac = getActivity();
			
			if (ac == null) return true;

            final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
            String username = akEncrypt.getUsername();
            String password = akEncrypt.getPassword();
            ArrayList<Category> cates = SSLTransporter.getInstance().getAllGroup(username, password);
            if (cates != null) {
                for (Category p : cates) {
                    publishProgress(p);
                }
            }

            return true;
		}

		private String parseText(Element parent, String cssQuery) {
			String result = "";
			try {
				result = parent.select(cssQuery).first().text();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			doneGetData();
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		final Activity ac = getActivity();
		if (ac == null) {
			return;
		}
		if (!Utils.isNetworkAvailable(ac)) {
			Utils.noInternetConnection(ac);
			mPullToRefreshLayout.setRefreshComplete();
			return;
		}		
		if (!mTaskManager.isWorking()) {
			mTaskManager.setupTask(new Parser(ac));
		}
	}

    @Override
    public void onLoginChange() {
        // Any running fetch is cancelled first, so results for the previous account stop before
        // the new state is applied. After a logout the lists are cleared and the empty note is
        // shown.
        if (mTaskManager.isWorking()) mTaskManager.cancel();
        final Activity ac = getActivity();
        if (ac == null) return;
        final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
        final String status = akEncrypt.getLoginStatus();
        if (!"".equals(status)) {
            mEmptyView.setText(getString(R.string.loading));
            mTaskManager.setupTask(new Parser(ac));
        } else {
            deleteAllItems();
            mEmptyView.setText(getString(R.string.empty_note));
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        if (visible) {
            if (mTaskManager != null && mTaskManager.isWorking()) startRefresh();
        } else if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

	
	/**
	 * Does nothing unless the fragment is attached to an AKActivity, which then swaps in the new
	 * content.
	 */
	private void switchFragment(Fragment newFragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof AKActivity) {
			AKActivity ac = (AKActivity)getActivity();
			ac.switchContent(newFragment);
		}
	}
	
	/**
	 * Uses only the free list's size: with no free items and a login status stored, the text
	 * changes to the empty message. That text shows only while the adapter is empty. An
	 * IllegalStateException thrown while doing this is ignored.
	 */
	private void doneGetData() {
		try {
			Activity ac = getActivity();
			if (ac == null) return;
			if(mFreeChannels != null && mFreeChannels.size() == 0 && mEmptyView != null) {
				final AKSecureStore akEncrypt = AKSecureStore.getInstance(ac);
				String status = akEncrypt.getLoginStatus();
				if(status != null && !"".equals(status)){
					mEmptyView.setText(getString(R.string.empty));
				}
			}
		} catch (IllegalStateException e) {
		}
		
	}
}
