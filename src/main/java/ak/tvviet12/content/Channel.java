/*
 * Holds a channel's fields, with getters, setters and Parcelable support. The parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so the two must always change
 * together. Favourite state is an int flag, where 1 means favourite. It has a Temp copy that the
 * favourites dialog edits before saving.
 */
package ak.tvviet12.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live channel of the streaming server. The player gets it, and its list, as parcels; the
 * previous and next channel links are set by the player and are not parcelled.
 */
public class Channel implements Parcelable {

	/**
	 * Parcelled by ordinal, so adding constants anywhere but the end, or reordering them, changes
	 * what a parcel decodes to.
	 */
	public enum Type {
		TV_ONLINE
	}

	private Type type = Type.TV_ONLINE;
	private int id;
	private int recordable;
	private String name;
	private String staticName;
	private String flag;
	private String group;
	private String logo;
	private String link;
	private boolean free;
	/**
	 * 1 marks a favourite; the favourites dialog only ever writes 0 or 1.
	 */
	private int mFavouriteChannel;
	/**
	 * Working copy while the favourites dialog is open, copied into mFavouriteChannel on OK.
	 */
	private int mFavouriteChannelTemp;
	private int clickCount;
	/**
	 * These links are not written, so a channel read from a parcel has both links null until they
	 * are set again.
	 */
	private Channel previousChannel;
	private Channel nextChannel;

	public Channel() {
	}

	public Channel(Type type) {
		this.type = type;
	}

	protected Channel(Parcel in) {
		// Turns the ordinal back into an enum constant; an ordinal outside the range of values()
		// throws ArrayIndexOutOfBoundsException.
		type = Type.values()[in.readInt()];
		id = in.readInt();
		recordable = in.readInt();
		name = in.readString();
		staticName = in.readString();
		flag = in.readString();
		group = in.readString();
		logo = in.readString();
		link = in.readString();
		// The boolean travels as an int: 1 reads as true, any other value as false.
		free = in.readInt() == 1;
		mFavouriteChannel = in.readInt();
		mFavouriteChannelTemp = in.readInt();
		clickCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeInt(id);
		dest.writeInt(recordable);
		dest.writeString(name);
		dest.writeString(staticName);
		dest.writeString(flag);
		dest.writeString(group);
		dest.writeString(logo);
		dest.writeString(link);
		dest.writeInt(free ? 1 : 0);
		dest.writeInt(mFavouriteChannel);
		dest.writeInt(mFavouriteChannelTemp);
		dest.writeInt(clickCount);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		public Channel createFromParcel(Parcel in) {
			return new Channel(in);
		}

		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};

	public Type getType() {
		return type;
	}

	/**
	 * A null link and an empty link both count as no link.
	 */
	public boolean hasLink() {
		return link != null && link.length() > 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRecordable() {
		return recordable;
	}

	public void setRecordable(int recordable) {
		this.recordable = recordable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStaticName() {
		return staticName;
	}

	public void setStaticName(String staticName) {
		this.staticName = staticName;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public int getmFavouriteChannel() {
		return mFavouriteChannel;
	}

	public void setmFavouriteChannel(int mFavouriteChannel) {
		this.mFavouriteChannel = mFavouriteChannel;
	}

	public int getmFavouriteChannelTemp() {
		return mFavouriteChannelTemp;
	}

	public void setmFavouriteChannelTemp(int mFavouriteChannelTemp) {
		this.mFavouriteChannelTemp = mFavouriteChannelTemp;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public Channel getPreviousChannel() {
		return previousChannel;
	}

	public void setPreviousChannel(Channel previousChannel) {
		this.previousChannel = previousChannel;
	}

	public Channel getNextChannel() {
		return nextChannel;
	}

	public void setNextChannel(Channel nextChannel) {
		this.nextChannel = nextChannel;
	}
}
