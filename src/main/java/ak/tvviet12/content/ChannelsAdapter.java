/*
 * Section 0 is the free list and section 1 the paid list, as they are passed to FilterableAdapter.
 * Headers are counted only over sections that have rows, so section() maps a header index to a
 * section index.
 */
package ak.tvviet12.content;

import ak.tvviet12.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;

/**
 * Channel grid for StickyGridHeadersGridView: the free channels, then the paid ones, each section
 * under its header; a section with no shown channel has no header.
 */
public class ChannelsAdapter extends FilterableAdapter<Channel> implements StickyGridHeadersBaseAdapter {

    public ChannelsAdapter(Context context, Channel.Type type, ArrayList<Channel> free, ArrayList<Channel> paid) {
        super(context, R.layout.grid_item, free, paid);
    }

    @Override
    String getText(Channel item) {
        return item.getName();
    }

    @Override
    String getPicture(Channel item) {
        return item.getLogo();
    }

    @Override
    public int getNumHeaders() {
        // For example, free filtered down to 0 rows and paid with 3 rows gives 1 header.
        return (getSectionCount(0) > 0 ? 1 : 0) + (getSectionCount(1) > 0 ? 1 : 0);
    }

    @Override
    public int getCountForHeader(int header) {
        return getSectionCount(section(header));
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // Reuses a recycled header view; otherwise inflates grid_header, whose root must be a
        // TextView for the cast to work.
        if (view == null) {
            view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.grid_header, parent, false);
        }
        view.setText(section(header) == 0 ? R.string.free_channels : R.string.paid_channels);
        return view;
    }

    private int section(int header) {
        // When the free section is empty, header 0 is the paid section; otherwise header 0 is free
        // and header 1 is paid. For example, free 0 and paid 5: header 0 maps to section 1, with 5
        // rows.
        return header == 0 && getSectionCount(0) > 0 ? 0 : 1;
    }
}
