// Stand-in for the Amazon store's record of a purchase held.
package com.amazon.device.iap;

/**
 * Only the SKU here; the Amazon SDK's Receipt also carries a receipt id, product type and purchase
 * date.
 */
public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
