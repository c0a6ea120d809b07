/*
 * Shows the support text in a scrollable view, with mail and web addresses made tappable. On each
 * resume it sets the shared action bar's icon and subtitle for this screen.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.R;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The support screen of the side menu: how to reach the support team.
 */
public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // 16 density-independent pixels converted to pixels, as in the licences screen.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.support_text);
        // Applied after setText, because Linkify works on the text the view already holds.
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        ScrollView view = new ScrollView(getActivity());
        view.addView(text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar may be absent, in which case icon and subtitle are left alone.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_action_google_play);
            actionBar.setSubtitle(R.string.support);
        }
    }
}
