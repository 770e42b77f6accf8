/*
 * Decides on the UI thread whether to show Google's consent form for personalised ads, then loads
 * and shows it and stores the user's answer in ConsentInformation. requestConsent checks three
 * things before going on: the activity is still alive, the request comes from the EEA or an
 * unknown place, and the status is still UNKNOWN. Only then does it hand off to a fresh instance's
 * showConsentForm. The listener clears the form field once loading fails or the form closes. On
 * close it also runs the purchase hook for the ad-free choice and makes the banner reload its last
 * ad.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Asks users in the EEA (or of unknown location) for consent to personalised ads. AdBannerView
 * reads the stored status for each ad request.
 */
public class AdConsent {
	/** The form being loaded or shown. */
	private ConsentForm form;

	/**
	 * Opens the consent form if the user is in the EEA and has not chosen yet. May be called from
	 * any thread.
	 *
	 * @param activity アクティビティ
	 * @param purchase run when the user chooses the ad-free option
	 */
	public static void requestConsent(final Activity activity, final Runnable purchase) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The posted work may run after the activity has started finishing, so this is
				// checked here and checked again once the form has loaded.
				if (activity.isFinishing()) {
					return;
				}
				ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
				if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
					return;
				}
				// Any stored answer, personalised or not, means the user has already chosen, so no
				// form is opened.
				if (consentInformation.getConsentStatus() != ConsentStatus.UNKNOWN) {
					return;
				}
				new AdConsent().showConsentForm(activity, purchase);
			}
		});
	}

	/**
	 * @param context コンテキスト
	 * @return true when consent must be asked for
	 */
	public static boolean isEeaOrUnknown(Context context) {
		return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
	}

	/**
	 * Loads the consent form and shows it once loaded. Call on the UI thread.
	 *
	 * @param activity アクティビティ
	 * @param purchase run when the user chooses the ad-free option
	 */
	public void showConsentForm(final Activity activity, final Runnable purchase) {
		form = new ConsentForm(activity, new ConsentFormListener() {
			@Override
			public void onConsentFormLoaded() {
				if (!activity.isFinishing()) {
					form.show();
				}
			}

			@Override
			public void onConsentFormError(String reason) {
				// No form: the status stays as it was, and the ads follow it.
				form = null;
			}

			@Override
			public void onConsentFormClosed(ConsentStatus status, boolean userPrefersAdFree) {
				form = null;
				// Stored so that later requestConsent calls find a known status and return early.
				ConsentInformation.getInstance(activity).setConsentStatus(status);
				if (userPrefersAdFree) {
					purchase.run();
				}
				// The banner's next request follows the new choice.
				AdBannerView.reloadLastAd();
			}
		});
		form.load();
	}
}
