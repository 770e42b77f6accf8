/*
 * Drives the style settings screen through Robolectric, from the main menu's style item through
 * add, edit, delete, drag, reset, export and import, checking after each step the names the list
 * shows. Each test must call openStyleList first: it stores the built StyleSettingActivity and its
 * ListView in fields, and every other helper reads them. shown and the fragment lookups first
 * flush the main looper or pending fragment transactions, so changes queued by a dialog or a touch
 * are in place before anything is read. Export and import work in the default folder that
 * AppSettings reports, and premium is switched on only after the unpaid path has been checked.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 15: the style list, started from the main menu's style item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleListTest {
	/**
	 * The seven rows a fresh list shows, in order. Tests compare against copies of it, so the
	 * first row added by a test sits at index 7.
	 */
	private static final List<String> BUNDLED =
			Arrays.asList("Plain", "Title", "Blue", "Green", "Red", "Dark", "Small");

	/**
	 * Both fields are null until openStyleList sets them.
	 */
	private StyleSettingActivity styles;
	private ListView list;

	private void openStyleList() throws Exception {
		Activity main = Launch.launch(null);
		shadowOf(main).clickMenuItem(R.id.style);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(StyleSettingActivity.class.getName(), started.intent.getComponent().getClassName());
		// The storage permission request made at the start is still recorded: drop it.
		while (shadowOf(main).getNextStartedActivityForResult() != null);
		// Built from the same intent the main activity sent, so any extras it carries reach the
		// style screen; setup takes the activity through to resumed.
		styles = Robolectric.buildActivity(StyleSettingActivity.class, started.intent).setup().get();
		list = styles.findViewById(R.id.listView);
	}

	/** The names the list shows, top to bottom. */
	private List<String> shown() {
		// Without this idle, changes that the adapter gets from posted work after a dialog's OK or
		// a drop could still be pending when the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Assumes every adapter item is a TextStyle; a different item type would fail here
			// with a ClassCastException.
			names.add(((TextStyle) list.getAdapter().getItem(i)).text);
		}
		return names;
	}

	private <T extends Fragment> T find(Class<T> cls) {
		styles.getSupportFragmentManager().executePendingTransactions();
		T found = null;
		// Keeps the last match in getFragments order, so when several fragments share a class the
		// later one wins; the result is null when none matches.
		for (Fragment f : styles.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) found = cls.cast(f);
		}
		return found;
	}

	private DialogFragment dialog(String tag) {
		// Needed because a dialog fragment's show commits asynchronously; without it the tag
		// lookup right after a menu click would give null.
		styles.getSupportFragmentManager().executePendingTransactions();
		return (DialogFragment) styles.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Drags a row by its handle and drops it on another row. */
	private void drag(int from, int to) {
		View row = list.getChildAt(from);
		View target = list.getChildAt(to);
		// x is taken in list coordinates as half the width of the view tagged DRAG, so the touch
		// hits that handle only while it sits at the row's left edge.
		float x = row.findViewWithTag("DRAG").getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// All three events share downTime t and come 100 ms apart. With rows 50 px tall, drag(0,
		// 2) presses at y 25 and then moves and lifts at y 125.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f, 0));
	}

	/** Import from the menu: the chooser lists the default folder; a tap on the file picks it. */
	private void importFile(String name) {
		shadowOf(styles).clickMenuItem(R.id.menu_import);
		ShadowActivity.IntentForResult started = shadowOf(styles).getNextStartedActivityForResult();
		// The chooser is built from the intent that the style screen started, so it opens where
		// that intent points, which for these tests is the default folder.
		ImportFileActivity chooser = Robolectric.buildActivity(ImportFileActivity.class, started.intent).setup().get();
		ListView files = chooser.findViewById(android.R.id.list);
		// Clicks every entry whose name matches; when none does, nothing is clicked and the
		// chooser's unchanged result is passed back.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
				files.performItemClick(null, i, 0);
			}
		}
		// receiveResult hands the chooser's result code and intent to the style screen's
		// onActivityResult; this is how the pick reaches it in this test.
		shadowOf(styles).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void showAddEditDeleteReorderAndReset() throws Exception {
		openStyleList();
		assertEquals(BUNDLED, shown());

		// Add: the form starts from the default style; name it, make it small.
		shadowOf(styles).clickMenuItem(R.id.menu_add);
		DialogFragment add = dialog("add");
		((EditText) add.getDialog().findViewById(R.id.editText)).setText("Mine");
		((Spinner) add.getDialog().findViewById(R.id.optiondialog_spinnerFont)).setSelection(2);
		add.getDialog().findViewById(R.id.optiondialog_buttonOk).performClick();
		List<String> expected = new ArrayList<>(BUNDLED);
		expected.add("Mine");
		assertEquals(expected, shown());
		// Index 7 is the first row after the seven bundled ones, so the new style was appended at
		// the end.
		TextStyle mine = (TextStyle) list.getAdapter().getItem(7);
		assertEquals(10f, mine.textSize, 0f);
		assertEquals(new AppSettings(styles).loadStyle().backgroundColor, mine.backgroundColor);

		// Edit: a tap on the row opens it; the row keeps its place under the new name.
		list.performItemClick(list.getChildAt(7), 7, 0);
		// The edit form is found under the tag "update", and the add form under "add"; both tags
		// come from the screen.
		DialogFragment update = dialog("update");
		EditText name = update.getDialog().findViewById(R.id.editText);
		assertEquals("Mine", name.getText().toString());
		name.setText("Mine 2");
		update.getDialog().findViewById(R.id.optiondialog_buttonOk).performClick();
		expected.set(7, "Mine 2");
		assertEquals(expected, shown());
		// An unchanged id shows that the edit updated the row in place rather than removing it and
		// adding a new one.
		assertEquals(mine.id, ((TextStyle) list.getAdapter().getItem(7)).id);

		// Delete: long press "Title", then the menu's Delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		AlertDialog menu = (AlertDialog) find(ItemListDialog.class).getDialog();
		// Item 0 is taken as Delete. Afterwards the list reads Plain, Blue, Green, Red, Dark,
		// Small, Mine 2.
		shadowOf(menu).clickOnItem(0);
		expected.remove("Title");
		assertEquals(expected, shown());

		// Drag "Plain" by its handle onto the third row, then back to the top. With "Title" gone
		// the first rows have ids 1,3,4 (issue 8.4): each drag must give a reordering, not A,C,A.
		drag(0, 2);
		// Trace: dropping row 0 on row 2 moves Plain to just after Green, so the list becomes
		// Blue, Green, Plain. Dropping row 2 on row 0 must then restore the order in expected.
		assertEquals(Arrays.asList("Blue", "Green", "Plain", "Red", "Dark", "Small", "Mine 2"), shown());
		drag(2, 0);
		assertEquals(expected, shown());

		// Reset, answered yes: the bundled styles come back.
		shadowOf(styles).clickMenuItem(R.id.menu_init);
		((AlertDialog) dialog("init").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reset also removes "Mine 2", leaving exactly the seven bundled rows.
		assertEquals(BUNDLED, shown());
	}

	@Test
	public void exportAndImportNeedPremiumThenWriteAndReadBackXml() throws Exception {
		openStyleList();

		// Unpaid: both only say that premium is needed.
		for (int item : new int[] {R.id.menu_export, R.id.menu_import}) {
			shadowOf(styles).clickMenuItem(item);
			AlertDialog told = (AlertDialog) find(ButtonDialogFragment.class).getDialog();
			assertEquals(styles.getString(R.string.message_no_premium),
					((TextView) told.findViewById(R.id.textview)).getText().toString());
			told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirms that dismissing the message starts no activity.
			assertNull(shadowOf(styles).getNextStartedActivityForResult());
		}

		// Premium is stored in AppSettings, so the style screen reads the new value on the next
		// menu click without being rebuilt.
		new AppSettings(styles).setPremium(true);
		String folder = new AppSettings(styles).getDefaultFolder();

		// Export: the save chooser opens in the default folder with "styles"; OK writes styles.xml.
		shadowOf(styles).clickMenuItem(R.id.menu_export);
		ShadowActivity.IntentForResult started = shadowOf(styles).getNextStartedActivityForResult();
		FileSaveActivity saver = Robolectric.buildActivity(FileSaveActivity.class, started.intent).setup().get();
		// Saving with the suggested name "styles" gives styles.xml in the default folder.
		saver.findViewById(R.id.filelist_buttonOk).performClick();
		shadowOf(styles).receiveResult(started.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());
		Launch.settle();
		File xml = new File(folder, "styles.xml");
		assertEquals(styles.getString(R.string.style_toast_export_success, "styles.xml"), ShadowToast.getTextOfLatestToast());
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// Colours are written as eight lowercase hex digits (ARGB) and the size as a float, so 16
		// appears as "16.0".
		assertTrue(text, text.contains("<item name=\"Red\" background_color=\"ffffebee\" font_color=\"ffb71c1c\""
				+ " frame_color=\"ffd32f2f\" font_size=\"16.0\" />"));

		// Import: pick the file in the import chooser; its seven styles are added after the list.
		importFile("styles.xml");
		List<String> expected = new ArrayList<>(BUNDLED);
		expected.addAll(BUNDLED);
		// Import appends rather than replaces, so the seven bundled names appear twice and the
		// list has 14 rows.
		assertEquals(expected, shown());
		// Pairs each row i with its imported copy at i + 7, for example Plain at 0 with 7 and
		// Small at 6 with 13.
		for (int i = 0; i < 7; i++) {
			TextStyle a = (TextStyle) list.getAdapter().getItem(i);
			TextStyle b = (TextStyle) list.getAdapter().getItem(i + 7);
			assertTrue(a.text, a.sameStyleAs(b));
		}
	}

	@Test
	public void importTakesOnlyStyleListsAndReadsMissingOrBadValuesAsZero() throws Exception {
		openStyleList();
		new AppSettings(styles).setPremium(true);
		File folder = new File(new AppSettings(styles).getDefaultFolder());
		// The root element here is map rather than style, so the file must be refused even though
		// its item is well formed.
		Files.write(new File(folder, "other.xml").toPath(),
				"<map><item name=\"X\" font_size=\"16\"/></map>".getBytes(StandardCharsets.UTF_8));
		// Cut off inside a tag, so this file cannot be parsed.
		Files.write(new File(folder, "broken.xml").toPath(),
				"<style><item name=\"Y\"".getBytes(StandardCharsets.UTF_8));
		// A style file with one item: its background colour cannot be parsed, its font_color is
		// absent and its font_size is not a number.
		Files.write(new File(folder, "odd.xml").toPath(), ("<style version=\"1.0\">"
				+ "<item name=\"Odd\" background_color=\"nocolor\" frame_color=\"ff00ff00\" font_size=\"big\"/>"
				+ "</style>").getBytes(StandardCharsets.UTF_8));

		importFile("other.xml");
		importFile("broken.xml");
		// Neither rejected file adds a row or changes the order.
		assertEquals(BUNDLED, shown());

		importFile("odd.xml");
		List<String> expected = new ArrayList<>(BUNDLED);
		expected.add("Odd");
		assertEquals(expected, shown());
		TextStyle odd = (TextStyle) list.getAdapter().getItem(7);
		// Values that cannot be parsed or are missing become 0, while the valid frame colour
		// ff00ff00 is kept as the int 0xff00ff00.
		assertEquals(0, odd.backgroundColor);
		assertEquals(0xff00ff00, odd.frameColor);
		assertEquals(0, odd.fontColor);
		assertEquals(0f, odd.textSize, 0f);
	}
}
