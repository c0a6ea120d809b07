/*
 * Checks what follows a channel click on the TV online grid: which Intent AKActivity starts and
 * how AKStreamPlayer drives its media player, keys, wifi lock and guide. It also checks that a
 * recording opens AKVideoPlayer. setUp logs in and waits for the eight channels. play clicks a
 * channel, registers every listed link with ShadowMediaPlayer and builds the player from the
 * started Intent. Reflection reads the player's private fields so their state can be checked. The
 * expected data source is always the channel link with the device and server parameters appended.
 */
package ak.tvviet12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.tvviet12.content.Channel;
import ak.tvviet12.dialogs.ChannelDialogFragment;
import ak.tvviet12.fragments.TvOnDemand_ChannelFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.players.AKPlayer;
import ak.tvviet12.players.AKStreamPlayer;
import ak.tvviet12.players.AKVideoPlayer;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.task.Transporter;
import ak.tvviet12.utils.AKShareStore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Live playback from the TV online grid, the stream player's keys and guide, and recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AKActivity activity;
    private TvOnlineFragment tv;
    /**
     * Controller of the player built by the latest play call. Tests pause, resume or destroy it,
     * and each play replaces it.
     */
    private ActivityController<AKStreamPlayer> playing;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.login(RuntimeEnvironment.getApplication());
        activity = TestApp.start();
        tv = (TvOnlineFragment) TestApp.content(activity);
        // channels counts the unwrapped adapter, so headers in the sticky grid do not add to the
        // eight.
        TestApp.waitFor(() -> channels().getCount() == 8);
    }

    @Test
    public void freeChannelPlaysItsLinkWithDeviceAndServer() throws Exception {
        AKStreamPlayer player = play("News One");
        Channel item = player.getIntent().getParcelableExtra(AKStreamPlayer.ITEM);
        assertEquals("News One", item.getStaticName());
        // The link gains d=phone, dName=android and the streaming server in this order, so any
        // other order or encoding fails the match.
        assertEquals(DataSource.toDataSource(TestApp.server().getUrl()
                + "/live/news1.m3u8?q=hd&d=phone&dName=android&server=" + Transporter.STREAMING_SERVER),
                source(player));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());

        Button pause = player.findViewById(R.id.pause);
        pause.performClick(); // a live stream stops, and resumes from its link
        // Pausing a live stream takes the player back to IDLE rather than PAUSED, and the label
        // switches to resume.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer(player)).getState());
        assertEquals(player.getString(R.string.player_resume), pause.getText().toString());
        pause.performClick();
        // Idling lets the player prepare the link again and reach STARTED.
        TestApp.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
        assertEquals(player.getString(R.string.player_pause), pause.getText().toString());
    }

    @Test
    public void dpadWrapsRoundAndTypedDigitsPickChannelAfterTheirWindow() throws Exception {
        AKStreamPlayer player = play("News One");
        List<Channel> list = player.getIntent().getParcelableArrayListExtra(AKStreamPlayer.LIST);
        Spinner spinner = player.findViewById(R.id.channel_select);
        int first = indexOf(list, "News One");
        int last = list.size() - 1;
        assertEquals("Travel World", list.get(last).getStaticName()); // the one without a link
        // walk down to the first entry, then once more: the last one is chosen, but has no stream
        for (int i = first; i >= 0; i--) {
            key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(last, spinner.getSelectedItemPosition());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer(player)).getState());
        // Up from the last entry wraps to index 0, which plays that entry's url.
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(url(list.get(0)), source(player));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());

        // "0" then the number of the entry before the last: channel n is list entry n - 1
        key(player, KeyEvent.KEYCODE_0);
        // The keycodes run KEYCODE_0 to KEYCODE_9 in order, so this types the digit last while
        // last is at most 9. With last at 7, the box shows 07 and channel 7 selects entry 6.
        key(player, KeyEvent.KEYCODE_0 + last);
        View box = player.findViewById(R.id.channel_id);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("0" + last, ((TextView) player.findViewById(R.id.text_channel_id)).getText().toString());
        assertEquals(0, spinner.getSelectedItemPosition()); // nothing before the window ends
        // Only when the box hides does the typed number change the selection and the source.
        TestApp.waitFor(() -> box.getVisibility() == View.GONE);
        assertEquals(last - 1, spinner.getSelectedItemPosition());
        assertEquals(url(list.get(last - 1)), source(player));
    }

    @Test
    public void muteKeyTogglesOnItsPressOnly() {
        AKStreamPlayer player = play("News One");
        AudioManager audio = player.getSystemService(AudioManager.class);
        // The key-up alone leaves the stream unmuted. The down that key sends is what mutes it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        key(player, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void leavingStopsStreamAndWifiLockAndComingBackPlaysAgain() throws Exception {
        AKStreamPlayer player = play("News One");
        // The lock is read by its private name mWifiLock.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(player, "mWifiLock");
        assertTrue(lock.isHeld());
        // Pausing the activity releases the lock and stops the stream. Resuming and then idling
        // takes both back.
        playing.pause();
        assertFalse(lock.isHeld());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer(player)).getState());
        playing.resume();
        TestApp.idle();
        assertTrue(lock.isHeld());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
    }

    @Test
    public void numberTypedBeforeLeavingSwitchesNothingAfterwards() throws Exception {
        AKStreamPlayer player = play("News One");
        key(player, KeyEvent.KEYCODE_2);
        // The pending digit task is fetched before teardown. That it finishes after destroy while
        // the media player stays in END shows the late number started nothing.
        AsyncTask<?, ?, ?> digits = (AsyncTask<?, ?, ?>) field(player, "mDigitChannelHandler");
        playing.pause().stop().destroy();
        TestApp.waitFor(() -> digits.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer(player)).getState());
    }

    @Test
    public void guideShowsServerProgrammesOrEmptyNote() throws Exception {
        AKStreamPlayer player = play("News One");
        player.findViewById(R.id.tv_guide).performClick();
        ListView guide = player.findViewById(R.id.epg_list);
        TestApp.waitFor(() -> guide.getAdapter() != null);
        // The expected guide comes straight from SSLTransporter with the demo credentials, so it
        // is compared with the server's data rather than fixed values.
        List<Map<String, String>> expected = SSLTransporter.getInstance()
                .getAllScheduleTV("demo", "demo", "News One").epgList;
        // At least two entries are needed so that index 1 is a real comparison.
        assertTrue(expected.size() > 1);
        assertEquals(expected.size(), guide.getAdapter().getCount());
        assertEquals(expected.get(1), guide.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, player.findViewById(R.id.epg_panel).getVisibility());

        // City News has no programmes, so the guide shows the empty note and never gets an
        // adapter.
        player = play("City News");
        player.findViewById(R.id.tv_guide).performClick();
        TextView note = player.findViewById(R.id.epg_note);
        String empty = player.getString(R.string.player_tv_guide_empty);
        TestApp.waitFor(() -> empty.equals(note.getText().toString()));
        ListView none = player.findViewById(R.id.epg_list);
        assertNull(none.getAdapter());
    }

    @Test
    public void outsidePlayerSettingOffersChooserOrNotFound() {
        AKShareStore.getInstance(activity).saveString("livePlayer", "2");
        click("Sport Plus");
        // With livePlayer saved as 2 and no app able to view the link, the click shows not_found
        // and starts nothing.
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String link = TestApp.server().getUrl() + "/live/sport.m3u8?q=hd";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/*");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "some.video.app";
        app.activityInfo.name = "some.video.app.Play";
        // Registering a handler for exactly this ACTION_VIEW Intent, link and video type lets the
        // second click start a chooser. The link offered inside it has no device parameters.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app);
        click("Sport Plus");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(link), offered.getData());
    }

    @Test
    public void channelWithoutLinkOpensDialogAndLateClickShowsRestartNote() {
        click("Travel World");
        TestApp.idle();
        ChannelDialogFragment dialog = (ChannelDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("Channel");
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.player_no_stream, "Travel World"),
                message.getText().toString());
        dialog.dismiss();

        // Moves the recorded start time 82800000 − 120000 = 82680000 ms into the past. The next
        // click then shows restart_note instead of starting the player.
        AKApplication.mAppStartingTime = System.currentTimeMillis() - 82800000L + 120000L;
        click("News One");
        assertEquals(activity.getString(R.string.restart_note), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mp4RecordingOpensVideoPlayer() {
        // A bare Channel named News One is handed to the recordings screen directly, bypassing the
        // on demand grid.
        Channel channel = new Channel(Channel.Type.TV_ONLINE);
        channel.setName("News One");
        activity.switchContent(new TvOnDemand_ChannelFragment(channel));
        TestApp.idle();
        ListView list = TestApp.content(activity).getView().findViewById(android.R.id.list);
        TestApp.waitFor(() -> list.getAdapter().getCount() > 0);
        // The first recording's link ends in .mp4, so the click starts AKVideoPlayer with the link
        // in the url extra.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AKVideoPlayer.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.endsWith(".mp4"));
        AKVideoPlayer player = Robolectric.buildActivity(AKVideoPlayer.class, intent).setup().get();
        // The VideoView is the first child of the first child of android.R.id.content, and its
        // shadow holds the URI that was set.
        ViewGroup frame = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf((VideoView) frame.getChildAt(0)).getVideoURIString());
    }

    /**
     * Unwraps the sticky-header wrapper to reach the adapter holding only channels, where each
     * position is a Channel.
     */
    private ListAdapter channels() {
        StickyGridHeadersGridView grid = tv.getView().findViewById(R.id.grid_view);
        return ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    /**
     * Matches by static name and calls the fragment's onItemClick directly with null views and the
     * position as id. No idle follows.
     */
    private void click(String name) {
        for (int i = 0; i < channels().getCount(); i++) {
            if (name.equals(((Channel) channels().getItem(i)).getStaticName())) {
                tv.onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Clicks the channel and starts the player it asks for, every link known as a decoder would. */
    private AKStreamPlayer play(String name) {
        click(name);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AKStreamPlayer.class.getName(), intent.getComponent().getClassName());
        ArrayList<Channel> list = intent.getParcelableArrayListExtra(AKStreamPlayer.LIST);
        // Each listed link gets a 60000 ms MediaInfo, so ShadowMediaPlayer can prepare whichever
        // channel the player switches to.
        for (Channel channel : list) {
            ShadowMediaPlayer.addMediaInfo(url(channel),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        playing = Robolectric.buildActivity(AKStreamPlayer.class, intent).setup();
        TestApp.idle();
        return playing.get();
    }

    /**
     * Builds the source the player is expected to use. The leading & assumes the link already
     * carries a query.
     */
    private static DataSource url(Channel channel) {
        return DataSource.toDataSource(channel.getLink() + "&d=phone&dName=android&server="
                + Transporter.STREAMING_SERVER);
    }

    /**
     * Returns -1 when the name is absent. The dpad loop then sends no presses.
     */
    private static int indexOf(List<Channel> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getStaticName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * mMediaPlayer is declared on AKPlayer, a superclass of both players, so it is looked up
     * there.
     */
    private static MediaPlayer mediaPlayer(Activity player) throws Exception {
        Field field = AKPlayer.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /**
     * getDeclaredField finds only fields declared on AKStreamPlayer itself, not inherited ones.
     */
    private static Object field(AKStreamPlayer player, String name) throws Exception {
        Field field = AKStreamPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    private static DataSource source(Activity player) throws Exception {
        return shadowOf(mediaPlayer(player)).getDataSource();
    }

    /**
     * Sends only the down event, then idles. No matching up is sent, which the mute test relies
     * on.
     */
    private static void key(Activity player, int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        TestApp.idle();
    }
}
