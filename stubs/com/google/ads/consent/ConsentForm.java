// Stand-in for the ad consent SDK's consent form: it opens nothing and reports that it could not
// load.
package com.google.ads.consent;

import android.content.Context;

public class ConsentForm {
	private final ConsentFormListener listener;

	/**
	 * A public constructor here; the consent SDK builds forms through ConsentForm.Builder.
	 */
	public ConsentForm(Context context, ConsentFormListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers at once that the form could not be loaded.
	 */
	public void load() {
		listener.onConsentFormError("No consent service");
	}

	public void show() {
	}
}
