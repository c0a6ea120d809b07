/*
 * A one-section FilterableAdapter with the list row layout, filtering videos by title.
 */
package ak.tvviet12.content;

import ak.tvviet12.R;

import android.content.Context;

import java.util.List;

/**
 * List of videos: title and picture.
 */
public class VideosAdapter extends FilterableAdapter<Video> {

    /**
     * Accepts any List, not only an ArrayList; the adapter reads it and never changes it.
     */
    public VideosAdapter(Context context, List<Video> videos) {
        super(context, R.layout.list_item, videos);
    }

    @Override
    String getText(Video item) {
        return item.getTitle();
    }

    @Override
    String getPicture(Video item) {
        return item.getPictureUrl();
    }
}
