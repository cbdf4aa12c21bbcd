/*
 * Describes one store offer for a product: the store's product id, its price as a string, a
 * purchase URL and a subscription length in days. Fields start as null or zero and change only
 * through the setters, which perform no checks.
 */
package it.gear.mobilereplica.model;

public final class StoreInfo
{
    private String storeProductId;
    private String storePrice;
    private int subscriptionDays;
    private String purchaseUrl;

    public int getSubscriptionDays()
    {
        return subscriptionDays;
    }
    public void setSubscriptionDays(int subscriptionDays)
    {
        this.subscriptionDays = subscriptionDays;
    }
    public String getStorePrice()
    {
        return storePrice;
    }
    public void setStorePrice(String storePrice)
    {
        this.storePrice = storePrice;
    }
    public String getStoreProductId()
    {
        return storeProductId;
    }
    public void setStoreProductId(String storeProductId)
    {
        this.storeProductId = storeProductId;
    }
    public String getPurchaseUrl()
    {
        return purchaseUrl;
    }
    public void setPurchaseUrl(String purchaseUrl)
    {
        this.purchaseUrl = purchaseUrl;
    }
}
