/*
 * Holds the data of one issue as plain fields with getters and setters: catalogue text, file names
 * and URLs, checksums, dates, cover and background bytes, reading state and flags. Only
 * setIssueEndDate changes its input before storing it; every other setter assigns the value as
 * given. An instance can be flattened into an Android Parcel by writeToParcel and rebuilt through
 * CREATOR, which calls the Parcel constructor. That constructor must read the values in the same
 * order they were written. The class is also Serializable, and writeObject keeps the in-memory
 * cover bitmap out of the stream.
 */
package it.gear.mobilereplica.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Classe che gestisce un issue del giornale.</p>
 */
public final class Issue extends AbstractProduct implements Parcelable, Serializable {

	/**
	 * Exists only in memory: writeToParcel does not write it and writeObject blanks it during Java
	 * serialization.
	 */
	private Bitmap bitmapCover;
	/**
	 * downloadSize, shareMessage and tags are not written by writeToParcel, so an instance rebuilt
	 * from a Parcel has 0, false and null in them.
	 */
	private long downloadSize;
	private boolean shareMessage;
	private String tags;
	private String id;
	private String sku;
	private String pdfUrl;
	private String category;
	private String prodCode;
	private String prodImageUrl;
	private String prodCoverName;
	private String imageUrl;
	private String prodTitle;
	private Date issueDate;
	private String issueYear;
	private String issueTitle;
	private String issueNumber;
	private String pdfFileName;
	private String issueTitleSuffix;
	private String lastIssueHash;
	private boolean isBook;
	private int order;
	private int pdfSize;
	private int booksCount;
	private boolean alreadyDownloaded;
	private byte[] cover;
	private int samplePages;
	private Date lastOpenedDate;
	private Date downloadDate;
	/**
	 * lastOpenedPage starts at 0, and areaId and categoryId start at -1, when the no-argument
	 * constructor is used; the Parcel constructor overwrites all three with the values that were
	 * written.
	 */
	private int lastOpenedPage = 0;
	private int areaId = -1;
	private int categoryId = -1;
	private String signature;
	private boolean isOnlyShop;
	private String mIssueVersion;
	private String mIssueVersionToShow;
	private String mIssueCountry;
	private String uri;
	private String commands;
	private String description;
	private String backgroundUrl;
	private String coverFileName;
	private String area;
	private String categoryColor;
	private String issueOrder;
	private String categoryCode;
	private String prodCRC;
	private String prodHash;
	private String issueCRC;
	private String coverCrc;
	/**
	 * May be null; the Parcel format keeps a null list separate from an empty one.
	 */
	private List<String> mHashChildren;
	private long asyncKeyData;
	private int mFrontCoverCount;
	private Date issueEndDate;
	private Date lastSyncDate;
	private byte[] background;
	private boolean is360;
	private boolean share;
	private boolean mReserved;
	private boolean hasAttachments;
	private MRConstants.RenderStyle renderStyle;

