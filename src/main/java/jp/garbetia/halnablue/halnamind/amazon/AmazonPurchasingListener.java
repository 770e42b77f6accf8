/*
 * Turns the Amazon IAP responses into two observer signals: whether premium is held, and whether
 * purchasing is unavailable. Failed user data or product data requests mark purchasing
 * unavailable. Purchase responses report the new state, and purchase updates report premium only
 * when a receipt carries the premium SKU.
 */
package jp.garbetia.halnablue.halnamind.amazon;

import com.amazon.device.iap.ProductDataResponse;
import com.amazon.device.iap.PurchaseResponse;
import com.amazon.device.iap.PurchaseUpdatesResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.Receipt;
import com.amazon.device.iap.UserDataResponse;

/**
 * Receives the Amazon Appstore's answers and hands them to the observer.
 */
public class AmazonPurchasingListener implements PurchasingListener {
	private final AmazonObserver observer;

	/**
	 * コンストラクタ
	 *
	 * @param observer オブザーバ
	 */
	public AmazonPurchasingListener(AmazonObserver observer) {
		this.observer = observer;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// Without a store user nothing can be bought.
		if (response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
			observer.onPurchaseUnavailable();
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			observer.onPurchaseUnavailable();
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// Every answer other than success leaves the user unpaid.
		switch (response.getRequestStatus()) {
		// SUCCESSFUL is the only status that reports premium as held.
		case SUCCESSFUL:
			observer.onPurchaseChanged(true);
			break;
		// Marks purchasing unavailable first and then reports not premium, so the activity gets
		// both signals in that order.
		case NOT_SUPPORTED:
			observer.onPurchaseUnavailable();
			observer.onPurchaseChanged(false);
			break;
		default:
			observer.onPurchaseChanged(false);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		// Only a held premium receipt is reported; finding none restores nothing.
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			return;
		}
		// The loop stops at the first matching receipt, so premium is reported at most once per
		// response, and receipts for other SKUs are skipped.
		for (Receipt receipt : response.getReceipts()) {
			if (ProductSku.PREMIUM.getSku().equals(receipt.getSku())) {
				observer.onPurchaseChanged(true);
				return;
			}
		}
	}
}
