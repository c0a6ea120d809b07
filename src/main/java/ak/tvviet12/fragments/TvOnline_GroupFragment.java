/*
 * Shows the channels of one Category in a sticky-header grid, split into a free list and a paid
 * list that both back one ChannelsAdapter. A Parser task run through TaskManager replays the
 * category's channel list, and each channel it publishes reaches onProgress, which files it into
 * the free or paid list. onResume, the refresh menu item, pull-to-refresh and a login change all
 * start that task. onTaskStart clears the lists and onTaskComplete stops the spinner. The fragment
 * is retained, so its lists and TaskManager outlive view recreation, but onActivityCreated must
 * run before onResume because onResume reads mAdapter and mTaskManager. Clicking a free channel
 * opens a player, a chooser or a dialog, depending on a stored setting and whether the channel has
 * a link.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.AKApplication;
import ak.tvviet12.R;
import ak.tvviet12.content.Category;
import ak.tvviet12.content.Channel;
import ak.tvviet12.content.ChannelsAdapter;
import ak.tvviet12.dialogs.ChannelDialogFragment;
import ak.tvviet12.players.AKStreamPlayer;
import ak.tvviet12.task.OnTaskProgressListener;
import ak.tvviet12.task.Task;
import ak.tvviet12.task.TaskManager;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;
import ak.tvviet12.utils.OnLoginChangeListener;
import ak.tvviet12.utils.Utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TvOnline_GroupFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskProgressListener, OnRefreshListener, OnLoginChangeListener, AKActivity.PullToRefresh {

    private static final String PLAYER = "livePlayer";
    private static TvOnline_GroupFragment mInstance;
    private StickyGridHeadersGridView mGridView;
    private ChannelsAdapter mAdapter;
    /**
     * Both lists outlive view recreation because the instance is retained; a new adapter built
     * after a rotation wraps these same lists.
     */
    private ArrayList<Channel> mFreeChannels = new ArrayList<Channel>();
    private ArrayList<Channel> mPaidChannels = new ArrayList<Channel>();

    private TextView mEmptyView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private EditText mSearchingText;

    private TaskManager mTaskManager;
    private Category mCategory;

    /**
     * Only this constructor sets mCategory; with the no-argument one it stays null and Parser
     * publishes nothing.
     */
    public TvOnline_GroupFragment(Category category) {
        mCategory = category;
    }

    public TvOnline_GroupFragment() {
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
        mGridView.setEmptyView(mEmptyView);

        mSearchingText = (EditText) v.findViewById(R.id.searching);
        final Activity activity = getActivity();
        if (activity != null) {
            // The empty view reads "loading" when a login status is stored, otherwise the empty
            // note, until onResume decides whether to load.
            if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                mEmptyView.setText(getString(R.string.loading));
            } else {
                mEmptyView.setText(getString(R.string.empty_note));
            }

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
            // Built only once per retained instance, so a view rebuilt after a rotation keeps the
            // same manager and any running task.
            if (mTaskManager == null) {
                mTaskManager = new TaskManager(this);
                mTaskManager.handleRetainedTask(getActivity().getLastNonConfigurationInstance());
            }
            // A newly inflated grid has no adapter, so after each recreation a fresh
            // ChannelsAdapter is wrapped around the retained lists.
            if (mGridView.getAdapter() == null) {
                mAdapter = new ChannelsAdapter(activity, Channel.Type.TV_ONLINE, mFreeChannels, mPaidChannels);
                mGridView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

            mSearchingText.requestFocus();
            // Each keystroke filters the adapter by the whole current text, so clearing the box
            // shows every channel again.
            mSearchingText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mCategory, the lists and mTaskManager across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both lookups are null-checked because the host menu may not contain these items.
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
                actionBar.setIcon(R.drawable.ic_action_tv);
                actionBar.setSubtitle(R.string.tv_online);
            }
            // Loading starts by itself only on an empty grid with no task running and a network;
            // the lists are cleared first.
            if (mAdapter.isEmpty() && !mTaskManager.isWorking() && Utils.isNetworkAvailable(activity)) {
                startRefresh();
                deleteAllItems();

                if (!"".equals(AKSecureStore.getInstance(activity).getLoginStatus())) {
                    mEmptyView.setText(getString(R.string.loading));
                    mTaskManager.setupTask(new Parser(activity));
                } else {
                    // No task starts, so the spinner started above stops here.
                    mEmptyView.setText(getString(R.string.empty_note));
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
        }
    }

    private void startRefresh() {
        final AKActivity activity = (AKActivity)getActivity();
        // The spinner is not shown while the activity's slideable pane is open, and the cast
        // assumes the host is an AKActivity.
        if (activity != null && !activity.isSlideableAndOpen()) {
            try {
                // The NullPointerException covers a missing mPullToRefreshLayout, which initViews
                // leaves unset when it runs without an activity.
                mPullToRefreshLayout.setRefreshing(true);
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unlike onResume, this path starts loading without checking the login status and does
        // nothing if a task already runs.
        if (id == R.id.refresh) {
            if (Utils.isNetworkAvailable(getActivity())) {
                if (!mTaskManager.isWorking()) {
                    mTaskManager.setupTask(new Parser(getActivity()));
                }
            } else {
                Context context = getActivity().getApplicationContext();
                Utils.noInternetConnection(context);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each channel is routed by isFree, and the adapter is told after every single add so the grid
     * grows as items arrive.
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
        // Guards against positions outside the adapter, which counts only the rows that pass the
        // current filter.
        if ((position >= 0) && (position < mAdapter.getCount())) {
            final Channel item = mAdapter.getItem(position);
            final AKActivity activity = (AKActivity) getActivity();
            if (activity != null) {
            	if (item.isFree()) {
                    // Allows play until 22 h 57 min after mAppStartingTime: 23 × 3600 × 1000 =
                    // 82,800,000 ms must still exceed now plus 180,000 ms (3 min); after that a
                    // restart note is shown.
                    if (AKApplication.mAppStartingTime + (23 * 3600 * 1000) > System.currentTimeMillis() + (3 * 60 * 1000)) {
                        if (item.hasLink()) {
                            Utils.stopRadioService(getActivity());
                            // The player setting defaults to "1", which selects the built-in
                            // AKStreamPlayer; any other value sends the link to outside apps.
                            final String player = AKShareStore.getInstance(getActivity()).getString(PLAYER, "1");
                            if (player.equals("1")) {
                                Intent intent = new Intent(getActivity(), AKStreamPlayer.class);
                                intent.putExtra("current-thread", 0);
                                intent.putExtra("item", item);
                                // The player gets the whole free list as well as the tapped item.
                                intent.putParcelableArrayListExtra("list", mFreeChannels);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(item.getLink()), "video/*");
                                if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                    startActivity(Intent.createChooser(intent, getString(R.string.choose)));
                                } else {
                                    String string = getString(R.string.not_found);
                                    Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // A free channel with no link opens a dialog instead, also given the
                            // free list.
                            ChannelDialogFragment.newInstance(item, mFreeChannels).show(activity.getFragmentManager(), "Channel");
                        }
                    } else {
                        Toast.makeText(activity, getString(R.string.restart_note), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Paid channels never play from here; the message differs by whether the user
                    // is logged in.
                    Toast.makeText(activity, getString(activity.isLogged() ? R.string.error_2 : R.string.error_1), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onTaskStart() {
        deleteAllItems();
        startRefresh();
    }

    @Override
    public void onTaskComplete(Task task) {
        // Only the spinner stops here; the items themselves arrived earlier through onProgress.
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onProgress(Object result_item) {
        if(result_item != null){
            addItem((Channel) result_item);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // The library already shows its spinner when the pull starts, so it has to be stopped when
        // there is no network.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Utils.noInternetConnection(getActivity());
            mPullToRefreshLayout.setRefreshComplete();
            return;
        }

        if (!mTaskManager.isWorking()) {
            mTaskManager.setupTask(new Parser(getActivity()));
        }

    }

    @Override
    public void onLoginChange() {
        if (mTaskManager.isWorking()) {
            mTaskManager.cancel();
        }
        mTaskManager.setupTask(new Parser(getActivity()));
    }

    @Override
    public void setVisibility(boolean visible) {
        if (visible) {
            if (mTaskManager != null) {
                if (mTaskManager.isWorking()) {
                    startRefresh();
                }
            }
        }
        else {
            if (mPullToRefreshLayout != null)
                mPullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Publishes the channels of the current category to the list.
     */
    private class Parser extends Task {

        private Context mContext;

        public Parser(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Publishes the category's channels one at a time in list order and returns true even
            // when there is no category.
            if (mCategory != null) {
                ArrayList<Channel> list = mCategory.getmChannelList();
                for (Channel channel : list) {
                    publishProgress(channel);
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
            // One last refresh after all progress calls, on top of the refresh addItem already
            // does for each item.
            mAdapter.notifyDataSetChanged();
        }
    }
}
