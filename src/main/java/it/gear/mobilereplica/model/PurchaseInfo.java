/*
 * Carries the record of one store purchase: the product id, the receipt string, the purchase and
 * expiry dates, and two flags, active and syncd. It is a plain bean with no validation, so any
 * field stays null or false until set. The Date getters return the stored objects, so a caller
 * mutating one changes this record.
 */
package it.gear.mobilereplica.model;

import java.util.Date;

public final class PurchaseInfo
{
    private Date purchaseDate;
    private Date purchaseExpireDate;
    private boolean syncd;
    private boolean active;
    private String productId;
    private String purchaseReceipt;

    public Date getPurchaseDate()
    {
        return purchaseDate;
    }
    public void setPurchaseDate(Date purchaseDate)
    {
        this.purchaseDate = purchaseDate;
    }
    public Date getPurchaseExpireDate()
    {
        return purchaseExpireDate;
    }
    public void setPurchaseExpireDate(Date purchaseExpireDate)
    {
        this.purchaseExpireDate = purchaseExpireDate;
    }
    public boolean isSyncd()
    {
        return syncd;
    }
    public void setSyncd(boolean syncd)
    {
        this.syncd = syncd;
    }
    public boolean isActive()
    {
        return active;
    }
    public void setActive(boolean active)
    {
        this.active = active;
    }
    public String getProductId()
    {
        return productId;
    }
    public void setProductId(String productId)
    {
        this.productId = productId;
    }
    public String getPurchaseReceipt()
    {
        return purchaseReceipt;
    }
    public void setPurchaseReceipt(String purchaseReceipt)
    {
        this.purchaseReceipt = purchaseReceipt;
    }
}
