// Stand-in for the Play billing helper's result of a billing call.
package jp.garbetia.halnablue.halnamind.billing;

public class BillingResult {
	private final boolean success;

	BillingResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
