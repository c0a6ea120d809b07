/*
 * Keeps one shown list per source and rebuilds all of them from the sources in refilter().
 * getCount and getItem treat the shown lists as one run of rows in source order. The Filter only
 * normalises the text, off the UI thread; the matching itself happens in publishResults through
 * notifyDataSetChanged. Subclasses supply each item's text and picture, and the row layout must
 * contain text1 and icon views.
 */
package ak.tvviet12.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows over one or more of a fragment's own lists (the sections), shown one after the other. The
 * filter keeps the items whose text holds the typed text, ignoring case; the fragment's lists are
 * never changed, and notifyDataSetChanged re-reads them under the current text. A row shows the
 * text in android.R.id.text1 and the picture, through Universal Image Loader, in android.R.id.icon.
 */
abstract class FilterableAdapter<T> extends BaseAdapter implements Filterable {

    protected final Context mContext;
    private final int mLayout;
    /**
     * The fragment's own lists, held by reference so changes to them appear on the next refilter.
     */
    private final List<? extends T>[] mSources;
    /**
     * Parallel to mSources: mShown.get(i) holds the items of mSources[i] that match the current
     * text.
     */
    private final List<List<T>> mShown = new ArrayList<List<T>>();
    /**
     * Already trimmed and lower-cased by the filter; an empty value shows every item.
     */
    private String mText = "";

    @SafeVarargs
    FilterableAdapter(Context context, int layout, List<? extends T>... sources) {
        mContext = context;
        mLayout = layout;
        mSources = sources;
        for (int i = 0; i < sources.length; i++) {
            // One shown list per source, created once; refilter clears and refills them in place.
            mShown.add(new ArrayList<T>());
        }
        refilter();
    }

    abstract String getText(T item);

    abstract String getPicture(T item);

    int getSectionCount(int section) {
        return mShown.get(section).size();
    }

    private void refilter() {
        for (int i = 0; i < mSources.length; i++) {
            List<T> shown = mShown.get(i);
            shown.clear();
            for (T item : mSources[i]) {
                String text = getText(item);
                // An item with null text is hidden while a filter text is set, but shown when the
                // filter is empty. Both sides are lower-cased with Locale.ROOT, so typing "VTV"
                // matches an item named "vtv news".
                if (mText.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(mText))) {
                    shown.add(item);
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt before observers are told, so the list view reads counts that match
        // the sources.
        refilter();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (List<T> shown : mShown) {
            count += shown.size();
        }
        return count;
    }

    @Override
    public T getItem(int position) {
        // Walks the sections, subtracting each one's size. For example, with sizes [2, 3],
        // position 3 skips 2 rows, becomes position 1 in section 1, and returns that section's
        // second item.
        for (List<T> shown : mShown) {
            if (position < shown.size()) {
                return shown.get(position);
            }
            position -= shown.size();
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an item's id changes when filtering moves its row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        }
        T item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getText(item));
        // Called for every row, recycled or not, so the icon is bound to this row's item.
        ImageLoader.getInstance().displayImage(getPicture(item), (ImageView) view.findViewById(android.R.id.icon));
        return view;
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call; the normalised text reaches the adapter only through
        // publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Runs on a worker thread, so it only normalises the text: null becomes empty, and
                // "  VTV " becomes "vtv".
                results.values = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The lists are read here, on the UI thread that fills them.
                mText = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
