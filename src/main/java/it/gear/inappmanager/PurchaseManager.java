/*
 * Wraps one shared IabHelper behind static methods, so callers can set up billing, query products
 * and owned purchases, launch purchase flows and consume purchases without holding the helper
 * themselves. setupIap must run first: it creates the helper and starts setup, and the result
 * arrives later through a callback. The query and launch methods read the static helper field and
 * skip the helper call while it is null. Helper results and purchase objects are flattened into
 * booleans, strings and lists and passed back through the nested listener interfaces. disposeIap
 * releases the helper and clears the field, so setup must run again before further use.
 */
package it.gear.inappmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseManager
{
    /**
     * Shared by all the static methods; set by setupIap and cleared by disposeIap.
     */
    private static IabHelper mHelper;
    private static final String TAG = "MR -- inapp";

    /**
     * Written only from the setup callback: true on success, or false with mIapError set to the
     * result message on failure.
     */
    public static boolean mIapSuccess;
    public static String mIapError;

    public static void setupIap(Context context, final IabSetupListener setupListener, String base64EncodedPublicKey, boolean enableDebugLogging)
    {
        // Any exception while creating or starting the helper is swallowed, so the setup listener
        // is never called and mIapSuccess keeps its previous value.
        try
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(context.getApplicationContext(), base64EncodedPublicKey);
            mHelper.enableDebugLogging(enableDebugLogging, TAG);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    // On failure the setup listener is not called, so callers must read
                    // mIapSuccess and mIapError to learn about the failure.
                    if (!result.isSuccess())
                    {
                        mIapSuccess = false;
                        mIapError = result.getMessage();
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        return;
                    }
                    else
                    {
                        mIapSuccess = true;
                    }
                    
                    if (setupListener != null)
                        setupListener.onIabSetupFinished();
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    public static void disposeIap()
    {
        try
        {
            if (mHelper != null) mHelper.dispose();
            // With the field cleared, later launch calls do nothing and queries report failure
            // until setupIap runs again.
            mHelper = null;
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Forwards an activity result to the helper; the call is skipped when there is no helper, and
     * any exception it throws is swallowed.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Pass on the activity result to the helper for handling
            if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
        }
    }
    
    public interface IabSetupListener
    {
        void onIabSetupFinished();
    }
    
    public interface PurchaseProcedureListener
    {
        void onPurchaseFlowFinished(boolean mServerVerified, String mError, String purchaseData, String purchaseSku, long pruchaseTime, String mItemType);
    }

    public interface QueryStoreFinishedListener
    {
        void onQueryStoreFinished(boolean isQueryStoreSuccess, String mError, List<SkuDetails> detailsProds, List<Purchase> purchases, List<String> allPurchasedSkus);
    }

    public static void queryStoreProducts(Context context, final List<String> mSkus, final QueryStoreFinishedListener storeFinishedListener)
    {
        try
        {
            if (mHelper != null)
            {
                IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
                {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                    {
                        if (result.isSuccess())
                        {
                            List<SkuDetails> skuDetails = new ArrayList<>();
                            SkuDetails skuRow = null;

                            // Keeps only the requested SKUs that have details in the inventory, in
                            // request order. For example, a request for a, b and c, where b has no
                            // details, gives [a, c]. With a null or empty request the loop runs
                            // zero times and the list stays empty.
                            for(int i = 0; mSkus != null && i < mSkus.size(); i++)
                            {
                                skuRow = inventory.getSkuDetails(mSkus.get(i));

                                if(skuRow != null)
                                {
                                    skuDetails.add(skuRow);
                                }
                            }
                            
                            final List<Purchase> purchs = inventory.getAllPurchases();

                            // Here the success flag is always true; all purchases and all owned
                            // SKUs come straight from the inventory.
                            if (storeFinishedListener != null) storeFinishedListener.onQueryStoreFinished(result.isSuccess(), result.getMessage(), skuDetails, purchs, inventory.getAllOwnedSkus());
                        }
                        else
                        {
                            if (storeFinishedListener != null) storeFinishedListener.onQueryStoreFinished(result.isSuccess(), result.getMessage(), null, null, null);
                        }
                    }
                };

                // A null or empty SKU list is passed to the helper as null.
                if (mSkus == null || mSkus.size() == 0)
                {
                    mHelper.queryInventorySync(true, null, mGotInventoryListener);
                }
                else
                {
                    mHelper.queryInventorySync(true, mSkus, mGotInventoryListener);
                }
            }
            else
            {
                // With no helper, the listener gets failure, an empty message and null lists.
                if (storeFinishedListener != null) storeFinishedListener.onQueryStoreFinished(false, "", null, null, null);
            }
        }
        catch (Exception e)
        {
            if (storeFinishedListener != null) storeFinishedListener.onQueryStoreFinished(false, "", null, null, null);
        }
    }
    
    public static void launchSubscriptionPurchaseFlow(Activity activity, String sku, int rcDev_Paypal, final PurchaseProcedureListener listener)
    {
        try
        {
            // With no helper nothing happens, and the listener is never called.
            if (mHelper != null) mHelper.launchSubscriptionPurchaseFlow(activity, sku, rcDev_Paypal, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (listener != null)
                    {
                        // When there is no purchase object, the listener gets null strings and a
                        // time of 0, along with the success flag and message from the result.
                        if (purchase == null) listener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), null, null, 0, null);
                        else listener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getItemType());
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    public static void launchPurchaseFlow(Activity activity, String sku, int rcDev_Paypal, final PurchaseProcedureListener listener)
    {
        try
        {
            // Uses the same result mapping as launchSubscriptionPurchaseFlow, but goes through the
            // helper's launchPurchaseFlow.
            if (mHelper != null) mHelper.launchPurchaseFlow(activity, sku, rcDev_Paypal, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (listener != null)
                    {
                        if (purchase == null) listener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), null, null, 0, null);
                        else listener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getItemType());
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    public static void consume(String purchaseToken)
    {
        try{
            // Consumes the purchase with the given token through the helper; an IabException is
            // printed and not reported to the caller.
            mHelper.consume(purchaseToken);
        }catch (IabException e) {
            e.printStackTrace();
        }
    }
}
