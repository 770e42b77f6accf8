/*
 * Converts between a StyleNode tree and FreeMind map XML. parseFreeMindXml removes the text's
 * indentation and line breaks, parses it with DOM, and appendChildNodes walks the nested <node>
 * elements recursively. For each node it takes the title from a NODE rich content block or the
 * TEXT attribute, reads colors, a left or right offset for first-level nodes, and a note. It then
 * spaces the first top node's children vertically. toFreeMindXml goes the other way through an
 * XmlSerializer: writeNode emits each node with its edge, font and note, and several top-level
 * nodes are wrapped under one titled node. Both directions return null when the XML layer throws.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Color;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ItemLoader {
	/**
	 * Passed to each StyleNode built while parsing and to Utils.titleOf while writing.
	 */
	private final Context context;

	public ItemLoader(Context context) {
		this.context = context;
	}

	/**
	 * Pads with zeros and keeps the last six hex digits, so alpha is dropped and small values keep
	 * leading zeros: 0xFF00FF00 gives "ff00ff00", padded "000000ff00ff00", result "#00ff00";
	 * 0x1234 gives "#001234".
	 */
	private String toHexColor(int n) {
		String s = "000000" + Integer.toHexString(n);
		return "#" + s.substring(s.length() - 6, s.length());
	}

	private String fontSizeToString(StyleNode item) {
		return String.valueOf(item.getFontSize());
	}

	/**
	 * Looks only at direct children and returns the text of the first richcontent element whose
	 * TYPE is NOTE, or null when there is none; richcontent with other TYPE values is skipped.
	 */
	private String getNoteContent(Node item) {
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& "richcontent".equals(n.getNodeName())) {
				NamedNodeMap attrs = n.getAttributes();
				Node attr = attrs.getNamedItem("TYPE");
				if (attr != null && attr.getNodeValue().equals("NOTE")) {
					return extractHtmlText(n);
				}
			}
		}
		return null;
	}

	private void collectNamedElements(List<Node> nodes, Node node,
			String matchName) {
		collectElements(nodes, node, new String[] { matchName });
	}

	/**
	 * Depth-first in document order: a matching element is added and still searched, so nested
	 * matches follow their ancestor in the list. Every child is recursed into, not only elements.
	 */
	private void collectElements(List<Node> nodes, Node node,
			String[] matchNames) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (containsString(n.getNodeName(), matchNames)) {
					nodes.add(n);
				}
			}
			collectElements(nodes, n, matchNames);
		}
	}

	/**
	 * Builds one StyleNode per direct <node> child and recurses, so the StyleNode tree mirrors the
	 * <node> nesting; edge, font, richcontent and other elements do not become nodes.
	 */
	private void appendChildNodes(Node node, StyleNode appendTo) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& n.getNodeName().equals("node")) {
				StyleNode item = new StyleNode(context);
				// The item is attached before its fields are filled in; the same object is updated
				// afterwards.
				appendTo.addChild(item);
				NamedNodeMap attrs = n.getAttributes();

				// A NODE rich content block wins over the TEXT attribute; with neither, the title
				// is left unset.
				String content = getNodeContent(n);
				if (content == null) {
					Node attr = attrs.getNamedItem("TEXT");
					if (attr != null) {
						content = attr.getNodeValue();
						item.setTitle(content);
					}
				} else {
					item.setTitle(content);
				}

				Node color = attrs.getNamedItem("COLOR");
				if (color != null) {
					// A value Color.parseColor rejects is skipped, leaving the StyleNode's own
					// color.
					try {
						item.setFontColor(Color.parseColor(color.getNodeValue()));
					} catch (Exception e) {
						// Ignore
					}
				}

				Node backgroundColor = attrs.getNamedItem("BACKGROUND_COLOR");
				if (backgroundColor != null) {
					try {
						item.setBackgroundColor(Color.parseColor(backgroundColor.getNodeValue()));
					} catch (Exception e) {
						// Ignore
					}
				}

				// Depth counts every ancestor including the Document, so in <map><node><node> the
				// inner node is at 3: only children of a top-level node get a side. "left" gives X
				// offset -140 and any other POSITION value gives 200.
				if (getDepth(n) == 3) {
					Node pos = attrs.getNamedItem("POSITION");
					if (pos != null) {
						if (pos.getNodeValue().equals("left")) {
							item.setOffset(-140, 0);
						} else {
							item.setOffset(200, 0);
						}
					}
				}

				String note = getNoteContent(n);
				if (note != null) {
					item.setNote(note);
				}
				appendChildNodes(n, item);
			}
		}
	}

	/**
	 * Writes one StyleNode as a <node> element with edge, font and optional note children, then
	 * its children recursively. All attributes come before the first child startTag, because
	 * XmlSerializer accepts attributes only directly after startTag.
	 */
	private void writeNode(XmlSerializer s, StyleNode n) throws IOException {
		s.startTag(null, "node");
		s.attribute(null, "BACKGROUND_COLOR", toHexColor(n.getBackgroundColor()));
		s.attribute(null, "COLOR", toHexColor(n.getFontColor()));
		// The serializer's depth counts open tags including this node: map is 1 and the top node
		// 2, so 3 marks the first level below the top node, matching the depth-3 check in
		// appendChildNodes.
		if (s.getDepth() == 3)
			s.attribute(null, "POSITION", positionName(n));
		s.attribute(null, "TEXT", Utils.titleOf(context, n));

		s.startTag(null, "edge");
		s.attribute(null, "COLOR", toHexColor(n.getFrameColor()));
		s.attribute(null, "WIDTH", "thin");
		s.endTag(null, "edge");

		s.startTag(null, "font");
		s.attribute(null, "NAME", "SansSerif");
		s.attribute(null, "SIZE", fontSizeToString(n));
		s.endTag(null, "font");

		if (n.getNote().length() > 0) {
			s.startTag(null, "richcontent");
			s.attribute(null, "TYPE", "NOTE");
			s.startTag(null, "html");
			s.startTag(null, "head");
			s.endTag(null, "head");
			s.startTag(null, "body");
			// Each note line becomes one <p>, which extractHtmlText joins again with '\n'.
			// String.split drops trailing empty strings, so blank lines at the end of a note are
			// not written.
			String[] lines = n.getNote().split("\n");
			for (int i = 0; i < lines.length; i++) {
				s.startTag(null, "p");
				s.text(lines[i]);
				s.endTag(null, "p");
			}
			s.endTag(null, "body");
			s.endTag(null, "html");
			s.endTag(null, "richcontent");
		}

		for (int i = 0; i < n.getChildren().size(); i++) {
			writeNode(s, n.getChildren().get(i));
		}

		s.endTag(null, "node");
	}

	private boolean containsString(String value, String[] stringArray) {
		for (String s : stringArray) {
			if (value.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Counts ancestors up to and including the Document node, which has no parent.
	 */
	private int getDepth(Node node) {
		int depth = 0;
		Node n = node.getParentNode();
		while (n != null) {
			depth++;
			n = n.getParentNode();
		}
		return depth;
	}

	/**
	 * Removes leading spaces on every line, then every line feed and carriage return, so
	 * indentation between tags does not reach the DOM. Spaces at the start of lines inside text
	 * values are removed as well.
	 */
	private String stripIndentation(String string) {
		return Pattern.compile("^ +", Pattern.MULTILINE).matcher(string).replaceAll("").replaceAll("\n", "").replaceAll("\r", "");
	}

	/**
	 * Any offset that is not negative, including Integer.MAX_VALUE, counts as right.
	 */
	private String positionName(StyleNode item) {
		return (item.getOffsetX() < 0 ? "left" : "right");
	}

	/**
	 * Same scan as getNoteContent, but for TYPE NODE, which holds the node title.
	 */
	private String getNodeContent(Node item) {
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& "richcontent".equals(n.getNodeName())) {
				NamedNodeMap attrs = n.getAttributes();
				Node attr = attrs.getNamedItem("TYPE");
				if (attr != null && attr.getNodeValue().equals("NODE")) {
					return extractHtmlText(n);
				}
			}
		}
		return null;
	}

	/**
	 * Flattens a rich content block to plain text: each <p> becomes a line, and so does each <li>
	 * under a <ul> or <ol>. A '\n' is added only once content is non-empty, so leading empty items
	 * add no blank lines. Example: <p>A</p><ul><li>B</li><li>C</li></ul> gives "A\nB\nC".
	 */
	private String extractHtmlText(Node richcontent) {
		StringBuffer content = new StringBuffer();
		List<Node> nodes = new ArrayList<Node>();
		collectElements(nodes, richcontent, new String[] {
				"p", "ul", "ol",
		});
		List<Node> subnodes = new ArrayList<Node>();
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).getNodeName().equals("p")) {
				if (content.length() > 0)
					content.append('\n');
				content.append(nodes.get(i).getTextContent());
			} else if (nodes.get(i).getNodeName().equals("ul")) {
				// The list is shared by every ul and ol, so it is cleared before each one.
				subnodes.clear();
				collectNamedElements(subnodes, nodes.get(i), "li");
				for (int j = 0; j < subnodes.size(); j++) {
					if (content.length() > 0)
						content.append('\n');
					content.append(subnodes.get(j).getTextContent());
				}
			} else if (nodes.get(i).getNodeName().equals("ol")) {
				subnodes.clear();
				collectNamedElements(subnodes, nodes.get(i), "li");
				for (int j = 0; j < subnodes.size(); j++) {
					if (content.length() > 0)
						content.append('\n');
					content.append(subnodes.get(j).getTextContent());
				}
			}
		}
		return content.toString();
	}

	/**
	 * Returns null if the serializer throws an IllegalArgumentException, IllegalStateException or
	 * IOException.
	 */
	public String toFreeMindXml(StyleNode items, String title) {
		StringWriter w = new StringWriter();
		XmlSerializer s = Xml.newSerializer();
		s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
			s.setOutput(w);
			s.startDocument("UTF-8", null);
			s.startTag(null, "map");
			s.attribute(null, "version", "1.0.1");
			s.comment("To view this filepath, download free mind mapping software FreeMind from http://freemind.sourceforge.net");
			// With two or more top-level items, a node with a fresh StyleNode's default colors and
			// the given title becomes the single root. With one item, that item is the root; with
			// none, the map stays empty.
			if (1 < items.getChildren().size()) {
				StyleNode root = new StyleNode(context);
				s.startTag(null, "node");
				s.attribute(null, "BACKGROUND_COLOR", toHexColor(root.getBackgroundColor()));
				s.attribute(null, "COLOR", toHexColor(root.getFontColor()));
				s.attribute(null, "TEXT", title);
				for (int i = 0; i < items.getChildren().size(); i++) {
					writeNode(s, items.getChildren().get(i));
				}
				s.endTag(null, "node");
			} else if (items.getChildren().size() == 1) {
				writeNode(s, items.getChildren().get(0));
			}
			s.endTag(null, "map");
			s.endDocument();
			s.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Drops the first line, which holds the XML declaration from startDocument, and moves the
		// comment onto its own line.
		String xml = Utils.normalizeNewlines(w.toString(), 0);
		xml = xml.substring(xml.indexOf('\n') + 1, xml.length());
		xml = xml.replace("<!--", "\n<!--");

		return xml;
	}

	/**
	 * Returns a root whose children are the map's top-level nodes, or null when the text cannot be
	 * parsed.
	 */
	public StyleNode parseFreeMindXml(String body) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports these features.
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not supported by this parser
		}
		DocumentBuilder documentBuilder = null;
		Document document = null;
		StyleNode root = new StyleNode();
		body = stripIndentation(body);
		try {
			documentBuilder = docBuilderFactory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(body.getBytes("utf-8"));
			document = documentBuilder.parse(is);
			// Walking starts at the <map> element, so its <node> children become root's children.
			appendChildNodes(document.getDocumentElement(), root);
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// Spread the first-level children vertically, left and right side separately.
		if (root.getChildren().size() > 0) {
			StyleNode parent = root.getChildren().get(0);
			if (parent.getChildren().size() > 0) {
				// Both passes skip children with Integer.MAX_VALUE in either offset, so those are
				// neither counted nor moved.
				int numLeft = 0;
				int numRight = 0;
				for (int i = 0;i < parent.getChildren().size(); i++) {
					StyleNode child = parent.getChildren().get(i);
					if (child.getOffsetX() == Integer.MAX_VALUE || child.getOffsetY() == Integer.MAX_VALUE) {
						continue;
					}
					if (child.getOffsetX() < 0) {
						numLeft++;
					} else {
						numRight++;
					}
				}
				// Each side starts at -(50 * (count - 1) / 2) and steps by 50, centring it on 0:
				// three right children get -50, 0, 50 and four get -75, -25, 25, 75.
				int rightOffset = -(50 * (numRight - 1) / 2);
				int leftOffset = -(50 * (numLeft - 1) / 2);
				for (int i = 0;i < parent.getChildren().size(); i++) {
					StyleNode child = parent.getChildren().get(i);
					if (child.getOffsetX() == Integer.MAX_VALUE || child.getOffsetY() == Integer.MAX_VALUE) {
						continue;
					}
					if (child.getOffsetX() < 0) {
						child.setOffsetY(leftOffset);
						leftOffset += 50;
					} else {
						child.setOffsetY(rightOffset);
						rightOffset += 50;
					}
				}
			}
		}
		return root;
	}
}
