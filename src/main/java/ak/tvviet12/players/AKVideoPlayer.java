/*
 * Player activity that plays the "url" intent extra full screen in a VideoView. The view tree is
 * built in code, without a layout file. Music players are asked to pause before playback starts.
 */
package ak.tvviet12.players;

import ak.tvviet12.utils.Utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "url" extra (a recording, film or episode) with the platform's playback
 * controls.
 */
public class AKVideoPlayer extends AKPlayer {

    /**
     * Callers put the video address under this extra key.
     */
    public static final String URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(URL);
        // A missing or empty extra closes the activity before any view is built.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        FrameLayout layout = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        // Fills the frame and is centred, so the video keeps its place when its size differs from
        // the screen's.
        layout.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setContentView(layout);

        MediaController controller = new MediaController(this);
        // Anchored to the video view, so the controls show over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Sent before start, so music players stop and audio focus is taken before the video
        // begins.
        Utils.sendPauseCommand(this);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
