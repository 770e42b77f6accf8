// Stand-in for the ads SDK banner view: an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Does nothing: no ad is loaded, so the view stays empty.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
