/*
 * Lists the products sold through the Appstore, each with the SKU string that receipts are
 * compared against.
 */
package jp.garbetia.halnablue.halnamind.amazon;

/**
 * Products sold through the Amazon Appstore.
 */
public enum ProductSku {
	/** Removes the ads. */
	PREMIUM("premium");

	private final String sku;

	ProductSku(String sku) {
		this.sku = sku;
	}

	/**
	 * @return the SKU the store knows the product by
	 */
	public String getSku() {
		return sku;
	}
}
