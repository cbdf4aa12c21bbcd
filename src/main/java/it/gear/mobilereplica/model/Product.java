/*
 * Holds the data of one catalogue product as a mutable bean: descriptive strings, store offers as
 * a list of StoreInfo, checksums, download state and two Issue references, one for details and one
 * for the latest issue. Nearly every member is a plain getter or setter with no checks. The two
 * derived tests, hasCustomCover and isACollection, combine coverFileName, hash and issuesCount
 * with values read from lastIssue, so lastIssue and those fields must be set before either test is
 * called.
 */
package it.gear.mobilereplica.model;

import java.util.List;

public final class Product extends AbstractProduct
{
    private Issue productDetails;
    private String type;
    private String imageUrl;
    private int    downloadSize;
    private String coverFileName;
    /**
     * Raw cover image bytes; getCover and setCover pass the same array reference in and out
     * without copying, so edits by a caller change this product's cover.
     */
    private byte[] cover;
    private String issuesUrl;
    private int    issuesCount;
    private String productCode;
    private String productTitle;
    private String status;
    private List<StoreInfo> storeInfos;
    private String storeTitle;
    private boolean downloaded;
    private String backgroundUrl;
    private String priceToShow;
    private String categoryCode;
    /**
     * Boxed, so it stays null when never set; getOnlyShop then returns null, and unboxing that
     * result in a caller would throw.
     */
    private Integer onlyShop;
    private String category;
    /**
     * Latest issue of this product; both derived checks below dereference it, so a null here makes
     * them throw a NullPointerException.
     */
    private Issue lastIssue;
    private String categoryColor;
    private String hash;
    private String crc;
    private String coverCrc;
    private String folderBackgroundUrl;
    private String folderBackgroundColor;
    private long lastIssueTimestamp;

    public boolean isDownloaded()
    {
        return downloaded;
    }
    public void setDownloaded(boolean downloaded)
    {
        this.downloaded = downloaded;
    }
    public Issue getProductDetails()
    {
        return productDetails;
    }
    public void setProductDetails(Issue productDetails)
    {
        this.productDetails = productDetails;
    }
    public String getType()
    {
        return type;
    }
    public void setType(String type)
    {
        this.type = type;
    }
    public String getImageUrl()
    {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }
    public String getIssuesUrl()
    {
        return issuesUrl;
    }
    public void setIssuesUrl(String issuesUrl)
    {
        this.issuesUrl = issuesUrl;
    }
    public String getProductCode()
    {
        return productCode;
    }
    public void setProductCode(String productCode)
    {
        this.productCode = productCode;
    }
    public String getProductTitle()
    {
        return productTitle;
    }
    public void setProductTitle(String productTitle)
    {
        this.productTitle = productTitle;
    }
    public String getStatus()
    {
        return status;
    }
    public void setStatus(String status)
    {
        this.status = status;
    }
    /**
     * Returns the stored list itself, which is null if the setter was never called.
     */
    public List<StoreInfo> getStoreInfos()
    {
        return storeInfos;
    }
    public void setStoreInfos(List<StoreInfo> storeInfos)
    {
        this.storeInfos = storeInfos;
    }
    public void setStoreTitle(String storeTitle)
    {
        this.storeTitle = storeTitle;
    }
    public byte[] getCover()
    {
        return cover;
    }
    public void setCover(byte[] cover)
    {
        this.cover = cover;
    }
    public String getPriceToShow()
    {
        return priceToShow;
    }
    public void setPriceToShow(String priceToShow)
    {
        this.priceToShow = priceToShow;
    }
    public String getCategory()
    {
        return category;
    }
    
    /**
     * Reports whether the product's own cover file name differs from the latest issue's cover file
     * name. For example, "a.jpg" against "a.jpg" gives false, and "b.jpg" against "a.jpg" gives
     * true. coverFileName must not be null, since equals is called on it; a null name on the issue
     * side yields true.
     */
    public boolean hasCustomCover(){
    	return !(this.coverFileName.equals(this.getLastIssue().getCoverFileName())); 
    }
    public void setCategory(String category)
    {
        this.category = category;
    }
    public int getIssuesCount()
    {
        return issuesCount;
    }
    public void setIssuesCount(int issuesCount)
    {
        this.issuesCount = issuesCount;
    }
    public Integer getOnlyShop()
    {
        return onlyShop;
    }
    public void setOnlyShop(Integer onlyShop)
    {
        this.onlyShop = onlyShop;
    }
    public int getDownloadSize()
    {
        return downloadSize;
    }
    public void setDownloadSize(int downloadSize)
    {
        this.downloadSize = downloadSize;
    }
    public String getBackgroundUrl()
    {
        return backgroundUrl;
    }
    public void setBackgroundUrl(String backgroundUrl)
    {
        this.backgroundUrl = backgroundUrl;
    }
    public String getCoverFileName()
    {
        return coverFileName;
    }
    public void setCoverFileName(String coverFileName)
    {
        this.coverFileName = coverFileName;
    }
    public Issue getLastIssue()
    {
        return lastIssue;
    }
    public void setLastIssue(Issue lastIssue)
    {
        this.lastIssue = lastIssue;
    }
    public String getCategoryColor()
    {
        return categoryColor;
    }
    public void setCategoryColor(String categoryColor)
    {
        this.categoryColor = categoryColor;
    }
    public String getCategoryCode()
    {
        return categoryCode;
    }
    public void setCategoryCode(String categoryCode)
    {
        this.categoryCode = categoryCode;
    }
    public String getCoverCrc()
    {
        return coverCrc;
    }
    public void setCoverCrc(String coverCrc)
    {
        this.coverCrc = coverCrc;
    }
    public String getCrc()
    {
        return crc;
    }
    public void setCrc(String crc)
    {
        this.crc = crc;
    }
    public String getHash()
    {
        return hash;
    }
    public void setHash(String hash)
    {
        this.hash = hash;
    }
    public String getFolderBackgroundUrl()
    {
        return folderBackgroundUrl;
    }
    public void setFolderBackgroundUrl(String folderBackgroundUrl)
    {
        this.folderBackgroundUrl = folderBackgroundUrl;
    }
    public String getFolderBackgroundColor()
    {
        return folderBackgroundColor;
    }
    public void setFolderBackgroundColor(String folderBackgroundColor)
    {
        this.folderBackgroundColor = folderBackgroundColor;
    }
    
    /**
     * True only when both conditions hold: the product hash differs from the latest issue's
     * last-issue hash, and issuesCount is above 1. With issuesCount 1 the result is false even if
     * the hashes differ. The hash test runs first, so a null hash or lastIssue throws before the
     * count is checked.
     */
    public boolean isACollection()
    {
        return !getHash().equals(getLastIssue().getLastIssueHash()) && getIssuesCount()>1;
    }
    public long getLastIssueTimestamp()
    {
        return lastIssueTimestamp;
    }
    public void setLastIssueTimestamp(long lastIssueTimestamp)
    {
        this.lastIssueTimestamp = lastIssueTimestamp;
    }
}
