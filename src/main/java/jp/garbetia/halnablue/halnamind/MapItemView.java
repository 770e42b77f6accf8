/*
 * Draws one mind-map node as a rounded box with wrapped text, a plus badge when it is collapsed
 * and has children, and a dotted badge when its StyleNode has a note. Each view wraps a StyleNode
 * and keeps a parallel view tree through parentNode and childNodes, which attachChild and
 * detachChild keep in step with the StyleNode children. refreshStyle must run before measuring: it
 * sets the paints, wraps the text and computes the unzoomed content size, which onMeasure and
 * onDraw then scale by the layout zoom. Touch events either move the node or drag out a new child,
 * depending on layout.dragMode, with a long press inverting the choice for that gesture.
 */
package jp.garbetia.halnablue.halnamind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MapItemView extends View {
  
  /**
   * Pixel sizes derived from dp through the outer density field, so an instance can only be built
   * after density is set, as init does.
   */
  private class NodeMetrics {

    /**
     * Box outline in unzoomed view coordinates, recomputed by refreshStyle from the view padding
     * widened by padding.
     */
    public RectF borderRect = new RectF();
    /**
     * Scratch rectangle reused by onDraw for the selection highlight.
     */
    public RectF fillRect = new RectF();
    public int bottomIconSize;
    public int cornerRadius;
    public int iconSize;
    public int minHeight;
    public int minWidth;
    /**
     * Offset from the border's top-right corner; init sets it to minus half the icon size so the
     * badge is centred on that corner.
     */
    public Point plusIconOffset;
    public int strokeWidth;
    public int padding;
    public int borderMargin;
    /**
     * Wrapping width handed to breakText in layoutText.
     */
    public final float maxTextWidth;
    /**
     * Divided by lineHeight in layoutText to cap the number of lines across all paragraphs.
     */
    public final int maxTextHeight;
    /**
     * Offset from the border's bottom-right corner, set by buildEllipsisIcon.
     */
    public Point noteIconOffset;

    public NodeMetrics() {
      this.maxTextWidth = dpToPx(240);
      this.maxTextHeight = dpToPx(120);
      this.minWidth = dpToPx(60);
      this.minHeight = dpToPx(40);
      this.cornerRadius = dpToPx(10);
      this.strokeWidth = dpToPx(5);
      this.plusIconOffset = new Point();
      this.noteIconOffset = new Point();
      this.padding = dpToPx(10);
      this.borderMargin = dpToPx(6);
    }
    
  }

  private NodeMetrics metrics;
  
  /**
   * Unzoomed size from computeWidth and computeHeight; onMeasure multiplies both by the zoom.
   */
  private int contentWidth;
  private int contentHeight;

  private Paint textPaint;
  private Paint borderPaint;
  private Paint fillPaint;
  private Paint highlightPaint;
  /**
   * Ascent plus descent, rounded up, in px.
   */
  private int lineHeight;
  private GestureDetector gestureDetector;

  private Picture plusIcon;
  private Picture noteIcon;

  /**
   * lines, lineWidths and lineRtl are parallel lists indexed by line number and filled together by
   * layoutText.
   */
  private List<String> lines = new ArrayList<String>();
  private List<Float> lineWidths = new ArrayList<Float>();
  
  private ItemLayout layout;
  private Context context;
  private StyleNode item;
  /**
   * Widest wrapped line; sets the content width and the right edge that right-to-left lines are
   * aligned to.
   */
  private float maxLineWidth = 0;
  private MapItemView parentNode = null;
  private List<MapItemView> childNodes = new ArrayList<MapItemView>();
  /**
   * The new child being dragged out in child-creating mode, or null when none exists.
   */
  private MapItemView draggedChild = null;
  /**
   * Set by onLongPress and cleared on up or cancel; while true it inverts the drag mode chosen
   * from layout.dragMode.
   */
  private boolean longPressed = false;
  /**
   * Read in the constructor before init, because every dpToPx call, including those in
   * NodeMetrics, depends on it.
   */
  private final float density;
  /**
   * 20dp in px: movement up to this on both axes still counts as a tap when creating children.
   */
  final int tapSlop;
  /**
   * 10dp in px: movement beyond this on either axis starts moving the node.
   */
  final int dragSlop;

  /**
   * Its fields persist between events, so values captured on ACTION_DOWN are used by the later
   * MOVE and UP events of the same gesture.
   */
  private OnTouchListener touchListener = new OnTouchListener() {
    int downX, downY;
    int offsetX, offsetY;
    int startLeft, startTop;
    boolean dragActive;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      bringToFront();
      // Raw screen coordinates keep the deltas valid while the view itself moves under the finger.
      int currentX = (int) event.getRawX();
      int currentY = (int) event.getRawY();
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // A new child is placed with its top-left this far up and left of the finger; at density
        // 2, minWidth is 120 px so offsetX is 60.
        offsetX = metrics.minWidth / 2;
        offsetY = metrics.minHeight / 2;
        downX = currentX;
        downY = currentY;
        // Touch point converted to the parent's coordinates: view left plus local x.
        startLeft = (int) (getLeft() + event.getX());
        startTop = (int) (getTop() + event.getY());
      }
      // 0: always drag the item itself, 1: dragging creates a child
      switch (layout.dragMode) {
        case 0: dragActive = true; break;
        case 1: dragActive = false; break;
      }
      // With mode 0 a long press switches to creating a child; with mode 1 it switches to moving
      // the node.
      if (longPressed) dragActive = !dragActive;
      if (dragActive) {
        switch(event.getAction()) {
          case MotionEvent.ACTION_MOVE:
            // Moving starts only after the finger passes dragSlop; at density 2 that is 20 px, so
            // a 25 px horizontal move starts it.
            if (!dragging 
                && (dragSlop < Math.abs(currentX - downX) 
                    || dragSlop < Math.abs(currentY - downY))) {
              startDrag();
            }
            if (dragging) {
              // Offsets from the position recorded by startDrag, not from the previous event.
              moveBy(currentX - downX, currentY - downY);
            }
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            endDrag();
            invalidate();
            longPressed = false;
          break;
        }
      } else {
        switch(event.getAction()) {
          case MotionEvent.ACTION_MOVE:
            // Once a child exists, each move only repositions it.
            if (draggedChild != null) {
              draggedChild.moveTo(
                  startLeft + (currentX - downX) - offsetX, 
                  startTop + (currentY - downY) - offsetY);
              gestureDetector.onTouchEvent(event);
              return true;
            }
            // Within tapSlop no child is made, so the gesture detector can still report a tap or
            // long press.
            if (tapSlop >= Math.abs(currentX - downX) 
                && tapSlop >= Math.abs(currentY - downY)) {
              gestureDetector.onTouchEvent(event);
              return true;
            }
            // The copy keeps this node's appearance; expanding first matters because attachChild
            // hides any node with a collapsed ancestor.
            draggedChild = duplicate();
            draggedChild.dragging = true;
            if (item.collapsed) {
              expand();
            }
            attachChildAt(draggedChild, 
                startLeft + (currentX - downX) - offsetX, 
                startTop + (currentY - downY) - offsetY);
            gestureDetector.onTouchEvent(event);
            return true;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            // Releasing hands the new child to the layout as the selection with undo, then clears
            // it so the next gesture starts fresh.
            if (draggedChild != null) {
              draggedChild.dragging = false;
              layout.selectWithUndo(draggedChild);
              draggedChild = null;
            }
            // endDrag runs here as well, so the layout's drop handling sees every gesture end in
            // either mode.
            endDrag();
            longPressed = false;
            break;
        }
      }
      // Events not consumed above still reach the detector so taps, double taps and long presses
      // are recognised.
      gestureDetector.onTouchEvent(event);
      return true;
    }
  };

  private GestureDetector.SimpleOnGestureListener gestureListener 
    = new GestureDetector.SimpleOnGestureListener() {
    
    @Override
    public void onLongPress(MotionEvent e) {
      // A long press after moving has begun is ignored, so it cannot flip the mode mid-drag.
      if (dragging) {
        return;
      }
      longPressed = true;
      layout.showHint(MapItemView.this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
      return super.onDown(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      layout.selectItem(MapItemView.this);
      return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // Runs only when the tap is not part of a double tap; collapsed nodes expand instead of
      // opening the context menu.
      bringSubtreeToFront();
      if (item.collapsed) {
        expand();
      } else {
        layout.showContextMenu(MapItemView.this);
      }
      return super.onSingleTapConfirmed(e);
    }
  
  };

  /**
   * Also set by the parent for a child being dragged out.
   */
  public boolean dragging = false;
  /**
   * Left and top captured in startDrag; moveBy adds the finger delta to these.
   */
  public int dragOriginX;
  public int dragOriginY;
  public boolean offScreen = false;

  /**
   * Builds the node around a fresh StyleNode.
   */
  public MapItemView(Context context, ItemLayout layout) {
    this(context, layout, new StyleNode(context));
  }

  public MapItemView(Context context, ItemLayout layout, StyleNode item) {
    super(context);
    this.layout = layout;
    this.context = context;
    this.item = item;
    this.density = getContext().getResources().getDisplayMetrics().density;
    tapSlop = dpToPx(20);
    dragSlop = dpToPx(10);
    init();
  }

  /**
   * True at or past the end of the string; otherwise forbids a break when the next character is
   * closing punctuation or a space, or the previous one is an opening bracket, and forbids a break
   * before a quote unless a space precedes it. For "foo (bar" a break at 5 has '(' before it and
   * is refused.
   */
  private boolean canBreakAt(String str, int breakAt) {
    if (str.length() <= breakAt) return true;

    final String noBreakRear = " ?!,.;)]}、。＞？！）]」｝”";
    final String noBreakFront = "(<[{｢（＜［「｛“";
    char before = str.charAt(breakAt - 1);
    char after = str.charAt(breakAt);
    return (noBreakRear.indexOf(after) < 0 && noBreakFront.indexOf(before) < 0) 
        && (after != '\'' && after != '"' || before == ' ');
  }

  /**
   * Preorder index of this node from the root: each level adds the subtree sizes of earlier
   * siblings plus one for the parent. If the root's first child A has a subtree of 3, its second
   * child B gets 0 + 3 + 1 = 4, matching getDescendantAt(4).
   */
  private int computeGlobalIndex(int beginIndex) {
    MapItemView parent = getParentItem();
    if (parent == null) {
      return beginIndex;
    }
    int precedingCount = 0;
    int index = parent.getChildren().indexOf(this);
    for (int i = 0; i < index; i++) {
      precedingCount += parent.getChildren().get(i).getCount();
    }
    return parent.computeGlobalIndex(beginIndex + precedingCount + 1);
  }

  /**
   * Truncates toward zero.
   */
  private int dpToPx(float dp) {
    return (int) (density * dp);
  }
  
  /**
   * Depth-first: checks the direct children before descending into any of them.
   */
  boolean containsDescendant(MapItemView newParent) {
    for (MapItemView child: childNodes) {
      if (child == newParent) {
        return true;
      }
    }
    for (MapItemView child: childNodes) {
      if (child.containsDescendant(newParent)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Order matters: text size sets lineHeight, layoutText needs lineHeight for its line cap, and
   * the widths need maxLineWidth. With 22dp view padding and a 10dp metrics padding, the border
   * sits 12dp inside each view edge.
   */
  private void refreshStyle() {
    textPaint.setColor(item.getFontColor());
    borderPaint.setColor(item.getFrameColor());
    fillPaint.setColor(item.getBackgroundColor());
    textPaint.setTextSize(dpToPx(item.getFontSize()));
    lineHeight = (int) Math.ceil(-textPaint.ascent() + textPaint.descent());
    layoutText();
    contentWidth = computeWidth();
    contentHeight = computeHeight();
    metrics.borderRect.set(
        getPaddingLeft() - metrics.padding, 
        getPaddingTop() - metrics.padding, 
        contentWidth - getPaddingRight() + metrics.padding, 
        contentHeight - getPaddingBottom() + metrics.padding);
  }

  /**
   * Stores the offset in dp from the parent's top-left, or from the layout centre for a root,
   * divided by zoom so it does not depend on the zoom level. At zoom 2 and density 2, left 300
   * with parent left 100 gives (200 / 2) / 2 = 50 dp.
   */
  private void setItemPositionFrom(MapItemView parent, int left, int top) {
    float zoom = layout.getZoom();
    int parentLeft;
    int parentTop;
    if (parent == null) {
      parentLeft = layout.getWidth() / 2;
      parentTop = layout.getHeight() / 2;
    } else {
      parentLeft = parent.getLeft();
      parentTop = parent.getTop();
    }
    int x = pxToDp((left - parentLeft) / zoom);
    int y = pxToDp((top - parentTop) / zoom);
    item.setOffset(x, y);
  }

  /**
   * Preorder, so each child is raised after its parent and ends up drawn above it.
   */
  private void bringSubtreeToFront() {
    bringToFront();
    invalidate();
    for (int i = 0; i < getChildren().size(); i++) {
      getChildren().get(i).bringSubtreeToFront();
    }
  }

  private void hide() {
    setVisibility(INVISIBLE);
  }

  /**
   * Hides every descendant, whatever their own collapsed flags.
   */
  private void hideChildren() {
    for (MapItemView child: childNodes) {
      child.hide();
      child.hideChildren();
    }
  }

  @SuppressLint("NewApi")
  private void init() {
    setSaveEnabled(false);
    metrics = new NodeMetrics();

    // A software layer lets the Picture badges drawn with drawPicture render, since
    // hardware-accelerated canvases did not support drawPicture on older API levels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    borderPaint = new Paint();
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
    borderPaint.setStrokeWidth(metrics.strokeWidth);
    fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);
    highlightPaint = new Paint();
    highlightPaint.setStyle(Paint.Style.FILL);

    metrics.iconSize = dpToPx(16);
    metrics.plusIconOffset.x = -dpToPx(8);
    metrics.plusIconOffset.y = -dpToPx(8);
    // The badge is recorded on a 100 by 100 grid scaled so 100 units become iconSize px.
    float scale = metrics.iconSize / 100.f; 
    plusIcon = new Picture();
    Canvas canvas = plusIcon.beginRecording(100, 100);
    canvas.scale(scale, scale);
    Paint p = new Paint();
    p.setStyle(Paint.Style.FILL_AND_STROKE);
    p.setColor(Color.BLACK);
    p.setAntiAlias(true);
    canvas.drawCircle(50, 50, 50, p);

    p.setStyle(Paint.Style.STROKE);
    p.setColor(Color.WHITE);
    p.setStrokeWidth(20);

    Path path = new Path();
    path.moveTo(16, 50);
    path.lineTo(84, 50);
    path.moveTo(50, 16);
    path.lineTo(50, 84);
    path.close();
    canvas.drawPath(path, p);
    plusIcon.endRecording();
    
    buildEllipsisIcon();
    // Extra padding around the text leaves room for the border, highlight margin and the badges
    // that hang off the corners.
    setPadding(dpToPx(22), dpToPx(22), dpToPx(22), dpToPx(22));
    lines.clear();
    gestureDetector = new GestureDetector(context, gestureListener);
    setOnTouchListener(touchListener);
    // Must run last, after the paints, metrics and icons exist.
    refreshStyle();
  }

  /**
   * Walks the StyleNode parent chain rather than the view chain, starting at the parent, so this
   * node's own collapsed flag is ignored.
   */
  private boolean hasCollapsedAncestor() {
    StyleNode itemNode = getRawItem();

    for (;;) {
      itemNode = itemNode.getParent();
      if (itemNode == null) {
        return false;
      }
      if (itemNode.collapsed) {
        return true;
      }
    }
    
  }

  /**
   * Integer.MAX_VALUE in either offset marks a node with no stored position.
   */
  public boolean hasPosition() {
    return getItemX() != Integer.MAX_VALUE && getItemY() != Integer.MAX_VALUE; 
  }

  /**
   * True when both characters around the break are printable non-space ASCII, that is, the break
   * would split a word; a space (0x20) on either side allows it.
   */
  private boolean isAsciiPairAt(String title, int breakAt) {
    if (title.length() <= breakAt) return false;

    char before = title.charAt(breakAt - 1);
    char after = title.charAt(breakAt);
    return 0x21 <= before && before <= 0x7E && 0x21 <= after && after <= 0x7E;
  }

  private void moveRelativeToParent(int left, int top) {
    setItemPositionFrom(getParentItem(), left, top);
  }

  private int pxToDp(float px) {
    return (int) (px / density);
  }

  /**
   * Removes the current child views in reverse so indices stay valid, then builds one view per
   * StyleNode child, recursing into each; any child without a stored position makes this node
   * collapse, hiding its children.
   */
  private void buildChildViews() {
    for (int i = getChildren().size() - 1; i >= 0; i--) {
      detachChild(getChildren().get(i));
    }
    if (item.getChildren().size() == 0) {
      return;
    }
    for (int i = 0; i < item.getChildren().size(); i++) {
      StyleNode itemNode = item.getChildren().get(i);
      MapItemView itemView = new MapItemView(context, layout, itemNode);
      attachChild(itemView);
      if (!itemView.hasPosition()) {
        collapse();
      }
      itemView.buildChildViews();
    }
  }

  /**
   * Wraps each newline-separated paragraph greedily to maxTextWidth, stopping once the line cap is
   * reached across all paragraphs.
   */
  private void layoutText() {
    maxLineWidth = 0;
    lines.clear();
    lineWidths.clear();
    lineRtl.clear();
    if (item.getTitle() == null) {
      return;
    }
    String[] paras = Utils.titleOf(getContext(), item).split("\n");
    // At density 2, maxTextHeight is 240 px; with a 30 px lineHeight at most 8 lines are kept.
    int maxLines = metrics.maxTextHeight / lineHeight;
    for (int i = 0; i < paras.length; i++) {
      int nextPos = 0;
      int paraLength = paras[i].length();
      while (true) {
        int breakAt = textPaint.breakText(paras[i], nextPos, paraLength, true, metrics.maxTextWidth, null);
        // Avoid breaking inside a run of printable ASCII characters
        boolean asciiFix = false;
        int tryTimes = 0;
        int asciiBreakAt = breakAt;
        // Steps the break back at most ten characters looking for a spot not inside an ASCII word,
        // and only uses it if found, so a long unbroken word keeps the width-based break. For
        // "hello world" with a break between "o" and "r", it steps back to just after the space,
        // giving "hello ".
        do {
          if (tryTimes >= 10) {
            break;
          }
          if (!isAsciiPairAt(paras[i], nextPos + asciiBreakAt)) {
            asciiFix = true;
            break;
          }
          asciiBreakAt--;
          if (asciiBreakAt < 1) {
            break;
          }
          tryTimes++;
        } while (true);
        if (asciiFix) {
          breakAt = asciiBreakAt;
        }
        // The punctuation rule moves the break back by at most one character.
        if (!canBreakAt(paras[i], nextPos + breakAt)) {
          breakAt--;
        }
        // At least one character per line, so the loop always advances.
        if (breakAt <= 0) {
          breakAt = 1;
        }
        breakAt = breakAt + nextPos;
        String line;
        // An empty paragraph reaches here with breakAt 1 and length 0, so it becomes a blank line.
        if (breakAt <= paras[i].length()) {
          line = paras[i].substring(nextPos, breakAt);
        } else {
          line = "";
        }
        lines.add(line);
        float width = textPaint.measureText(line);
        lineWidths.add(width);
        if (maxLineWidth < width) {
          maxLineWidth = width;
        }
        try {
          // Any right-to-left run makes isLeftToRight false, and onDraw then right-aligns the
          // line.
          Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
          lineRtl.add(!bidi.isLeftToRight());
        } catch (StringIndexOutOfBoundsException e) {
          lineRtl.add(false);
        }
        if (lines.size() == maxLines) {
          break;
        }
        if (breakAt >= paraLength) {
          break;
        }
        nextPos = breakAt;
      }
      if (lines.size() == maxLines) {
        break;
      }
    }
  }

  /**
   * Records a 24dp badge, a black-outlined oval with three dots, placed from the border's
   * bottom-right corner by noteIconOffset.
   */
  private void buildEllipsisIcon() {
    metrics.bottomIconSize = dpToPx(24);
    float scale = metrics.bottomIconSize / 100.f; 
    metrics.noteIconOffset.x = -dpToPx(18);
    metrics.noteIconOffset.y = -dpToPx(14);
    noteIcon = new Picture();
    Canvas canvas = noteIcon.beginRecording(100, 100);
    canvas.scale(scale, scale);
    Paint p = new Paint();
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.BLACK);
    p.setAntiAlias(true);
    RectF rect = new RectF(10, 28, 90, 72);
    canvas.drawOval(rect, p);
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.WHITE);
    rect.left += 4;
    rect.top += 4;
    rect.right -= 4;
    rect.bottom -= 4;
    canvas.drawOval(rect, p);
    p.setStyle(Paint.Style.FILL_AND_STROKE);
    p.setColor(Color.BLACK);
    canvas.drawCircle(34, 50, 4, p);
    canvas.drawCircle(50, 50, 4, p);
    canvas.drawCircle(66, 50, 4, p);
    noteIcon.endRecording();
  }

  /**
   * Lines times lineHeight plus vertical padding, never below minHeight; 2 lines of 30 px with 44
   * px padding on each side give 148 px.
   */
  private int computeHeight() {
    int height = lineHeight * lines.size() + getPaddingTop() + getPaddingBottom();
    return height < metrics.minHeight ? metrics.minHeight : height;
  }

  private int computeWidth() {
    int width = (int) maxLineWidth + getPaddingLeft() + getPaddingRight();
    return width < metrics.minWidth ? metrics.minWidth : width;
  }

  /**
   * An unplaced node is positioned by the layout first and added to it if it has no parent view
   * yet.
   */
  private void showItem() {
    if (!hasPosition()) {
      layout.layoutChild(this);
      if (getParent() == null) {
        layout.addChildView(this);
      }
    }
    setVisibility(VISIBLE);
    requestLayout();
  }

  /**
   * Shows every direct child, but recurses only into children that are not collapsed, so a
   * collapsed child appears with its own subtree still hidden.
   */
  private void expandSubtree() {
    for (MapItemView child: childNodes) {
      child.showItem();
    }
    for (MapItemView child: childNodes) {
      if (!child.item.collapsed) {
        child.expandSubtree();
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Drawing uses unzoomed coordinates scaled by zoom, matching the sizes onMeasure reports.
    float zoom = layout.getZoom();
    canvas.save();
    canvas.scale(zoom, zoom);
    // The highlight is the border rect grown by borderMargin and drawn first, so the fill and
    // border cover its middle and leave a ring.
    if (layout.selectedItem == this) {
      metrics.fillRect.set(
          metrics.borderRect.left - metrics.borderMargin, 
          metrics.borderRect.top - metrics.borderMargin, 
          metrics.borderRect.right + metrics.borderMargin, 
          metrics.borderRect.bottom + metrics.borderMargin);
      highlightPaint.setColor(layout.frameColor);
      canvas.drawRoundRect(metrics.fillRect, metrics.cornerRadius, metrics.cornerRadius, highlightPaint);
    }
    // Fill before stroke so the border line sits on top.
    canvas.drawRoundRect(metrics.borderRect, metrics.cornerRadius, metrics.cornerRadius, fillPaint);
    canvas.drawRoundRect(metrics.borderRect, metrics.cornerRadius, metrics.cornerRadius, borderPaint);
    // First baseline is the top padding plus the font ascent.
    int baseline = (int) (getPaddingTop() + -textPaint.ascent()); 
    for (int i = 0; i < lines.size(); i++) {
      float x = getPaddingLeft();
      if (lineRtl.get(i)) {
        x += maxLineWidth - lineWidths.get(i);
      }
      canvas.drawText(lines.get(i), x, baseline, textPaint);
      baseline += lineHeight;
    }
    // The plus badge is drawn only when the node is collapsed and has children.
    if (childNodes.size() > 0) if (item.collapsed)
    {
      canvas.save();
      canvas.translate(
          metrics.borderRect.right + metrics.plusIconOffset.x, 
          metrics.borderRect.top + metrics.plusIconOffset.y);
      canvas.drawPicture(plusIcon);
      canvas.restore();
    }
    // No save of its own here; the outer restore undoes this translate.
    if (item.getNote().length() > 0) {
      canvas.translate(
          metrics.borderRect.right + metrics.noteIconOffset.x, 
          metrics.borderRect.bottom + metrics.noteIconOffset.y);
      canvas.drawPicture(noteIcon);
    }
    canvas.restore();
  }

  private List<Boolean> lineRtl = new ArrayList<Boolean>();

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // The size comes only from the content size and zoom; the parent's measure specs are ignored.
    float zoom = layout.getZoom();
    setMeasuredDimension((int) (contentWidth * zoom), (int) (contentHeight * zoom));
  }

  /**
   * The offset in dp is this view's size in dp plus 20, jittered by -10 to 9.
   */
  public MapItemView addRandomChild() {
    Random random = new Random();
    int x = pxToDp(getWidth()) + 20 + (random.nextInt(20) - 10);
    int y = pxToDp(getHeight()) + 20 + (random.nextInt(20) - 10);
    MapItemView node = duplicate();
    node.item.setOffset(x, y);
    attachChild(node);
    return node;
  }

  /**
   * A null text leaves the copy's title as duplicate produced it; expanding afterwards makes the
   * new child visible even if this node was collapsed.
   */
  public MapItemView addChildWithText(String text, int left, int top) {
    MapItemView child = duplicate();
    if (text != null) {
      child.item.setTitle(text);
    }
    attachChildAt(child, left, top);
    expand();
    return child;
  }

  // style flags: 1 = font size, 2 = background, 4 = frame, 8 = font color
  public void propagateStyle(int styleFlags) {
    // For each flag set, copies this node's value to every direct child, then recurses, so the
    // values cascade through the whole subtree; 5 copies font size and frame colour, and zero or
    // negative does nothing.
    if (styleFlags <= 0) {
      return;
    }
    if ((styleFlags & 1) > 0) {
      int fontSize = item.getFontSize();
      for (MapItemView child: childNodes) {
        child.item.setFontSize(fontSize);
        child.refreshAndInvalidate();
      }
    }
    if ((styleFlags & 2) > 0) {
      int backgroundColor = item.getBackgroundColor();
      for (MapItemView child: childNodes) {
        child.item.setBackgroundColor(backgroundColor);
        child.refreshAndInvalidate();
      }
    }
    if ((styleFlags & 4) > 0) {
      int frameColor = item.getFrameColor();
      for (MapItemView child: childNodes) {
        child.item.setFrameColor(frameColor);
        child.refreshAndInvalidate();
      }
    }
    if ((styleFlags & 8) > 0) {
      int fontColor = item.getFontColor();
      for (MapItemView child: childNodes) {
        child.item.setFontColor(fontColor);
        child.refreshAndInvalidate();
      }
    }
    for (MapItemView child: childNodes) {
      child.propagateStyle(styleFlags);
    }
  }

  public void moveTo(int left, int top) {
    setPosition(left, top, 0);
  }

  public void setLayout(ItemLayout layout) {
    this.layout = layout;
  }

  /**
   * Without layout params the view is not yet in the layout and nothing changes, not even the
   * stored offset; otherwise the margins move the view and the offset is recomputed from them.
   */
  public void setPosition(int left, int top, int right) {
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
    if (params == null) {
      return;
    }
    params.leftMargin = left;
    params.topMargin = top;
    setLayoutParams(params);
    moveRelativeToParent(left, top);
  }

  /**
   * Links the view tree and the StyleNode tree, skipping each link that already exists so repeated
   * calls add nothing twice; only nodes with a position are added to the layout.
   */
  public void attachChild(MapItemView node) {
    StyleNode childItem = node.getRawItem();
    if (!childNodes.contains(node)) {
      node.parentNode = this;
      this.childNodes.add(node);
    }
    if (!this.item.getChildren().contains(childItem)) {
      this.item.addChild(childItem);
    }
    if (node.hasCollapsedAncestor()) {
      node.hide();
    }
    if (node.hasPosition()) {
      layout.addChildView(node);
    }
  }

  /**
   * The offset is computed against this node before attaching, then moveTo sets the margins once
   * parentNode is set.
   */
  public void attachChildAt(MapItemView child, int left, int top) {
    child.setItemPositionFrom(MapItemView.this, left, top);
    attachChild(child);
    child.moveTo(left, top);
  }

  /**
   * Preorder lookup: index 0 is this node, otherwise each child's subtree size is subtracted in
   * turn. With children A (3 nodes) and B, index 4 leaves 3, which passes A and lands on B at 0.
   */
  public MapItemView getDescendantAt(int index) {
    if (index < 0 || getCount() <= index) {
      return null;
    }
    if (index == 0) {
      return this;
    }
    int i = index - 1;
    for (int j = 0; j < childNodes.size(); j++) {
      MapItemView node = childNodes.get(j);
      int count = node.getCount();
      if (i < count) {
        return node.getDescendantAt(i);
      }
      i -= count;
    }
    return null;
  }

  /**
   * The flag lives on the StyleNode, so it survives rebuilding the views.
   */
  public void collapse() {
    item.collapsed = true;
    hideChildren();
    layout.invalidate();
    invalidate();
  }

  public void moveBy(int dx, int dy) {
    moveTo(dragOriginX + dx, dragOriginY + dy);
  }

  /**
   * Removes every view of the child's subtree from the layout, in preorder, before unlinking both
   * trees; the layout is invalidated even when the node was not a child.
   */
  public boolean detachChild(MapItemView node) {
    StyleNode childItem = node.getRawItem();
    boolean isChild = childNodes.contains(node);
    if (isChild) {
      for (int i = 0; i < node.getCount(); i++) {
        layout.removeItemView(node.getDescendantAt(i));
      }
      this.childNodes.remove(node);
      this.item.getChildren().remove(childItem);
    }
    layout.invalidate();
    return isChild;
  }

  /**
   * The origin must be recorded before moveBy is used.
   */
  public void startDrag() {
    dragging = true;
    dragOriginX = getLeft();
    dragOriginY = getTop();
    layout.setDraggedItem(this);
  }

  public void applyStyleAndRefresh(int styleFlags) {
    refreshAndInvalidate();
    propagateStyle(styleFlags);
  }

  /**
   * Refuses the current parent, this node and any of its descendants, so no cycle can form.
   */
  public boolean canReparentTo(MapItemView parent) {
    if (parent == getParentItem() || parent == this) {
      return false;
    }
    return !containsDescendant(parent);
  }

  public void endDrag() {
    dragging = false;
    layout.dropItem(this);
  }

  public void expand() {
    item.collapsed = false;
    expandSubtree();
    layout.invalidate();
    invalidate();
  }

  public boolean isExpanded() {
    return !item.collapsed;
  }

  public int getBackgroundColor() {
    return item.getBackgroundColor();
  }

  /**
   * Border rect widened by the highlight margin and half the stroke width, then scaled by zoom, in
   * view-local coordinates.
   */
  public Rect getBorderRect() {
    float zoom = layout.getZoom();
    Rect rect = new Rect();
    rect.left = (int) ((metrics.borderRect.left - metrics.borderMargin - metrics.strokeWidth / 2) * zoom);
    rect.top = (int) ((metrics.borderRect.top - metrics.borderMargin - metrics.strokeWidth / 2) * zoom);
    rect.right = (int) ((metrics.borderRect.right + metrics.borderMargin + metrics.strokeWidth / 2) * zoom);
    rect.bottom = (int) ((metrics.borderRect.bottom + metrics.borderMargin + metrics.strokeWidth / 2) * zoom);
    return rect;
  }
  
  /**
   * In the parent's coordinates, from the laid-out position and size.
   */
  public Point getCenterPoint() {
    int x = getLeft() + getWidth() / 2;
    int y = getTop() + getHeight() / 2;
    return new Point(x, y);
  }

  public List<MapItemView> getChildren() {
    return childNodes;
  }

  /**
   * Subtree size including this node; a leaf counts as 1.
   */
  public int getCount() {
    if (childNodes.size() == 0) {
      return 1;
    }
    int count = 0;
    for (int i = 0; i < childNodes.size(); i++) {
      count += childNodes.get(i).getCount();
    }
    return count + 1;
  }

  public int getFontSize() {
    return item.getFontSize();
  }

  public int getFrameColor() {
    return item.getFrameColor();
  }

  /**
   * Re-wraps the text with the current paints and returns the unzoomed height without updating
   * contentHeight.
   */
  public int getHeight2() {
    layoutText();
    return computeHeight();
  }
  
  /**
   * Preorder position within the whole tree, matching getDescendantAt on the root.
   */
  public int getIndex() {
    return computeGlobalIndex(0);
  }

  public Rect getItemRect() {
    Rect rect = new Rect();
    rect.left = getLeft();
    rect.top = getTop();
    rect.right = rect.left + getWidth();
    rect.bottom = rect.top + getHeight();
    return rect;
  }

  public int getItemX() {
    return item.getOffsetX();
  }

  public int getItemY() {
    return item.getOffsetY();
  }

  public int getLevel() {
    return item.getDepth();
  }

  public MapItemView getParentItem() {
    return parentNode;
  }

  public StyleNode getRawItem() {
    return item;
  }

  public int getWidth2() {
    layoutText();
    return computeWidth();
  }
  
  public boolean isRoot() {
    return parentNode == null;
  }

  /**
   * A copy of a root takes the saved app style, any other the appearance of this node;
   * refreshStyle is repeated because the constructor's run used the defaults. The copy is not
   * attached anywhere.
   */
  public MapItemView duplicate() {
    MapItemView copy = new MapItemView(context, layout);
    if (isRoot()) {
      AppSettings appSettings = new AppSettings(getContext());
      copy.getRawItem().applyStyle(appSettings.loadStyle());
    } else {
      StyleNode.copyAppearance(item, copy.item);
    }
    copy.refreshStyle();
    return copy;
  }

  /**
   * The root itself is skipped, every descendant is re-laid out and redrawn.
   */
  public void requestLayoutTree() {
      if (!isRoot()) {
          this.requestLayout();
          this.invalidate();
      }
      if (this.childNodes.size() > 0) {
          for (int i  = 0; i < this.childNodes.size(); i++) {
              this.childNodes.get(i).requestLayoutTree();
          }
      }
  }
  

  
  public void refreshAndInvalidate() {
    refreshStyle();
    requestLayout();
    invalidate();
  }

  /**
   * Swaps the StyleNode in the parent's data, then rebuilds child views from the new node's
   * children; this view keeps its place in the parent's childNodes.
   */
  public void setRawItem(StyleNode newItem) {
    MapItemView parent = getParentItem();
    if (parent != null) {
      StyleNode parentData = parent.getRawItem();
      parentData.removeChild(this.item);
      parentData.addChild(newItem);
    }
    this.item = newItem;
    refreshStyle();
    buildChildViews();
  }

}
