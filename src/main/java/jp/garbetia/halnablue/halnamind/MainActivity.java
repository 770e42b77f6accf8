/*
 * Hosts a map list and a map view as two fragments in one container, swaps between them with
 * back-stack transactions, and restores which one was visible after recreation. Start-up runs in
 * this order: onCreate, then the storage permission check, then initAfterPermission. That last
 * step copies a tutorial on first run and then either shows release notes or goes straight to
 * purchase and ad setup. Purchase state lives in the premium flag and AppSettings, and
 * PurchaseManager2 callbacks flip it and turn ads on or off. A picked file is routed to an
 * external outliner app by its installed version code, while intents and imports load into the map
 * fragment.
 */
package jp.garbetia.halnablue.halnamind;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends PausableActivity
		implements
			ConfirmCheckDialog.ConfirmListener,
			FragmentManager.OnBackStackChangedListener,
			PurchaseManager2.PurchaseCallback,
			ButtonDialogFragment.ButtonDialogListener {

	private FragmentManager fragmentManager;
	private MapSelectFragment selectFragment;
	private MapFragment mapFragment;
	/**
	 * Version code of the full outliner package, or 0 when it is not installed;
	 * readOutlinerVersions refreshes it before each routing decision.
	 */
	private int outlinerVersion = 0;
	private int liteVersion = 0;
	/**
	 * Either "select" or "map"; it is saved under stateKey in onSaveInstanceState and read back in
	 * onCreate to choose which fragment is shown.
	 */
	private String currentTag;
	private String stateKey = "fragment";
	/**
	 * Non-null only from loadInterstitialAd until the ad closes, fails to load, or is dropped
	 * unloaded in showInterstitialAd.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Stays null for premium users, because it is only created on the non-premium path and is
	 * nulled once a purchase is confirmed.
	 */
	private PurchaseManager2 purchaseManager = null;
	private boolean premium = false;
	private Timer purchaseTimer;
	/**
	 * Cleared by markPurchaseUnavailable, after which startPurchase shows a toast instead of
	 * starting a purchase.
	 */
	private boolean purchaseAvailable = true;

	/**
	 * Copies the tutorial asset into the default folder in 1024-byte chunks, but only when no file
	 * by that name exists. It then always records the path in history and refreshes the list, so
	 * selectFragment must already be set, as onCreate ensures.
	 */
	private void copyTutorialFile() throws IOException {
		String tutorial = this.getResources().getString(R.string.main_tutorial_filepath);

		AppSettings settings = new AppSettings(this);
		String directory = settings.getDefaultFolder();
		(new File(directory)).mkdirs();
		String fileName = directory + "/" + this.getResources().getString(R.string.main_tutorial_name);

		File file = new File(fileName);
		if (!file.exists()) {
			InputStream in = this.getAssets().open(tutorial);
			OutputStream out = null;
			try {
				out = new FileOutputStream(fileName);
				byte[] buf = new byte[1024];
				int size = 0;
				while ((size = in.read(buf)) > 0) {
					out.write(buf, 0, size);
				}
				out.flush();
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
			}
		}
		HistoryDatabase database = new HistoryDatabase(this);
		database.addEntryByPath(fileName);
		selectFragment.refreshList();
	}

	/**
	 * Zeroes both codes first, so a package missing from the installed list reads as 0, then takes
	 * each version code whose package name matches.
	 */
	private void readOutlinerVersions() {
		outlinerVersion = 0;
		liteVersion = 0;
		List<PackageInfo> applications = getPackageManager().getInstalledPackages(0);
		Iterator<PackageInfo> it = applications.iterator();
		while (it.hasNext()) {
			PackageInfo info = it.next();
			if ("com.example.outliner".equals(info.packageName)) {
				outlinerVersion = info.versionCode;
			}
			if ("com.example.outlinerlite".equals(info.packageName)) {
				liteVersion = info.versionCode;
			}
		}
	}

	/**
	 * Falls back to 0 when the package lookup fails; initAfterPermission compares this value with
	 * the stored previous version.
	 */
	private int getVersionCode() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				return packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
		}
		return 0;
	}

	private String getVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				return packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
		}
		return "0.0.0";
	}

	/**
	 * Reads the raw release note into a buffer sized by available(), decodes it as UTF-8 and
	 * renders it as HTML. It appears in a non-cancelable dialog tagged "releasenote", whose button
	 * in onYes continues with purchase and ad setup.
	 */
	private void showReleaseNotes() {
		String noteString = "";
		InputStream inputStream = null;
		try {
			inputStream = this.getResources().openRawResource(R.raw.releasenote);
			byte[] buf = new byte[inputStream.available()];
			while (inputStream.read(buf) != -1)
				;
			noteString = new String(buf, "UTF-8");
		} catch (IOException e) {
		} finally {
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}
		if (noteString.length() > 0) {
			ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(null, Html.fromHtml(noteString), 1);
			dialog.setRegenerateAllowed(true);
			dialog.setCancelable(false);
			dialog.show(fragmentManager, "releasenote");
		}
	}

	private void showIntroduceDialog() {
		ConfirmCheckDialog.newInstance(this.getResources().getString(R.string.main_dialogintroduce_title), this
				.getResources().getString(R.string.main_dialogintroduce_message), this.getResources().getString(R.string.main_dialogintroduce_check), true, 0)
				.show(fragmentManager, "introduce");
	}

	private void showAboutDialog() {
		ButtonDialogFragment.newInstance(this.getResources().getString(R.string.main_dialogabout_title),
				this.getResources().getString(R.string.app_name) + " " + getVersionName(), 1)
				.show(fragmentManager, null);
	}

	/**
	 * Targets the full or lite outliner main activity explicitly and passes the file under the
	 * "outliner_share_uri" extra, the same key handleIntent reads; a failed launch is dropped
	 * silently.
	 */
	private void launchOutlinerApp(boolean pro, String uri) {
		final Intent intent = new Intent();
		if (pro) {
			intent.setClassName("com.example.outliner",
					"com.example.outliner.MainActivity");
		} else {
			intent.setClassName("com.example.outlinerlite",
					"com.example.outlinerlite.MainActivity");
		}
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("outliner_share_uri", uri);
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void openStoreLink(boolean yes, boolean pro) {
		String uri = "";
		if (!yes) {
			return;
		}
		if (PurchaseManager2.getInstallerType(this) == 2) {
			if (pro) {
				uri = "amzn://apps/android?asin=" + this.getString(R.string.main_amazon_premium_asin);
			} else {
				uri = "amzn://apps/android?asin=" + this.getString(R.string.main_amazon_free_asin);
			}
		} else {
			if (pro) {
				uri = "market://details?id=" + "com.example.outliner";
			} else {
				uri = "market://details?id=" + "com.example.outlinerlite";
			}
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openLiteStore(boolean yes) {
		String uri = "";
		if (!yes) {
			return;
		}
		if (PurchaseManager2.getInstallerType(this) == 2) {
			uri = "amzn://apps/android?asin=" + this.getString(R.string.main_amazon_free_asin);
		} else {
			uri = "market://details?id=" + "com.example.outlinerlite";
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both variants share the title and check text; the tag chosen here is what onConfirm uses to
	 * decide which store page to open.
	 */
	private void showPromptUpdateDialog(boolean pro) {
		String title;
		String message;
		String check;
		String tag;

		final Resources resources = this.getResources();
		title = resources.getString(R.string.main_dialogpromptupdate_title);
		check = resources.getString(R.string.main_dialogpromptupdate_check);
		if (pro) {
			message = String.format(resources.getString(R.string.main_dialogpromptupdate_message_Pro), "1.14");
			tag = "promptupdate_pro";
		} else {
			message = String.format(resources.getString(R.string.main_dialogpromptupdate_message_free), "1.14");
			tag = "promptupdate_free";
		}
		ConfirmCheckDialog.newInstance(title, message, check, true, 0).show(fragmentManager, tag);
	}

	/**
	 * Routes a chosen file by installed versions, as these cases show. Full 0 and lite 0 shows the
	 * introduce dialog. Full 20 prompts a full update. Full 0 and lite 10 prompts a lite update.
	 * Full 0 and lite 40 launches lite. Full 34 or more launches full whatever lite is.
	 */
	private void checkOutlinerInstalled(String uri) {
		readOutlinerVersions();
		boolean pro = false;
		if (outlinerVersion == 0 && liteVersion == 0) {
			showIntroduceDialog();
		} else if (34 > outlinerVersion) {
			if (outlinerVersion > 0 && outlinerVersion < 34) {
				pro = true;
				showPromptUpdateDialog(pro);
			} else if (39 > liteVersion) {
				if (liteVersion > 0 && liteVersion < 39) {
					showPromptUpdateDialog(pro);
				}
			} else {
				launchOutlinerApp(pro, uri);
			}
		} else {
			pro = true;
			launchOutlinerApp(pro, uri);
		}
	}

	private void disposeHelpers() {
		if (purchaseManager != null) {
			purchaseManager.onResume();
		}
		if (mapFragment != null) {
			mapFragment.clearAds();
		}
	}

	public boolean isPremium() {
		return premium;
	}

	/**
	 * A premium flag in AppSettings skips billing entirely. Otherwise a PurchaseManager2 is
	 * created and initialized. For installer type 2 the state is first reset to non-premium, and a
	 * daemon Timer fires once after 3000 ms to request ad consent and then start a purchase if the
	 * user is still not premium.
	 */
	private void setupPurchaseAndAds() {
		AppSettings settings = new AppSettings(this);
		if (settings.isPremium()) {
			premium = true;
		} else {
			premium = false;
			purchaseManager = new PurchaseManager2(this);
			purchaseManager.initialize();
			if (PurchaseManager2.getInstallerType(this) == 2) {
				onPurchaseChanged(false);
				purchaseTimer = new Timer(true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						if (!isPremium()) {
							AdConsent.requestConsent(MainActivity.this, new Runnable() {
								@Override
								public void run() {
									startPurchase();
								}
							});
						}
						// The task cancels and clears its own timer, so it runs only once.
						purchaseTimer.cancel();
						purchaseTimer = null;
					}
				};
				purchaseTimer.schedule(task, 3000);
			}
		}
	}

	/**
	 * Request code 1000 is matched in onRequestPermissionsResult; when permission is already
	 * granted, start-up continues at once.
	 */
	private void checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1000);
		} else {
			initAfterPermission();
		}
	}

	/**
	 * updateAppVersion returns the previously stored version, which is 0 on the very first run and
	 * triggers the tutorial copy. A version change shows release notes and leaves
	 * setupPurchaseAndAds to that dialog's button; an unchanged version runs it directly.
	 */
	private void initAfterPermission() {
		AppSettings settings = new AppSettings(this);
		int oldVersion = settings.updateAppVersion();
		if (oldVersion == 0) {
			try {
				copyTutorialFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (oldVersion != getVersionCode()) {
			showReleaseNotes();
		} else {
			setupPurchaseAndAds();
		}
	}

	/**
	 * Does nothing when purchaseManager is null, as it is for premium users.
	 */
	private void startPurchase() {
		if (purchaseManager == null) {
			return;
		}
		if (!purchaseAvailable) {
			Toast.makeText(this, R.string.main_purchase_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		purchaseManager.startPurchase();
	}

	private void resetPurchase() {
		AppSettings settings = new AppSettings(this);
		settings.setPremium(false);
		PurchaseManager2 purchaseManager = new PurchaseManager2(this);
		purchaseManager.onPause();
	}

	/**
	 * When isEeaOrUnknown is false, only a toast is shown; otherwise the consent form opens and
	 * startPurchase follows it.
	 */
	private void updateAdConsent() {
		if (!AdConsent.isEeaOrUnknown(this)) {
			Toast.makeText(this, R.string.main_toast_adconsent_out_of_eea, Toast.LENGTH_LONG).show();
			return;
		}
		new AdConsent().showConsentForm(this, new Runnable() {
			@Override
			public void run() {
				startPurchase();
			}
		});
	}

	private void clearInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.setAdListener(null);
			interstitialAd = null;
		}
	}

	/**
	 * The "outliner_share_uri" extra takes priority. Otherwise, for a VIEW intent, a file scheme
	 * yields the path directly, and a content scheme is resolved through the first column of the
	 * first row of a "_data" query. URIs that resolve to nothing are ignored.
	 */
	private void handleIntent(final Intent intent) {
		String uri = intent.getStringExtra("outliner_share_uri");
		if (uri != null) {
			openFile(uri);
			return;
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String scheme = intent.getScheme();
			Uri intentUri = intent.getData();
			uri = null;
			if (scheme != null && intentUri != null) {
				if ("file".equals(scheme)) {
					uri = intentUri.getPath();
				} else if ("content".equals(scheme)) {
					Cursor c = getContentResolver().query(intentUri, new String[]{"_data"}, null, null, null);
					if (c != null) {
						if (c.moveToFirst() && c.getColumnCount() > 0) {
							uri = c.getString(0);
						}
						c.close();
					}
				}
			}
			if (uri != null) {
				openFile(uri);
			}
		}
	}

	/**
	 * Called on return from an activity started for result: a loaded ad is shown, and an unloaded
	 * one is dropped so it is never shown later.
	 */
	private void showInterstitialAd() {
		if (interstitialAd != null) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				interstitialAd.setAdListener(null);
				interstitialAd = null;
			}
		}
	}

	/**
	 * (int)(random * 100) spans 0 to 99 and 31 of those values (0 to 30) pass, so roughly 31% of
	 * calls return true.
	 */
	private boolean shouldShowAd() {
		int high = 100;
		if ((int) (java.lang.Math.random() * high) <= 30) {
			return true;
		}
		return false;
	}

	/**
	 * Deferred through runWhenResumed. Adding to the back stack lets back or home pop to the list,
	 * which onBackStackChanged then handles, and executePendingTransactions applies the swap at
	 * once.
	 */
	private void commitFragments() {
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.hide(selectFragment);
				ft.show(mapFragment);
				ft.addToBackStack(null);
				ft.commit();
				fragmentManager.executePendingTransactions();
			}
		});
	}

	/**
	 * Ignored while a storage access request is pending.
	 */
	private void handleHomeUp() {
		if (isStorageAccessRequestPending()) {
			return;
		}
		fragmentManager.popBackStack();
	}

	/**
	 * Runs from startActivityForResult, so the ad loads while the other activity is open. Premium
	 * users skip it, as do about 69% of other calls. Both closing and a load failure clear the ad,
	 * so onActivityResult then finds nothing to show.
	 */
	public void loadInterstitialAd() {
		if (isPremium()) {
			return;
		}
		if (!shouldShowAd()) {
			return;
		}
		String adUnitId = this.getString(R.string.admob_interstitial_id);

		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(adUnitId);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				clearInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				clearInterstitialAd();
			}
		});
		AdRequest request = AdBannerView.createAdRequest(getApplicationContext());
		interstitialAd.loadAd(request);
	}

	/**
	 * On purchase, premium is persisted and the manager is disposed and nulled, so later
	 * startPurchase calls do nothing. On loss, non-premium is persisted, installer type 1 requests
	 * consent and then starts a purchase, and map ads are shown again.
	 */
	@Override
	public void onPurchaseChanged(boolean purchase) {
		premium = purchase;
		if (premium) {
			disposeHelpers();
			AppSettings settings = new AppSettings(this);
			settings.setPremium(true);
			if (purchaseManager != null) {
				purchaseManager.dispose();
			}
			purchaseManager = null;
		} else {
			AppSettings settings = new AppSettings(this);
			settings.setPremium(false);
			if (PurchaseManager2.getInstallerType(this) == 1) {
				AdConsent.requestConsent(this, new Runnable() {
					@Override
					public void run() {
						startPurchase();
					}
				});
			}
			if (mapFragment != null) {
				mapFragment.showAds();
			}
		}
	}

	/**
	 * Tags set by showPromptUpdateDialog and showIntroduceDialog pick the store page; when yes is
	 * false, nothing is opened.
	 */
	@Override
	public void onConfirm(boolean yes, String tag) {
		if ("promptupdate_pro".equals(tag)) {
			openStoreLink(yes, true);
		} else if ("promptupdate_free".equals(tag)) {
			openStoreLink(yes, false);
		} else if ("introduce".equals(tag)) {
			openLiteStore(yes);
		}
	}

	@Override
	public void onCancelled(String tag) {
	}

	@Override
	public void onAlternative(boolean yes, String tag) {
	}

	/**
	 * "releasenote" comes from showReleaseNotes and resumes the start-up that initAfterPermission
	 * held back; "information" opens the store page for the package in packagename_csveditor.
	 */
	@Override
	public void onYes(String tag) {
		if ("releasenote".equals(tag)) {
			runTask(new Runnable() {
				@Override
				public void run() {
					setupPurchaseAndAds();
				}
			});
		} else if ("information".equals(tag)) {
			final String uri = "market://details?id=" + MainActivity.this.getString(R.string.packagename_csveditor);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNo(String tag) {
	}

	/**
	 * Like openFile, this swaps to the map fragment only when the callback reports success, and
	 * otherwise shows an error toast.
	 */
	public void importFile(String uri) {
		mapFragment.loadFile(uri, new MapFragment.LoadCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					commitFragments();
				} else {
					Toast.makeText(MainActivity.this, R.string.main_import_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Swaps to the map fragment before asking it to show its new-map dialog.
	 */
	public void onNewFile(String uri) {
		if (isStorageAccessRequestPending()) {
			return;
		}
		commitFragments();
		mapFragment.showNewMapDialog();
	}

	public void openFile(String uri) {
		mapFragment.openFile(uri, new MapFragment.LoadCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					commitFragments();
				} else {
					Toast.makeText(MainActivity.this, R.string.main_open_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Picked files go through the installed-outliner check rather than loading here.
	 */
	public void onFileChosen(String uri) {
		checkOutlinerInstalled(uri);
	}

	/**
	 * Shows a non-cancelable confirmation dialog with no listener, then switches to premium
	 * through onPurchaseChanged.
	 */
	@Override
	public void onConnected() {
		ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(
				this.getResources().getString(R.string.main_dialogpurchase_title),
				this.getResources().getString(R.string.main_dialogpurchase_message),
				1);
		dialog.setListener((ButtonDialogFragment.ButtonDialogListener)null);
		dialog.setCancelable(false);
		dialog.setRegenerateAllowed(true);
		dialog.show(fragmentManager, null);
		onPurchaseChanged(true);
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Returning to the list resets the action bar and title and calls newMap on the map fragment;
	 * any other state enables the up arrow.
	 */
	@Override
	public void onBackStackChanged() {
		if (selectFragment.isVisible()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			setTitle(R.string.app_name);
			mapFragment.newMap();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Forwards billing results to the purchase manager, then shows any interstitial that
	 * startActivityForResult loaded.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (purchaseManager != null) {
			purchaseManager.onActivityResult(reqCode, resultCode, data);
		}
		showInterstitialAd();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final String appId = this.getResources().getString(R.string.admob_app_id);
		MobileAds.initialize(getApplicationContext(), appId);

		fragmentManager = this.getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);

		// A fresh start adds both fragments under the tags "select" and "map" and hides the map.
		if (savedInstanceState == null) {
			selectFragment = new MapSelectFragment();
			mapFragment = new MapFragment();

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.container, selectFragment, "select");
			ft.add(R.id.container, mapFragment, "map");
			ft.hide(mapFragment);
			ft.commit();

			currentTag = "select";
		} else {
			// After recreation the fragments are found by those same tags, and the saved tag picks
			// which one is shown below, defaulting to the list.
			selectFragment = (MapSelectFragment) fragmentManager.findFragmentByTag("select");
			mapFragment = (MapFragment) fragmentManager.findFragmentByTag("map");
			currentTag = savedInstanceState.getString(stateKey);
			if (currentTag == null) {
				currentTag = "select";
			}
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		if ("map".equals(currentTag)) {
			ft.show(mapFragment);
			ft.hide(selectFragment);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			ft.show(selectFragment);
			ft.hide(mapFragment);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		ft.commit();

		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			this.getSupportActionBar().setIcon(R.drawable.ic_launcher);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		final Intent intent = this.getIntent();
		// Skipped on recreation, so the launch intent is not handled a second time.
		if (savedInstanceState == null && intent != null) {
			// Handle the launch intent on the first creation, once the map fragment's view exists
			Poller waiter = new Poller(new Runnable() {
				@Override
				public void run() {
					handleIntent(intent);
				}
			});
			waiter.start(new Poller.Condition() {
				@Override
				public boolean isReady() {
					return mapFragment.getView() != null;
				}
			});
		}

		// Below Android M no runtime permission is requested, so start-up continues directly.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			checkStoragePermission();
		} else {
			initAfterPermission();
		}

		new StyleRepository(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the billing manager and detaches the interstitial listener.
		super.onDestroy();
		if (purchaseManager != null) {
			purchaseManager.dispose();
		}
		clearInterstitialAd();
		Utils.clearInputMethodLeaks(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activities started here pass through the startActivityForResult override, so each launch
		// may load an interstitial.
		switch (item.getItemId()) {
			case android.R.id.home:
				handleHomeUp();
				break;
			case R.id.about:
				showAboutDialog();
				break;
			case R.id.premium:
				startPurchase();
				break;
			case R.id.unbuy:
				resetPurchase();
				break;
			case R.id.settings:
				startActivityForResult(new Intent(this.getApplicationContext(), PrefActivity.class), 1000);
				break;
			case R.id.style:
				startActivityForResult(new Intent(this.getApplicationContext(), StyleSettingActivity.class), 1001);
				break;
			case R.id.updateAdConsent:
				updateAdConsent();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Premium users lose the purchase and ad-consent menu items.
		if (premium) {
			menu.removeItem(R.id.premium);
			menu.removeItem(R.id.updateAdConsent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
		// Only code 1000, from checkStoragePermission, is handled. A grant resumes start-up once
		// the activity is resumed; a denial shows a toast and finishes the activity after 2000 ms.
		if (reqCode == 1000) {
			if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				runWhenResumed(new Runnable() {
					@Override
					public void run() {
						initAfterPermission();
					}
				});
			} else {
				Toast.makeText(this, getString(R.string.dialog_permission_denied_message), Toast.LENGTH_LONG).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
		}
	}

	private void runTask(Runnable task) {
		task.run();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-queries purchases on every resume and applies the landscape setting from AppSettings.
		if (purchaseManager != null) {
			purchaseManager.restorePurchases();
		}
		if (new AppSettings(this).isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Visibility of the map fragment decides the saved tag, which onCreate reads back.
		currentTag = mapFragment.isVisible() ? "map" : "select";
		outState.putString(stateKey, currentTag);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (purchaseManager != null) {
			purchaseManager.loadProductData();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int reqCode) {
		loadInterstitialAd();
		super.startActivityForResult(intent, reqCode);
	}

	/**
	 * Nothing in this class sets the flag back to true.
	 */
	public void markPurchaseUnavailable() {
		purchaseAvailable = false;
	}
}