	/**
	 * Reads the values in the exact order writeToParcel writes them: 32 strings, the hash-children
	 * list, asyncKeyData, 8 ints, 5 dates, 2 byte arrays, 7 boolean bytes and then the render
	 * style. A Parcel carries no field names, so every later value shifts if a field is added,
	 * removed or moved in only one of the two methods. CREATOR calls this constructor; because the
	 * class is final, protected gives no more access than package scope.
	 */
	protected Issue(Parcel in) {
		id = in.readString();
		sku = in.readString();
		pdfUrl = in.readString();
		category = in.readString();
		prodCode = in.readString();
		prodImageUrl = in.readString();
		prodCoverName = in.readString();
		imageUrl = in.readString();
		prodTitle = in.readString();
		issueYear = in.readString();
		issueTitle = in.readString();
		issueNumber = in.readString();
		pdfFileName = in.readString();
		lastIssueHash = in.readString();
		issueTitleSuffix = in.readString();
		signature = in.readString();
		mIssueVersion = in.readString();
		mIssueVersionToShow = in.readString();
		mIssueCountry = in.readString();
		uri = in.readString();
		commands = in.readString();
		description = in.readString();
		backgroundUrl = in.readString();
		coverFileName = in.readString();
		area = in.readString();
		categoryColor = in.readString();
		issueOrder = in.readString();
		categoryCode = in.readString();
		prodCRC = in.readString();
		prodHash = in.readString();
		issueCRC = in.readString();
		coverCrc = in.readString();
		// The writer sends 0x01 before a non-null list; any other byte means null. An empty list
		// written with 0x01 comes back as an empty ArrayList, not null.
		if (in.readByte() == 0x01) {
			mHashChildren = new ArrayList<String>();
			// The list is filled in place using the String class loader to resolve its elements.
			in.readList(mHashChildren, String.class.getClassLoader());
		} else {
			mHashChildren = null;
		}
		asyncKeyData = in.readLong();
		order = in.readInt();
		pdfSize = in.readInt();
		booksCount = in.readInt();
		samplePages = in.readInt();
		mFrontCoverCount = in.readInt();
		lastOpenedPage = in.readInt();
		areaId = in.readInt();
		categoryId = in.readInt();
		// -1 is the marker the writer uses for a null date; any other value is treated as
		// milliseconds since the epoch. The end date is set directly here, so setIssueEndDate's
		// 1970 check is not applied to a value read from a Parcel.
		long tmpIssueDate = in.readLong();
		issueDate = tmpIssueDate != -1 ? new Date(tmpIssueDate) : null;
		long tmpIssueEndDate = in.readLong();
		issueEndDate = tmpIssueEndDate != -1 ? new Date(tmpIssueEndDate) : null;
		long tmpDownloadDate = in.readLong();
		downloadDate = tmpDownloadDate != -1 ? new Date(tmpDownloadDate) : null;
		long tmpLastOpenedDate = in.readLong();
		lastOpenedDate = tmpLastOpenedDate != -1 ? new Date(tmpLastOpenedDate) : null;
		long tmpLastSyncDate = in.readLong();
		lastSyncDate = tmpLastSyncDate != -1 ? new Date(tmpLastSyncDate) : null;
		// The writer sends this length ahead of the array so a buffer of exactly that size can be
		// allocated for readByteArray to fill; a length of 0 means the writer had null.
		int cover_len = in.readInt();
		if (cover_len > 0) {
			cover = new byte[cover_len];
			in.readByteArray(cover);
		} else {
			cover = null;
		}
		int background_len = in.readInt();
		if (background_len > 0) {
			background = new byte[background_len];
			in.readByteArray(background);
		} else {
			background = null;
		}
		// Each flag takes one byte, and any non-zero byte reads as true. The writer only emits
		// 0x01 or 0x00.
		is360 = in.readByte() != 0x00;
		share = in.readByte() != 0x00;
		isBook = in.readByte() != 0x00;
		mReserved = in.readByte() != 0x00;
		isOnlyShop = in.readByte() != 0x00;
		alreadyDownloaded = in.readByte() != 0x00;
		hasAttachments = in.readByte() != 0x00;
		// readValue rebuilds whatever writeValue recorded, including null. The enum's own class
		// loader resolves the type before the cast.
		renderStyle = (MRConstants.RenderStyle) in.readValue(MRConstants.RenderStyle.class.getClassLoader());
	}

