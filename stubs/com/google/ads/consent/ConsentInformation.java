// Stand-in for the ad consent SDK's consent state: no consent service here. The request location is
// outside the EEA (only a test sets it inside), and the status is the one last set.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
	private static final String KEY_IN_EEA = "in_eea";
	private static final String KEY_STATUS = "status";

	private final SharedPreferences prefs;

	private ConsentInformation(Context context) {
		prefs = context.getApplicationContext()
				.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
	}

	/**
	 * Gives a new object on each call, unlike the consent SDK's single instance; all share one
	 * preferences file, so their state agrees.
	 */
	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return prefs.getBoolean(KEY_IN_EEA, false);
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		prefs.edit().putString(KEY_STATUS, status.name()).commit();
	}

	/**
	 * Tests only: places the request inside (true) or outside (false) the EEA.
	 */
	public void setRequestLocationInEea(boolean inEea) {
		prefs.edit().putBoolean(KEY_IN_EEA, inEea).commit();
	}
}
