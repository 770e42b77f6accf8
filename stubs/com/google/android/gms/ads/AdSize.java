// Stand-in for the ads SDK banner size; it holds nothing, as no banner is drawn.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private AdSize() {
	}

	/**
	 * Context and width are ignored here; the ads SDK derives the banner's height from them.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context,
			int width) {
		return new AdSize();
	}
}
