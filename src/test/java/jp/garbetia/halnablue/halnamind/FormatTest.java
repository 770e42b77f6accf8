/*
 * Checks the map formats by round trips. A tree built from StyleNodes is written and read back by
 * ItemSerializer as .hol text with a header, and by ItemLoader as FreeMind XML. node() adds a
 * child in the default style. tree() flattens a subtree so that whole structures compare as one
 * string.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The .hol outline format (ItemSerializer) and FreeMind XML (ItemLoader) that open, save, import and export rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private StyleNode node(StyleNode parent, String title) {
		// The Context constructor gives the node the saved default style, so colours not set in a
		// test come from settings.
		StyleNode n = new StyleNode(context);
		n.setTitle(title);
		parent.addChild(n);
		return n;
	}

	private static String tree(StyleNode node) {
		List<String> parts = new ArrayList<>();
		for (StyleNode child : node.getChildren()) {
			// A leaf prints only its title, while a node with children adds its subtree in
			// brackets, as in "Trip[Hotel[Booked], Tickets], Loose".
			parts.add(child.getTitle() + (child.getChildren().isEmpty() ? "" : "[" + tree(child) + "]"));
		}
		return String.join(", ", parts);
	}

	@Test
	public void holRoundTripKeepsNodesStylesPositionsAndHeader() {
		// A bare StyleNode serves as the container whose children are the top-level nodes.
		StyleNode root = new StyleNode();
		StyleNode trip = node(root, "Trip");
		trip.setNote("Plan\nthe trip");
		trip.setFontSize(26);
		trip.setBackgroundColor(0xfffff59d);
		trip.setFrameColor(0xfff9a825);
		trip.setFontColor(0xff000000);
		StyleNode hotel = node(trip, "Hotel");
		hotel.setOffset(200, -50);
		hotel.collapsed = true;
		hotel.fontName = "serif";
		StyleNode booked = node(hotel, "Booked");
		booked.setNote("see:\n.pdf attached");
		StyleNode tickets = node(trip, "Tickets");
		// Only X gets a value; Y stays Integer.MAX_VALUE, which the text writes as N/A.
		tickets.setOffset(-140, Integer.MAX_VALUE);
		node(root, "Loose");
		ItemSerializer serializer = new ItemSerializer(context);
		ItemSerializer.MapHeader header = new ItemSerializer.MapHeader();
		header.backgroundColor = 0xff336699;

		String text = serializer.toTextWithHeader(root, header);
		// The header comes first, with the colour as six hex digits without alpha. Each node line
		// then has dots for depth, the title, a tab, the font name, a tab, and a record of X, Y,
		// the collapsed flag, size and three colours, followed by the note lines.
		assertTrue(text, text.startsWith("VERSION=2.0\nHM:BACKGROUND_COLOR=336699\n"));
		assertTrue(text, text.contains("\n.Trip\t\trsv,N/A,N/A,0,26,fff59d,f9a825,000000\nPlan\nthe trip\n..Hotel\tserif\trsv,200,-50,1,"));
		assertTrue(text, text.contains("\n..Tickets\t\trsv,-140,N/A,0,"));

		ItemSerializer.MapHeader readHeader = serializer.parseHeader(text);
		assertEquals(2.0f, readHeader.version, 0f);
		assertEquals(0xff336699, readHeader.backgroundColor);
		StyleNode back = serializer.parseText(text);
		// A note line starting with '.' stays in its node and makes no node of its own.
		assertEquals("Trip[Hotel[Booked], Tickets], Loose", tree(back));
		StyleNode t = back.getChildren().get(0);
		assertEquals("Plan\nthe trip", t.getNote());
		assertEquals(26, t.getFontSize());
		assertEquals(0xfffff59d, t.getBackgroundColor());
		assertEquals(0xfff9a825, t.getFrameColor());
		assertEquals(0xff000000, t.getFontColor());
		assertEquals(Integer.MAX_VALUE, t.getOffsetX());
		assertEquals(Integer.MAX_VALUE, t.getOffsetY());
		assertFalse(t.collapsed);
		StyleNode h = t.getChildren().get(0);
		assertEquals(200, h.getOffsetX());
		assertEquals(-50, h.getOffsetY());
		assertTrue(h.collapsed);
		assertEquals("serif", h.fontName);
		String note = h.getChildren().get(0).getNote();
		assertTrue(note, note.startsWith("see:\n") && note.endsWith(".pdf attached"));
		StyleNode k = t.getChildren().get(1);
		assertEquals(-140, k.getOffsetX());
		assertEquals(Integer.MAX_VALUE, k.getOffsetY());
	}

	@Test
	public void titlesWithDotsBackslashesAndNewlinesReadBackAsWritten() {
		String[] titles = {".", ".5 km", "..", "C:\\maps\\new", "a\\nb", "two\nlines", "", "plain"};
		StyleNode root = new StyleNode();
		StyleNode parent = root;
		for (String title : titles) parent = node(parent, title);
		ItemSerializer serializer = new ItemSerializer(context);

		StyleNode n = serializer.parseText(serializer.toText(root));
		for (String title : titles) {
			// Exactly one child at each level proves that no title was split into extra nodes or
			// read as a change of depth.
			assertEquals(1, n.getChildren().size());
			n = n.getChildren().get(0);
			assertEquals(title, n.getTitle());
		}
	}

	@Test
	public void headerRewritesVersionAndColourKeepsOtherLinesAndRejectsTextWithoutNodes() {
		ItemSerializer serializer = new ItemSerializer(context);
		ItemSerializer.MapHeader header = new ItemSerializer.MapHeader();
		header.backgroundColor = 0xffff0000;
		header.body = "VERSION=1.0\nAUTHOR=me\nVERSION=9\nHM:BACKGROUND_COLOR=000000\n";
		// Extra VERSION and colour lines in the body are dropped, other lines such as AUTHOR stay,
		// and the version is rewritten to 2.0.
		assertEquals("VERSION=2.0\nAUTHOR=me\nHM:BACKGROUND_COLOR=ff0000\n", serializer.formatHeader(header));

		ItemSerializer.MapHeader odd = serializer.parseHeader("VERSION=new\nHM:BACKGROUND_COLOR=zz\n.a");
		// Unreadable values fall back: the version to 0 and the colour to DEFAULT_COLOR. Text with
		// no node line gives null from both parsers.
		assertEquals(0f, odd.version, 0f);
		assertEquals(ItemSerializer.MapHeader.DEFAULT_COLOR, odd.backgroundColor);
		assertNull(serializer.parseHeader("VERSION=2.0\nno nodes"));
		assertNull(serializer.parseText("VERSION=2.0\nno nodes"));
	}

	@Test
	public void freeMindImportReadsNestedNodesAttributesAndNotes() {
		String xml = "<map version=\"1.0.1\">\n"
				+ "  <node TEXT=\"Trip\" COLOR=\"#112233\" BACKGROUND_COLOR=\"#fff59d\">\n"
				+ "    <richcontent TYPE=\"NOTE\"><html><head/><body>\n"
				+ "      <p>Plan</p>\n"
				+ "      <p>the trip</p>\n"
				+ "    </body></html></richcontent>\n"
				+ "    <node TEXT=\"Tickets\" POSITION=\"right\" COLOR=\"no colour\"/>\n"
				+ "    <node POSITION=\"left\">\n"
				+ "      <richcontent TYPE=\"NODE\"><html><body><p>Hotel</p><ul><li>near</li><li>cheap</li></ul></body></html></richcontent>\n"
				+ "      <attribute NAME=\"stars\" VALUE=\"3\"/>\n"
				+ "      <node TEXT=\"Booked\" POSITION=\"left\"/>\n"
				+ "    </node>\n"
				+ "    <node TEXT=\"Car\" POSITION=\"right\"/>\n"
				+ "    <node TEXT=\"Bike\" POSITION=\"right\"/>\n"
				+ "    <node TEXT=\"Later\"/>\n"
				+ "  </node>\n"
				+ "</map>\n";
		ItemLoader loader = new ItemLoader(context);

		StyleNode root = loader.parseFreeMindXml(xml);
		// Rich node content becomes the title's lines: the paragraph and each list item, joined by
		// newlines.
		assertEquals("Trip[Tickets, Hotel\nnear\ncheap[Booked], Car, Bike, Later]", tree(root));
		StyleNode trip = root.getChildren().get(0);
		assertEquals("Plan\nthe trip", trip.getNote());
		assertEquals(0xff112233, trip.getFontColor());
		assertEquals(0xfffff59d, trip.getBackgroundColor());
		// An unreadable COLOR keeps the default font colour.
		assertEquals(new StyleNode(context).getFontColor(), trip.getChildren().get(0).getFontColor());
		// Sides come from POSITION; each side is spread around 0 in steps of 50.
		int[][] places = {{200, -50}, {-140, 0}, {200, 0}, {200, 50}};
		for (int i = 0; i < places.length; i++) {
			StyleNode child = trip.getChildren().get(i);
			assertEquals(child.getTitle(), places[i][0], child.getOffsetX());
			assertEquals(child.getTitle(), places[i][1], child.getOffsetY());
		}
		// Later has no POSITION and gets no stored offset.
		assertEquals(Integer.MAX_VALUE, trip.getChildren().get(4).getOffsetX());
		// POSITION counts only on the first level below the map's root.
		assertEquals(Integer.MAX_VALUE, trip.getChildren().get(1).getChildren().get(0).getOffsetX());

		// Unclosed XML gives null rather than a tree.
		assertNull(loader.parseFreeMindXml("<map><node TEXT=\"Trip\"></map>"));
	}

	@Test
	public void freeMindExportThenImportGivesTheSameTree() {
		StyleNode root = new StyleNode();
		// The title holds XML special characters, which must be escaped on export and restored on
		// import.
		StyleNode plans = node(root, "R&D <plans> \"2024\"");
		plans.setNote("first line\n\nthird line");
		plans.setFontColor(0xff112233);
		plans.setBackgroundColor(0xffabcdef);
		StyleNode left = node(plans, "Left side");
		left.setOffset(-100, 20);
		node(left, "Deep");
		StyleNode right = node(plans, "Right side");
		right.setOffset(100, -20);
		ItemLoader loader = new ItemLoader(context);

		StyleNode back = loader.parseFreeMindXml(loader.toFreeMindXml(root, "ignored"));
		assertEquals(tree(root), tree(back));
		StyleNode p = back.getChildren().get(0);
		assertEquals("first line\n\nthird line", p.getNote());
		assertEquals(0xff112233, p.getFontColor());
		assertEquals(0xffabcdef, p.getBackgroundColor());
		// Offsets are not compared exactly; only their sides must survive.
		assertTrue(p.getChildren().get(0).getOffsetX() < 0);
		assertTrue(p.getChildren().get(1).getOffsetX() > 0);

		// Several top-level nodes are put under one root named after the map.
		node(root, "Second");
		// The name passed to toFreeMindXml becomes the title of the added root.
		back = loader.parseFreeMindXml(loader.toFreeMindXml(root, "trip"));
		assertEquals("trip[" + tree(root) + "]", tree(back));
	}
}
