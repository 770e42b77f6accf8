/*
 * Checks PrefActivity: every control stores its value through AppSettings at once, the folder
 * chooser and style dialog keep only an accepted choice, and a rebuilt screen shows what was
 * stored without writing. openSettings launches the main activity, picks the settings menu item
 * and builds PrefActivity from the recorded intent; it sets pref and settings, which every later
 * step uses, so each test calls it first. Child activities are built from their recorded intents
 * and their results passed back by receiveResult, while dialog fragments are found by class
 * through find.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Job 14: the settings screen, started from the main menu's settings item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private PrefActivity pref;
	private AppSettings settings;

	private void openSettings() throws Exception {
		Activity main = Launch.launch(null);
		shadowOf(main).clickMenuItem(R.id.settings);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PrefActivity.class.getName(), started.intent.getComponent().getClassName());
		// What the launch itself started (the storage permission request) is still recorded: drop it.
		while (shadowOf(main).getNextStartedActivityForResult() != null);
		while (shadowOf(main).getNextStartedActivity() != null);
		pref = Robolectric.buildActivity(PrefActivity.class, started.intent).setup().get();
		// Reads back, through AppSettings, what the screen has stored.
		settings = new AppSettings(pref);
	}

	private <T extends Fragment> T find(Class<T> cls) {
		// Runs queued work and pending fragment transactions first, so a dialog just asked for is
		// attached; gives the last match, or null if none.
		shadowOf(Looper.getMainLooper()).idle();
		pref.getSupportFragmentManager().executePendingTransactions();
		T found = null;
		for (Fragment f : pref.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) found = cls.cast(f);
		}
		return found;
	}

	private String text(int id) {
		return ((TextView) pref.findViewById(id)).getText().toString();
	}

	@Test
	public void everySettingIsStoredAndLicencesAndPrivacyAreShown() throws Exception {
		openSettings();
		String oldFolder = settings.getDefaultFolder();
		assertEquals(oldFolder, text(R.id.textViewDefaultFolder));
		assertEquals("Plain", text(R.id.textView_style));

		// Default folder: the folder chooser opens at the current one; open "Work" in it, then OK.
		File work = new File(oldFolder, "Work");
		// Made first so the chooser lists it.
		work.mkdirs();
		pref.findViewById(R.id.layoutDefaultFolder).performClick();
		ShadowActivity.IntentForResult started = shadowOf(pref).getNextStartedActivityForResult();
		// The chooser is opened at the current default folder.
		assertEquals(oldFolder, started.intent.getStringExtra("default_directory"));
		FolderSelectActivity chooser = Robolectric.buildActivity(FolderSelectActivity.class, started.intent).setup().get();
		ListView folders = chooser.findViewById(android.R.id.list);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (((File) folders.getAdapter().getItem(i)).getName().equals("Work")) {
				// No row view is needed to open a folder; the position alone picks Work.
				folders.performItemClick(null, i, 0);
				break;
			}
		}
		chooser.findViewById(R.id.filelist_buttonOk).performClick();
		shadowOf(pref).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(work.getPath(), settings.getDefaultFolder());
		assertEquals(work.getPath(), text(R.id.textViewDefaultFolder));

		// Default node style: Small in the style dialog, OK. No saved style looks like it.
		pref.findViewById(R.id.layout_style).performClick();
		StyleDialog style = find(StyleDialog.class);
		((Spinner) style.getDialog().findViewById(R.id.optiondialog_spinnerFont)).setSelection(2);
		style.getDialog().findViewById(R.id.optiondialog_buttonOk).performClick();
		TextStyle stored = settings.loadStyle();
		// Small is stored as size 10 with these colours.
		assertEquals(10f, stored.textSize, 0f);
		assertEquals(0xffffffff, stored.backgroundColor);
		assertEquals(0xff0000ff, stored.frameColor);
		assertEquals(0xff000000, stored.fontColor);
		// An empty style label means no saved style matches the stored one.
		assertEquals("", text(R.id.textView_style));

		// The three boxes.
		assertTrue(settings.isAutoBackup());
		pref.findViewById(R.id.checkBoxAutobackup).performClick();
		pref.findViewById(R.id.checkBoxLadscape).performClick();
		pref.findViewById(R.id.checkBoxAutoCapitalization).performClick();
		assertFalse(settings.isAutoBackup());
		assertTrue(settings.isLandscape());
		assertTrue(settings.isAutoCapitalization());

		// Licences: a dialog with the bundled licence text.
		pref.findViewById(R.id.pref_open_license).performClick();
		AlertDialog licences = (AlertDialog) find(ButtonDialogFragment.class).getDialog();
		assertTrue(licences.isShowing());
		String shown = ((TextView) licences.findViewById(R.id.textview)).getText().toString();
		assertTrue(shown, shown.contains("AndroidX libraries"));

		// Privacy policy: the app asks a browser to view the policy's address.
		pref.findViewById(R.id.pref_privacypolicy).performClick();
		Intent view = shadowOf(pref).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The address comes from a string resource and is compared whole.
		assertEquals(pref.getString(R.string.url_privacy_policy), view.getData().toString());
	}

	@Test
	public void reopenedSettingsShowStoredValuesAndCancelledChoicesChangeNothing() throws Exception {
		openSettings();
		String folder = settings.getDefaultFolder();
		// Settings start from defaults in each test, so one click turns auto backup off and auto
		// capitalization on.
		pref.findViewById(R.id.checkBoxAutobackup).performClick();
		pref.findViewById(R.id.checkBoxAutoCapitalization).performClick();

		// A folder chooser left without OK keeps the folder.
		pref.findViewById(R.id.layoutDefaultFolder).performClick();
		ShadowActivity.IntentForResult started = shadowOf(pref).getNextStartedActivityForResult();
		FolderSelectActivity chooser = Robolectric.buildActivity(FolderSelectActivity.class, started.intent).setup().get();
		// Going home moves the chooser, but Back leaves it without OK, so the result carries no
		// folder.
		chooser.findViewById(R.id.filelist_buttonHome).performClick();
		chooser.onBackPressed();
		shadowOf(pref).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(folder, settings.getDefaultFolder());

		// A style dialog cancelled keeps the style.
		pref.findViewById(R.id.layout_style).performClick();
		StyleDialog style = find(StyleDialog.class);
		((Spinner) style.getDialog().findViewById(R.id.optiondialog_spinnerFont)).setSelection(0);
		style.getDialog().findViewById(R.id.optiondialog_buttonCancel).performClick();
		// Size 16 is the default plain style, kept because Cancel stored nothing.
		assertEquals(16f, settings.loadStyle().textSize, 0f);
		assertEquals("Plain", text(R.id.textView_style));

		// Opened again, the screen shows what was stored, and showing it writes nothing.
		pref.finish();
		// A fresh screen built from its own intent, to show only what was stored.
		pref = Robolectric.buildActivity(PrefActivity.class, new Intent(pref, PrefActivity.class)).setup().get();
		assertFalse(((CheckBox) pref.findViewById(R.id.checkBoxAutobackup)).isChecked());
		// Landscape was never clicked in this test, so it stays off.
		assertFalse(((CheckBox) pref.findViewById(R.id.checkBoxLadscape)).isChecked());
		assertTrue(((CheckBox) pref.findViewById(R.id.checkBoxAutoCapitalization)).isChecked());
		assertEquals(folder, text(R.id.textViewDefaultFolder));
		// Showing the screen wrote nothing: the stored values are those set above.
		assertFalse(settings.isAutoBackup());
		assertFalse(settings.isLandscape());
		assertTrue(settings.isAutoCapitalization());
	}
}
