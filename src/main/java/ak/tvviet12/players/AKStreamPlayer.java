/*
 * Plays a live channel stream in a MediaPlayer, lets the user move between the channels passed in
 * the launch extras, and shows a program guide for a channel. onCreate links the channels into a
 * circular previous/next chain and renames each one to "N - flag". initMediaPlayer builds the
 * stream URL for mItem and prepares it asynchronously, and onPrepared starts playback. Every
 * channel change from the D-pad, the spinner or typed digits takes the same steps: clear the
 * completion listener, reset the player, call initMediaPlayer. StreamController draws the controls
 * and calls back through the MediaPlayerControl methods, and two AsyncTasks fetch guide entries
 * and collect typed digits.
 */
package ak.tvviet12.players;

import ak.tvviet12.AKApplication;
import ak.tvviet12.R;
import ak.tvviet12.content.Channel;
import ak.tvviet12.content.Schedule;
import ak.tvviet12.controllers.StreamController;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.Device;
import ak.tvviet12.utils.Utils;

import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that keeps one MediaPlayer from onCreate until onDestroy and reuses it across channel
 * changes by resetting and preparing it again. mList and mChannelNameList are parallel: index i
 * holds channel i and its display name.
 */
public class AKStreamPlayer extends AKPlayer
                                    implements SurfaceHolder.Callback,
                                               StreamController.MediaPlayerControl,
                                               OnItemSelectedListener,
                                               OnTouchListener{

    /**
     * Modes for setVideoLayout: ORIGIN sizes the surface to the last reported video size, ZOOM
     * sizes it to the display.
     */
    private static final int VIDEO_LAYOUT_ORIGIN = 0;
    private static final int VIDEO_LAYOUT_ZOOM = 1;
    /**
     * Tag of the full Wi-Fi lock, which is taken in onResume and released in onPause.
     */
    public static final String WIFI_LOCK = "ak-stream-wifi-lock";
    public static final String THREADS = "threads";
    /**
     * Bundle keys; onCreate reads ITEM, LIST and CURRENT_THREAD from the saved state or, on a
     * first start, from the intent extras, and onSaveInstanceState writes them back.
     */
    public static final String LIST = "list";
    public static final String ITEM = "item";
    public static final String CURRENT_THREAD = "current-thread";
    private SurfaceView mSurfaceView;
    private WifiLock mWifiLock;
    private StreamController mController;
    private Runnable mRunnable;
    /**
     * Channels in spinner order, linked in a ring by onCreate, so the next channel after the last
     * one is the first.
     */
    private ArrayList<Channel> mList;
    /**
     * Channel being played; initMediaPlayer reads its link, and every channel switch replaces it.
     */
    private Channel mItem;
    /**
     * Channel whose guide LoadTvGuide fetches; it is read on the task's background thread.
     */
    private Channel mEpgChannel;
    private DigitChannelHandler mDigitChannelHandler;
    /**
     * Display names "N - flag", one per channel, used as the spinner's data.
     */
    private ArrayList<String> mChannelNameList = null;
    /**
     * Created on the first onPrepared, on the main thread, and used to hide the loading icon
     * later.
     */
    private Handler mHandler;
    private LoadTvGuide mLoadTvGuide;
    private AudioManager mAudioManager;

    /**
     * Last nonzero video size from the size listener, reset to 0 by doCleanUp before each new
     * stream.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private View mProgressView;
    private int mCurrentThread;
    /** Set when onPause resets the player, so onResume prepares the stream again. */
    private boolean mPaused;
    /**
     * Static, so posted restart callbacks outlive this activity. BACK and onDestroy remove them.
     */
    private static final Handler mAppRestartHandler = new Handler();
    private static long mKeyTimeSpinner = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no network the activity ends before any view or player is created, so the later
        // callbacks never see null fields.
        if (!Utils.isNetworkAvailable(this)) {
            // no internet connection, notify user and exit
            Utils.noInternetConnection(this);
            finish();
            return;
        }

        // Saved state takes precedence, so a recreated activity keeps the channel the user
        // switched to rather than the one it was launched with.
        Bundle data = savedInstanceState;
        if (null == data) {
            data = getIntent().getExtras();
            if (null == data) {
                finish();
                return;
            }
        }

        mItem = data.getParcelable(ITEM);
        mCurrentThread = data.getInt(CURRENT_THREAD);
        mList = data.getParcelableArrayList(LIST);
        // The loop below runs only when the list has entries, and the ring is closed after it.
        int size = mList.size();

        if (mChannelNameList == null) {
            mChannelNameList = new ArrayList<String>();
        } else {
            mChannelNameList.clear();
        }

        if (size > 0) {
            Channel previous = mList.get(size - 1);
            for (int i = 0; i < size; i++) {
                Channel channel = mList.get(i);
                channel.setPreviousChannel(previous);
                previous.setNextChannel(channel);
                String name = channel.getName();

                // set item
                if (mItem.getName().equals(name)) {
                    mItem = channel;
                    mEpgChannel = mItem;
                }

                // set channel name
                channel.setClickCount(0);
                // For example, the first channel with flag X becomes "1 - X". Saved state carries
                // these names, so on a restore mItem matches by the new name and gets the same
                // name again.
                name = String.valueOf(i + 1) + " - " + channel.getFlag();
                channel.setName(name);
                mChannelNameList.add(name);
                previous = channel;

            }
            previous.setNextChannel(mList.get(0));
        }

        setContentView(R.layout.player);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Keeps Wi-Fi fully active while the stream plays.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);
        mProgressView = findViewById(android.R.id.progress); // loading icon view
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
        SurfaceHolder holder = mSurfaceView.getHolder();
        // surfaceCreated attaches the display to the player once the surface exists, which may be
        // after prepare has already started.
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
        mMediaPlayer = new MediaPlayer();

        // init controllers
        mController = new StreamController(this) ;
        // The controller drives playback through this activity's start, pause, mute and channel
        // methods.
        mController.setMediaPlayer(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.surface_container);
        mController.setAnchorView(layout);
        // Starts preparing the first stream, so onResume needs no prepare on the first start
        // (mPaused is still false).
        initMediaPlayer();
        // app must restart when 23h pass from app started
        long time = AKApplication.mAppStartingTime + 82800000L;
        time -= 60000L;
        // postAtTime needs the uptime clock, so the wall-clock distance to the target is added to
        // the current uptime. For example, an app started 2 hours ago gives about 20 hours 59
        // minutes from now.
        mAppRestartHandler.postAtTime(mAppRestartRunnable, SystemClock.uptimeMillis() + time - System.currentTimeMillis());
        time = AKApplication.mAppStartingTime + 82800000L;
        // The same target again, turned into a delay from now, and posted as a second callback of
        // the same runnable; removeCallbacks in onDestroy and on BACK drops both.
        time = time - System.currentTimeMillis() - 60000L;
        mAppRestartHandler.postDelayed(mAppRestartRunnable, time);
        // Records this activity in the application; onResume sets it again.
        AKApplication.mActivity = this;
    }

    private OnVideoSizeChangedListener mVideoSizeChangedListener = new OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Zero sizes are ignored, so the last real size survives until doCleanUp clears it.
            if (width == 0 || height == 0) {
                return;
            }
            Log.i("STREAM", " width = " + width);
            Log.i("STREAM", "height = " + height);
            mVideoHeight = height;
            mVideoWidth = width;
        }
    };

    private OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Visibility 0 means no system UI flags are set, so the bars came back and the
            // controls are shown with them.
            if (visibility == 0 && mController != null && !mController.isShowing()){ // system bars show
                mController.show();
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Will do nothing for now
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Before the player and controller exist, keys get default handling.
        if (mMediaPlayer == null || mController == null) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        // Only the first down event of a press counts. Repeats and up events of the handled keys
        // are still consumed, so each press acts once.
        boolean isKeyDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (isKeyDown) {
                mController.doPauseResume();
                mController.show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY){
            // start() prepares the current link from scratch, so it runs only when nothing is
            // playing.
            if (isKeyDown && !mMediaPlayer.isPlaying()) {
                start();
                mController.updatePausePlay();
                mController.show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE){
            // pause() stops and resets the player, so playback continues only through start()
            // preparing the stream again.
            if (isKeyDown && mMediaPlayer.isPlaying()){
                pause();
                mController.updatePausePlay();
                mController.show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys go to the system so the volume panel works as usual.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (isKeyDown) {
                mController.show(); // show controller when press mute button
                mController.doMuteUnmute();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isKeyDown) { // press on the menu button

                if (mController.isShowing()) {
                    mController.hide(); // force hiden ui
                } else {
                    mController.show(); // force show ui
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            // set nextchannel
            if (isKeyDown) {
                // Moves along the ring, so UP on the last channel wraps to the first.
                mItem = mItem.getNextChannel();
                Spinner spinner = mController.getChannelSelect();
                if (spinner != null) {
                    // Rebuilds the spinner and selects the new mItem. Any onItemSelected callback
                    // this causes sees the same name as mItem and does not restart the stream.
                    setChannelSelector(spinner);
                    spinner.requestFocus();
                }
                // The completion listener restarts the stream, so it is cleared before the reset;
                // initMediaPlayer attaches it again.
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.reset();
                initMediaPlayer();
                mController.show();
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // set previous Channel
            if (isKeyDown) {
                mItem = mItem.getPreviousChannel();
                Spinner spinner = mController.getChannelSelect();
                if (spinner != null) {
                    setChannelSelector(spinner);
                    spinner.requestFocus();
                }
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.reset();
                initMediaPlayer();
                mController.show();
            }
            return true;
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (isKeyDown) {
                // A new task is started only when none is running. Digits typed during its
                // 6-second wait are added to the same number, so pressing 1 then 2 selects channel
                // 12.
                if (mDigitChannelHandler == null || mDigitChannelHandler.getStatus() == AsyncTask.Status.FINISHED) {
                    mDigitChannelHandler = new DigitChannelHandler();
                    mDigitChannelHandler.execute();
                }
                // Digit key codes are consecutive, so subtracting KEYCODE_0 gives the digit, for
                // example KEYCODE_7 gives "7".
                mDigitChannelHandler.addDigit(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                TextView tv = (TextView)mController.getView().findViewById(R.id.text_channel_id);
                tv.setText(mDigitChannelHandler.getmChannelIndex());
                tv.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDown) {
            // finish :D
            mAppRestartHandler.removeCallbacks(mAppRestartRunnable);
            finish();
            return true;
        }
        // else: do nothing
        mController.show(); // show controller when press another button
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved with the renamed names, which onCreate matches against mItem's saved
        // name.
        outState.putParcelableArrayList(LIST, mList);
        outState.putParcelable(ITEM, mItem);
        outState.putInt(CURRENT_THREAD, mCurrentThread);
    }

    /**
     * Needs the player in its idle state, that is freshly created or reset, because setDataSource
     * is allowed only there. Otherwise the IllegalStateException is caught and only the loading
     * icon is hidden.
     */
    private void initMediaPlayer() {
        doCleanUp();
        mProgressView.setVisibility(View.VISIBLE);
        String streamUrl = mItem.getLink(); // get stream url from simple item

        // An empty link leaves the loading icon showing and prepares nothing.
        if (TextUtils.isEmpty(streamUrl)) {
        return;
        }
        Device device = Device.getInstance(this);
        String deviceType = device.getDeviceType();
        if (streamUrl.contains("?"))
            streamUrl = streamUrl + "&d=" + deviceType;
        else
            streamUrl = streamUrl + "?d=" + deviceType;
        streamUrl = streamUrl + "&dName=" + "android";

        if (SSLTransporter.STREAMING_SERVER != "")
            streamUrl = streamUrl +  "&server=" + SSLTransporter.STREAMING_SERVER;
		
        Utils.sendPauseCommand(this);
        try {
            // Controls stay disabled and the guide hidden until onPrepared enables them for the
            // new stream.
            mController.setEnabled(false);
            mController.ResetEPGNow();
            mController.HiddenEpg();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener); // debug if play error.
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setDataSource(this, Uri.parse(streamUrl));
            // Returns at once; playback starts in mPreparedListener, and errors arrive at
            // mErrorListener.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // On failure the icon is hidden, and the player keeps whatever state the failed call
            // left it in.
            mProgressView.setVisibility(View.GONE);
            e.printStackTrace();
        } catch (IllegalStateException e) {
        	mProgressView.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    private void doCleanUp() {
        // Clears the size of the previous stream so a layout change uses only sizes reported for
        // the new one.
        mVideoWidth = 0;
        mVideoHeight = 0;

    }

    @Override
    public void hide() {
        // IMMERSIVE exists only from KitKat on, so older versions get the same flags without it.
        getWindow().getDecorView().setSystemUiVisibility(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                         : View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch anywhere on the activity brings the controls back.
        mController.show();
        return true;
    }

    @Override
    protected void onPause() {
        // Order matters: listeners are cleared first so stop and reset cause no restart or error
        // callbacks, then the player is reset to idle for the prepare in onResume.
        super.onPause();
        doCleanUp();// all clean up
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnErrorListener(null);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        // Muting acts on the system-wide music stream, so it is undone before the activity leaves
        // the foreground.
        unmute();

        // reset on this thread, so no release or new setup can run alongside it
        mMediaPlayer.reset();
        mPaused = true;
        // The lock may not be held if acquiring it failed in onResume.
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AKApplication.mActivity = this;
        // Prepares again only after a pause, because onCreate has already started the first
        // prepare.
        if (mPaused) {
            mPaused = false;
            initMediaPlayer();
        }
        try {
            // A failure to take the lock is ignored and playback goes on without it.
            if (mWifiLock != null && !mWifiLock.isHeld())
                mWifiLock.acquire();
        } catch (RuntimeException e) {
        // nothing to do
        }
        mController.show();
    }

    private OnErrorListener mErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to the
            // completion listener. An error therefore only logs: nothing retries, and the loading
            // icon stays visible.
            Log.d("ERROR", what + " " + extra);
            return true;
        }
    };
    // when playback completes, restart the stream
    private OnCompletionListener mCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player must be back in idle before initMediaPlayer can set a new data source.
            mp.reset();
            initMediaPlayer(); // try play again
        }
    };

    private OnPreparedListener mPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                mController.setEnabled(true);
                // Shows the controls for 5 seconds as the new channel starts.
                mController.show(5000);
                mp.start();
                mRunnable = new Runnable() {

					@Override
					public void run() {
                        // Hides the loading icon 3 seconds after playback starts.
                        mProgressView.setVisibility(View.GONE);
						mHandler.removeCallbacks(this);
					}
				};
				if (mHandler == null)
					mHandler = new Handler();
                // The handler is made once and reused; each prepare posts a new runnable.
                mHandler.postDelayed(mRunnable, 3000);
			} catch (Exception e) {
			}

    }
    };
    private OnInfoListener mInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
            // Buffering start and end show and hide the loading icon; other info codes return
            // false as not handled.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mProgressView.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            	mProgressView.setVisibility(View.GONE);
            	break;
            default:
                return false;
            }
            return true;
        }
    };

    @Override
    public void start() {
        // start playing the current link again
        initMediaPlayer();

    }

    @Override
    public void pause() {
        mMediaPlayer.setOnCompletionListener(null);
        // Stop then reset leaves the player idle, so start() can set the data source again.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
    }

    @Override
    public boolean isPlaying() {
        try {
            // Returns false instead of throwing when the player's state does not allow the query.
            return mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        LayoutParams params = (LayoutParams) mSurfaceView.getLayoutParams();
        // Counts as full screen when the surface fills its parent or matches the display size that
        // getDisplayMetrics reports.
        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT
                && params.height == ViewGroup.LayoutParams.MATCH_PARENT)
            return true;
        else {
            DisplayMetrics metrics = getDisplayMetrics();
            return params.width == metrics.widthPixels
                    && params.height == metrics.heightPixels;
        }
    }

    @Override
    public void toggleFullScreen() {
        // Switches between the video's own size and the display size.
        if (isFullScreen())
            setVideoLayout(VIDEO_LAYOUT_ORIGIN);
        else
            setVideoLayout(VIDEO_LAYOUT_ZOOM);
    }

    @Override
    public void setChannelSelector(Spinner spinner) {
        int size = mList.size();
        // The adapter shows mChannelNameList, so spinner positions line up with mList indexes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item, mChannelNameList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPopupBackgroundResource(R.color.media_controller);

        // select current item
        for (int i = 0; i < size; i++) {
            String item = mChannelNameList.get(i);

            // If no name matches, the spinner keeps its default selection.
            if (mItem.getName().equals(item)) {
                spinner.setSelection(i, false);
                break;
            }
        }

        // set listener
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
        spinner.setOnKeyListener(mSpinnerKeyListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Only the channel spinner switches streams.
        if (parent.getId() != R.id.channel_select)
            return;

        // position is an index into mList because the adapter shares its order. The name check
        // keeps a selection of the channel already playing from restarting it.
        Channel current = mList.get(position);
        if (!current.getName().equals(mItem.getName())) {
            mItem = mList.get(position);
            mController.HiddenEpg();
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.reset();
            initMediaPlayer();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (parent.getId() == R.id.channel_select) {
            mController.HiddenEpg();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both branches show the controls for 45 seconds; returning false lets the spinner still
        // handle the touch itself.
        if (v.getId() == R.id.channel_select
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            mController.show(45000);
        } else {
            mController.show(45000);
        }
        return false;
    }

    @Override
    public void loadTvGuide(Channel item) {
        // A null item shows the guide of the playing channel. Any other channel first has the
        // controller prepare its guide display.
        if (item == null) {
            mEpgChannel = mItem;
        } else {
        	mController.prepareDisplayEpg();
            mEpgChannel = item;
        }
        displayEpg(mEpgChannel);
    }

    @Override
    public Channel getEpgChannel() {
        // Returns the playing channel, which is not always the channel whose guide was last
        // loaded.
        return mItem;
    }

    private void displayEpg(Channel simple) {
        // A running guide task is cancelled, so a cancelled task never shows its results. The new
        // task reads mEpgChannel, which loadTvGuide sets before calling here.
        if (mLoadTvGuide != null
                && mLoadTvGuide.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadTvGuide.cancel(true);
        }
        mLoadTvGuide = new LoadTvGuide();
        mLoadTvGuide.execute();
    }

    @Override
    public boolean isMuted() {
        // Reports muted when the music stream volume is 0.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    @Override
    public void mute() {
        // Mutes the system-wide music stream; onPause unmutes it.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    @Override
    public void unmute() {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Fetches the guide on a background thread. Each entry goes through publishProgress to the UI
     * thread, where it is added to data, so data is touched only on the UI thread. onPostExecute
     * then shows the list or an empty guide.
     */
    class LoadTvGuide extends AsyncTask<Void, String, Void> {

        private List<Map<String, String>> data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, so entries from an earlier guide are never mixed in.
            data = new ArrayList<Map<String, String>>();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String name = values[0];
            String time = values[1];
            Map<String, String> item = new HashMap<String, String>();
            item.put("name", name);
            item.put("time", time);
            data.add(item);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No channel gives an empty guide in onPostExecute.
            if (mEpgChannel == null)
                return null;
            // The stored user name and password are sent with the schedule request for the
            // channel's static name.
            AKSecureStore akSecureStore = AKSecureStore
                    .getInstance(AKStreamPlayer.this);
            String username = akSecureStore.getUsername();
            String password = akSecureStore.getPassword();
            Schedule schedule = SSLTransporter.getInstance().getAllScheduleTV(
                    username, password, mEpgChannel.getStaticName());
            if (schedule != null && schedule.epgList != null) {
                int size = schedule.epgList.size();
                for (int i = 0; i < size; i++) {
                    Map<String, String> map = schedule.epgList.get(i);
                    // A missing key gives a null value, which is passed on unchanged.
                    String name = map.get("name");
                    String time = map.get("time");
                    publishProgress(name, time);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty result, whether from a failed request or a channel without entries, shows
            // the empty guide.
            if (!data.isEmpty())
                mController.showTvGuide(data);
            else
                mController.showTvGuideEmpty();
        }

    }

    @Override
    public void cancelTvGuide() {
        // Does nothing when no task is running.
        if (mLoadTvGuide != null
                && mLoadTvGuide.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadTvGuide.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both pending restart callbacks so the static handler no longer holds this
        // activity.
        mAppRestartHandler.removeCallbacks(mAppRestartRunnable);
        if (mDigitChannelHandler != null)
            mDigitChannelHandler.cancel(true);
        if (mMediaPlayer != null)
            mMediaPlayer.release();
    }

    private DisplayMetrics getDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // From API 17 the real metrics include the area of the system bars, which the surface
        // covers in immersive mode.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        return metrics;
    }

    private void setVideoLayout(int layout) {

        LayoutParams params = (LayoutParams) mSurfaceView.getLayoutParams();
        switch (layout) {
        case VIDEO_LAYOUT_ORIGIN:
            // will resize video to origin video size
            params.width = mVideoWidth;
            params.height = mVideoHeight;
            break;
        case VIDEO_LAYOUT_ZOOM:
            DisplayMetrics metrics = getDisplayMetrics();
            Log.d("VIDEO_LAYOUT", "width: " + metrics.widthPixels
                    + " height: " + metrics.heightPixels);
            // will call metrics to get video size to full screen layout
            params.width = metrics.widthPixels;
            params.height = metrics.heightPixels;
            break;
        default:
            Log.e("VIDEO_LAYOUT", "WRONG LAYOUT");
            break;
        }
        // Applies the changed size to the surface.
        mSurfaceView.setLayoutParams(params); // update changed size
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mMediaPlayer != null) {
                // Attaches the video output; errors are ignored, and playback may go on without a
                // picture.
                mMediaPlayer.setDisplay(holder);
            }
        } catch (Exception error) {
            // nothing to do
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // nothing to do
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // nothing to do
    }

    private OnKeyListener mSpinnerKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Center presses keep the controls up for 90 seconds while the channel list is used.
            // Returning false lets the spinner still open.
            boolean isKeyDown = event.getRepeatCount() == 0
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) { // enter key
                if (isKeyDown) {
                    // press on spinner item
                    mController.show(90000);
                }
            }
            return false;
        }
    };


    /**
     * Collects typed digits for 6 seconds, then switches to the channel with that 1-based number.
     * The lock guards the digit string between addDigit on the UI thread and the read on the
     * background thread.
     */
    public class DigitChannelHandler extends AsyncTask<Void, Void, Integer>{
        private String mChannelIndex = "";
        private Object mChannelIndexLock = new Object();
        public DigitChannelHandler() {
        }
        
        public void addDigit(String digit) {
            synchronized (mChannelIndexLock) {
                mChannelIndex += digit;
            }
        }
        
        public String getmChannelIndex() {
            // Read on the UI thread right after addDigit, only to show the digits typed so far.
            return mChannelIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View v = mController.getView().findViewById(R.id.channel_id);
            // Shows the channel number box with the controls for 6 seconds, the same as the wait
            // below.
            if(v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
                mController.show(6000);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Returned if parsing fails. It is always larger than the list size, so switchChannel
            // rejects it.
            int i = Integer.MAX_VALUE;
            try {
                Thread.sleep(6000); // 6 seconds
                synchronized (mChannelIndexLock) {
                    // An empty or too long string, such as "99999999999", throws and leaves
                    // MAX_VALUE. "0" parses to 0, which switchChannel rejects.
                    i = Integer.valueOf(mChannelIndex);
                    mChannelIndex = "";
                }
            } catch (Exception e) {
                // do nothing
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer index) {
            super.onPostExecute(index);
            switchChannel(index);
        }
    }
    
    private void switchChannel(int index) {
        // Accepts 1 through the list size, and only when it is not the channel already playing.
        // For example, with 10 channels an index of 3 plays mList.get(2).
        if (mList.size() >= index && index > 0 && mList.indexOf(mItem) != (index - 1)) {
            mItem = mList.get(index - 1);
            Spinner spinner = mController.getChannelSelect();
            if (spinner != null) {
                setChannelSelector(spinner);
                spinner.requestFocus();
            }
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.reset();
            initMediaPlayer();
        }
        ((TextView)mController.getView().findViewById(R.id.text_channel_id)).setText("");
        mController.getView().findViewById(R.id.channel_id).setVisibility(View.GONE);
    }

    private Runnable mAppRestartRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the activity when the restart time set in onCreate is reached.
            AKStreamPlayer.this.finish();
        }
    };
}
