/*
 * Carries one search hit or indexed block between screens as a Parcelable. It holds location
 * fields (document, page index and a rectangle of four doubles), text fields, an occurrence count
 * and an audio flag. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order and types, because a Parcel stores no field names. A new field must therefore go at
 * the same position in both.
 */
package it.gear.mobilereplica.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>A full text search entry: a text block (or tag) of a document page, or a document-level search result.</p>
 * The covers are not parcelled, to keep intents small.
 */
public class FTS implements Parcelable {
	private String document;
	private String language;
	private int pageIndex;
	/**
	 * The four edges of the block's rectangle are stored as given, with no check that left is
	 * below right or top below bottom.
	 */
	private double rectLeft;
	private double rectTop;
	private double rectRight;
	private double rectBottom;
	private String text;
	private String type;
	private String snippet;
	private String documentTitle;
	/**
	 * Encoded bytes, kept apart from the decoded Bitmap in cover; the class never converts one
	 * into the other.
	 */
	private byte[] documentCover;
	private Bitmap cover;
	private int occurrences;
	private boolean activateAudioMode;

	public FTS() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: two strings, an int, four doubles, four
	 * strings, an int, then a byte.
	 */
	protected FTS(Parcel in) {
		document = in.readString();
		language = in.readString();
		pageIndex = in.readInt();
		rectLeft = in.readDouble();
		rectTop = in.readDouble();
		rectRight = in.readDouble();
		rectBottom = in.readDouble();
		text = in.readString();
		type = in.readString();
		snippet = in.readString();
		documentTitle = in.readString();
		occurrences = in.readInt();
		// The boolean travels as one byte, and any non-zero value reads back as true.
		activateAudioMode = in.readByte() != 0x00;
	}

	@Override
	public int describeContents() {
		// Zero, because none of the parcelled fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(document);
		dest.writeString(language);
		dest.writeInt(pageIndex);
		dest.writeDouble(rectLeft);
		dest.writeDouble(rectTop);
		dest.writeDouble(rectRight);
		dest.writeDouble(rectBottom);
		dest.writeString(text);
		dest.writeString(type);
		dest.writeString(snippet);
		dest.writeString(documentTitle);
		dest.writeInt(occurrences);
		// Writes 1 for true and 0 for false, which the byte test in the Parcel constructor reads
		// back.
		dest.writeByte((byte) (activateAudioMode ? 0x01 : 0x00));
	}

	/**
	 * Required by the Parcelable contract; Android uses it to rebuild single instances and arrays
	 * when unparcelling. Objects rebuilt this way have documentCover and cover null.
	 */
	public static final Parcelable.Creator<FTS> CREATOR = new Parcelable.Creator<FTS>() {
		@Override
		public FTS createFromParcel(Parcel in) {
			return new FTS(in);
		}

		@Override
		public FTS[] newArray(int size) {
			return new FTS[size];
		}
	};

	/**
	 * @return the document id (the pdf name without extension)
	 */
	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public double getRectLeft() {
		return rectLeft;
	}

	public void setRectLeft(double rectLeft) {
		this.rectLeft = rectLeft;
	}

	public double getRectTop() {
		return rectTop;
	}

	public void setRectTop(double rectTop) {
		this.rectTop = rectTop;
	}

	public double getRectRight() {
		return rectRight;
	}

	public void setRectRight(double rectRight) {
		this.rectRight = rectRight;
	}

	public double getRectBottom() {
		return rectBottom;
	}

	public void setRectBottom(double rectBottom) {
		this.rectBottom = rectBottom;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return null for a text block, "TAG" or "ALARM" otherwise
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	public byte[] getDocumentCover() {
		return documentCover;
	}

	public void setDocumentCover(byte[] documentCover) {
		this.documentCover = documentCover;
	}

	public Bitmap getCover() {
		return cover;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	public int getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}

	public boolean isActivateAudioMode() {
		return activateAudioMode;
	}

	public void setActivateAudioMode(boolean activateAudioMode) {
		this.activateAudioMode = activateAudioMode;
	}
}
