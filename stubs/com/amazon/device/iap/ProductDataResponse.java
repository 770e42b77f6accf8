// Stand-in for the Amazon store's answer to a product data request.
package com.amazon.device.iap;

public class ProductDataResponse {
	/**
	 * Only two statuses here; the Amazon SDK's enum also has FAILED.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;

	ProductDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
