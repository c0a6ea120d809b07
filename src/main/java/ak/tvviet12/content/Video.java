/*
 * Getters and setters only; nothing here checks that type is 0 or 1, or that the ids refer to
 * anything.
 */
package ak.tvviet12.content;

/**
 * A recording of a channel, a film (type 0) or an episode of a series (type 1).
 */
public class Video {

	private String ID;
	private String title;
	private String description;
	private String pictureUrl;
	private String date;
	private String mp4Path;
	private String group;
	/**
	 * categoryID and seriesID are ints, while Series.ID is a String, so matching a video to a
	 * Series needs a conversion.
	 */
	private int categoryID;
	private int seriesID;
	/**
	 * 0 and 1 as in the class comment; any other value is stored as is.
	 */
	private int type;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMp4Path() {
		return mp4Path;
	}

	public void setMp4Path(String mp4Path) {
		this.mp4Path = mp4Path;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public int getSeriesID() {
		return seriesID;
	}

	public void setSeriesID(int seriesID) {
		this.seriesID = seriesID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
