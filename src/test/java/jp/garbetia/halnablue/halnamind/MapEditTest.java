/*
 * Tests editing the map by synthetic touches, read back as outlines of the saved state. open
 * writes a .hol file, launches it by a VIEW intent, then findLayout, settle and pass let the nodes
 * lay out. The gesture helpers give each gesture's events one down time and advance the main
 * looper's clock between them, so double-tap and long-press timeouts run as on a device. menu,
 * pick, nodeDialog and answer drive the node popup and the edit dialog. tree serializes the layout
 * and parses it back, so every assert checks what would be saved.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

/**
 * Job 7, editing the map: touches go to the map's ItemLayout as MotionEvents at the nodes'
 * places, dialogs are answered through their views, and the result is the node tree read back
 * from the map's serialized text. NATIVE graphics as in Launch: nodes measure their text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEditTest {
	/**
	 * Reassigned by open and after recreation in the rotation test; every helper reads these, so
	 * they always act on the current activity and layout.
	 */
	private FragmentActivity activity;
	private ItemLayout layout;

	/** A node line of a .hol file: depth dots, title, offset in dp from the parent, collapsed flag. */
	private static String line(String dots, String title, int x, int y, int collapsed) {
		// For example line(".", "A", -110, -80, 0) gives
		// ".A\t\trsv,-110,-80,0,16,ffffff,1e63d8,000000"; the fields after the collapsed flag are
		// the same for every node.
		return dots + title + "\t\trsv," + x + "," + y + "," + collapsed + ",16,ffffff,1e63d8,000000\n";
	}

	/** Writes edit.hol into the default folder and opens it as another app would: a VIEW intent. */
	private void open(String nodes) throws Exception {
		File file = new File(new AppSettings(RuntimeEnvironment.getApplication()).getDefaultFolder(), "edit.hol");
		// The default folder may not exist before the app's first launch.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("VERSION=2.0\nHM:BACKGROUND_COLOR=ffffff\n" + nodes).getBytes(StandardCharsets.UTF_8));
		}
		activity = (FragmentActivity) Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		findLayout();
		Launch.settle();
		// A further 600 ms of looper time for layout passes that the real-time settle left
		// pending.
		pass(600);
	}

	/** On a 320x414 map: A at (20,105) with its child A1 below it at (20,185), B at (190,225). */
	private void openAB() throws Exception {
		// A1's offset (0,80) is from A, so it lands 80 below A's (20,105) at (20,185); A and B
		// share one origin, (130,185) on this screen, as -110,-80 and 60,40 show.
		open(line(".", "A", -110, -80, 0) + line("..", "A1", 0, 80, 0) + line(".", "B", 60, 40, 0));
	}

	private void findLayout() {
		layout = activity.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.layout1);
	}

	/** Lets time pass on the main looper: gesture timeouts, layout passes, posted work. */
	private static void pass(long millis) {
		// idleFor moves the looper's fake clock, so SystemClock.uptimeMillis advances and delayed
		// messages due in that span run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The map's tree read back from its serialized text, as "A(A1) B"; '+' marks a collapsed node. */
	private String tree() {
		// A null parse, such as of empty text, gives an empty outline.
		StyleNode root = new ItemSerializer(activity).parseText(layout.serializeState());
		return root == null ? "" : outline(root);
	}

	private static String outline(StyleNode n) {
		StringBuilder sb = new StringBuilder();
		for (StyleNode c : n.getChildren()) {
			if (sb.length() > 0) sb.append(' ');
			// A new node with an empty title adds an empty word, so a pending new child shows as a
			// doubled or trailing space, as in "Alpha(A1 ) B".
			sb.append(c.getTitle()).append(c.collapsed ? "+" : "");
			if (!c.getChildren().isEmpty()) sb.append('(').append(outline(c)).append(')');
		}
		return sb.toString();
	}

	private MapItemView node(String title) {
		return find(layout.getRoot(), title);
	}

	private static MapItemView find(MapItemView v, String title) {
		// Depth-first over MapItemView.getChildren, not the view hierarchy: the first match wins,
		// so titles must be unique, and a node with no view parent is still found.
		if (title.equals(v.getRawItem().getTitle())) return v;
		for (MapItemView c : v.getChildren()) {
			MapItemView f = find(c, title);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Centres in the layout's coordinates, the space that touch dispatches to the layout use.
	 */
	private static int cx(View v) { return v.getLeft() + v.getWidth() / 2; }
	private static int cy(View v) { return v.getTop() + v.getHeight() / 2; }

	private void touch(long down, int action, float x, float y) {
		// One pointer; down is the gesture's start shared by all its events, while the event time
		// is now.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		layout.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		// A 50 ms hold stays short of a long press; the 500 ms after outlasts the double-tap
		// timeout so the single tap is confirmed.
		pass(50);
		touch(down, MotionEvent.ACTION_UP, x, y);
		pass(500);
	}

	private void doubleTap(int x, int y) {
		// Two taps 150 ms apart, inside the double-tap window.
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			touch(down, MotionEvent.ACTION_DOWN, x, y);
			pass(50);
			touch(down, MotionEvent.ACTION_UP, x, y);
			pass(100);
		}
		pass(500);
	}

	/** A finger put down at (x0,y0), held for holdMillis, moved to (x1,y1) and lifted. */
	private void drag(int x0, int y0, int x1, int y1, long holdMillis) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x0, y0);
		// holdMillis decides the gesture: the default 20 ms is a plain drag, while 700 ms outlasts
		// the platform long-press timeout.
		pass(holdMillis);
		for (int i = 1; i <= 4; i++) {
			pass(20);
			// Four equal steps; from (100,0) to (140,40) the moves go to (110,10), (120,20),
			// (130,30) and (140,40).
			touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		pass(20);
		touch(down, MotionEvent.ACTION_UP, x1, y1);
		pass(600);
	}

	private void drag(int x0, int y0, int x1, int y1) {
		drag(x0, y0, x1, y1, 20);
	}

	/** Two fingers: the first stays at (x0,y0), the second moves from (x1,y1) to (x2,y2). */
	private void pinch(int x0, int y0, int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		touch(down, MotionEvent.ACTION_DOWN, x0, y0);
		int steps = 6;
		for (int i = 0; i <= steps + 1; i++) {
			// Step 0 puts pointer index 1 down, steps 1 to 6 move it and step 7 lifts it, the
			// index coded into the action's pointer index bits.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i <= steps ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			// Clamping keeps the lift at the end point: with 6 steps, i = 7 still uses k = 6, so
			// the second finger lifts at (x2,y2).
			int k = Math.min(i, steps);
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = x0;
			coords[0].y = y0;
			coords[1].x = x1 + (x2 - x1) * k / steps;
			coords[1].y = y1 + (y2 - y1) * k / steps;
			pass(20);
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords,
					0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			layout.dispatchTouchEvent(e);
			e.recycle();
		}
		pass(20);
		// The first finger ends the gesture where it went down.
		touch(down, MotionEvent.ACTION_UP, x0, y0);
		pass(600);
	}

	/** Taps the node and returns the rows of the node menu that opens. */
	private ListView menu(String title) {
		MapItemView v = node(title);
		tap(cx(v), cy(v));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's content is expected to hold the row list as its first child.
		return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
	}

	private void pick(ListView rows, int row) {
		// A disabled row is rejected before the click, so a test cannot pass by a click that does
		// nothing.
		assertTrue(rows.getAdapter().isEnabled(row));
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		pass(600);
	}

	/** The node dialog showing under the tag: "new" for a new node, null for an edit. */
	private EditItemDialog nodeDialog(String tag) {
		// Pending transactions run first so a dialog just committed is already among the
		// fragments.
		activity.getSupportFragmentManager().executePendingTransactions();
		EditItemDialog found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof EditItemDialog && Objects.equals(tag, f.getTag())) found = (EditItemDialog) f;
		assertNotNull(found);
		return found;
	}

	private void answer(String tag, String title, String note, int button) {
		EditItemDialog d = nodeDialog(tag);
		if (title != null) ((EditText) d.getDialog().findViewById(R.id.editTextTitle)).setText(title);
		if (note != null) ((EditText) d.getDialog().findViewById(R.id.editTextMemo)).setText(note);
		// The dialog's own OK or Cancel view is clicked, as a user would.
		d.getDialog().findViewById(button).performClick();
		pass(600);
	}

	@Test
	public void nodeMenuEditsAddsDetachesCopiesPastesAndDeletes() throws Exception {
		openAB();
		ListView rows = menu("A");
		assertFalse(rows.getAdapter().isEnabled(3));   // nothing copied yet: no paste
		assertFalse(rows.getAdapter().isEnabled(4));   // a top-level node has nothing to detach from
		// Row 0 edits A; the edit dialog has no tag.
		pick(rows, 0);
		answer(null, "Alpha", "first", R.id.buttonOK);
		assertEquals("Alpha(A1) B", tree());
		assertEquals("first", node("Alpha").getRawItem().getNote());

		// A new child cancelled is removed by its index in the tree, here between A1 and B.
		pick(menu("Alpha"), 1);
		// The pending new child is already in the tree, shown by the doubled space after A1.
		assertEquals("Alpha(A1 ) B", tree());
		answer("new", null, null, R.id.buttonCancel);
		assertEquals("Alpha(A1) B", tree());
		pick(menu("B"), 1);
		answer("new", "B1", null, R.id.buttonOK);
		assertEquals("Alpha(A1) B(B1)", tree());

		// Detached, A1 becomes top-level and stays where it was on the screen.
		MapItemView a1 = node("A1");
		int left = a1.getLeft(), top = a1.getTop();
		// Row 4 detaches A1 from Alpha.
		pick(menu("A1"), 4);
		assertEquals("Alpha B(B1) A1", tree());
		assertEquals(left, node("A1").getLeft());
		assertEquals(top, node("A1").getTop());

		// Row 2 copies B with its child and row 3 pastes under A1; B stays where it was, so the
		// copy is a whole subtree.
		pick(menu("B"), 2);
		pick(menu("A1"), 3);
		assertEquals("Alpha B(B1) A1(B(B1))", tree());

		// Row 7 deletes Alpha, after OK in the confirm dialog.
		pick(menu("Alpha"), 7);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(600);
		assertEquals("B(B1) A1(B(B1))", tree());
	}

	@Test
	public void doubleTapEditsANodeOrAddsATopLevelOne() throws Exception {
		openAB();
		MapItemView a1 = node("A1");
		// A double tap on a node opens its edit dialog filled with the current title.
		doubleTap(cx(a1), cy(a1));
		EditItemDialog d = nodeDialog(null);
		assertEquals("A1", ((EditText) d.getDialog().findViewById(R.id.editTextTitle)).getText().toString());
		answer(null, "Apple", "red", R.id.buttonOK);
		assertEquals("A(Apple) B", tree());
		assertEquals("red", node("Apple").getRawItem().getNote());

		// (250,60) is empty background, clear of A, A1 and B, so a double tap adds a pending
		// top-level node, the trailing space in the outline.
		doubleTap(250, 60);
		assertEquals("A(Apple) B ", tree());
		answer("new", null, null, R.id.buttonCancel);
		assertEquals("A(Apple) B", tree());

		doubleTap(250, 60);
		answer("new", "C", null, R.id.buttonOK);
		assertEquals("A(Apple) B C", tree());
		// The new node's top-left corner is the tapped point.
		assertEquals(250, node("C").getLeft());
		assertEquals(60, node("C").getTop());
	}

	@Test
	public void dragMovesANodeButNeverIntoItself() throws Exception {
		openAB();
		MapItemView a = node("A"), b = node("B");
		// Dropped on B, A moves there with its subtree and is placed 40 px right of and below B.
		drag(cx(a), cy(a), cx(b), cy(b));
		assertEquals("B(A(A1))", tree());
		a = node("A");
		assertEquals(b.getLeft() + 40, a.getLeft());
		assertEquals(b.getTop() + 40, a.getTop());
		// Issue 8.3: dropped into its own subtree, or onto itself by a short drag, nothing moves.
		MapItemView a1 = node("A1");
		drag(cx(b), cy(b), cx(a1), cy(a1));
		assertEquals("B(A(A1))", tree());
		// A 15 px drag from A1 ends on A1 itself.
		drag(cx(a1), cy(a1), cx(a1) + 15, cy(a1));
		assertEquals("B(A(A1))", tree());
	}

	@Test
	public void dragDropsOnTheNodeWhereItsOwnChildWas() throws Exception {
		// B lies over A1. A dropped where A1 was (A1 moves along with A) goes under B.
		open(line(".", "A", -110, -80, 0) + line("..", "A1", 0, 80, 0) + line(".", "B", -100, 5, 0));
		MapItemView a = node("A"), a1 = node("A1");
		drag(cx(a), cy(a), cx(a1), cy(a1));
		assertEquals("B(A(A1))", tree());
	}

	@Test
	public void addModeOrALongPressDragsOutANewChild() throws Exception {
		// A is stored collapsed with flag 1.
		open(line(".", "A", -110, -80, 1) + line("..", "A1", 0, 80, 0) + line(".", "B", 60, 40, 0));
		View modeButton = activity.findViewById(R.id.imageView_dragmode);
		// Switches dragging from moving nodes to drawing out new children.
		modeButton.performClick();
		MapItemView a = node("A");
		drag(cx(a), cy(a), 280, 360);
		answer("new", "A2", null, R.id.buttonOK);
		// Drawn out of the collapsed A, which opens first.
		assertEquals("A(A1 A2) B", tree());
		assertEquals(View.VISIBLE, node("A1").getVisibility());
		// The new child's left is 30 px before the drop x: 280 - 30 = 250.
		assertEquals(280 - 30, node("A2").getLeft());
		// A stays at 20, so the drag drew out a child instead of moving A.
		assertEquals(20, a.getLeft());

		// Back in move mode, a long press before the drag draws out a child as well.
		modeButton.performClick();
		MapItemView b = node("B");
		drag(cx(b), cy(b), 280, 40, 700);
		answer("new", "B1", null, R.id.buttonOK);
		assertEquals("A(A1 A2) B(B1)", tree());
		// B stays at 190, so the long-press drag did not move B.
		assertEquals(190, b.getLeft());
	}

	@Test
	public void tapOpensACollapsedNodeAndTheMenuCollapsesIt() throws Exception {
		// A1 has no stored place (as in the tutorial), so A opens collapsed and A1 is not shown.
		open(line(".", "A", -110, -80, 0) + "..A1\t\trsv,N/A,N/A,0,16,ffffff,1e63d8,000000\n" + line(".", "B", 60, 40, 0));
		assertEquals("A+(A1) B", tree());
		assertNull(node("A1").getParent());
		MapItemView a = node("A");
		tap(cx(a), cy(a));
		// No popup: the tap on a collapsed node opens it instead of showing the menu.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals("A(A1) B", tree());
		MapItemView a1 = node("A1");
		// A1 gets a place once it is shown.
		assertTrue(a1.hasPosition());
		assertNotNull(a1.getParent());
		assertEquals(View.VISIBLE, a1.getVisibility());

		assertFalse(menu("B").getAdapter().isEnabled(6));   // a leaf has nothing to collapse
		// Row 6 collapses A; A1 keeps its view parent but is hidden.
		pick(menu("A"), 6);
		assertEquals("A+(A1) B", tree());
		assertEquals(View.INVISIBLE, a1.getVisibility());
	}

	@Test
	public void pinchZoomBarAndPan() throws Exception {
		openAB();
		MapItemView a = node("A"), b = node("B");
		ZoomBar bar = activity.findViewById(R.id.zoomBar);
		TextView label = bar.findViewById(R.id.textView);
		SeekBar seek = bar.findViewById(R.id.seekBar);
		// Hidden until a pinch starts.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		int width = a.getWidth();
		// The first finger holds at (10,380) while the second moves from 200 to 310, widening the
		// span from 190 to 300, so zoom rises above 1.
		pinch(10, 380, 200, 380, 310, 380);
		float zoom = layout.getZoom();
		assertTrue(zoom > 1);
		assertTrue(a.getWidth() > width);
		// The bar shows while pinching, with the zoom in per cent.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(Math.round(zoom * 100) + "%", label.getText().toString());

		// The thumb dragged to the right end: 300%.
		long down = SystemClock.uptimeMillis();
		int y = seek.getHeight() / 2;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// One pixel short of the width is the track's far end, the top value of 300%.
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, seek.getWidth() - 1, y, 0);
			seek.dispatchTouchEvent(e);
			e.recycle();
			pass(20);
		}
		pass(100);
		assertEquals(3.0f, layout.getZoom(), 0.001f);
		assertEquals("300%", label.getText().toString());
		// Node width scales with zoom: three times its width at 100%.
		assertEquals(width * 3, a.getWidth());
		// Tapping the label returns the zoom to 100%.
		label.performClick();
		pass(100);
		assertEquals(1.0f, layout.getZoom(), 0.001f);
		assertEquals("100%", label.getText().toString());
		assertEquals(width, a.getWidth());

		// Panning on the background moves every node by the finger's way.
		int ax = a.getLeft(), ay = a.getTop(), bx = b.getLeft(), by = b.getTop();
		// From (300,60), clear of A and B, to (260,90): the finger moves -40 and +30, and every
		// node moves the same way.
		drag(300, 60, 260, 90);
		assertEquals(ax - 40, a.getLeft());
		assertEquals(ay + 30, a.getTop());
		assertEquals(bx - 40, b.getLeft());
		assertEquals(by + 30, b.getTop());
		assertEquals("A(A1) B", tree());
	}

	@Test
	public void rotationKeepsTreeZoomPlaceModeAndClipboard() throws Exception {
		// Launched by another app's VIEW intent; then the new map Rot is opened from the history.
		open(line(".", "Viewed", 0, 0, 0));
		// Home leaves the viewed map for the start screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Launch.settle();
		activity.findViewById(R.id.mapselect_layoutNew).performClick();
		pass(600);
		DialogFragment first = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("newmap");
		((EditText) first.getDialog().findViewById(R.id.editText1)).setText("Rot");
		first.getDialog().findViewById(R.id.buttonOK).performClick();
		Launch.settle();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Launch.settle();
		ListView history = activity.findViewById(R.id.sortableListView);
		// The new map is expected as the last history row.
		int row = history.getAdapter().getCount() - 1;
		assertEquals("Rot", ((HistoryDatabase.HistoryEntry) history.getAdapter().getItem(row)).name);
		history.performItemClick(history.getAdapter().getView(row, null, history), row, 0);
		Launch.settle();
		pass(600);
		pick(menu("Rot"), 1);
		answer("new", "Kid", null, R.id.buttonOK);
		pick(menu("Kid"), 2);
		// The same pinch as pinchZoomBarAndPan, then the mode button, so zoom, mode and the copied
		// Kid all differ from their defaults before the rotation.
		pinch(10, 380, 200, 380, 310, 380);
		activity.findViewById(R.id.imageView_dragmode).performClick();
		float zoom = layout.getZoom();
		// The root's left is taken from the layout's centre so it stays comparable after landscape
		// changes the width.
		int rootX = layout.getRoot().getLeft() - layout.getWidth() / 2;
		assertEquals("Rot(Kid)", tree());

		// Recreation makes a new activity object; the callback stores it in this one-slot array
		// because the anonymous class can only assign into a final holder.
		final Activity[] created = new Activity[1];
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { created[0] = a; }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// Switches to landscape qualifiers before recreating, so the new activity starts with the
		// landscape configuration.
		RuntimeEnvironment.setQualifiers("+land");
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		activity = (FragmentActivity) created[0];
		findLayout();
		Launch.settle();
		pass(600);
		assertTrue(layout.getWidth() > layout.getHeight());
		assertEquals("Rot(Kid)", tree());
		assertEquals(zoom, layout.getZoom(), 0.0001f);
		// A 1 px tolerance allows for rounding when the place is restored at the new width.
		assertEquals(rootX, layout.getRoot().getLeft() - layout.getWidth() / 2, 1);
		// The mode set by the single button click before the rotation survives it.
		assertEquals(1, layout.dragMode);
		// Row 3 pastes: the Kid copied before the rotation is still on the clipboard.
		pick(menu("Rot"), 3);
		assertEquals("Rot(Kid Kid)", tree());
	}
}
