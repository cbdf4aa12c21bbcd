package it.gear.inappmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, as reported by the billing service.
 */
public class Purchase {
	String mItemType;
	String mSku;
	long mPurchaseTime;
	String mOriginalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Malformed JSON makes the constructor throw JSONException.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Missing fields do not throw: productId becomes "" and purchaseTime becomes 0.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
	}

	/** {@link IabHelper#ITEM_TYPE_INAPP} or {@link IabHelper#ITEM_TYPE_SUBS}. */
	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	/** Purchase time in milliseconds. */
	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
