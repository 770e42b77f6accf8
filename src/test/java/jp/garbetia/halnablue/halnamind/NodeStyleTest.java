/*
 * Exercises the node style dialog of an opened map from end to end. openMap() writes a three-level
 * map and opens it through a VIEW intent. openStyleDialog() passes a copy of a node's style to
 * MapFragment.showEditDialog, and find() fetches the dialog fragments that follow. Tests then
 * drive the spinners, check boxes and buttons, and read the results from the node views, from
 * StyleRepository and from the saved file.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Job 8: the node style dialog, from the node menu's style row of an opened map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodeStyleTest {
	/**
	 * Three nested nodes, their depth given by leading dots. After the two tabs, the asserts read
	 * the fifth field as font size and the last three as background, frame and font colour in
	 * six-digit hex. Top has size 16, a white background, a blue frame and a black font; Child and
	 * Grand have size 10 with a green frame.
	 */
	private static final String MAP = "VERSION=2.0\nHM:BACKGROUND_COLOR=ffffff\n"
			+ ".Top\t\trsv,0,0,0,16,ffffff,0000ff,000000\n"
			+ "..Child\t\trsv,0,80,0,10,ffffff,00ff00,000000\n"
			+ "...Grand\t\trsv,0,80,0,10,ffffff,00ff00,000000\n";

	/**
	 * Robolectric's spinner shadow calls onItemSelected at once on every setSelection, even an
	 * unchanged one, so the dialog's style and size spinners, which set each other, would call each
	 * other without end. Its own switch restores the device's behaviour: the listener is called
	 * on layout, only when the selection changed.
	 */
	@Before
	public void deviceSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinners() {
		// System properties are JVM-wide, so clearing this one keeps the switch from reaching test
		// classes that run later in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Set by openMap() and used by the later helpers and the save check, so each test must call
	 * openMap() first.
	 */
	private File mapFile;
	private FragmentActivity activity;
	private MapFragment mapFragment;

	/** Writes the map into the default folder and opens it from another app's VIEW intent. */
	private MapItemView openMap() throws Exception {
		File folder = new File(new AppSettings(RuntimeEnvironment.getApplication()).getDefaultFolder());
		folder.mkdirs();
		// The map sits in the default folder, and the first test reads mapFile again after the
		// save menu item to check what was written back.
		mapFile = new File(folder, "style.hol");
		Files.write(mapFile.toPath(), MAP.getBytes(StandardCharsets.UTF_8));
		// A file Uri in a VIEW intent opens the map directly in the fragment tagged map. The view
		// returned is Top, the root's first child.
		activity = (FragmentActivity) Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mapFile)));
		mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
		ItemLayout layout = mapFragment.getView().findViewById(R.id.layout1);
		return layout.getRoot().getChildren().get(0);
	}

	/** The node menu's style row: a copy of the node goes to the dialog, as ItemLayout does. */
	private StyleEditDialog openStyleDialog(MapItemView node) throws Exception {
		// The dialog edits a copy: the second test checks that Cancel leaves the node as it was,
		// and only OK changes it.
		StyleNode data = new StyleNode();
		StyleNode.copyStyle(node.getRawItem(), data);
		mapFragment.showEditDialog(data, node.getIndex());
		Launch.settle();
		return find(StyleEditDialog.class);
	}

	private <T extends Fragment> T find(Class<T> cls) {
		// Runs pending transactions first so that a dialog just shown is in the list. If several
		// fragments match, the last in list order wins; null means none is showing.
		activity.getSupportFragmentManager().executePendingTransactions();
		T found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) found = cls.cast(f);
		}
		return found;
	}

	/**
	 * Matches by the style's text; an unknown name fails the test at once instead of selecting a
	 * bad position.
	 */
	private static int positionOf(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(((TextStyle) spinner.getItemAtPosition(i)).text)) return i;
		}
		throw new AssertionError("no style " + name);
	}

	/**
	 * Uses a fresh repository on each call so that a style just saved through the dialog is seen;
	 * returns null when no style has that name.
	 */
	private static TextStyle saved(String name) {
		for (TextStyle s : new StyleRepository(RuntimeEnvironment.getApplication()).getAll()) {
			if (name.equals(s.text)) return s;
		}
		return null;
	}

	/**
	 * Drops the alpha byte and pads to six digits to match the file's colour fields; for example,
	 * 0xff00ff00 becomes 00ff00.
	 */
	private static String hex(int color) {
		return String.format("%06x", color & 0xffffff);
	}

	@Test
	public void chooseStyleChangeItSaveItAsNewAndApplyToChildren() throws Exception {
		MapItemView top = openMap();
		StyleEditDialog dialog = openStyleDialog(top);
		Dialog d = dialog.getDialog();
		Spinner styles = d.findViewById(R.id.styleSpinner);
		Spinner size = d.findViewById(R.id.optiondialog_spinnerFont);

		// Choose the saved style "Red": the size and three colours come from it.
		styles.setSelection(positionOf(styles, "Red"));
		Launch.settle();
		TextStyle red = saved("Red");
		assertEquals(red.backgroundColor, ((ColorView) d.findViewById(R.id.optiondialog_colorViewBackground)).getColor());
		assertEquals(red.frameColor, ((ColorView) d.findViewById(R.id.optiondialog_colorViewFrame)).getColor());
		// Choosing a saved style sets the size too, here position 1 of the size spinner. Add stays
		// off while the form matches a saved style.
		assertEquals(1, size.getSelectedItemPosition());
		assertFalse(d.findViewById(R.id.buttonAdd).isEnabled());

		// Large size and a font colour from the picker: a style not saved yet.
		size.setSelection(0);
		Launch.settle();
		d.findViewById(R.id.optiondialog_colorViewFont).performClick();
		Launch.settle();
		ColorPickerDialog picker = find(ColorPickerDialog.class);
		picker.getDialog().findViewById(4).performClick();
		Launch.settle();
		int fontColor = HsvPalette.getColor(3);
		// The font colour view shows the colour the picker returned; once the form matches no
		// saved style, Add turns on.
		assertEquals(fontColor, ((ColorView) d.findViewById(R.id.optiondialog_colorViewFont)).getColor());
		assertTrue(d.findViewById(R.id.buttonAdd).isEnabled());

		// Save the form as a new named style.
		d.findViewById(R.id.buttonAdd).performClick();
		Launch.settle();
		Dialog input = find(InputDialogFragment.class).getDialog();
		((EditText) input.findViewById(R.id.editText1)).setText("Big red");
		input.findViewById(R.id.buttonOK).performClick();
		Launch.settle();
		// The new style keeps Red's background and frame with the picked font colour. Saving
		// selects it in the spinner and turns Add off again.
		TextStyle bigRed = saved("Big red");
		assertEquals(26f, bigRed.textSize, 0f);
		assertEquals(red.backgroundColor, bigRed.backgroundColor);
		assertEquals(red.frameColor, bigRed.frameColor);
		assertEquals(fontColor, bigRed.fontColor);
		assertEquals("Big red", ((TextStyle) styles.getSelectedItem()).text);
		assertFalse(d.findViewById(R.id.buttonAdd).isEnabled());

		// Apply size and background to the children too, then OK.
		((CheckBox) d.findViewById(R.id.optiondialog_checkBoxFont)).setChecked(true);
		((CheckBox) d.findViewById(R.id.optiondialog_checkBoxColorBackground)).setChecked(true);
		d.findViewById(R.id.buttonOk).performClick();
		Launch.settle();

		// Top takes every property in the form, because the dialog was opened on it.
		StyleNode t = top.getRawItem();
		assertEquals("Top", t.getTitle());
		assertEquals(26, t.getFontSize());
		assertEquals(red.backgroundColor, t.getBackgroundColor());
		assertEquals(red.frameColor, t.getFrameColor());
		assertEquals(fontColor, t.getFontColor());
		MapItemView child = top.getChildren().get(0);
		MapItemView grand = child.getChildren().get(0);
		// Only the ticked size and background reach Child and Grand; their green frame and black
		// font stay as they were in the file.
		for (MapItemView n : new MapItemView[] {child, grand}) {
			assertEquals(26, n.getRawItem().getFontSize());
			assertEquals(red.backgroundColor, n.getRawItem().getBackgroundColor());
			assertEquals(0xff00ff00, n.getRawItem().getFrameColor());
			assertEquals(0xff000000, n.getRawItem().getFontColor());
		}

		// Saved map read back.
		shadowOf(activity).clickMenuItem(R.id.save);
		Launch.settle();
		List<String> lines = Files.readAllLines(mapFile.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.toString(), lines.contains(".Top\t\trsv,0,0,0,26," + hex(red.backgroundColor) + ","
				+ hex(red.frameColor) + "," + hex(fontColor)));
		assertTrue(lines.toString(), lines.contains("..Child\t\trsv,0,80,0,26," + hex(red.backgroundColor)
				+ ",00ff00,000000"));
		assertTrue(lines.toString(), lines.contains("...Grand\t\trsv,0,80,0,26," + hex(red.backgroundColor)
				+ ",00ff00,000000"));
	}

	@Test
	public void cancelKeepsTheNodeAndTheAllBoxAppliesEveryPropertyToTheSubtree() throws Exception {
		MapItemView top = openMap();
		// Counted first, so the end of the test can show that choosing and applying saved styles
		// adds none.
		int styleCount = new StyleRepository(RuntimeEnvironment.getApplication()).getAll().size();

		// Cancel after changing the form: the node keeps its style.
		StyleEditDialog dialog = openStyleDialog(top);
		Spinner styles = dialog.getDialog().findViewById(R.id.styleSpinner);
		// Choosing Dark and then Cancel leaves Top at the values read from the file.
		styles.setSelection(positionOf(styles, "Dark"));
		Launch.settle();
		dialog.getDialog().findViewById(R.id.buttonCancel).performClick();
		Launch.settle();
		assertEquals(16, top.getRawItem().getFontSize());
		assertEquals(0xffffffff, top.getRawItem().getBackgroundColor());
		assertEquals(0xff0000ff, top.getRawItem().getFrameColor());

		// "All" ticks the four boxes; OK gives the chosen saved style to the whole subtree.
		dialog = openStyleDialog(top);
		Dialog d = dialog.getDialog();
		styles = d.findViewById(R.id.styleSpinner);
		styles.setSelection(positionOf(styles, "Small"));
		Launch.settle();
		((CheckBox) d.findViewById(R.id.optiondialog_checkBoxAll)).setChecked(true);
		assertTrue(((CheckBox) d.findViewById(R.id.optiondialog_checkBoxColorFrame)).isChecked());
		assertTrue(((CheckBox) d.findViewById(R.id.optiondialog_checkBoxColorFont)).isChecked());
		d.findViewById(R.id.buttonOk).performClick();
		Launch.settle();
		TextStyle small = saved("Small");
		MapItemView child = top.getChildren().get(0);
		for (MapItemView n : new MapItemView[] {top, child, child.getChildren().get(0)}) {
			assertEquals(10, n.getRawItem().getFontSize());
			assertEquals(small.backgroundColor, n.getRawItem().getBackgroundColor());
			assertEquals(small.frameColor, n.getRawItem().getFrameColor());
			assertEquals(small.fontColor, n.getRawItem().getFontColor());
		}
		assertEquals("Child", child.getRawItem().getTitle());
		// Choosing and applying saved styles added none.
		assertEquals(styleCount, new StyleRepository(RuntimeEnvironment.getApplication()).getAll().size());
	}
}
