/*
 * Builds an informational alert from a channel passed in the fragment arguments, so the channel is
 * still there when the fragment is recreated. Only the channel goes into the bundle.
 * onCreateDialog reads it back and offers a single OK button that just dismisses the dialog.
 */
package ak.tvviet12.dialogs;

import ak.tvviet12.R;
import ak.tvviet12.content.Channel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Shown for a free channel without a link: names the channel and says it has no stream.
 */
public class ChannelDialogFragment extends DialogFragment {

    /**
     * Bundle key for the channel.
     */
    private static final String ITEM = "item";

    /**
     * @param channel the channel that was clicked
     * @param channels the list it was picked from; a channel without a link needs none of it
     */
    public static ChannelDialogFragment newInstance(Channel channel, ArrayList<Channel> channels) {
        ChannelDialogFragment fragment = new ChannelDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ITEM, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // newInstance always puts a channel under ITEM; a fragment built any other way has no
        // arguments and fails here.
        Channel channel = getArguments().getParcelable(ITEM);
        String name = channel.getName();
        return new AlertDialog.Builder(getActivity())
                .setTitle(name)
                .setMessage(getString(R.string.player_no_stream, name))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
