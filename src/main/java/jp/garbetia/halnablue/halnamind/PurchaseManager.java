/*
 * Tracks one in-app product through a BillingHelper and reports outcomes to a PurchaseListener.
 * The constructor starts billing setup: a failed setup reports onNotPurchased, and a successful
 * one sets licensed and queries the inventory, reporting onAlreadyPurchased only when it holds
 * productId. purchase works only after that successful setup, and the hosting activity must pass
 * its results to handleActivityResult. The purchasing flag ties dispose to the purchase flow.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Intent;

import jp.garbetia.halnablue.halnamind.billing.BillingHelper;
import jp.garbetia.halnablue.halnamind.billing.BillingResult;
import jp.garbetia.halnablue.halnamind.billing.Inventory;
import jp.garbetia.halnablue.halnamind.billing.Purchase;

public class PurchaseManager {
	private BillingHelper billing;
	private final Activity activity;
	private final String productId;
	private PurchaseListener listener;
	/**
	 * Set once setup succeeds; purchase does nothing before that.
	 */
	private boolean licensed = false;
	/**
	 * True from launching the purchase flow until its callback runs or the launch throws.
	 */
	private boolean purchasing = false;

	public PurchaseManager(Activity activity, String productId, PurchaseListener listener) {
		this.activity = activity;
		this.productId = productId;
		this.listener = listener;
		String key = buildPublicKey();
		billing = new BillingHelper(this.activity, key);
		billing.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isFailure()) {
					if (PurchaseManager.this.listener != null) {
						PurchaseManager.this.listener.onNotPurchased();
					}
				} else {
					licensed = true;
					checkOwnership();
				}
			}
		});
	}

	/**
	 * A failed query, a missing inventory, a missing purchase and an exception from starting the
	 * query all report onNotPurchased.
	 */
	private void checkOwnership() {
		if (billing == null) {
			return;
		}
		try {
			billing.queryInventoryAsync(new BillingHelper.InventoryListener() {
				@Override
				public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
					if (result.isFailure()) {
						if (listener == null)
							return;
						listener.onNotPurchased();
						return;
					}
					if (inventory == null || !inventory.hasPurchase(productId)) {
						if (listener == null)
							return;
						listener.onNotPurchased();
						return;
					}
					if (listener != null) {
						listener.onAlreadyPurchased();
					}
				}
			});
		} catch (BillingHelper.BillingException e) {
			if (listener != null) {
				listener.onNotPurchased();
			}
		}
	}

	// The key is stored with each pair of characters swapped.
	private String buildPublicKey() {
		// With an odd length the last unpaired character is dropped; for example "badc" gives
		// "abcd".
		String code = activity.getString(R.string.purchase_code);
		StringBuffer publicKey = new StringBuffer();
		for (int i = 0; i < code.length(); i += 2) {
			if (i + 1 < code.length()) {
				publicKey.append(code.charAt(i + 1));
				publicKey.append(code.charAt(i));
			}
		}
		return publicKey.toString();
	}

	/**
	 * Does nothing while a purchase is in progress. Afterwards billing is null, which turns
	 * checkOwnership, purchase and handleActivityResult into no-ops.
	 */
	public void dispose() {
		if (purchasing)
			return;
		if (billing != null) {
			try {
				billing.dispose();
			} catch (BillingHelper.BillingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		billing = null;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null) {
			billing.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns silently before setup has succeeded or after dispose.
	 */
	public void purchase() {
		if (billing == null)
			return;
		if (!licensed)
			return;
		purchasing = true;
		try {
			billing.launchPurchaseFlow(activity, productId, 10001, new BillingHelper.PurchaseFinishedListener() {
				@Override
				public void onPurchaseFinished(BillingResult result, Purchase purchase) {
					if (result.isSuccess()) {
						if (listener != null) {
							listener.onPurchaseSucceeded();
						}
					} else {
						if (listener != null) {
							listener.onPurchaseFailed();
						}
					}
					// Cleared on either outcome so that dispose can release the helper again.
					purchasing = false;
				}
			}, "");
		} catch (BillingHelper.BillingException e) {
			purchasing = false;
		}
	}

	public interface PurchaseListener {
		public void onPurchaseSucceeded();
		public void onPurchaseFailed();
		public void onNotPurchased();
		public void onAlreadyPurchased();
	}
}
