// Stand-in for the Play billing helper's inventory: it holds no purchase unless a test set one.
package jp.garbetia.halnablue.halnamind.billing;

public class Inventory {
	private final String ownedProductId;

	Inventory(String ownedProductId) {
		this.ownedProductId = ownedProductId;
	}

	public boolean hasPurchase(String productId) {
		return ownedProductId != null && ownedProductId.equals(productId);
	}
}
