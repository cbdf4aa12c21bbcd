package it.gear.inappmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: the sku details and the owned items.
 */
public class Inventory {
	/**
	 * Both maps are keyed by sku. Adding a second entry with the same sku replaces the first.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<>();
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	/** The details of that sku, or null if unknown. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// Returns a new list each time, so callers can change it freely. Its order follows the
		// HashMap and is not fixed.
		return new ArrayList<>(mPurchaseMap.values());
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(mPurchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
