/*
 * Passes Amazon store results on to MainActivity, posting each one with runOnUiThread. Purchase
 * state goes to onPurchaseChanged, and a store that cannot sell goes to markPurchaseUnavailable.
 */
package jp.garbetia.halnablue.halnamind.amazon;

import jp.garbetia.halnablue.halnamind.MainActivity;

/**
 * Tells MainActivity what the Amazon Appstore answered. Every call reaches the activity on its UI
 * thread.
 */
public class AmazonObserver {
	private final MainActivity activity;

	/**
	 * コンストラクタ
	 *
	 * @param activity アクティビティ
	 */
	public AmazonObserver(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * 購入状態を通知します。
	 *
	 * @param premium true when the premium product is held
	 */
	public void onPurchaseChanged(final boolean premium) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// premium is final so that the posted Runnable can capture it.
				activity.onPurchaseChanged(premium);
			}
		});
	}

	/**
	 * The store cannot sell the premium product; later purchase requests only show a message.
	 */
	public void onPurchaseUnavailable() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.markPurchaseUnavailable();
			}
		});
	}
}
