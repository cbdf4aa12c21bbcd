// Stand-in for Google Play's in-app billing service, which is a host that is not rebuilt.
// It answers unpaid: billing is supported, nothing is owned, no sku details are known and no
// purchase is completed. Only a test's own calls can register products, owned items or a payment.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service. Purchases and sku details are handed out as
 * the JSON strings the service uses ({@code productId}, {@code purchaseTime}, {@code purchaseToken},
 * {@code price}).
 */
public final class BillingStandIn {

	/** Response codes of the billing service. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final List<String[]> sSkuDetails = new ArrayList<>();
	private static final List<String[]> sPurchases = new ArrayList<>();
	private static boolean sPayNext;

	private BillingStandIn() {
	}

	/** Billing is supported for every item type. */
	public static int isBillingSupported(String itemType) {
		// The Play service can also answer that billing is unavailable; this one never does.
		return RESULT_OK;
	}

	/** The JSON sku details of the given skus of that type; only those a test registered. */
	public static List<String> getSkuDetails(String itemType, List<String> skus) {
		List<String> details = new ArrayList<>();
		for (String[] d : sSkuDetails) {
			if (d[0].equals(itemType) && skus.contains(d[1])) details.add(d[2]);
		}
		return details;
	}

	/** The JSON purchase data of the owned items of that type; only those a test registered. */
	public static List<String> getPurchases(String itemType) {
		List<String> purchases = new ArrayList<>();
		for (String[] p : sPurchases) {
			if (p[0].equals(itemType)) purchases.add(p[2]);
		}
		return purchases;
	}

	/**
	 * The flow ends as cancelled by the user, unless a test called {@link #payNextPurchase()}: then the
	 * item becomes owned (the last of {@link #getPurchases}) and the answer is OK.
	 */
	public static int buy(String itemType, String sku) throws JSONException {
		if (!sPayNext) return RESULT_USER_CANCELED;
		sPayNext = false;
		long now = System.currentTimeMillis();
		// The sku is not checked against registered details, while the Play service refuses an
		// unknown product.
		addPurchase(itemType, sku, now, sku + "." + now);
		return RESULT_OK;
	}

	/** Consumes the owned item with that token, or answers that it is not owned. */
	public static int consumePurchase(String purchaseToken) {
		for (String[] p : sPurchases) {
			if (p[1].equals(purchaseToken)) {
				sPurchases.remove(p);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/** For tests only: makes the store know a product of that type with that price text. */
	public static void addSkuDetails(String itemType, String sku, String price) throws JSONException {
		String json = new JSONObject().put("productId", sku).put("type", itemType).put("price", price).toString();
		sSkuDetails.add(new String[] { itemType, sku, json });
	}

	/** For tests only: makes the store report an owned item of that type. */
	public static void addPurchase(String itemType, String sku, long purchaseTime, String purchaseToken) throws JSONException {
		String json = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
				.put("purchaseToken", purchaseToken).toString();
		sPurchases.add(new String[] { itemType, purchaseToken, json });
	}

	/** For tests only: the next purchase flow completes, as if the user paid. */
	public static void payNextPurchase() {
		sPayNext = true;
	}

	/** For tests only: forgets every product, purchase and payment a test registered. */
	public static void reset() {
		sSkuDetails.clear();
		sPurchases.clear();
		sPayNext = false;
	}
}
