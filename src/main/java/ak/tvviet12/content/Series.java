/*
 * Four strings with getters and setters; nothing here checks or defaults them, so any of them may
 * be null.
 */
package ak.tvviet12.content;

/**
 * A series, or a film category (the server sends both in the same shape).
 */
public class Series {

	private String ID;
	private String title;
	private String description;
	/**
	 * The URL that SeriesAdapter passes to the image loader.
	 */
	private String pictureUrl;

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
}
