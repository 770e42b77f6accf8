// Stand-in for the ad consent SDK's consent form callbacks.
package com.google.ads.consent;

/**
 * An interface here; the consent SDK's ConsentFormListener is an abstract class with empty
 * callbacks.
 */
public interface ConsentFormListener {
	void onConsentFormLoaded();

	void onConsentFormError(String reason);

	/**
	 * @param status the status the user chose
	 * @param userPrefersAdFree true when the user chose the ad-free option
	 */
	void onConsentFormClosed(ConsentStatus status, boolean userPrefersAdFree);
}
