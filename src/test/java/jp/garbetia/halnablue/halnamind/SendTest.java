/*
 * Tests the map menu's Send item against the outliner apps the package manager reports: none, one
 * below the required version, and a current paid or free one. Packages are faked through
 * Robolectric's package manager shadow with a chosen versionCode, and each case is told apart by
 * which dialog fragment tag appears or which intent is recorded as started. openTutorial opens the
 * tutorial map and clears what the launch started, so only what Send starts is inspected
 * afterwards.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Job 13: the map menu's "Send" hands the map to the outliner app, or says what is missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendTest {
	/** Launches the app and opens the tutorial map from the history list. */
	private static AppCompatActivity openTutorial() throws Exception {
		AppCompatActivity main = (AppCompatActivity) Launch.launch(null);
		ListView history = main.findViewById(R.id.sortableListView);
		// The first history row is the tutorial; a real row view is passed so the list's item
		// listener runs.
		history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
		Launch.settle();
		// Drops what the launch itself started, so later checks see only what Send starts.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	private static void install(AppCompatActivity main, String packageName, int versionCode) {
		// Only the package name and versionCode are set; the app's version check reads the latter.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(main.getPackageManager()).installPackage(info);
	}

	/** Sends the map; returns the dialog fragment the app shows under {@code tag}. */
	private static DialogFragment send(AppCompatActivity main, String tag) throws Exception {
		shadowOf(main).clickMenuItem(R.id.send);
		Launch.settle();
		// A null tag is used when no dialog fragment is expected; an absent tag also gives null.
		return tag == null ? null : (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String message(DialogFragment dialog) {
		// Every dialog here shows its text in the view R.id.textview.
		return ((TextView) dialog.getDialog().findViewById(R.id.textview)).getText().toString();
	}

	private static void ok(DialogFragment dialog) throws Exception {
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
	}

	@Test
	public void withoutOutlinerTheAppIntroducesItAndOffersTheStore() throws Exception {
		AppCompatActivity main = openTutorial();
		DialogFragment introduce = send(main, "introduce");
		assertNotNull(introduce);
		assertEquals("Maps are sent to the outliner app, which is not installed.", message(introduce));
		// The box unticked: OK only closes.
		((CheckBox) introduce.getDialog().findViewById(R.id.checkBox)).setChecked(false);
		ok(introduce);
		assertNull(shadowOf(main).getNextStartedActivity());

		// A new send shows the dialog afresh with its box ticked, so OK opens the store page of
		// the free outliner.
		ok(send(main, "introduce"));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.outlinerlite"), store.getData());
	}

	@Test
	public void anOldOutlinerIsToBeUpdatedFromItsStore() throws Exception {
		AppCompatActivity main = openTutorial();
		// versionCode 33 is refused while 34 is started in the next test; for the free package 38
		// is refused and 39 started.
		install(main, "com.example.outliner", 33);
		DialogFragment update = send(main, "promptupdate_pro");
		assertEquals("Please update the outliner app to version 1.14 or later.", message(update));
		ok(update);
		assertEquals(Uri.parse("market://details?id=com.example.outliner"), shadowOf(main).getNextStartedActivity().getData());

		// The free app, installed from the Amazon store.
		shadowOf(main.getPackageManager()).deletePackage("com.example.outliner");
		install(main, "com.example.outlinerlite", 38);
		// The installer is recorded for this app itself, not the outliner, and it decides which
		// store link is offered.
		main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.amazon.venezia");
		update = send(main, "promptupdate_free");
		assertEquals("Please update the free outliner app to version 1.14 or later.", message(update));
		ok(update);
		assertEquals(Uri.parse("amzn://apps/android?asin=PLACEHOLDER_ASIN_FREE"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void aCurrentOutlinerIsStartedWithTheMap() throws Exception {
		AppCompatActivity main = openTutorial();
		// The extra carries the map's plain file path in the default folder.
		String map = new File(new AppSettings(main).getDefaultFolder(), "Tutorial.hol").getPath();
		install(main, "com.example.outliner", 34);
		send(main, null);
		Intent launched = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.outliner.MainActivity", launched.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, launched.getAction());
		assertEquals(map, launched.getStringExtra("outliner_share_uri"));

		// Only the free package is left installed, so it is the one started.
		shadowOf(main.getPackageManager()).deletePackage("com.example.outliner");
		install(main, "com.example.outlinerlite", 39);
		send(main, null);
		launched = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.outlinerlite.MainActivity", launched.getComponent().getClassName());
		assertEquals(map, launched.getStringExtra("outliner_share_uri"));
	}

	@Test
	public void aMapWithoutItsOwnFileIsNotSent() throws Exception {
		// A backup file opens as a map that has no .hol file of its own.
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(new AppSettings(app).getDefaultFolder());
		folder.mkdirs();
		File backup = new File(folder, "Plan.hol.backup");
		// The bundled tutorial is copied in as a backup, which opens but has no .hol file of its
		// own.
		try (InputStream in = app.getAssets().open("tutorial.hol")) {
			Files.copy(in, backup.toPath());
		}
		AppCompatActivity main = (AppCompatActivity) Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup)));
		shadowOf(main).clearNextStartedActivities();
		// Version 40 is current, so only the missing file can stop the send.
		install(main, "com.example.outliner", 40);
		send(main, null);
		// This message is a plain dialog rather than a tagged fragment, so it is read from
		// ShadowDialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("Save the map before sending it.", ((TextView) shown.findViewById(R.id.textview)).getText().toString());
		// Nothing is started when the map has no file.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
