/*
 * Edits favourites on the channel list held by AKActivity, changing the Channel objects in place,
 * so every screen holding the same list sees the new flags. Each time the dialog opens, the
 * working copy is reset from the saved flag. Checks change only the working copy, and OK copies it
 * back and writes the id list to the secure store. With no channels the dialog shows a message and
 * only Cancel.
 */
package ak.tvviet12.dialogs;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.content.Channel;
import ak.tvviet12.utils.AKSecureStore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lists the free channels that TV online handed to AKActivity, each with a check. Checks are
 * kept in mFavouriteChannelTemp while editing; OK saves the checked ids comma-separated as the
 * favourites, Cancel leaves them as they were.
 */
public class FavouriteChannelsDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.favourite_channels_manager);
		builder.setNegativeButton(R.string.cancel, null);
		// The host must be an AKActivity for this cast; the list is the one set through
		// setmChannels, not a copy.
		final ArrayList<Channel> channels = ((AKActivity) getActivity()).getmChannels();
		if (channels == null || channels.isEmpty()) {
			// TV online has not loaded any channel yet.
			builder.setMessage(R.string.settings_no_channels);
			return builder.create();
		}
		String[] names = new String[channels.size()];
		// Parallel to names: index i stands for channels.get(i), which the click listener relies
		// on through which.
		boolean[] checked = new boolean[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			// Editing starts from the saved choice, so edits that were cancelled are gone.
			channel.setmFavouriteChannelTemp(channel.getmFavouriteChannel());
			names[i] = channel.getName();
			checked[i] = channel.getmFavouriteChannel() == 1;
		}
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which is the row index, the same index as in names and channels.
				channels.get(which).setmFavouriteChannelTemp(isChecked ? 1 : 0);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder ids = new StringBuilder();
				for (Channel channel : channels) {
					// Channels the user never touched keep their saved value, because Temp was
					// reset from it when the dialog opened.
					channel.setmFavouriteChannel(channel.getmFavouriteChannelTemp());
					if (channel.getmFavouriteChannel() == 1) {
						// Checked ids 5 and 12 give "5,12"; with none checked an empty string is
						// saved.
						ids.append(ids.length() > 0 ? "," : "").append(channel.getId());
					}
				}
				AKSecureStore.getInstance(getActivity()).setFavouriteChannels(ids.toString());
			}
		});
		return builder.create();
	}
}
