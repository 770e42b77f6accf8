// Stand-in for the Amazon store's answer to a user data request.
package com.amazon.device.iap;

public class UserDataResponse {
	/**
	 * Only two statuses here; the Amazon SDK's enum also has FAILED.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;

	UserDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
