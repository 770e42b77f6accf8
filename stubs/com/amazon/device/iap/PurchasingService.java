// Stand-in for the Amazon store's purchasing service: there is no store here. Every purchase is
// answered as not supported and no purchase is held; answers go to the registered listener later,
// on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PurchasingService {
	private static PurchasingListener listener = null;

	/** SKU a test has set as held; null outside tests. */
	private static String testPurchase = null;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/**
	 * Tests only: sets the SKU held as purchased (null for none), answered by getPurchaseUpdates.
	 * Purchases are still not supported.
	 */
	public static void setTestPurchase(String sku) {
		testPurchase = sku;
	}

	/**
	 * Returns nothing in this stub, while the Amazon SDK's request methods return a RequestId for
	 * matching the answer.
	 */
	public static void getUserData() {
		final PurchasingListener target = listener;
		post(target, new Runnable() {
			@Override
			public void run() {
				target.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
	}

	public static void getProductData(Set<String> skus) {
		final PurchasingListener target = listener;
		post(target, new Runnable() {
			@Override
			public void run() {
				target.onProductDataResponse(
						new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
	}

	public static void purchase(String sku) {
		final PurchasingListener target = listener;
		post(target, new Runnable() {
			@Override
			public void run() {
				target.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
	}

	/**
	 * Answers the purchases held: none, unless a test set one.
	 */
	public static void getPurchaseUpdates(boolean reset) {
		final PurchasingListener target = listener;
		final List<Receipt> receipts = new ArrayList<Receipt>();
		if (testPurchase != null) {
			receipts.add(new Receipt(testPurchase));
		}
		post(target, new Runnable() {
			@Override
			public void run() {
				target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
			}
		});
	}

	// With no listener registered, the answer is dropped.
	private static void post(PurchasingListener target, Runnable answer) {
		if (target != null) {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}
}
