// Stand-in for the Amazon store's answer to a request for the purchases held.
package com.amazon.device.iap;

import java.util.List;

public class PurchaseUpdatesResponse {
	/**
	 * Only two statuses here; the Amazon SDK's enum also has FAILED.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;

	PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
		this.requestStatus = requestStatus;
		this.receipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}
}
