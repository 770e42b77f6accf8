/*
 * Holds one map node within a tree: its parent and child links, title and note, its appearance
 * (size, three colours and font name), the collapsed flag and its offset. addChild and removeChild
 * keep each child's parent link in step with the parent's list. deepCopy rebuilds a detached
 * subtree through copyStyle and addChild. Appearance comes either from a TextStyle via applyStyle
 * or from another node via copyAppearance. The Context constructor reads the saved default style
 * through AppSettings.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the map: its text, its appearance, its offset from the parent and its children.
 * Keeps no Context, so it can be put in a Bundle.
 */
public class StyleNode implements Serializable {
  /** The collapsed flag: the node's children are hidden. */
  public boolean collapsed = false;
  /**
   * An empty string means no font name. copyAppearance copies it, but applyStyle leaves it as it
   * is.
   */
  public String fontName = "";

  // Null only in a bare container, whose view then lays out no text (see MapItemView.layoutText).
  private String title = null;
  private String note = "";
  private int fontSize;
  private int backgroundColor;
  private int frameColor;
  private int fontColor;
  // Offset in dp from the parent's top-left; Integer.MAX_VALUE means no stored position.
  private int offsetX = Integer.MAX_VALUE;
  private int offsetY = Integer.MAX_VALUE;
  private StyleNode parent = null;
  private List<StyleNode> children = new ArrayList<StyleNode>();

  /**
   * A bare container, for a root or as the target of copyStyle: no title, size or colours.
   */
  public StyleNode() {
  }

  /**
   * A node in the default style stored in the settings.
   */
  public StyleNode(Context context) {
    title = "";
    applyStyle(new AppSettings(context).loadStyle());
  }

  /**
   * Takes the size and the three colours; the style's name is not the node's title.
   */
  public void applyStyle(TextStyle style) {
    // The float text size is truncated toward zero, so 14.7 becomes 14.
    fontSize = (int) style.textSize;
    backgroundColor = style.backgroundColor;
    frameColor = style.frameColor;
    fontColor = style.fontColor;
  }

  public static void copyAppearance(StyleNode src, StyleNode dst) {
    dst.fontSize = src.fontSize;
    dst.backgroundColor = src.backgroundColor;
    dst.frameColor = src.frameColor;
    dst.fontColor = src.fontColor;
    dst.fontName = src.fontName;
  }

  /**
   * Copies appearance plus title and note. The offset, collapsed flag, parent and children of dst
   * are left as they were.
   */
  public static void copyStyle(StyleNode src, StyleNode dst) {
    copyAppearance(src, dst);
    dst.title = src.title;
    dst.note = src.note;
  }

  /**
   * Copies the node with its offset, collapsed flag and whole subtree; the copy has no parent.
   */
  public static StyleNode deepCopy(StyleNode src) {
    StyleNode copy = new StyleNode();
    copyStyle(src, copy);
    copy.collapsed = src.collapsed;
    copy.setOffset(src.offsetX, src.offsetY);
    // Recurses once per level of the subtree. addChild links each copied child to the new node,
    // while the copy of src itself stays without a parent.
    for (StyleNode child : src.children) {
      copy.addChild(deepCopy(child));
    }
    return copy;
  }

  /**
   * Appends at the end, so children keep the order in which they were added.
   */
  public void addChild(StyleNode child) {
    children.add(child);
    child.parent = this;
  }

  public void removeChild(StyleNode child) {
    children.remove(child);
    child.parent = null;
  }

  public StyleNode getParent() {
    return parent;
  }

  public List<StyleNode> getChildren() {
    return children;
  }

  /**
   * The root is 0 and its children 1.
   */
  public int getDepth() {
    // Counts parent links going up: for a grandchild of the root the loop visits its parent, then
    // the root, and returns 2.
    int depth = 0;
    for (StyleNode n = parent; n != null; n = n.parent) {
      depth++;
    }
    return depth;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public int getFrameColor() {
    return frameColor;
  }

  public void setFrameColor(int frameColor) {
    this.frameColor = frameColor;
  }

  public int getFontColor() {
    return fontColor;
  }

  public void setFontColor(int fontColor) {
    this.fontColor = fontColor;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  /**
   * Either coordinate may be Integer.MAX_VALUE to leave that axis without a stored position;
   * deepCopy passes both through unchanged.
   */
  public void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }
}
