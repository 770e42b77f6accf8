// Stand-in for the mobile ads SDK entry point: there is no ad service here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * Does nothing: no ad service is started.
	 */
	public static void initialize(Context context, String appId) {
	}
}
