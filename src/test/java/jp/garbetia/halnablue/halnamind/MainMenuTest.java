/*
 * Tests the start activity's options menu items and ad banner under different installer packages
 * and premium states. start sets the installer, launches through Launch and closes the release
 * notes. menu rebuilds the options menu as it would now show, banner checks the map fragment's ad
 * container, and choose clicks an item and settles. The test purchases on BillingHelper and
 * PurchasingService are static, so noPurchase clears both after each test to keep one test's
 * purchase out of the next.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.amazon.device.iap.PurchasingService;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.garbetia.halnablue.halnamind.billing.BillingHelper;

/**
 * Job 17: the main menu's about, premium, reset and ad consent items, and the ads they govern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	@After
	public void noPurchase() {
		BillingHelper.setTestPurchase(null);
		PurchasingService.setTestPurchase(null);
	}

	/** Launches the app from the store named (null: none) and closes the release notes with OK. */
	private static AppCompatActivity start(String installer) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before launch so the app sees it when it starts; null leaves the installer unset.
		if (installer != null) app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
		AppCompatActivity main = (AppCompatActivity) Launch.launch(null);
		// Precondition: every fresh launch shows the release notes under the tag releasenote, or
		// the cast and getDialog fail.
		DialogFragment notes = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("releasenote");
		((AlertDialog) notes.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		return main;
	}

	/** The main menu as the user sees it now. */
	private static RoboMenu menu(AppCompatActivity main) {
		RoboMenu menu = new RoboMenu(main);
		// Create then prepare, as the framework does before showing a menu, so items either step
		// removes are absent and findItem returns null for them.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** True when the map screen holds a banner that shows. */
	private static boolean banner(AppCompatActivity main) {
		ViewGroup ads = main.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.layout_ad);
		// Only exactly one child that is an AdBannerView and visible counts; an empty container or
		// a hidden banner means no banner.
		return ads.getChildCount() == 1 && ads.getChildAt(0) instanceof AdBannerView
				&& ads.getChildAt(0).getVisibility() == View.VISIBLE;
	}

	private static void choose(AppCompatActivity main, int item) throws Exception {
		shadowOf(main).clickMenuItem(item);
		Launch.settle();
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		AppCompatActivity main = start(null);
		choose(main, R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Mind Map 1.0", ((TextView) about.findViewById(R.id.textview)).getText().toString());
	}

	@Test
	public void premiumPurchaseLeavesTheUserUnpaid() throws Exception {
		// With no test purchase set, choosing premium leaves the user unpaid, with both items and
		// the banner still there.
		AppCompatActivity main = start("com.android.vending");
		assertTrue(banner(main));
		choose(main, R.id.premium);
		assertFalse(new AppSettings(main).isPremium());
		assertNotNull(menu(main).findItem(R.id.premium));
		assertNotNull(menu(main).findItem(R.id.updateAdConsent));
		assertTrue(banner(main));
	}

	@Test
	public void premiumHidesPremiumAndConsentItemsAndAdsUntilReset() throws Exception {
		// Stored before launch so the menu and the ad setup see premium from the start.
		new AppSettings(RuntimeEnvironment.getApplication()).setPremium(true);
		AppCompatActivity main = start(null);
		RoboMenu menu = menu(main);
		assertNull(menu.findItem(R.id.premium));
		assertNull(menu.findItem(R.id.updateAdConsent));
		assertNotNull(menu.findItem(R.id.about));
		assertFalse(banner(main));

		// Resetting clears the stored premium flag.
		choose(main, R.id.unbuy);
		assertFalse(new AppSettings(main).isPremium());
	}

	@Test
	public void aPurchaseOwnedAtThePlayStoreMakesThePremiumUser() throws Exception {
		// The owned test purchase is found at start, and the asserts expect the premium setting,
		// no premium item and no banner.
		BillingHelper.setTestPurchase("placeholder_premium");
		AppCompatActivity main = start("com.android.vending");
		assertTrue(new AppSettings(main).isPremium());
		assertNull(menu(main).findItem(R.id.premium));
		assertFalse(banner(main));
	}

	@Test
	public void theAmazonStoreThatCannotSellIsReportedOnTheNextTry() throws Exception {
		// The first premium choice shows no message; only the repeated choice reports that
		// purchase is unavailable.
		AppCompatActivity main = start("com.amazon.venezia");
		assertTrue(banner(main));
		choose(main, R.id.premium);
		assertFalse(new AppSettings(main).isPremium());
		assertNull(ShadowToast.getTextOfLatestToast());
		choose(main, R.id.premium);
		assertEquals("Purchase is not available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adConsentIsOnlyAskedInsideTheEea() throws Exception {
		AppCompatActivity main = start(null);
		choose(main, R.id.updateAdConsent);
		assertEquals("Ad consent is only asked in the EEA.", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		ConsentInformation consent = ConsentInformation.getInstance(main);
		// Once the location counts as inside the EEA, the item no longer gives the EEA message.
		consent.setRequestLocationInEea(true);
		choose(main, R.id.updateAdConsent);
		// The consent form stand-in cannot load: no message, the status stays unknown.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
	}
}
