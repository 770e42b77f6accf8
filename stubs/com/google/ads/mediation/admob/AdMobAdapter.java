// Stand-in for the ads mediation adapter; only its class literal is used, as a key for extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
	private AdMobAdapter() {
	}
}
