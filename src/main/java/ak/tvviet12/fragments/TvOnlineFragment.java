/*
 * Shows the account's TV channels in a sticky-header grid, split into a free list and a paid list,
 * and loads them with a background Parser task run by a TaskManager whenever a non-empty login
 * status is stored. A load clears both lists, and onProgress then files each Channel it receives
 * into one of them, favourites first. Both lists are shared with ChannelsAdapter and with the
 * playback intents. onCreateView must run before onActivityCreated, which creates the adapter and
 * task manager that onResume and the refresh paths rely on. Clicking a free channel plays it or
 * opens a dialog; clicking a paid channel only shows an error toast.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.AKApplication;
import ak.tvviet12.R;
import ak.tvviet12.content.Channel;
import ak.tvviet12.content.ChannelsAdapter;
import ak.tvviet12.dialogs.ChannelDialogFragment;
import ak.tvviet12.players.AKStreamPlayer;
import ak.tvviet12.task.OnTaskProgressListener;
import ak.tvviet12.task.SSLTransporter;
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
import java.util.List;

import org.jsoup.nodes.Element;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TvOnlineFragment extends Fragment implements AdapterView.OnItemClickListener,
        OnTaskProgressListener, OnRefreshListener, OnLoginChangeListener,
        AKActivity.PullToRefresh {

  /**
   * Key in AKShareStore for the player choice: "1" (also the default) opens the built-in
   * AKStreamPlayer, and any other value hands the link to an external video app.
   */
  private static final String PLAYER = "livePlayer";
  /**
   * Single shared fragment. Because onCreate retains the instance, its lists, adapter data and
   * task manager survive configuration changes.
   */
  private static TvOnlineFragment mInstance;
  /**
   * Both lists are handed to ChannelsAdapter and afterwards only changed in place, each change
   * followed by notifyDataSetChanged, so the adapter and the list passed to the player never go
   * stale.
   */
  private ArrayList<Channel> mFreeChannels = new ArrayList<Channel>();
  private ArrayList<Channel> mPaidChannels = new ArrayList<Channel>();
  private StickyGridHeadersGridView mGridView;
  private ChannelsAdapter mAdapter;
  private TaskManager mTaskManager;
  private TextView mEmptyView;
  private EditText mSearchingText;
  private PullToRefreshLayout mPullToRefreshLayout;
  private View mView;

  /**
   * Created lazily on the first call; every later call returns that same object.
   */
  public static TvOnlineFragment getInstance() {
    if (mInstance == null) {
      mInstance = new TvOnlineFragment();
    }
    return mInstance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework attaches the returned view itself.
    View view = inflater.inflate(R.layout.grid_layout, container, false);
    initViews(view);
    mView = view;
    return view;
  }

  private void initViews(View view) {
    mGridView = (StickyGridHeadersGridView) view
        .findViewById(R.id.grid_view);
    mGridView.setOnItemClickListener(this);
    mEmptyView = (TextView) view.findViewById(R.id.grid_empty_view);

    mSearchingText = (EditText) view.findViewById(R.id.searching);

    Activity activity = getActivity();
    if (activity != null) {

      // An empty login status means no account is stored, so the placeholder shows empty_note
      // instead of the loading text.
      String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
      if(!"".equals(loginStatus)) {
      mEmptyView.setText(getString(R.string.loading));} else {
        mEmptyView.setText(getString(R.string.empty_note));
      }
      
      // The grid shows this text view whenever the adapter has no items, for example while a load
      // is starting.
      mGridView.setEmptyView(mEmptyView);
      mPullToRefreshLayout = (PullToRefreshLayout) view
          .findViewById(R.id.ptr_layout);

      // Any child can start a pull, which calls onRefreshStarted on this fragment.
      ActionBarPullToRefresh.from(activity).allChildrenArePullable()
          .listener(this).setup(mPullToRefreshLayout);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    if (activity != null) {
      // Created only once: after a rotation the retained fragment keeps its manager instead of
      // building a second one.
      if (mTaskManager == null) {
        mTaskManager = new TaskManager(this);
        mTaskManager.handleRetainedTask(activity.getLastNonConfigurationInstance());
      }
      // A rotation inflates a new grid with no adapter, so a new adapter is built here over the
      // same retained lists and the loaded channels reappear without another download.
      if (mGridView.getAdapter() == null) {
        mAdapter = new ChannelsAdapter(activity, Channel.Type.TV_ONLINE,
            mFreeChannels, mPaidChannels);
        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
      }
      
      mSearchingText.requestFocus();
      // The listener is attached to the EditText just inflated. Each change filters the adapter by
      // the whole current text, not just the typed characters.
      mSearchingText.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}

        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
          mAdapter.getFilter().filter(s);
        }
      });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance is what lets mTaskManager and the channel lists outlive activity
    // recreation.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // This screen filters through its own EditText, so the action bar's search item is hidden and
    // the refresh item is shown.
    MenuItem menuItem = menu.findItem(R.id.search);
    if (menuItem != null) {
      menuItem.setVisible(false);
    }
    MenuItem refreshMenuItem = menu.findItem(R.id.refresh);
    if (refreshMenuItem != null) {
      refreshMenuItem.setVisible(true);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onResume() {
    super.onResume();
    Activity activity = getActivity();
    if (activity != null) {
      ActionBar actionBar = activity.getActionBar();
      if (actionBar != null) {
        actionBar.setIcon(R.drawable.ic_action_tv);
        actionBar.setSubtitle(R.string.tv_online);
      }

      // Loads automatically only when nothing is shown and no task is running, so returning to the
      // screen does not download the channels again.
      if (mAdapter.isEmpty() && !mTaskManager.isWorking()) {
        if (Utils.isNetworkAvailable(activity)) {
          startRefresh();
          deleteAllItems();
          String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
          
          // With a stored login the text switches to loading, but the task starts only if the
          // activity also reports the user as logged in.
          if(!"".equals(loginStatus)) {
          // Call task here
          mEmptyView.setText(getString(R.string.loading));
          if (((AKActivity) activity).isLogged()) {
            mTaskManager.setupTask(new Parser(activity));
          }
          } else {
            mEmptyView.setText(getString(R.string.empty_note));
            mPullToRefreshLayout.setRefreshComplete();
          }
        }
      }
    }
  }

  /**
   * The spinner is skipped while the activity's slide-out pane is open. A NullPointerException
   * from the pull layout is ignored, so a missing spinner never stops a load.
   */
  private void startRefresh() {
    AKActivity activity = (AKActivity) getActivity();
    if (activity != null && !activity.isSlideableAndOpen()) {
      try {
        mPullToRefreshLayout.setRefreshing(true);
      } catch (NullPointerException ignored) {}
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // Manual refresh ignores taps while a task runs and, unlike onResume, starts the Parser
      // without checking isLogged.
      case R.id.refresh:
        final Activity activity = getActivity();
        if (activity != null) {
          if (Utils.isNetworkAvailable(activity)) {
            if (!mTaskManager.isWorking()) {
            String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
            
            if(!"".equals(loginStatus)) {
              // Call task here
              mEmptyView.setText(getString(R.string.loading));
              mTaskManager.setupTask(new Parser(activity));
            }
            else {
              mEmptyView.setText(getString(R.string.empty_note));
            }
            }
          } 
          else {
            Utils.noInternetConnection(activity.getApplicationContext());
          }
        }
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Sorts by isFree, so every channel ends up in exactly one of the two adapter sections.
   */
  private void addItem(Channel channel) {

    if (channel.isFree()) {
      mFreeChannels.add(channel);
    } else {
      mPaidChannels.add(channel);
    }

    mAdapter.notifyDataSetChanged();
  }

  private void deleteAllItems() {
    mFreeChannels.clear();
    mPaidChannels.clear();
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // Ignores positions outside the adapter's current, possibly filtered, item count.
    if (position >= 0 && position < mAdapter.getCount()) {
      final Channel channel = mAdapter.getItem(position);
      AKActivity activity = (AKActivity) getActivity();
      if (activity != null) {
        if (channel.isFree()) {
          // Playback is refused once the app has been running for close to
          // 23 hours (with a 3 minute margin); the user is asked to restart it
          long currentMilis = System.currentTimeMillis();
          // Allows playback only while now − start < 23 h − 3 min, i.e. 82,620,000 ms. An app
          // started 22 h 58 min ago fails the test and shows restart_note instead.
          if ((AKApplication.mAppStartingTime + 23 * 60 * 60 * 1000) > (currentMilis + 3 * 60 * 1000)) {
            // Channels with a link play at once; channels without one open ChannelDialogFragment
            // with the free list.
            boolean byLink = channel.hasLink();
            if (byLink) {
              // The radio service is stopped first so its audio does not overlap the stream.
              Utils.stopRadioService(getActivity());
              String title = getString(R.string.play_text);

              String player = AKShareStore.getInstance(getActivity()).getString(PLAYER, "1");

              if (player.equals("1")) {
                Intent intent = new Intent(getActivity(), AKStreamPlayer.class);
                // The built-in player gets the chosen channel and the whole free list.
                intent.putExtra("current-thread", 0);
                intent.putExtra("item", channel);
                intent.putParcelableArrayListExtra("list", mFreeChannels);
                startActivity(intent);
              }

              else {

              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(Uri.parse(channel.getLink()), "video/*");
              if (getActivity().getPackageManager().queryIntentActivities(
                  intent, 0).size() > 0) {
                title = getString(R.string.choose);
                startActivity(Intent.createChooser(intent, title));
              }

              else {
                String notFound = getString(R.string.not_found);
                Toast.makeText(getActivity(), notFound, Toast.LENGTH_SHORT).show();
              }

            }

            

          } else {
            ChannelDialogFragment.newInstance(channel, mFreeChannels)
                .show(activity.getFragmentManager(), "Channel");
          }
        }
          else {
            String restartNote = getString(R.string.restart_note);
            Toast.makeText(activity, restartNote, Toast.LENGTH_LONG).show();
          }
        } else {
          // Paid channels are never played: a logged-in user sees error_2, anyone else error_1.
          String error = getString(activity.isLogged() ? R.string.error_2
              : R.string.error_1);
          Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Each load starts from empty lists, so a refresh replaces the channels and never duplicates
   * them.
   */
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
  public void onProgress(Object progress) {
    // Null progress values are skipped; anything else must be a Channel, or the cast fails.
    if (progress != null) {
      addItem((Channel) progress);
    }
  }

  @Override
  public void onRefreshStarted(View view) {
    Activity activity = getActivity();
    if (activity != null) {
      // Without a network the pull spinner is closed at once, so it never stays spinning.
      if (!Utils.isNetworkAvailable(activity)) {
        Utils.noInternetConnection(activity);
        mPullToRefreshLayout.setRefreshComplete();
        return;
      }

      if (!mTaskManager.isWorking()) {
        String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
        
        if(!"".equals(loginStatus)) {
        // Call task here
        mEmptyView.setText(getString(R.string.loading));
        if (((AKActivity) activity).isLogged()) {
          mTaskManager.setupTask(new Parser(activity));
        }
      } else {
        mEmptyView.setText(getString(R.string.empty_note));
        mPullToRefreshLayout.setRefreshComplete();
      }
      }
    }
  }

  @Override
  public void onLoginChange() {
    // A running load for the old account is cancelled before a new one starts, so its results are
    // not mixed into the lists.
    if (mTaskManager.isWorking()) {
      mTaskManager.cancel();
    }
    Activity activity = getActivity();
    String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();
   
   if(!"".equals(loginStatus)) {
    // Call task here
    mEmptyView.setText(getString(R.string.loading));
    mTaskManager.setupTask(new Parser(activity));
  }
  else {
    // The previous account's channels go with its login.
    deleteAllItems();
    mEmptyView.setText(getString(R.string.empty_note));
  }
  }

  @Override
  public void setVisibility(boolean show) {
    if (show) {
      if (mTaskManager != null && mTaskManager.isWorking()) {
        startRefresh();
      }
    } else {
      if (mPullToRefreshLayout != null) {
        mPullToRefreshLayout.setRefreshComplete();
      }
    }
  }

  /**
   * Background loader: it fetches all channels with the stored credentials and publishes
   * favourites first, then the rest.
   */
  private class Parser extends Task {
    private Context mContext;

    public Parser(Context context) {
      this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // Reads credentials through the fragment's current activity rather than mContext, so it does
      // nothing once the fragment is detached.
      Activity activity = getActivity();
      if (activity != null) {
        AKSecureStore store = AKSecureStore.getInstance(activity);
        String username = store.getUsername();
        String password = store.getPassword();

        List<Channel> channels = SSLTransporter.getInstance().getAllChannelTV(
            username, password);

        if (channels != null) {
          List<String> favouriteIds = new ArrayList<String>();

          // Favourites are stored as comma-separated ids. For "12,7", channels with getId() 12 and
          // 7 match, compared as strings via String.valueOf.
          String favoriteChannels = AKSecureStore.getInstance(activity).getFavouriteChannels().trim();

          if (favoriteChannels != null && favoriteChannels.length() > 0) {
            String[] ids = favoriteChannels.split(",");
            if (ids != null && ids.length > 0) {
              for (String item : ids) {
                favouriteIds.add(item);
              }
            }
          }

          List<Channel> favouriteChannels = new ArrayList<Channel>();

          List<Channel> noneFavouriteChannels = new ArrayList<Channel>();

          // One pass sorts the channels into two groups and keeps server order within each.
          // Matches are marked with both favourite flags.
          for (Channel channel : channels) {
            if (favouriteIds.contains(String.valueOf(channel.getId()))) {
              channel.setmFavouriteChannel(1);
              channel.setmFavouriteChannelTemp(1);
              favouriteChannels.add(channel);
            } else {
              noneFavouriteChannels.add(channel);
            }
          }

          for (Channel channel : favouriteChannels) {
            publishProgress(channel);
          }

          for (Channel channel : noneFavouriteChannels) {
            publishProgress(channel);
          }

        }

      }
      // Reports success even when the server returned no list. An empty result is handled later by
      // doneGetData.
      return true;
    }

    /**
     * Returns the text of the first element matching the selectors, or "" when none matches,
     * because first() then returns null and the NullPointerException is caught.
     */
    private String parseText(Element element, String selectors) {
      final String text;
      try {
        text = element.select(selectors).first().text();
      } catch (NullPointerException ne) {
        ne.printStackTrace();
        return "";
      }
      return text;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      // after arriving here the parse part is done
      AKActivity activity = (AKActivity) getActivity();
      if (activity != null) {
        activity.setmChannels(mFreeChannels);
      }

      mAdapter.notifyDataSetChanged();

      doneGetData();
    }
  }

  /**
   * After a load, if no free channel arrived while a login is stored, the placeholder changes from
   * loading to the empty message. IllegalStateException, which getString throws when the fragment
   * is detached, is ignored.
   */
  private void doneGetData() {
    try {
      Activity activity = getActivity();

      if (activity != null) {
        if ((mFreeChannels != null) && mFreeChannels.size() == 0 && (mEmptyView != null)) {

          String loginStatus = AKSecureStore.getInstance(activity).getLoginStatus();

          if ((loginStatus != null) && !"".equals(loginStatus)) {
          mEmptyView.setText(getString(R.string.empty));
          }
        }
      }
    } catch (IllegalStateException ignored) {}

  }
}
