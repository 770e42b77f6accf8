/*
 * Covers creating a map from the New row of the start screen. newMap() taps the row, fills the
 * dialog tagged newmap, and presses OK or Cancel. The tests then read the written .hol file back
 * through ItemSerializer and the history paths from a fresh HistoryDatabase. Each launch is a
 * first run, so the tutorial is already the first history path.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the "New" row names the first node and writes `<name>.hol` in the default folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMapTest {
	/** Taps "New" and answers the first-node dialog with the text, by OK or by Cancel. */
	private static void newMap(MainActivity activity, String text, boolean ok) throws Exception {
		activity.findViewById(R.id.mapselect_layoutNew).performClick();
		Launch.settle();
		// If the tap showed no dialog, the lookup returns null and getDialog fails with a
		// NullPointerException, which fails the test.
		Dialog ask = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("newmap")).getDialog();
		assertTrue(ask.isShowing());
		((EditText) ask.findViewById(R.id.editText1)).setText(text);
		ask.findViewById(ok ? R.id.buttonOK : R.id.buttonCancel).performClick();
		Launch.settle();
	}

	/**
	 * Returns the paths in stored order; in these tests the first is the tutorial.
	 */
	private static List<String> historyPaths(MainActivity activity) {
		List<String> paths = new ArrayList<String>();
		for (HistoryDatabase.HistoryEntry e : new HistoryDatabase(activity).getAllEntries()) {
			paths.add(e.path);
		}
		return paths;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newMapWritesTheFirstNodeListsTheMapAndShowsIt() throws Exception {
		MainActivity activity = (MainActivity) Launch.launch(null);
		File folder = new File(new AppSettings(activity).getDefaultFolder());
		newMap(activity, "Garden", true);

		File map = new File(folder, "Garden.hol");
		// Parses the written file instead of comparing text, so only the structure is fixed:
		// exactly one first-level node, titled with the typed name.
		StyleNode saved = new ItemSerializer(activity).parseText(read(map));
		assertEquals(1, saved.getChildren().size());
		assertEquals("Garden", saved.getChildren().get(0).getTitle());
		// The new map is appended after the tutorial.
		assertEquals(Arrays.asList(new File(folder, "Tutorial.hol").getPath(), map.getPath()), historyPaths(activity));

		FragmentManager fm = activity.getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("map").isVisible());
		// No fragment tagged saveNewMap means no error message was shown.
		assertNull(fm.findFragmentByTag("saveNewMap"));
		ItemLayout layout = activity.findViewById(R.id.layout1);
		assertEquals(1, layout.getRoot().getChildren().size());
		assertEquals("Garden", layout.getRoot().getChildren().get(0).getRawItem().getTitle());
		assertEquals("Garden", activity.getTitle().toString());
	}

	@Test
	public void cancelGoesBackAndAnExistingNameIsRefusedWithAMessage() throws Exception {
		MainActivity activity = (MainActivity) Launch.launch(null);
		File folder = new File(new AppSettings(activity).getDefaultFolder());
		FragmentManager fm = activity.getSupportFragmentManager();

		// Cancel leaves the start screen showing, writes no file, and adds no history path beyond
		// the tutorial.
		newMap(activity, "Garden", false);
		assertTrue(fm.findFragmentByTag("select").isVisible());
		assertFalse(fm.findFragmentByTag("map").isVisible());
		assertFalse(new File(folder, "Garden.hol").exists());
		assertEquals(1, historyPaths(activity).size());

		// Writing a file of the same name first makes OK refuse. The message names the file, the
		// old text is left byte for byte, and the history still holds only the tutorial.
		File existing = new File(folder, "Garden.hol");
		Files.write(existing.toPath(), ".Old plan\n".getBytes(StandardCharsets.UTF_8));
		newMap(activity, "Garden", true);
		Dialog message = ((DialogFragment) fm.findFragmentByTag("saveNewMap")).getDialog();
		assertTrue(message.isShowing());
		assertEquals("Garden.hol already exists. Choose another name.",
				((TextView) message.findViewById(R.id.textview)).getText().toString());
		assertEquals(".Old plan\n", read(existing));
		assertEquals(1, historyPaths(activity).size());
	}

	@Test
	public void aDefaultFolderNotMadeYetIsMadeAndTheMapWritten() throws Exception {
		MainActivity activity = (MainActivity) Launch.launch(null);
		// Points the default folder at a nested path that does not exist yet; the test expects OK
		// to create both levels and write Plan.hol there.
		File folder = new File(Environment.getExternalStorageDirectory(), "Maps/Work");
		new AppSettings(activity).setDefaultFolder(folder.getPath());
		newMap(activity, "Plan", true);

		File map = new File(folder, "Plan.hol");
		assertEquals("Plan", new ItemSerializer(activity).parseText(read(map)).getChildren().get(0).getTitle());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("saveNewMap"));
		assertTrue(historyPaths(activity).contains(map.getPath()));
	}
}
