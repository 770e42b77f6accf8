// Stand-in for the ads SDK ad listener: callbacks for callers to override.
package com.google.android.gms.ads;

/**
 * Only two callbacks here; the ads SDK's AdListener also has onAdLoaded and onAdOpened.
 */
public class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
