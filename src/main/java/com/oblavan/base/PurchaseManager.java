package com.oblavan.base;

import android.app.Activity;

/**
 * Billing stand-in: no store is reachable, so every purchase ends unpaid and the game stays
 * locked. Only a test may make purchases succeed, through setTestPurchasesSucceed.
 */
public class PurchaseManager {
	private static final PurchaseManager INSTANCE = new PurchaseManager();

	public interface PurchaseManagerListener {
		void purchaseOver(boolean result, String message);
	}

	/**
	 * Static, so one switch for every caller; purchases fail until a test sets it.
	 */
	private static boolean testPurchasesSucceed = false;

	private PurchaseManager() {}

	public static PurchaseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Test only: a test's own call lets purchases succeed. Nothing in the app calls it.
	 */
	public static void setTestPurchasesSucceed(boolean succeed) {
		testPurchasesSucceed = succeed;
	}

	/**
	 * The listener is called before purchase returns; activity and productId are not used.
	 */
	public void purchase(Activity activity, String productId, PurchaseManagerListener listener) {
		if (testPurchasesSucceed) {
			listener.purchaseOver(true, null);
		} else {
			listener.purchaseOver(false, Settings.getString("jdp_BillingUnavailable"));
		}
	}
}
