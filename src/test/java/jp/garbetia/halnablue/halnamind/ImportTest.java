/*
 * Exercises importing a FreeMind .mm file from the start screen under Robolectric. importFrom
 * writes the XML into the app's default folder and launches the app through Launch. It then drops
 * any activity starts queued during launch, clicks the Import row and builds the chooser from the
 * captured intent. Finally it clicks the file's row, feeds the chooser's result back to the start
 * activity and settles. The tests then inspect the map fragment, the .hol file written beside the
 * .mm, and the history database. For broken XML they check the toast, that no .hol file exists and
 * that the map stays hidden.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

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
import java.util.List;

/** Job 5: Import FreeMind from the start screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
	/**
	 * The default folder as AppSettings reports it for the test application; importFrom writes the
	 * .mm here and the tests look for the .hol beside it.
	 */
	private static File folder() {
		return new File(new AppSettings(RuntimeEnvironment.getApplication()).getDefaultFolder());
	}

	private static String tree(StyleNode node) {
		List<String> parts = new ArrayList<>();
		for (StyleNode child : node.getChildren()) {
			// Outlines only the children, never the node passed in, and recurses with brackets for
			// non-leaves: a root whose child Trip has Tickets and Hotel(Booked) gives
			// "Trip[Tickets, Hotel[Booked]]".
			parts.add(child.getTitle() + (child.getChildren().isEmpty() ? "" : "[" + tree(child) + "]"));
		}
		return String.join(", ", parts);
	}

	/** Taps "Import", then the file's row in ImportFileActivity, and hands the choice back. */
	private static Activity importFrom(String name, String xml) throws Exception {
		Activity activity = Launch.launch(null);
		File mm = new File(folder(), name);
		Files.write(mm.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// Drops what the start asked of other apps; the test looks at what "Import" starts.
		}
		activity.findViewById(R.id.mapselect_layoutImport).performClick();
		// Taken right after the click, so with the queue emptied above this is the start that the
		// Import row made.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImportFileActivity.class.getName(), started.intent.getComponent().getClassName());
		ImportFileActivity chooser = Robolectric.buildActivity(ImportFileActivity.class, started.intent).setup().get();
		ListView list = chooser.findViewById(android.R.id.list);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares the adapter item with the File itself, so the adapter must hold File
			// objects; with no match row stays -1.
			if (mm.equals(list.getAdapter().getItem(i))) row = i;
		}
		// Only .mm files are offered: the tutorial map in the same folder is not.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, row, row);
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent reach the start activity as if the system returned
		// them, matched by the request's intent.
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		// Gives the import, which may finish through posted work or timers, time to show its
		// result before the caller looks.
		Launch.settle();
		return activity;
	}

	@Test
	public void importBuildsTheMapAndSavesAHolCopy() throws Exception {
		// The root's note has two paragraphs and the left child's title comes only from a NODE
		// richcontent; the asserts expect the note joined by a newline and the title Hotel.
		Activity activity = importFrom("trip.mm", "<map version=\"1.0.1\">\n"
				+ "  <node TEXT=\"Trip\">\n"
				+ "    <richcontent TYPE=\"NOTE\"><html><head/><body><p>Plan</p><p>the trip</p></body></html></richcontent>\n"
				+ "    <node TEXT=\"Tickets\" POSITION=\"right\"/>\n"
				+ "    <node POSITION=\"left\">\n"
				+ "      <richcontent TYPE=\"NODE\"><html><body><p>Hotel</p></body></html></richcontent>\n"
				+ "      <node TEXT=\"Booked\"/>\n"
				+ "    </node>\n"
				+ "  </node>\n"
				+ "</map>\n");

		MapFragment map = (MapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("map");
		assertTrue(map.isVisible());
		ItemLayout layout = activity.findViewById(R.id.layout1);
		assertEquals("Trip[Tickets, Hotel[Booked]]", tree(layout.getRoot().getRawItem()));
		// The title is the file name without its .mm extension.
		assertEquals("trip", activity.getTitle().toString());

		File hol = new File(folder(), "trip.hol");
		String text = new String(Files.readAllBytes(hol.toPath()), StandardCharsets.UTF_8);
		// Reparsing the saved text proves the .hol copy holds the tree and note itself, not only
		// the screen.
		StyleNode saved = new ItemSerializer(activity).parseText(text);
		assertEquals("Trip[Tickets, Hotel[Booked]]", tree(saved));
		// Child 0 of the parsed root is Trip, the node that carried the note.
		assertEquals("Plan\nthe trip", saved.getChildren().get(0).getNote());
		assertNotNull(new HistoryDatabase(activity).findEntryByPath(hol.getPath()));
	}

	@Test
	public void badXmlGivesAMessageAndNoMap() throws Exception {
		// The node element is never closed, so the XML cannot be parsed.
		Activity activity = importFrom("broken.mm", "<map version=\"1.0.1\"><node TEXT=\"Trip\"></map>");

		assertEquals("The file could not be imported.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder(), "broken.hol").exists());
		MapFragment map = (MapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("map");
		assertFalse(map.isVisible());
	}
}
