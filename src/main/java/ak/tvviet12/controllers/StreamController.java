/*
 * The player creates the controller, then calls setMediaPlayer and setAnchorView, and after that
 * the show, hide and guide methods. Most methods use mPlayer and the views without null checks, so
 * both setup calls must come first. Every show() refreshes the three button labels from the player
 * and re-arms a single fade-out on the main-thread handler. hide() cancels the fade-out and also
 * asks the player to hide. The guide panel moves through states that the player drives:
 * prepareDisplayEpg (loading), then showTvGuide or showTvGuideEmpty, and HiddenEpg.
 */
package ak.tvviet12.controllers;

import ak.tvviet12.R;
import ak.tvviet12.content.Channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Panel of playback controls laid over the player's anchor view: pause and resume, mute, full
 * screen, the TV guide, the channel spinner and the box of typed channel digits. It hides itself
 * after a time-out and hands the work to its {@link MediaPlayerControl}.
 */
public class StreamController implements View.OnClickListener {

    /**
     * Milliseconds the controls stay up after a plain show().
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    public interface MediaPlayerControl {
        void start();
        void pause();
        boolean isPlaying();
        boolean canPause();
        boolean isFullScreen();
        void toggleFullScreen();
        void setChannelSelector(Spinner spinner);
        void loadTvGuide(Channel item);
        Channel getEpgChannel();
        void cancelTvGuide();
        boolean isMuted();
        void mute();
        void unmute();
        /** Hides the system bars along with the controller. */
        void hide();
    }

    private Context mContext;
    private MediaPlayerControl mPlayer;
    private View mRoot;
    private Button mPauseButton;
    private Button mMuteButton;
    private Button mFullScreenButton;
    private Spinner mChannelSelect;
    private View mEpgPanel;
    private TextView mEpgTitle;
    private TextView mEpgNote;
    private ListView mEpgList;
    private boolean mShowing;
    /**
     * Main-looper handler, so the fade-out and the label refresh always run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A single instance, so removeCallbacks can cancel a pending fade-out before a new one is
     * posted.
     */
    private Runnable mFadeOut = new Runnable() {

        @Override
        public void run() {
            hide();
        }
    };

    private Runnable mUpdateButtons = new Runnable() {

        @Override
        public void run() {
            updatePausePlay();
            updateMute();
            updateFullScreen();
        }
    };

    public StreamController(Context context) {
        mContext = context;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    /**
     * Lays the controls over the anchor, hidden until the first show(), and lets the player fill
     * the channel spinner.
     */
    public void setAnchorView(ViewGroup anchor) {
        // Inflated against the anchor to get its layout params, then added by hand as the anchor's
        // last child.
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.stream_controller, anchor, false);
        anchor.addView(mRoot);
        mPauseButton = (Button) mRoot.findViewById(R.id.pause);
        mMuteButton = (Button) mRoot.findViewById(R.id.mute);
        mFullScreenButton = (Button) mRoot.findViewById(R.id.full_screen);
        mChannelSelect = (Spinner) mRoot.findViewById(R.id.channel_select);
        mEpgPanel = mRoot.findViewById(R.id.epg_panel);
        mEpgTitle = (TextView) mRoot.findViewById(R.id.epg_title);
        mEpgNote = (TextView) mRoot.findViewById(R.id.epg_note);
        mEpgList = (ListView) mRoot.findViewById(R.id.epg_list);
        mPauseButton.setOnClickListener(this);
        mMuteButton.setOnClickListener(this);
        mFullScreenButton.setOnClickListener(this);
        mRoot.findViewById(R.id.tv_guide).setOnClickListener(this);
        mRoot.setVisibility(View.GONE);
        mShowing = false;
        // If setMediaPlayer comes after this call, the spinner isn't handed over here; it stays
        // reachable through getChannelSelect.
        if (mPlayer != null) {
            mPlayer.setChannelSelector(mChannelSelect);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click except opening the guide ends in show(), which restarts the 3-second
        // fade-out.
        switch (v.getId()) {
        case R.id.pause:
            doPauseResume();
            break;
        case R.id.mute:
            doMuteUnmute();
            break;
        case R.id.full_screen:
            mPlayer.toggleFullScreen();
            updateFullScreen();
            break;
        case R.id.tv_guide:
            // The guide button toggles: with the panel visible it cancels the load and hides the
            // panel; otherwise it asks the player to load the guide channel's guide.
            if (mEpgPanel.getVisibility() == View.VISIBLE) {
                mPlayer.cancelTvGuide();
                HiddenEpg();
            } else {
                mPlayer.loadTvGuide(mPlayer.getEpgChannel());
                show(45000); // time to read the guide
                // Returns early so the show() below doesn't cut the 45-second timeout back to 3
                // seconds.
                return;
            }
            break;
        }
        show();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls and hides them after the given milliseconds; 0 keeps them up.
     */
    public void show(int timeout) {
        // Before setAnchorView there are no views to show.
        if (mRoot == null)
            return;
        mRoot.setVisibility(View.VISIBLE);
        mShowing = true;
        // Labels are set at once, so the panel never appears with stale text.
        mUpdateButtons.run();
        // the player may start or stop right after showing the controls (as in onPrepared)
        mHandler.post(mUpdateButtons);
        // Drops any earlier fade-out so only the newest timeout counts; show(45000) followed by
        // show() leaves 3 seconds.
        mHandler.removeCallbacks(mFadeOut);
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        // Cancelled first so a pending fade-out doesn't call hide() again later.
        mHandler.removeCallbacks(mFadeOut);
        if (mRoot != null) {
            mRoot.setVisibility(View.GONE);
        }
        mShowing = false;
        // The player's hide() is called even if the panel was already hidden.
        if (mPlayer != null) {
            mPlayer.hide();
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** The pause and full-screen buttons work only while a stream is ready. */
    public void setEnabled(boolean enabled) {
        // canPause() is asked only when enabling; disabling always greys out both buttons.
        mPauseButton.setEnabled(enabled && mPlayer.canPause());
        mFullScreenButton.setEnabled(enabled);
    }

    public View getView() {
        return mRoot;
    }

    public Spinner getChannelSelect() {
        return mChannelSelect;
    }

    public void doPauseResume() {
        // Toggles by the player's own state, not by the button label.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    public void updatePausePlay() {
        mPauseButton.setText(mPlayer.isPlaying() ? R.string.player_pause : R.string.player_resume);
    }

    public void doMuteUnmute() {
        if (mPlayer.isMuted()) {
            mPlayer.unmute();
        } else {
            mPlayer.mute();
        }
        updateMute();
    }

    private void updateMute() {
        mMuteButton.setText(mPlayer.isMuted() ? R.string.player_unmute : R.string.player_mute);
    }

    private void updateFullScreen() {
        mFullScreenButton.setText(mPlayer.isFullScreen() ? R.string.player_original_size
                : R.string.player_full_screen);
    }

    /** Opens the guide panel for the guide channel, saying it is loading. */
    public void prepareDisplayEpg() {
        Channel channel = mPlayer.getEpgChannel();
        // With no guide channel the title is empty, but the panel still opens with the loading
        // note.
        mEpgTitle.setText(channel == null ? "" : channel.getName());
        // Clearing the adapter drops the previous rows while the new guide loads.
        mEpgList.setAdapter(null);
        mEpgNote.setText(R.string.loading);
        mEpgNote.setVisibility(View.VISIBLE);
        mEpgPanel.setVisibility(View.VISIBLE);
    }

    /** Lists the programmes, each a map with "time" and "name". */
    public void showTvGuide(List<Map<String, String>> data) {
        // "time" goes to text1 and "name" to text2; a map without one of these keys leaves that
        // line empty.
        mEpgList.setAdapter(new SimpleAdapter(mContext, data, android.R.layout.simple_list_item_2,
                new String[] { "time", "name" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
        // The loading or empty note is hidden once there are rows to show.
        mEpgNote.setVisibility(View.GONE);
        mEpgPanel.setVisibility(View.VISIBLE);
    }

    public void showTvGuideEmpty() {
        mEpgList.setAdapter(null);
        mEpgNote.setText(R.string.player_tv_guide_empty);
        mEpgNote.setVisibility(View.VISIBLE);
        mEpgPanel.setVisibility(View.VISIBLE);
    }

    public void HiddenEpg() {
        // Only hides the panel; any load in progress and the list are left, unlike in ResetEPGNow.
        mEpgPanel.setVisibility(View.GONE);
    }

    /** Drops the guide of the channel that played before, and any load of it. */
    public void ResetEPGNow() {
        mPlayer.cancelTvGuide();
        mEpgList.setAdapter(null);
        // The panel's visibility is left as it was; only its content is cleared.
        mEpgTitle.setText("");
    }
}
