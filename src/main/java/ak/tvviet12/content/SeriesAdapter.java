/*
 * A one-section FilterableAdapter over a single list of series, filtered by title.
 */
package ak.tvviet12.content;

import ak.tvviet12.R;

import android.content.Context;

import java.util.ArrayList;

/**
 * Grid of series (or film categories): title and picture.
 */
public class SeriesAdapter extends FilterableAdapter<Series> {

    /**
     * The list stays the caller's; call notifyDataSetChanged after changing it so the grid reads
     * it again.
     */
    public SeriesAdapter(Context context, ArrayList<Series> series) {
        super(context, R.layout.grid_item, series);
    }

    @Override
    String getText(Series item) {
        return item.getTitle();
    }

    @Override
    String getPicture(Series item) {
        return item.getPictureUrl();
    }
}
