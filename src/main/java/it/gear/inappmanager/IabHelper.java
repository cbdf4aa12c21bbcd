/*
 * Answers billing requests through the static calls of BillingStandIn and reports each outcome as
 * an IabResult, either to a listener or, for consume, as an IabException. Every call runs
 * synchronously, so each listener fires before its method returns. Returned JSON strings become
 * Purchase and SkuDetails objects, which queryInventorySync gathers into one Inventory.
 */
package it.gear.inappmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingStandIn;

import org.json.JSONException;

import java.util.List;

/**
 * Helper over the in-app billing service: setup, inventory queries, purchase flows and consumption.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported instead of the service response when a returned JSON string cannot be parsed into a
	 * Purchase or SkuDetails.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Only in-app support is checked, and the raw response code is passed on unchanged.
		int response = BillingStandIn.isBillingSupported(ITEM_TYPE_INAPP);
		logDebug("Billing setup response: " + response);
		listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
				? "Setup successful." : "Error checking for billing support."));
	}

	public void dispose() {
		logDebug("Disposing.");
		mContext = null;
	}

	/** The billing service opens no purchase screen, so no result is pending. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(sku, ITEM_TYPE_INAPP, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(sku, ITEM_TYPE_SUBS, listener);
	}

	/**
	 * On an OK buy, the last entry of the owned list for that type is taken as the new purchase:
	 * with two owned strings, the second one becomes it.
	 */
	void launchPurchaseFlow(String sku, String itemType, OnIabPurchaseFinishedListener listener) {
		Purchase purchase = null;
		int response;
		try {
			response = BillingStandIn.buy(itemType, sku);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				List<String> owned = BillingStandIn.getPurchases(itemType);
				purchase = new Purchase(itemType, owned.get(owned.size() - 1));
			}
		} catch (JSONException e) {
			// A parse failure overrides an OK buy response, so the listener then sees a failed
			// result together with a null purchase.
			response = IABHELPER_BAD_RESPONSE;
		}
		logDebug("Purchase of " + sku + " ended with response " + response);
		// The message says completed only when a Purchase was built, not merely when the response
		// was OK.
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku
				+ (purchase != null ? " completed." : " not completed.")), purchase);
	}

	/** Queries the owned items and, if querySkuDetails, the details of moreSkus; calls the listener before returning. */
	public void queryInventorySync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		// One Inventory holds both types and keys purchases by sku, so a sku owned as both inapp
		// and subs keeps the subs entry, which is added later.
		Inventory inv = new Inventory();
		try {
			for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
				for (String json : BillingStandIn.getPurchases(itemType)) {
					inv.addPurchase(new Purchase(itemType, json));
				}
				if (querySkuDetails && moreSkus != null) {
					for (String json : BillingStandIn.getSkuDetails(itemType, moreSkus)) {
						inv.addSkuDetails(new SkuDetails(json));
					}
				}
			}
		} catch (JSONException e) {
			// Any parse error drops everything gathered so far: the listener gets a failed result
			// and a null inventory.
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response."), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void consume(String purchaseToken) throws IabException {
		int response = BillingStandIn.consumePurchase(purchaseToken);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error consuming token " + purchaseToken);
		}
		logDebug("Consumed token " + purchaseToken);
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
