package it.gear.mobilereplica.model;

/**
 * <p>A news message.</p>
 * Status: 'N' new, 'R' read, 'A' archived, 'D' deleted.
 */
public class News {
	private String tag;
	private String title;
	private String body;
	private String status;
	private long date;

	/**
	 * @param date publication date, in seconds
	 */
	public News(String tag, String title, String body, String status, long date) {
		this.tag = tag;
		this.title = title;
		this.body = body;
		this.status = status;
		this.date = date;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getDate() {
		return date;
	}

	/** The same news: the same tag (lists from the database and from the server are compared). */
	@Override
	public boolean equals(Object o) {
		// Only the tag decides equality, so a news whose status changed still matches its copy
		// from the other list.
		return o instanceof News && String.valueOf(tag).equals(((News) o).tag);
	}

	@Override
	public int hashCode() {
		// Hashes the same value that equals compares, which keeps sets and maps consistent.
		return String.valueOf(tag).hashCode();
	}
}
