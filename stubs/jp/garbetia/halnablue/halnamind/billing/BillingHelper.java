// Stand-in for the Play billing helper: billing is unavailable here, so setup fails and nothing is
// bought. Answers arrive later on the main thread, as from the billing service.
package jp.garbetia.halnablue.halnamind.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingHelper {
	/** Product a test has set as owned; null outside tests. */
	private static String testPurchase = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	/**
	 * @param activity activity
	 * @param key the store's public key; neither decoded nor needed here
	 */
	public BillingHelper(Activity activity, String key) {
	}

	/**
	 * Tests only: sets the product held as owned (null for none). Setup then succeeds and the
	 * inventory holds that product; purchases still fail.
	 */
	public static void setTestPurchase(String productId) {
		testPurchase = productId;
	}

	public void startSetup(final SetupFinishedListener listener) {
		// Billing unavailable, unless a test set a purchase.
		final BillingResult result = new BillingResult(testPurchase != null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					listener.onSetupFinished(result);
				}
			}
		});
	}

	public void queryInventoryAsync(final InventoryListener listener) {
		final Inventory inventory = new Inventory(testPurchase);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					listener.onQueryInventoryFinished(new BillingResult(true), inventory);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String productId, int requestCode,
			final PurchaseFinishedListener listener, String payload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					listener.onPurchaseFinished(new BillingResult(false), null);
				}
			}
		});
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * After this, answers still pending are dropped.
	 */
	public void dispose() {
		disposed = true;
	}

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public static class BillingException extends RuntimeException {
	}
}
