/*
 * Exercises the map screen's file operations end to end: Save, Save as, auto-save on pause and on
 * Up, reload after an outside change, FreeMind export, PNG image, background colour, and the
 * failing paths of the save methods. Each test writes MAP into the default folder, usually as
 * trip.hol, and opens it through a VIEW intent, so a known file stands behind the map. Menu items
 * that need a name start FileSaveActivity for a result; the test builds it from the recorded
 * intent, types into its name box, presses OK, and hands the result back with handBack. Trees are
 * compared as strings from tree, both on screen and from saved text parsed by ItemSerializer, so
 * round trips are checked by structure rather than by bytes.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 to 12: save, save as, auto-save, backup, reload, FreeMind export, PNG image, background colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
	/** An older header (VERSION=1.0): any save by the app rewrites it as VERSION=2.0. */
	private static final String MAP = "VERSION=1.0\nHM:BACKGROUND_COLOR=ffffff\n"
			+ ".Trip\t\trsv,N/A,N/A,0,26,fff59d,f9a825,000000\nPlan the trip\n"
			+ "..Tickets\t\trsv,200,0,0,16,ffffff,1e63d8,000000\n"
			+ "..Hotel\t\trsv,-140,50,1,16,ffffff,1e63d8,000000\n"
			+ "...Booked\t\trsv,N/A,N/A,0,10,e3f2fd,1e63d8,000000";

	private static File folder() {
		// The default folder is read afresh from AppSettings on each call.
		return new File(new AppSettings(RuntimeEnvironment.getApplication()).getDefaultFolder());
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(folder(), name);
		file.getParentFile().mkdirs();
		// Overwrites any file already at that name, which the tests use to change a map behind the
		// app's back.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Opens the map file as another app would hand it over; the map screen is shown. */
	private static Activity open(File file) throws Exception {
		Activity activity = Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertTrue(mapFragment(activity).isVisible());
		// getNextStartedActivityForResult removes each intent as it returns it, so the loop ends
		// once nothing is left.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// Drops what the start asked of other apps; the tests look at what the menu starts.
		}
		return activity;
	}

	private static MapFragment mapFragment(Activity activity) {
		// Gives null if no fragment tagged "map" has been added.
		return (MapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("map");
	}

	/** The node tree on screen as "title[child, child[...]]". */
	private static String shown(Activity activity) {
		ItemLayout layout = activity.findViewById(R.id.layout1);
		// Starts from the root's raw item, so the root itself is not in the string; MAP shows as
		// "Trip[Tickets, Hotel[Booked]]".
		return tree(layout.getRoot().getRawItem());
	}

	private static String tree(StyleNode node) {
		List<String> parts = new ArrayList<>();
		for (StyleNode child : node.getChildren()) {
			// A leaf gives just its title and a node with children adds them in brackets: Tickets
			// gives "Tickets", Hotel gives "Hotel[Booked]"; a node with no children gives "".
			parts.add(child.getTitle() + (child.getChildren().isEmpty() ? "" : "[" + tree(child) + "]"));
		}
		return String.join(", ", parts);
	}

	private static String treeOf(String holText) {
		// Parses saved text into the same string form, so file content can be compared with the
		// screen.
		return tree(new ItemSerializer(RuntimeEnvironment.getApplication()).parseText(holText));
	}

	/** Picks the map menu item; returns FileSaveActivity as the app starts it, with the intent. */
	private static ShadowActivity.IntentForResult menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		// Null when the item started nothing, as Save in place shows.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Types the name into FileSaveActivity's name box and presses OK. */
	private static FileSaveActivity typeNameAndOk(ShadowActivity.IntentForResult started, String name) {
		assertEquals(FileSaveActivity.class.getName(), started.intent.getComponent().getClassName());
		FileSaveActivity chooser = Robolectric.buildActivity(FileSaveActivity.class, started.intent).setup().get();
		ViewGroup box = chooser.findViewById(R.id.layoutFilename);
		EditText nameBox = null;
		// The name box has no id of its own here; it is the last EditText among the direct
		// children of layoutFilename, which must hold at least one.
		for (int i = 0; i < box.getChildCount(); i++) {
			if (box.getChildAt(i) instanceof EditText) nameBox = (EditText) box.getChildAt(i);
		}
		// A null name leaves whatever the chooser offered in the box.
		if (name != null) nameBox.setText(name);
		chooser.findViewById(R.id.filelist_buttonOk).performClick();
		return chooser;
	}

	private static void handBack(Activity activity, ShadowActivity.IntentForResult started, Activity chooser) throws Exception {
		// The chooser must have finished, meaning OK was accepted, before its result is passed
		// back.
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		Launch.settle();
	}

	@Test
	public void openKeepsBackupAndSaveWritesTheShownMap() throws Exception {
		File file = write("trip.hol", MAP);
		Activity activity = open(file);
		assertEquals("Trip[Tickets, Hotel[Booked]]", shown(activity));
		assertEquals("trip", activity.getTitle().toString());
		// Auto backup is on by default: the file as it was before this session.
		assertEquals(MAP, read(new File(folder(), "trip.hol.backup")));

		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		String saved = read(file);
		// The saved text is passed as the message, so a failure shows what was written; the header
		// is upgraded while the background colour is kept.
		assertTrue(saved, saved.startsWith("VERSION=2.0\nHM:BACKGROUND_COLOR=ffffff\n"));
		assertEquals("Trip[Tickets, Hotel[Booked]]", treeOf(saved));
		// Save with a known file writes in place and starts no chooser.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void saveAsWritesANewHolAndAsksBeforeOverwriting() throws Exception {
		// Auto backup is turned off before opening, so no backup file appears.
		new AppSettings(RuntimeEnvironment.getApplication()).setAutoBackup(false);
		File file = write("trip.hol", MAP);
		File copy = write("copy.hol", "old");
		Activity activity = open(file);
		assertFalse(new File(folder(), "trip.hol.backup").exists());

		// A new name: the extension is added and the map becomes that file.
		ShadowActivity.IntentForResult started = menu(activity, R.id.saveas);
		// "plan" becomes plan.hol, and from then on title and history refer to that file.
		handBack(activity, started, typeNameAndOk(started, "plan"));
		File plan = new File(folder(), "plan.hol");
		assertEquals("Trip[Tickets, Hotel[Booked]]", treeOf(read(plan)));
		assertEquals("plan", activity.getTitle().toString());
		assertNotNull(new HistoryDatabase(activity).findEntryByPath(plan.getPath()));

		// An existing name: "No" leaves the chooser open and the file alone, "Yes" overwrites it.
		started = menu(activity, R.id.saveas);
		FileSaveActivity chooser = typeNameAndOk(started, "copy");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("copy.hol already exists.", shadowOf(question).getMessage().toString());
		// No closes only the question; the chooser stays open and copy.hol keeps "old".
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chooser.isFinishing());
		assertEquals("old", read(copy));
		// OK is pressed again and the same question comes back; Yes lets the chooser finish and
		// overwrite.
		chooser.findViewById(R.id.filelist_buttonOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		handBack(activity, started, chooser);
		assertEquals("Trip[Tickets, Hotel[Booked]]", treeOf(read(copy)));
		assertEquals("copy", activity.getTitle().toString());
	}

	@Test
	public void pauseAutoSavesAndAnOutsideChangeAsksToReload() throws Exception {
		File file = write("trip.hol", MAP);
		Activity activity = open(file);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

		// The app goes to the background: the map is saved on pause.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		assertTrue(read(file).startsWith("VERSION=2.0\n"));

		// Another app changes the file meanwhile; back in front, the app asks to reload it.
		String changed = "VERSION=2.0\nHM:BACKGROUND_COLOR=ffffff\n.Trip\t\trsv,N/A,N/A,0,26,fff59d,f9a825,000000\n"
				+ "..Train\t\trsv,200,0,0,16,ffffff,1e63d8,000000";
		write("trip.hol", changed);
		// Moves the modification time a minute (60000 ms) ahead so it surely differs from the time
		// of the app's own save made moments earlier.
		assertTrue(file.setLastModified(file.lastModified() + 60000));
		// Restart, start and resume in the framework's order, as when the app comes back to the
		// front.
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		// The reload question appears only after queued work runs, so the looper is run until its
		// fragment exists.
		Launch.settleUntil(() -> fragments.findFragmentByTag("reload") != null);
		DialogFragment reload = (DialogFragment) fragments.findFragmentByTag("reload");
		assertNotNull(reload);
		assertTrue(reload.getDialog().isShowing());
		((AlertDialog) reload.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		// Yes reloads from disk, so the shown tree is now the changed one.
		assertEquals("Trip[Train]", shown(activity));

		// Leaving the map screen (Up) saves it too; the file is left in the app's own form.
		write("trip.hol", changed.replace("VERSION=2.0", "VERSION=1.0"));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Launch.settle();
		assertFalse(mapFragment(activity).isVisible());
		assertTrue(read(file).startsWith("VERSION=2.0\n"));
		assertEquals("Trip[Train]", treeOf(read(file)));
	}

	@Test
	public void exportWritesAFreeMindFileThatReadsBack() throws Exception {
		Activity activity = open(write("trip.hol", MAP));
		ShadowActivity.IntentForResult started = menu(activity, R.id.export);
		// The chooser offers the map's name; OK adds ".mm".
		handBack(activity, started, typeNameAndOk(started, null));
		assertEquals("Exported.", ShadowToast.getTextOfLatestToast());

		String xml = read(new File(folder(), "trip.mm"));
		assertTrue(xml, xml.startsWith("<map version=\"1.0.1\">"));
		// The export is parsed back with the app's own FreeMind reader to check structure and
		// notes.
		StyleNode root = new ItemLoader(activity).parseFreeMindXml(xml);
		assertEquals("Trip[Tickets, Hotel[Booked]]", tree(root));
		// The note comes from MAP's "Plan the trip" line under .Trip and survives the export.
		assertEquals("Plan the trip", root.getChildren().get(0).getNote());
	}

	@Test
	public void imageWritesAPng() throws Exception {
		Activity activity = open(write("trip.hol", MAP));
		ShadowActivity.IntentForResult started = menu(activity, R.id.image);
		handBack(activity, started, typeNameAndOk(started, "trip"));
		// The PNG is written by a background task.
		Launch.settleUntil(() -> ShadowToast.showedToast("Image saved.")
				|| ShadowToast.showedToast("The image could not be saved."));
		assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());

		File png = new File(folder(), "trip.png");
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(png)) {
			assertEquals(8, in.read(head));
		}
		// The file must start with the standard eight-byte PNG signature.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
		byte[] bytes = Files.readAllBytes(png.toPath());
		// Decoding must give a bitmap with a positive size, not merely the right header.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertNotNull(bitmap);
		assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
	}

	@Test
	public void backgroundColourIsStoredInTheSavedHeader() throws Exception {
		File file = write("trip.hol", MAP);
		Activity activity = open(file);
		shadowOf(activity).clickMenuItem(R.id.backgroundcolor);
		Launch.settle();
		ColorPickerDialog picker = null;
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			// The colour picker is a fragment with no tag used here, so it is found by class; the
			// last match wins.
			if (f instanceof ColorPickerDialog) picker = (ColorPickerDialog) f;
		}
		assertNotNull(picker);
		// The swatch is the view with id 3 in the picker dialog; its colour is read before the
		// click picks it.
		ColorView swatch = picker.getDialog().findViewById(3);
		int colour = swatch.getColor();
		swatch.performClick();
		Launch.settle();
		// Picking a swatch closes the picker.
		assertFalse(picker.isAdded());

		shadowOf(activity).clickMenuItem(R.id.save);
		ItemSerializer.MapHeader header = new ItemSerializer(activity).parseHeader(read(file));
		// The header value always has full alpha, so colour | 0xff000000 is expected whatever
		// alpha the swatch holds.
		assertEquals(colour | 0xff000000, header.backgroundColor);
		// Only the low 24 bits are written, as six lowercase hex digits: a colour 0x1e63d8 would
		// appear as "1e63d8".
		assertTrue(read(file).contains("HM:BACKGROUND_COLOR=" + String.format("%06x", colour & 0xffffff) + "\n"));
	}

	@Test
	public void failedSaveReportsOnceAndWritesNothing() throws Exception {
		File file = write("trip.hol", MAP);
		Activity activity = open(file);
		MapFragment map = mapFragment(activity);
		// A plain file whose path is passed where a folder is expected.
		File notAFolder = write("plain.txt", "x");
		final List<FileUtils.FileInfo> calls = new ArrayList<>();
		FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
			@Override
			public void onInfo(FileUtils.FileInfo info) {
				calls.add(info);
			}
		};

		// Four failing calls: no folder, no name, a file as the folder, and saving the current
		// file with a null argument.
		map.saveFileWithEncoding(null, "lost.hol", callback);
		map.saveFileWithEncoding(folder().getPath(), null, callback);
		map.saveFileWithEncoding(notAFolder.getPath(), "lost.hol", callback);
		map.saveCurrentFile(null, callback);
		// Each failure calls the callback exactly once, always with null.
		assertEquals(4, calls.size());
		for (FileUtils.FileInfo info : calls) assertNull(info);
		// No file may be named "null", so a null folder or name must not be turned into that text
		// in a path.
		assertFalse(new File("null", "lost.hol").exists());
		assertFalse(new File(folder(), "null").exists());
		assertEquals("x", read(notAFolder));
		// Neither the plain file nor the open map's file was touched by any of the failed saves.
		assertEquals(MAP, read(file));
	}
}
