/*
 * Drives MainActivity under Robolectric through every way a map gets opened: the Open row and its
 * file chooser, a tap on a history row, and VIEW intents carrying a file URI, a content URI or the
 * outliner's string extra. Each test writes .hol files, launches through Launch, and reads the
 * outcome from three places: whether the fragment tagged "map" is visible, the titles of the
 * root's children in the ItemLayout, and the paths HistoryDatabase holds. Child activities are
 * never started by Robolectric, so the tests build them from the recorded intent and pass their
 * result back by hand, with Launch.settle after each step before anything is checked.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3 (open a map from the list) and job 4 (open a map sent by another app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenMapTest {
	/** Answers any query with one "_data" row holding {@link #path}, as a media provider does; no row without a path. */
	public static class PathProvider extends ContentProvider {
		/**
		 * Static so a test can set it without a handle on the instance Robolectric creates; while
		 * it is null, query answers with an empty cursor.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The one column is named _data, the media-store column for a file path, so a reader
			// that asks for that column gets the path from the first row.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			// A null path adds no row, which is how the last test makes the content URI lead
			// nowhere.
			if (path != null) cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI gets the same type as the one set on the test's view intent.
			return "application/octet-stream";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The app only reads from this provider, so writes store nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is deleted; zero rows are reported.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Nothing is updated; zero rows are reported.
			return 0;
		}
	}

	private static File writeMap(File file, String text) throws Exception {
		// Parent folders are made first, so paths such as Download/Trip.hol under external storage
		// can be written; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static List<String> shownTitles(MainActivity activity) {
		List<String> titles = new ArrayList<String>();
		// Only the root's direct children are read, so nested nodes such as "Ship it" never
		// appear; that is why Plan.hol yields just Goals and Risks.
		for (MapItemView node : ((ItemLayout) activity.findViewById(R.id.layout1)).getRoot().getChildren()) {
			titles.add(node.getRawItem().getTitle());
		}
		return titles;
	}

	private static boolean mapShown(MainActivity activity) {
		// Also called right after a fresh launch, so it relies on a fragment tagged "map" being
		// present whichever screen is in front; only its visibility tells whether a map is shown.
		return activity.getSupportFragmentManager().findFragmentByTag("map").isVisible();
	}

	private static List<String> historyPaths(MainActivity activity) {
		List<String> paths = new ArrayList<String>();
		// Paths come back in the order getAllEntries returns them, which the first test checks.
		for (HistoryDatabase.HistoryEntry e : new HistoryDatabase(activity).getAllEntries()) {
			paths.add(e.path);
		}
		return paths;
	}

	private static List<String> listed(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The chooser's adapter holds File objects; only their names are compared.
			names.add(((File) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps "Open", checks the maps listed with and without backups, and picks the named one. */
	private static void openThroughChooser(MainActivity activity, String name) throws Exception {
		// Tapping Open only records an intent for a result; the chooser itself has to be built
		// from that intent below.
		activity.findViewById(R.id.mapselect_layoutOpen).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OpenFileActivity.class.getName(), started.intent.getComponent().getClassName());
		OpenFileActivity chooser = Robolectric.buildActivity(OpenFileActivity.class, started.intent).setup().get();
		ListView files = chooser.findViewById(android.R.id.list);
		// notes.txt and the backup are left out by default; Tutorial.hol is listed because it is
		// already in the default folder once the app has launched.
		assertEquals(Arrays.asList("Plan.hol", "Tutorial.hol"), listed(files));
		chooser.findViewById(R.id.checkBoxIncludeBackupFiles).performClick();
		assertEquals(Arrays.asList("Plan.hol", "Plan.hol.backup", "Tutorial.hol"), listed(files));
		// The position is looked up in the list with backups shown, so "Plan.hol.backup" can be
		// picked; a name not listed gives -1.
		int position = listed(files).indexOf(name);
		// A real row view from the adapter is passed so the click reaches the list's item listener
		// as a user tap would.
		files.performItemClick(files.getAdapter().getView(position, null, files), position, 0);
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent are delivered to the main activity as the framework
		// would on finish.
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		Launch.settle();
	}

	private static File writePlan(MainActivity activity) throws Exception {
		// Writes a one-node backup, a non-map text file, and Plan.hol with a header and a nested
		// node, all in the default folder.
		File folder = new File(new AppSettings(activity).getDefaultFolder());
		writeMap(new File(folder, "Plan.hol.backup"), ".Goals (old)\n");
		writeMap(new File(folder, "notes.txt"), "not a map");
		return writeMap(new File(folder, "Plan.hol"), "VERSION=2.0\n.Goals\n..Ship it\n.Risks\n");
	}

	@Test
	public void openRowListsHolMapsAndOpensTheChosenOne() throws Exception {
		MainActivity activity = (MainActivity) Launch.launch(null);
		File plan = writePlan(activity);
		openThroughChooser(activity, "Plan.hol");

		assertTrue(mapShown(activity));
		assertEquals(Arrays.asList("Goals", "Risks"), shownTitles(activity));
		assertEquals("Plan", activity.getTitle().toString());
		File tutorial = new File(new AppSettings(activity).getDefaultFolder(), "Tutorial.hol");
		// Tutorial is already in history from the launch; the opened Plan is recorded after it.
		assertEquals(Arrays.asList(tutorial.getPath(), plan.getPath()), historyPaths(activity));
	}

	@Test
	public void aBackupCopyOpensButIsNeitherListedNorTakenAsTheMapFile() throws Exception {
		MainActivity activity = (MainActivity) Launch.launch(null);
		writePlan(activity);
		openThroughChooser(activity, "Plan.hol.backup");

		assertTrue(mapShown(activity));
		assertEquals(Arrays.asList("Goals (old)"), shownTitles(activity));
		// The backup's content is shown, but it gives no title and adds no history entry, so
		// history still holds only the tutorial.
		assertEquals("", activity.getTitle().toString());
		assertEquals(1, historyPaths(activity).size());
	}

	@Test
	public void aHistoryRowTapOpensItsMapAndAFileThatCannotBeReadGivesAMessage() throws Exception {
		// Gone.hol is put in history before launch but never written, so opening it must fail to
		// read.
		File gone = new File(new AppSettings(RuntimeEnvironment.getApplication()).getDefaultFolder(), "Gone.hol");
		new HistoryDatabase(RuntimeEnvironment.getApplication()).addEntryByPath(gone.getPath());
		MainActivity activity = (MainActivity) Launch.launch(null);
		ListView list = activity.findViewById(R.id.sortableListView);

		// Row 1 is the tutorial and row 0 the Gone entry, so the entry added last sits at the top
		// of the list.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Launch.settle();
		assertTrue(mapShown(activity));
		assertEquals(Arrays.asList("Welcome to your mind map"), shownTitles(activity));
		assertEquals("Tutorial", activity.getTitle().toString());
		// Popping the back stack returns to the map list before the second tap.
		activity.getSupportFragmentManager().popBackStack();
		Launch.settle();

		list.performItemClick(list.getChildAt(0), 0, 0);
		Launch.settle();
		// A failed read shows the open-error toast and leaves the list screen, tagged "select", in
		// front.
		assertEquals(activity.getString(R.string.main_open_error), ShadowToast.getTextOfLatestToast());
		assertFalse(mapShown(activity));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("select").isVisible());
	}

	@Test
	public void viewIntentWithAFileUriOpensThatMap() throws Exception {
		File trip = writeMap(new File(Environment.getExternalStorageDirectory(), "Download/Trip.hol"),
				".Tickets\n.Hotel\n");
		// Trip.hol has no VERSION line, and it still opens.
		MainActivity activity = (MainActivity) Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(trip)));

		assertTrue(mapShown(activity));
		assertEquals(Arrays.asList("Tickets", "Hotel"), shownTitles(activity));
		assertEquals("Trip", activity.getTitle().toString());
		assertTrue(historyPaths(activity).contains(trip.getPath()));
	}

	@Test
	public void contentUriIsReadThroughItsDataColumnAndTheOutlinerExtraOpensItsPath() throws Exception {
		File trip = writeMap(new File(Environment.getExternalStorageDirectory(), "Download/Trip.hol"),
				".Tickets\n.Hotel\n");
		// The provider is registered under the same authority the content URI below uses, so the
		// app's query reaches it.
		Robolectric.setupContentProvider(PathProvider.class, "com.example.files");
		PathProvider.path = trip.getPath();
		Intent view = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("content://com.example.files/maps/7"), "application/octet-stream");
		MainActivity activity = (MainActivity) Launch.launch(view);
		assertTrue(mapShown(activity));
		assertEquals(Arrays.asList("Tickets", "Hotel"), shownTitles(activity));

		File outline = writeMap(new File(Environment.getExternalStorageDirectory(), "Outlines/Book.hol"),
				".Chapter one\n");
		// An explicit component with the outliner extra holding a plain file path rather than a
		// URI.
		Intent share = new Intent(Intent.ACTION_VIEW)
				.setClassName(activity.getPackageName(), MainActivity.class.getName())
				.putExtra("outliner_share_uri", outline.getPath());
		MainActivity shared = (MainActivity) Launch.launch(share);
		assertTrue(mapShown(shared));
		assertEquals(Arrays.asList("Chapter one"), shownTitles(shared));
		assertEquals("Book", shared.getTitle().toString());

		// A provider that finds no row: the map list stays.
		PathProvider.path = null;
		// With no row in the provider's answer, no path is found and the map stays hidden.
		assertFalse(mapShown((MainActivity) Launch.launch(view)));
	}
}
