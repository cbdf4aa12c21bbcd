package it.gear.inappmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of a product: its sku and price text.
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Missing fields become empty strings. Only malformed JSON throws.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
