// Stand-in for the Amazon store's answer to a purchase.
package com.amazon.device.iap;

public class PurchaseResponse {
	/**
	 * Only two statuses here; the Amazon SDK's enum also has FAILED and more.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;

	PurchaseResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
