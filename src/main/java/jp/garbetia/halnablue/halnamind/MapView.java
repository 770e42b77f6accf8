/*
 * Loads a map of items from serialized text and renders the whole tree into a bitmap. loadItems
 * parses a header and a root node and expands the root, and a BoundsLayer container positions the
 * items. renderToBitmap measures the item bounds, sizes this view to those bounds plus padding,
 * and sets offsetX and offsetY so that layoutItem centres the content. It then draws into a new
 * bitmap.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

/** 全体マップを構築・表示する */
public class MapView extends ItemLayout {
  /**
   * Pixel shift added to the root's centred position so that the middle of the item bounds lands
   * at the view centre; it stays zero until renderToBitmap runs.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  
  public MapView(Context context) {
    super(context);
  }
  
  @Override
  public boolean loadItems(String text) {
    reset();
    ItemSerializer codec = new ItemSerializer(getContext());
    StyleNode rawItem = codec.parseText(text);
    mapHeader = codec.parseHeader(text);
    // A missing header falls back to a default MapHeader, so the background colour is set even
    // when the text does not parse and false is returned.
    if (mapHeader == null) {
      mapHeader = new ItemSerializer.MapHeader();
    }
    setBackgroundColor(mapHeader.backgroundColor);
    if (rawItem != null) {
      rootItem.setRawItem(rawItem);
      rootItem.expand();
      return true;
    }
    return false;
  }
  
  @Override
  protected void createContainer() {
    itemContainer = new BoundsLayer(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    addView(itemContainer, params);
  }
  
  
  public Bitmap renderToBitmap() {
    Rect rcBounds = ((BoundsLayer) itemContainer).getBounds();
    // Example: bounds left -50 and right 150 take the first branch, giving offsetX = -(100/2) =
    // -50. Bounds lying entirely on one side of zero give the same negated midpoint, e.g. left 20
    // and right 80 give -(80 - 30) = -50.
    int padding = dpToPx(100f);
    int measuredWidth = padding * 2 + Math.abs(rcBounds.right - rcBounds.left);
    int measuredHeight = padding * 2 + Math.abs(rcBounds.bottom - rcBounds.top);
    if (rcBounds.left <= 0 && 0 <= rcBounds.right) {
      this.offsetX = -((rcBounds.right + rcBounds.left) / 2);
    } else if (rcBounds.left <= 0 && rcBounds.right <= 0) {
      this.offsetX = -(rcBounds.left - (rcBounds.left - rcBounds.right) / 2);
    } else if (0 < rcBounds.left && 0 < rcBounds.right) {
      this.offsetX = -(rcBounds.right - (rcBounds.right - rcBounds.left) / 2);
    }
    if (rcBounds.top <= 0 && 0 <= rcBounds.bottom) {
      this.offsetY = -((rcBounds.top + rcBounds.bottom) / 2);
    } else if (rcBounds.top <= 0 && rcBounds.bottom <= 0) {
      this.offsetY = -(rcBounds.top - (rcBounds.top - rcBounds.bottom) / 2);
    } else if (0 < rcBounds.top && 0 < rcBounds.bottom) {
      this.offsetY = -(rcBounds.bottom - (rcBounds.bottom - rcBounds.top) / 2);
    }
    
    // Exact specs force the size without a parent. layout() then applies it, so getWidth() and
    // getHeight() return the bitmap size; at density 2 the padding is 200 px, so 200 px of bounds
    // gives 600 px.
    measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
    layout(getLeft(), getTop(), getMeasuredWidth() + getLeft(), getMeasuredHeight() + getTop());
    
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    draw(canvas);
    
    return bitmap;
  }
  
  private class BoundsLayer extends ItemLayout.ItemContainer {
    public BoundsLayer(Context context) {
      super(context);
    }

    /**
     * A mutable holder lets the recursion replace the null rect with the first item's rect and
     * then widen it.
     */
    private class BoundsHolder {
      Rect bounds;
    }
    
    /**
     * Adds up item positions, each relative to its parent, from the root down. Positions go
     * through dpToPx, while getWidth2 and getHeight2 are added unconverted. The root's own rect is
     * left out, and children are visited only when isExpanded() is true.
     */
    private void expandBounds(MapItemView item, int offsetX, int offsetY, BoundsHolder h) {
      if (item.getParentItem() == null) {
        h.bounds = null;
        for (MapItemView child : item.getChildren()) {
          expandBounds(child, 0, 0, h);
        }
      } else {
        offsetX += item.getItemX();
        offsetY += item.getItemY();
        int left = MapView.this.dpToPx((float) offsetX);
        int top = MapView.this.dpToPx((float) offsetY);
        int right = left + item.getWidth2();
        int bottom = top + item.getHeight2();
       if (h.bounds == null) {
         h.bounds = new Rect(left, top, right, bottom);
       } else {
         if (left < h.bounds.left)
           h.bounds.left = left;
         if (top < h.bounds.top)
           h.bounds.top = top;
         if (h.bounds.right < right)
           h.bounds.right = right;
         if (h.bounds.bottom < bottom)
           h.bounds.bottom = bottom;
       }
       if (item.isExpanded()) {
         for (MapItemView child : item.getChildren()) {
           expandBounds(child, offsetX, offsetY, h);
         }
       }
      }
    }
    
    /**
     * Coordinates are relative to the root's position. The result is null when the root has no
     * children.
     */
    public Rect getBounds() {
      BoundsHolder h = new BoundsHolder();
      expandBounds(rootItem, 0, 0, h);
      return h.bounds;
    }
    
    @Override
    protected void layoutItem(MapItemView item) {
      // Items not attached to a view parent are skipped together with their whole subtree.
      if (item.getParent() == null) {
        return;
      }
      View parent = item.getParentItem();
      int leftOffset = 0;
      int topOffset = 0;
      // The root goes at the container centre plus the offsets. Each child goes at its parent's
      // current left and top plus its dp position, so a parent must be laid out before its
      // children, as the recursion does.
      if (parent == null) {
        leftOffset = getWidth() / 2 + offsetX;
        topOffset = getHeight() / 2 + offsetY;
      } else {
        leftOffset = parent.getLeft() + MapView.this.dpToPx((float) item.getItemX());
        topOffset = parent.getTop() + MapView.this.dpToPx((float) item.getItemY());
      }
      
      item.offScreen = false;
      item.layout(leftOffset, topOffset,
          leftOffset + item.getMeasuredWidth(), topOffset + item.getMeasuredHeight());
      // Recurses into all children whether or not they are expanded, unlike expandBounds.
      for (int i = 0; i < item.getChildren().size(); i++) {
        layoutItem(item.getChildren().get(i));
      }
    }
  }

}
