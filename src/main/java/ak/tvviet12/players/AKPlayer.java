/*
 * Activity base for the players, sharing one protected MediaPlayer field with subclasses.
 */
package ak.tvviet12.players;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Base of the players' activities: holds the MediaPlayer that the player drives.
 */
public class AKPlayer extends Activity {

    protected MediaPlayer mMediaPlayer;
}
