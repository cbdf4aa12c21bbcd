package it.gear.inappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

	private boolean mSuccess;
	private List<Purchase> mPurchases;
	private List<String> mOwnedSkus;

	@Before
	public void setUp() {
		PurchaseManager.setupIap(RuntimeEnvironment.getApplication(), null, "", false);
	}

	@After
	public void tearDown() {
		PurchaseManager.disposeIap();
		BillingStandIn.reset();
	}

	private void queryStore() {
		PurchaseManager.queryStoreProducts(RuntimeEnvironment.getApplication(), null, new PurchaseManager.QueryStoreFinishedListener() {
			// The tests read these fields as soon as queryStore returns, so they rely on the
			// listener having run by then.
			public void onQueryStoreFinished(boolean isQueryStoreSuccess, String mError, List<SkuDetails> detailsProds, List<Purchase> purchases, List<String> allPurchasedSkus) {
				mSuccess = isQueryStoreSuccess;
				mPurchases = purchases;
				mOwnedSkus = allPurchasedSkus;
			}
		});
	}

	@Test
	public void queryReportsNothingOwnedWithoutPurchase() {
		assertTrue(PurchaseManager.mIapSuccess);
		queryStore();
		assertTrue(mSuccess);
		assertTrue(mPurchases.isEmpty());
		assertTrue(mOwnedSkus.isEmpty());
	}

	@Test
	public void queryReportsPurchaseSetByTest() throws Exception {
		// One subscription with item type subs, SKU issue_42, purchase time 1000 and a token; it
		// must come back as the only purchase and the first owned SKU.
		BillingStandIn.addPurchase("subs", "issue_42", 1000L, "token42");
		queryStore();
		assertTrue(mSuccess);
		assertEquals(1, mPurchases.size());
		assertEquals("issue_42", mOwnedSkus.get(0));
		assertEquals("subs", mPurchases.get(0).getItemType());
		assertEquals(1000L, mPurchases.get(0).getPurchaseTime());
	}
}