	/**
	 * Costruttore.
	 */
	public Issue() {
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	public String getProdImageUrl() {
		return prodImageUrl;
	}

	public void setProdImageUrl(String prodImageUrl) {
		this.prodImageUrl = prodImageUrl;
	}

	public String getProdCoverName() {
		return prodCoverName;
	}

	public void setProdCoverName(String prodCoverName) {
		this.prodCoverName = prodCoverName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getProdTitle() {
		return prodTitle;
	}

	public void setProdTitle(String prodTitle) {
		this.prodTitle = prodTitle;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public String getIssueTitle() {
		return issueTitle;
	}

	public void setIssueTitle(String issueTitle) {
		this.issueTitle = issueTitle;
	}

	public String getPdfFileName() {
		return pdfFileName;
	}

	public void setPdfFileName(String pdfFileName) {
		this.pdfFileName = pdfFileName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getPdfSize() {
		return pdfSize;
	}

	public void setPdfSize(int pdfSize) {
		this.pdfSize = pdfSize;
	}

	public boolean isAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	public void setAlreadyDownloaded(boolean alreadyDownloaded) {
		this.alreadyDownloaded = alreadyDownloaded;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it alter this issue and the
	 * bytes the next writeToParcel sends.
	 */
	public byte[] getCover() {
		return cover;
	}

	public void setCover(byte[] cover) {
		this.cover = cover;
	}

	public int getSamplePages() {
		return samplePages;
	}

	public void setSamplePages(int samplePages) {
		this.samplePages = samplePages;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIssueYear() {
		return issueYear;
	}

	public void setIssueYear(String issueYear) {
		this.issueYear = issueYear;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getIssueTitleSuffix() {
		return issueTitleSuffix;
	}

	public void setIssueTitleSuffix(String issueTitleSuffix) {
		this.issueTitleSuffix = issueTitleSuffix;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getLastIssueHash() {
		return lastIssueHash;
	}

	public void setLastIssueHash(String lastIssueHash) {
		this.lastIssueHash = lastIssueHash;
	}

	public boolean isBook() {
		return isBook;
	}

	public void setBook(boolean book) {
		isBook = book;
	}

	public Date getLastOpenedDate() {
		return lastOpenedDate;
	}

	public void setLastOpenedDate(Date lastOpenedDate) {
		this.lastOpenedDate = lastOpenedDate;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public int getLastOpenedPage() {
		return lastOpenedPage;
	}

	public void setLastOpenedPage(int lastOpenedPage) {
		this.lastOpenedPage = lastOpenedPage;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isOnlyShop() {
		return isOnlyShop;
	}

	public void setOnlyShop(boolean onlyShop) {
		isOnlyShop = onlyShop;
	}

	public long getAsyncKeyData() {
		return asyncKeyData;
	}

	public void setAsyncKeyData(long asyncKeyData) {
		this.asyncKeyData = asyncKeyData;
	}

	public String getIssueVersion() {
		return mIssueVersion;
	}

	public void setIssueVersion(String issueVersion) {
		this.mIssueVersion = issueVersion;
	}

	public String getIssueCountry() {
		return mIssueCountry;
	}

	public void setIssueCountry(String issueCountry) {
		this.mIssueCountry = issueCountry;
	}

	public boolean isReserved() {
		return mReserved;
	}

	public void setReserved(boolean reserved) {
		this.mReserved = reserved;
	}

	public int getBooksCount() {
		return booksCount;
	}

	public void setBooksCount(int booksCount) {
		this.booksCount = booksCount;
	}

	/**
	 * Returns the stored list reference, which may be null.
	 */
	public List<String> getHashChildren() {
		return mHashChildren;
	}

	public void setHashChildren(List<String> hashChildren) {
		this.mHashChildren = hashChildren;
	}

	public String getIssueVersionToShow() {
		return mIssueVersionToShow;
	}

	public void setIssueVersionToShow(String issueVersionToShow) {
		this.mIssueVersionToShow = issueVersionToShow;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getCommands() {
		return commands;
	}

	public void setCommands(String commands) {
		this.commands = commands;
	}

	public int getFrontCoverCount() {
		return mFrontCoverCount;
	}

	public void setFrontCoverCount(int frontCoverCount) {
		this.mFrontCoverCount = frontCoverCount;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public boolean is360() {
		return is360;
	}

	public void setIs360(boolean is360) {
		this.is360 = is360;
	}

	public Date getIssueEndDate() {
		return issueEndDate;
	}

	public void setIssueEndDate(Date issueEndDate) {
		// A null argument is stored as null. A date whose year, as reported by
		// Common.getYearFromDate, is 1970 is also stored as null, so a date in that year means no
		// end date. A date one year later is kept exactly as given.
		if (null != issueEndDate && Common.getYearFromDate(issueEndDate) != 1970) {
			this.issueEndDate = issueEndDate;
		} else {
			this.issueEndDate = null;
		}
	}

	public void setRenderStyle(MRConstants.RenderStyle renderStyle) {
		this.renderStyle = renderStyle;
	}

	public MRConstants.RenderStyle getRenderStyle() {
		return renderStyle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public byte[] getBackground() {
		return background;
	}

	public void setBackground(byte[] background) {
		this.background = background;
	}

	public String getCoverFileName() {
		return coverFileName;
	}

	public void setCoverFileName(String coverFileName) {
		this.coverFileName = coverFileName;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryColor() {
		return categoryColor;
	}

	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}

	public String getIssueOrder() {
		return issueOrder;
	}

	public void setIssueOrder(String issueOrder) {
		this.issueOrder = issueOrder;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Date lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getProdCRC() {
		return prodCRC;
	}

	public void setProdCRC(String prodCRC) {
		this.prodCRC = prodCRC;
	}

	public String getProdHash() {
		return prodHash;
	}

	public void setProdHash(String prodHash) {
		this.prodHash = prodHash;
	}

	public String getIssueCRC() {
		return issueCRC;
	}

	public void setIssueCRC(String issueCRC) {
		this.issueCRC = issueCRC;
	}

	public String getCoverCrc() {
		return coverCrc;
	}

	public void setCoverCrc(String coverCrc) {
		this.coverCrc = coverCrc;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(sku);
		dest.writeString(pdfUrl);
		dest.writeString(category);
		dest.writeString(prodCode);
		dest.writeString(prodImageUrl);
		dest.writeString(prodCoverName);
		dest.writeString(imageUrl);
		dest.writeString(prodTitle);
		dest.writeString(issueYear);
		dest.writeString(issueTitle);
		dest.writeString(issueNumber);
		dest.writeString(pdfFileName);
		dest.writeString(lastIssueHash);
		dest.writeString(issueTitleSuffix);
		dest.writeString(signature);
		dest.writeString(mIssueVersion);
		dest.writeString(mIssueVersionToShow);
		dest.writeString(mIssueCountry);
		dest.writeString(uri);
		dest.writeString(commands);
		dest.writeString(description);
		dest.writeString(backgroundUrl);
		dest.writeString(coverFileName);
		dest.writeString(area);
		dest.writeString(categoryColor);
		dest.writeString(issueOrder);
		dest.writeString(categoryCode);
		dest.writeString(prodCRC);
		dest.writeString(prodHash);
		dest.writeString(issueCRC);
		dest.writeString(coverCrc);
		// The flag byte comes before the list so the reader can tell null (0x00) from a present
		// list (0x01), even an empty one.
		if (mHashChildren == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mHashChildren);
		}
		dest.writeLong(asyncKeyData);
		dest.writeInt(order);
		dest.writeInt(pdfSize);
		dest.writeInt(booksCount);
		dest.writeInt(samplePages);
		dest.writeInt(mFrontCoverCount);
		dest.writeInt(lastOpenedPage);
		dest.writeInt(areaId);
		dest.writeInt(categoryId);
		// A null date is written as -1 and any other date as its getTime() value. These five longs
		// are read back in this same order.
		dest.writeLong(issueDate != null ? issueDate.getTime() : -1);
		dest.writeLong(issueEndDate != null ? issueEndDate.getTime() : -1);
		dest.writeLong(downloadDate != null ? downloadDate.getTime() : -1);
		dest.writeLong(lastOpenedDate != null ? lastOpenedDate.getTime() : -1);
		dest.writeLong(lastSyncDate != null ? lastSyncDate.getTime() : -1);
		// A null array is sent as a lone length of 0 with no array data after it, and the reader
		// restores it as null.
		if (cover != null) {
			dest.writeInt(cover.length);
			dest.writeByteArray(cover);
		} else {
			dest.writeInt(0);
		}
		if (background != null) {
			dest.writeInt(background.length);
			dest.writeByteArray(background);
		} else {
			dest.writeInt(0);
		}
		// The seven flags go out in this order: is360, share, isBook, mReserved, isOnlyShop,
		// alreadyDownloaded, hasAttachments. The reader expects exactly this order.
		dest.writeByte((byte) (is360 ? 0x01 : 0x00));
		dest.writeByte((byte) (share ? 0x01 : 0x00));
		dest.writeByte((byte) (isBook ? 0x01 : 0x00));
		dest.writeByte((byte) (mReserved ? 0x01 : 0x00));
		dest.writeByte((byte) (isOnlyShop ? 0x01 : 0x00));
		dest.writeByte((byte) (alreadyDownloaded ? 0x01 : 0x00));
		dest.writeByte((byte) (hasAttachments ? 0x01 : 0x00));
		// writeValue records the value's type together with the value, so a null style or any
		// constant of the enum can be read back by readValue.
		dest.writeValue(renderStyle);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};

	public Bitmap getBitmapCover() {
		return bitmapCover;
	}

	/**
	 * The bitmap is held only by this object; copies made through a Parcel or through Java
	 * serialization start with null here.
	 */
	public void setBitmapCover(Bitmap bitmapCover) {
		this.bitmapCover = bitmapCover;
	}

	/**
	 * Java serialization calls this hook. Bitmap is not Serializable, so the field is nulled while
	 * defaultWriteObject writes the other fields. The finally block puts it back even if the write
	 * throws. The deserialized copy therefore has a null bitmapCover, while this instance keeps
	 * its bitmap.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		Bitmap savedBitmapCover = bitmapCover;
		bitmapCover = null;
		try {
			out.defaultWriteObject();
		} finally {
			bitmapCover = savedBitmapCover;
		}
	}

	/**
	 * Java serialization carries this flag but writeToParcel does not, so a Parcel round trip
	 * always gives false.
	 */
	public boolean isShareMessage() {
		return shareMessage;
	}

	public void setShareMessage(boolean shareMessage) {
		this.shareMessage = shareMessage;
	}


}
