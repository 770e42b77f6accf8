/*
 * Drives the start screen of MainActivity under Robolectric and checks the history list behind it.
 * Helpers seed map files and history rows before launch, send raw touch events to the
 * SortableListView, and read the rows back in two ways. rows() reads a fresh HistoryDatabase and
 * shownRows() reads the list's adapter, so each test can check that the stored order and the shown
 * order agree. Each test starts with an empty history and no stored version, so a plain launch is
 * a first run and adds the tutorial row after any seeded rows.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1 (start: map list, tutorial, release notes, storage permission) and job 6 (history list). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapListTest {
	/**
	 * Reads the names in stored order from a new HistoryDatabase, so the result reflects what was
	 * persisted rather than what the adapter currently holds.
	 */
	private static List<String> rows(Context context) {
		List<String> names = new ArrayList<String>();
		for (HistoryDatabase.HistoryEntry e : new HistoryDatabase(context).getAllEntries()) {
			names.add(e.name);
		}
		return names;
	}

	/**
	 * Reads the names in the order the adapter presents them; each item is cast to HistoryEntry,
	 * so the adapter must hold those.
	 */
	private static List<String> shownRows(SortableListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((HistoryDatabase.HistoryEntry) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/** Lists maps A, B and C in the history, then starts the app: rows A, B, C, Tutorial. */
	private static MainActivity launchWithHistory() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File folder = new File(new AppSettings(app).getDefaultFolder());
		// The folder is made before the first write because FileOutputStream does not create
		// missing parent folders.
		folder.mkdirs();
		HistoryDatabase history = new HistoryDatabase(app);
		for (String name : new String[] {"A", "B", "C"}) {
			File map = new File(folder, name + ".hol");
			try (FileOutputStream out = new FileOutputStream(map)) {
				// Each file holds one first-level node titled "<name> idea"; the long-press test
				// later expects "B idea" as the root's first child when B is opened.
				out.write(("." + name + " idea\n").getBytes(StandardCharsets.UTF_8));
			}
			// Entries are added in A, B, C order before launch, and the first-run tutorial is
			// listed after them, which gives four rows.
			history.addEntryByPath(map.getPath());
		}
		return (MainActivity) Launch.launch(null);
	}

	/**
	 * Builds one event whose down time and event time are both now, with no meta state, and
	 * dispatches it straight to the given view; recycle returns the event to the pool after
	 * dispatch.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void firstRunCopiesTheTutorialListsItAndShowsReleaseNotes() throws Exception {
		// With no stored version the launch is a first run: the tutorial is copied into the
		// default folder and listed, and the release notes open.
		MainActivity activity = (MainActivity) Launch.launch(null);
		File tutorial = new File(new AppSettings(activity).getDefaultFolder(), "Tutorial.hol");
		String text = new String(Files.readAllBytes(tutorial.toPath()), StandardCharsets.UTF_8);
		// Checks that the copied tutorial has real content, not an empty file: a first-level node
		// line starts with a dot and ends its title with a tab.
		assertTrue(text.contains("\n.Welcome to your mind map\t"));

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("select").isVisible());
		SortableListView list = activity.findViewById(R.id.sortableListView);
		assertEquals(Arrays.asList("Tutorial"), shownRows(list));
		// Checks the rendered row as well as the adapter: the name without its extension, with the
		// full path beneath it.
		View row = list.getChildAt(0);
		assertEquals("Tutorial", ((TextView) row.findViewById(R.id.mapselect_textViewName)).getText().toString());
		assertEquals(tutorial.getPath(), ((TextView) row.findViewById(R.id.mapselect_textViewPath)).getText().toString());
		assertEquals(tutorial.getPath(), new HistoryDatabase(activity).getAllEntries().get(0).path);

		DialogFragment notes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("releasenote");
		assertTrue(notes.getDialog().isShowing());
		TextView message = notes.getDialog().findViewById(R.id.textview);
		assertTrue(message.getText().toString().contains("First release"));
	}

	@Test
	public void releaseNotesOnlyForANewVersionAndTheTutorialOnlyOnTheFirstRun() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Storing a version before launch marks this as a later run of the same version: no notes,
		// no tutorial copy and an empty history.
		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("APP_VERSION", 1).commit();
		MainActivity same = (MainActivity) Launch.launch(null);
		assertNull(same.getSupportFragmentManager().findFragmentByTag("releasenote"));
		assertFalse(new File(new AppSettings(app).getDefaultFolder(), "Tutorial.hol").exists());
		assertTrue(rows(app).isEmpty());

		// Raising the installed versionCode to 2 makes the stored 1 out of date. The notes show
		// once and the stored value moves to 2, yet the tutorial is still not copied because this
		// is not a first run.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		MainActivity updated = (MainActivity) Launch.launch(null);
		DialogFragment notes = (DialogFragment) updated.getSupportFragmentManager().findFragmentByTag("releasenote");
		assertTrue(notes.getDialog().isShowing());
		assertEquals(2, app.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("APP_VERSION", 0));
		assertFalse(new File(new AppSettings(app).getDefaultFolder(), "Tutorial.hol").exists());
	}

	@Test
	public void refusedStoragePermissionClosesTheAppWithAMessage() {
		// Storage is reported as mounted before the activity is built; the test then expects
		// exactly one request, for write permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

		// Denial shows the toast at once, but finishing waits: the activity is still alive until
		// the main looper is advanced by two seconds. No history row, not even the tutorial, is
		// created.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.dialog_permission_denied_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(activity.isFinishing());
		assertTrue(rows(activity).isEmpty());
	}

	@Test
	public void draggingARowByItsHandleStoresTheNewOrder() throws Exception {
		MainActivity activity = launchWithHistory();
		SortableListView list = activity.findViewById(R.id.sortableListView);
		assertEquals(Arrays.asList("A", "B", "C", "Tutorial"), shownRows(list));

		View first = list.getChildAt(0);
		View handle = first.findViewWithTag("DRAG");
		// Press at the centre of row 0's drag handle, found by its DRAG tag, and release at the
		// vertical centre of row 2. A moves from index 0 to index 2, giving B, C, A, Tutorial in
		// both the database and the adapter.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float from = first.getTop() + first.getHeight() / 2f;
		View third = list.getChildAt(2);
		float to = third.getTop() + third.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, from);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		touch(list, MotionEvent.ACTION_UP, x, to);
		Launch.settle();

		assertEquals(Arrays.asList("B", "C", "A", "Tutorial"), rows(activity));
		assertEquals(Arrays.asList("B", "C", "A", "Tutorial"), shownRows(list));
	}

	@Test
	public void deleteAsksUntilDontAskAgainIsTickedAndThatSilencesClearAllToo() throws Exception {
		MainActivity activity = launchWithHistory();
		SortableListView list = activity.findViewById(R.id.sortableListView);
		// Counts the dialogs already shown so that the checks below measure only the dialogs this
		// test opens.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// Row 1 is B; the first delete asks with the stored delete message.
		list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		Launch.settle();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.select_delete_message),
				((TextView) ask.findViewById(R.id.textview)).getText().toString());
		// Ticking the box before OK turns off the stored ask flag. The next delete, of row 0 (A),
		// and the clear-all menu then both run without a new dialog, so the count stays at one
		// more than at the start.
		ask.findViewById(R.id.checkBox).performClick();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertEquals(Arrays.asList("A", "C", "Tutorial"), rows(activity));
		assertEquals(Arrays.asList("A", "C", "Tutorial"), shownRows(list));
		assertFalse(new AppSettings(activity).isDeleteHistoryDialogShown());

		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		Launch.settle();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(Arrays.asList("C", "Tutorial"), shownRows(list));

		shadowOf(activity).clickMenuItem(R.id.clearhistory);
		Launch.settle();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(rows(activity).isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void clearAllAsksFirstAndKeepsAskingWhenTheBoxIsLeftClear() throws Exception {
		MainActivity activity = launchWithHistory();
		// Clear all asks first and removes nothing until OK, so all four rows remain while the
		// dialog shows. With the box left unticked, the ask flag stays true afterwards.
		shadowOf(activity).clickMenuItem(R.id.clearhistory);
		Launch.settle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(4, rows(activity).size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertTrue(rows(activity).isEmpty());
		assertEquals(0, ((SortableListView) activity.findViewById(R.id.sortableListView)).getAdapter().getCount());
		assertTrue(new AppSettings(activity).isDeleteHistoryDialogShown());
	}

	@Test
	public void longPressMenuOpensSendsAndDeletes() throws Exception {
		MainActivity activity = launchWithHistory();
		SortableListView list = activity.findViewById(R.id.sortableListView);

		// Row 1 is B; menu item 0 opens it in the fragment tagged map, with the file's node as the
		// root's first child and the map name as the activity title. Popping the back stack
		// returns to the list.
		longPress(list, 1);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Open", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Launch.settle();
		Fragment map = activity.getSupportFragmentManager().findFragmentByTag("map");
		assertTrue(map.isVisible());
		ItemLayout layout = activity.findViewById(R.id.layout1);
		assertEquals("B idea", layout.getRoot().getChildren().get(0).getRawItem().getTitle());
		assertEquals("B", activity.getTitle().toString());
		activity.getSupportFragmentManager().popBackStack();
		Launch.settle();
		assertFalse(map.isVisible());

		// Item 1 on row 2 (C) shows the dialog tagged introduce; dismissing it returns to the list
		// for the next press.
		longPress(list, 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Launch.settle();
		DialogFragment introduce = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("introduce");
		assertTrue(introduce.getDialog().isShowing());
		introduce.dismiss();
		Launch.settle();

		// Item 2 on row 0 (A) asks with the delete title, because the ask flag is on in a fresh
		// test; OK removes A and leaves B, C, Tutorial.
		longPress(list, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Launch.settle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.select_delete_title), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertEquals(Arrays.asList("B", "C", "Tutorial"), rows(activity));
	}

	@Test
	public void historyKeepsOneRowPerPathInItsPlaceAndRefusesPositionsOutOfRange() {
		// Works on HistoryDatabase directly without launching the app, so no tutorial row is
		// added.
		Context app = RuntimeEnvironment.getApplication();
		HistoryDatabase history = new HistoryDatabase(app);
		history.addEntryByPath("/maps/Tom's plan.hol");
		history.addEntryByPath("/maps/B.hol");
		// Adding a path that is already present keeps a single row in its first place instead of
		// moving it to the end. Names are the file name without .hol, apostrophe included.
		history.addEntryByPath("/maps/Tom's plan.hol");
		assertEquals(Arrays.asList("Tom's plan", "B"), rows(app));

		// With two rows, index 2 and index -1 are out of range and refused, and the order is left
		// unchanged. moveEntry(1, 0) then moves B to the front, and a new path is appended after
		// the rest.
		assertFalse(history.moveEntry(0, 2));
		assertFalse(history.moveEntry(-1, 0));
		assertEquals(Arrays.asList("Tom's plan", "B"), rows(app));
		assertTrue(history.moveEntry(1, 0));
		history.addEntryByPath("/maps/C.hol");
		assertEquals(Arrays.asList("B", "Tom's plan", "C"), rows(app));

		// With three rows, index 3 is refused; index 1 removes the middle row.
		assertFalse(history.removeEntry(3));
		assertTrue(history.removeEntry(1));
		assertEquals(Arrays.asList("B", "C"), rows(app));
	}

	/**
	 * Holding the press while the main looper advances one second lets the long press fire before
	 * the release. That opens the row menu, which the tests then read with getLatestDialog.
	 */
	private static void longPress(SortableListView list, int position) throws Exception {
		View row = list.getChildAt(position);
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(list, MotionEvent.ACTION_UP, x, y);
		Launch.settle();
	}
}
