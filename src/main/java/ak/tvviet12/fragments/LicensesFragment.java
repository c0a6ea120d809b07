/*
 * Builds a scrollable text view in code and fills it with the whole of the raw licences resource.
 * The subtitle is set again on each resume, because the activity's action bar is shared with other
 * screens.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.R;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the licences of the libraries the app ships with, read from R.raw.licenses. Settings
 * opens it on the back stack.
 */
public class LicensesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		// A padding of 16 density-independent pixels: with a density of 2.0 this is 32 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		InputStream stream = getResources().openRawResource(R.raw.licenses);
		// The "\A" delimiter makes the whole stream one token, and the try block closes the
		// scanner and with it the stream.
		try (Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
			// An empty resource has no token, so the text becomes "".
			text.setText(scanner.hasNext() ? scanner.next() : "");
		}
		ScrollView view = new ScrollView(getActivity());
		view.addView(text);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar can be absent, depending on the activity's theme.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(R.string.licenses);
		}
	}
}
