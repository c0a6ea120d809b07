/*
 * Reuses the channel grid, with its free and paid sections, to show groups, and changes only where
 * each picture comes from.
 */
package ak.tvviet12.content;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Grid of channel groups (Category rows); a group without a logo of its own shows its first
 * channel's.
 */
public class CategoriesAdapter extends ChannelsAdapter {

    public CategoriesAdapter(Context context, Channel.Type type, ArrayList<Channel> free, ArrayList<Channel> paid) {
        super(context, type, free, paid);
    }

    @Override
    String getPicture(Channel item) {
        // The cast works only if every row is a Category. For example, a group with an empty logo
        // and channels [A, B] shows A's logo, while a group with no channels keeps its own empty
        // logo.
        ArrayList<Channel> channels = ((Category) item).getmChannelList();
        if (TextUtils.isEmpty(item.getLogo()) && channels != null && !channels.isEmpty()) {
            return channels.get(0).getLogo();
        }
        return item.getLogo();
    }
}
