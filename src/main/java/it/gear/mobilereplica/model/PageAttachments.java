/*
 * Mutable holder for what one pdf page has attached: a note, a bookmark flag and a video state,
 * each with its own date, plus a thumbnail and the owning Issue. Nothing is computed here. Unset
 * numbers stay 0, unset references stay null and bookmarked stays false.
 */
package it.gear.mobilereplica.model;

/**
 * <p>Bookmark, note and video of a pdf page (Attachments table).</p>
 */
public class PageAttachments {
	private int pageNum;
	private String pdfName;
	private String pdfTitle;
	private String note;
	private long noteDate;
	private boolean bookmarked;
	private long bookmarkDate;
	private int videoState;
	private long videoDate;
	/**
	 * Kept as encoded bytes and stored by reference; the class neither decodes nor copies them.
	 */
	private byte[] thumbnail;
	/**
	 * Set separately from pdfName and pdfTitle and never checked against them.
	 */
	private Issue issue;

	public PageAttachments() {
	}

	/**
	 * Fills only the page number and thumbnail. The pdf identity, note, bookmark, video and issue
	 * are left for the caller to set.
	 */
	public PageAttachments(int pageNum, byte[] thumbnail) {
		this.pageNum = pageNum;
		this.thumbnail = thumbnail;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

	public String getPdfTitle() {
		return pdfTitle;
	}

	public void setPdfTitle(String pdfTitle) {
		this.pdfTitle = pdfTitle;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getNoteDate() {
		return noteDate;
	}

	public void setNoteDate(long noteDate) {
		this.noteDate = noteDate;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public long getBookmarkDate() {
		return bookmarkDate;
	}

	public void setBookmarkDate(long bookmarkDate) {
		this.bookmarkDate = bookmarkDate;
	}

	/**
	 * @return 1 if the page has a video
	 */
	public int getVideoState() {
		return videoState;
	}

	public void setVideoState(int videoState) {
		this.videoState = videoState;
	}

	public long getVideoDate() {
		return videoDate;
	}

	public void setVideoDate(long videoDate) {
		this.videoDate = videoDate;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}
}
