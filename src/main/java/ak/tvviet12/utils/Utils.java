/*
 * Static helpers for checking the network, showing the no-connection toast and silencing other
 * audio before playback. Both audio helpers send the music command broadcast with a "command"
 * extra.
 */
package ak.tvviet12.utils;

import ak.tvviet12.R;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {

    /** The command broadcast that music players listen to. */
    private static final String MUSIC_COMMAND = "com.android.music.musicservicecommand";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that isn't connected yet also counts as no network.
        return info != null && info.isConnected();
    }

    public static void noInternetConnection(Context context) {
        Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by our own player before a stream starts: asks music players to pause and takes the
     * audio focus, so players that honour focus stop too.
     */
    public static void sendPauseCommand(Context context) {
        sendMusicCommand(context, "pause");
        // Audio focus is asked for on top of the broadcast, for players that ignore the broadcast.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // No focus listener is given, so this code isn't told when another app takes the focus
            // back.
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Called before a channel opens, in our player or an outside one: asks music players to stop.
     */
    public static void stopRadioService(Context context) {
        // A null context is skipped here; sendPauseCommand has no such check.
        if (context != null) {
            sendMusicCommand(context, "stop");
        }
    }

    private static void sendMusicCommand(Context context, String command) {
        Intent intent = new Intent(MUSIC_COMMAND);
        intent.putExtra("command", command);
        // Sent as a plain broadcast, so any receiver of this action gets it and the sender gets no
        // answer.
        context.sendBroadcast(intent);
    }
}
