/*
 * Adds a channel list to Channel; the list starts empty, so a reader sees null only if
 * setmChannelList is passed null.
 */
package ak.tvviet12.content;

import java.util.ArrayList;

/**
 * A channel group: shown as a Channel in the group grid, it holds the group's channels.
 */
public class Category extends Channel {

	private ArrayList<Channel> mChannelList = new ArrayList<Channel>();

	public ArrayList<Channel> getmChannelList() {
		return mChannelList;
	}

	public void setmChannelList(ArrayList<Channel> mChannelList) {
		this.mChannelList = mChannelList;
	}
}
