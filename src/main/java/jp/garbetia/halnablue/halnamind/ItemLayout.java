/*
 * Hosts an interactive node map: a LinkView that paints the connectors sits under an ItemContainer
 * that places every MapItemView from its StyleNode offset, converted from dp to px and multiplied
 * by zoom, relative to its parent item. Raw touch drags pan the whole tree by moving the root
 * item, a double tap adds an item, and a pinch changes zoom through a damped factor clamped to
 * 0.2–3.0. Selection, the clipboard, zoom, the scaling flag and the drop-target list are shared by
 * the touch handlers, the context menu and both inner views. Dialogs and zoom display go through
 * the MapFragment passed to setFragment, and saveState and restoreState move state through a
 * Bundle plus private files.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ItemLayout
    extends RelativeLayout
{
    protected Context context;
    private LinkView linkView;
    protected ItemContainer itemContainer;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    protected ItemSerializer.MapHeader mapHeader;
    /**
     * Read by showHint: 0 picks the "add" long-press icon and any other value picks the "move"
     * icon. Saved and restored with the Bundle.
     */
    public int dragMode = 0;
    /**
     * Recomputed by pickFrameColor on every setBackgroundColor call, so it stays readable against
     * the current background.
     */
    public int frameColor;
    /**
     * Changed through setSelected or deselect, which repaint the old and new item. The clipboard
     * and menu actions act on this item, and during a drag onLayout points it at the drop target
     * under the dragged item.
     */
    public MapItemView selectedItem;

    /**
     * Replaced by reset. Every other item is reached from here through getChildren, and layout,
     * link drawing and serialization all start from it.
     */
    protected MapItemView rootItem;
    /**
     * Holds a detached deep copy, so later edits to the source item do not reach it. While it is
     * null, the menu's Paste entry is disabled.
     */
    private StyleNode clipboard;
    /**
     * Its pending work runs from onSizeChanged, once this view has a real size.
     */
    private TaskQueue pendingTasks = new TaskQueue();
    /**
     * Set by beginScale and cleared on ACTION_UP or ACTION_CANCEL and by finishDrag. While it is
     * true, moves do not pan, and dashed off-screen links are drawn solid.
     */
    private boolean scaling = false;
    private final int defaultBackground = ItemSerializer.MapHeader.DEFAULT_COLOR;

    public ItemLayout(Context context)
    {
        this(context, null);
    }

    /**
     * Field initializers, including density, run after super returns and before this body, so the
     * dp conversions used by the inner views already see the real density.
     */
    public ItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In the layout editor nothing is built, so linkView stays null. dispatchDraw checks for
        // edit mode for this reason.
        if (isInEditMode()) return;

        this.context = context;
        linkView = new LinkView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        // linkView is added before the container, and RelativeLayout draws children in add order,
        // so the links are painted beneath the items.
        addView(linkView, params);
        createContainer();
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        // All raw touches go to touchListener, which forwards them on to both gesture detectors.
        setOnTouchListener(touchListener);
        reset();
    }

    /**
     * Unlike setSelected(null), only the old item is repainted and nothing is brought to the
     * front.
     */
    public void deselect(){
        if(selectedItem == null) return;
        MapItemView oldSelect = selectedItem;
        selectedItem = null;
        oldSelect.invalidate();
    }

    public void deselectAll(){
        setSelected(null);
    }

    /**
     * position is resolved through the root's getDescendantAt. An unknown position is ignored. The
     * root has no parent item, so it is never detached, but the selection is cleared in every case
     * where an item is found.
     */
    public void deleteItemAt(int position) {
        MapItemView item = rootItem.getDescendantAt(position);
        if(item == null) return;
        if(item.getParentItem() != null){
            item.getParentItem().detachChild(item);
        }
        setSelected(null);
    }

    /**
     * Clears both flags set during a drag or pinch, so links go back to the half-solid,
     * half-dashed style and panning works again.
     */
    public void finishDrag(){
        linkView.setCurved(false);
        scaling = false;
    }

    /**
     * Returns the direction in degrees from an item's parent to the item, taken from its stored
     * offset, with y pointing down. For example, an offset of (100, 100) gives 45, which is down
     * and to the right. The root counts as pointing straight down (90), and null gives 0.
     */
    private float angleOf(MapItemView item){
        float angle = 0;
        if(item == null) return 0;
        if(item.isRoot()){
            angle = 90;
        }
        else {
            int x = item.getItemX(), y = item.getItemY();
            angle = (float)Math.toDegrees(Math.atan2(y, x));
        }
        return angle;
    }

    /**
     * Position among the parent's StyleNode children, the same order that layoutChild fans items
     * by. The root gives 0, and data missing from its parent's list gives -1, as List.indexOf
     * does.
     */
    private int indexOfItem(MapItemView item){
        StyleNode data = item.getRawItem();
        StyleNode parentData = data.getParent();
        if(parentData == null) return 0;
        return parentData.getChildren().indexOf(data);
    }

    /**
     * Counts the item itself, so the result is at least 1 for an item found in its parent. The
     * root reports 1.
     */
    private int countSiblings(MapItemView item){
        StyleNode data = item.getRawItem();
        StyleNode parentData = data.getParent();
        if(parentData == null) return 1;
        return parentData.getChildren().size();
    }

    /**
     * Computes a non-root item's position around its parent and stores it through setOffset as a
     * top-left offset in dp from the parent's top-left. Angles are in degrees with y growing
     * downward, so 90 points straight down. Root returns early because it has no parent.
     */
    public void layoutChild(MapItemView item){
        if(item.isRoot()) return;
        MapItemView parent = item.getParentItem();
        int index = indexOfItem(item);
        int nSiblings = countSiblings(item) ;
        float angle = 0;
        int radius = 170;
        // Children of the root form a ring. Up to 9 are spread evenly, and beyond that they form
        // rows of 9 on growing radii.
        if(parent.isRoot()){
            int line = index / 9;
            int column = index % 9;
            // A single child of the root sits centred on the root, at radius 0.
            if(nSiblings == 1) {
                radius = 0;
            }
            else if(nSiblings <= 9){
                // Spread evenly starting from the left. With 4 siblings, indexes 0 to 3 get -180,
                // -90, 0 and 90 degrees: left, up, right and down.
                angle = 360.0f / nSiblings * column - 180;
            }
            else {
                // Even rows start at -160 and odd rows at -180, stepping 40 degrees, so the rows
                // interleave. For index 10: row 1, column 1, radius 270, angle -140.
                float deg = (line % 2 == 0) ? -160.0f : -180.0f;
                radius = 170 + 100 * line;
                angle = deg + 40.0f * column;
            }
        }
        else if(nSiblings <= 5) {
            radius = 150;
            switch(nSiblings){
                case 1:
                    angle = angleOf(parent);
                    break;
                case 2:
                    angle = angleOf(parent) - 20 + 40.0f * index;
                    break;
                case 3:
                    angle = angleOf(parent) - 30 + 30.0f * index;
                    break;
                case 4:
                    // With 4 siblings, the spread is about -40, -13.4, 13.2 and 39.8 degrees
                    // around the parent's direction.
                    angle = angleOf(parent) - 40 + 26.6f * index;
                    break;
                case 5:
                    angle = angleOf(parent) - 40 + 20.0f * index;
            }
        }
        else {
            // More than 5: rows of 5 at 20-degree steps, with even rows from -40 and odd rows from
            // -30, and the radius growing 100 per row. For index 7: column 2, row 1, parent angle
            // +10, radius 270.
            int column = index % 5;
            int line = index / 5;
            float deg = -40;
            if(line % 2 == 1) deg = -30;
            angle = angleOf(parent) + deg + column * 20.0f;
            radius = 170 + line * 100;
        }
        // The point on the circle is measured from the parent's centre in dp. For example, a
        // parent 200 px wide at density 2 has half-width 50 dp, so radius 150 at angle 0 gives cx
        // = 200.
        int cx = (int)pxToDp(parent.getWidth2()) / 2 + (int)(radius * Math.cos(Math.toRadians(angle)));
        int cy = (int)pxToDp(parent.getHeight2()) / 2 + (int)(radius * Math.sin(Math.toRadians(angle)));
        // Turns the centre point into the item's top-left. For an item 80 px wide at density 2,
        // half of 40 dp is 20, so left = 200 - 20 = 180 in the example above.
        int left = cx - (int)pxToDp(item.getWidth2()) / 2;
        int top = cy - (int)pxToDp(item.getHeight2()) / 2;
        item.getRawItem().setOffset(left, top);
    }

    private View.OnTouchListener touchListener =
        new View.OnTouchListener(){
            // raw touch position when the drag started
            int startX;
            int startY;

            @Override
            public boolean onTouch(View v, MotionEvent e){
                // Raw screen coordinates are used because this view's own content moves while
                // panning, which would shift view-local positions under the finger.
                int x = (int)e.getRawX();
                int y = (int)e.getRawY();
                switch(e.getAction()){
                    // Records where the drag began. Each move is measured from here, not from the
                    // previous event.
                    case MotionEvent.ACTION_DOWN:
                        if(rootItem != null){
                            rootItem.startDrag();
                        }
                        startX = x;
                        startY = y;
                        break;

                    // Passes the total displacement since ACTION_DOWN. A pinch sets scaling, so
                    // two-finger moves do not also pan.
                    case MotionEvent.ACTION_MOVE:
                        if(!scaling){
                            if(rootItem != null){
                                rootItem.moveBy(x - startX, y - startY);
                            }
                            invalidate();
                        }
                        break;

                    // Ending the gesture resets every drag-time flag and clears the selection.
                    // Secondary-pointer actions are not matched by getAction here, so they reach
                    // only the detectors below.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(rootItem != null){
                            rootItem.endDrag();
                        }
                        scaling = false;
                        linkView.setCurved(false);
                        setSelected(null);
                        break;
                }
                // Both detectors see every event after it is handled above. Returning true keeps
                // the rest of the gesture coming to this listener.
                gestureDetector.onTouchEvent(e);
                scaleDetector.onTouchEvent(e);
                return true;
            }
        };

    private GestureDetector.SimpleOnGestureListener gestureListener =
        new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e){
                // Ends the pan the first tap began, then adds a root child at the view-local tap
                // position and opens the new-node dialog for it.
                rootItem.endDrag();
                int x = (int)e.getX();
                int y = (int)e.getY();
                addItemAt(x, y);
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e){
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e){
                super.onLongPress(e);
            }
        };

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
        new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector){
                beginScale();
                return super.onScaleBegin(detector);
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector){
                // Damps the detector's factor to one fifteenth of its change. A step of 1.15
                // becomes 1.01 and 0.85 becomes 0.99, so zoom changes slowly and smoothly.
                float factor = 1 - (1 - detector.getScaleFactor()) / 15;
                float scale = zoom * factor;
                applyZoom(scale);
                // Passes the clamped zoom, so the fragment shows what applyZoom actually stored.
                fragment.setZoom(zoom);
                return super.onScale(detector);
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector){
                super.onScaleEnd(detector);
                linkView.setCurved(false);
                fragment.resetZoom();
            }
    };

    /**
     * The container holds every item as a flat child. The tree shape comes only from getParentItem
     * and getChildren, which layoutItem walks.
     */
    public void addChildView(MapItemView newItem){
        itemContainer.addView(newItem);
        newItem.invalidate();
    }

    /**
     * Starts a blank map: the view is hidden, all items are removed, zoom returns to 1 and a new,
     * invisible root item is created.
     */
    public void reset(){
        setVisibility(INVISIBLE);
        itemContainer.removeAllViews();
        zoom = 1;
        linkView.setDashScale(zoom);
        mapHeader = new ItemSerializer.MapHeader();
        rootItem = new MapItemView(context, this);
        rootItem.setVisibility(INVISIBLE);
        itemContainer.addView(rootItem);

        setBackgroundColor(defaultBackground);

        Runnable r = new Runnable(){
            @Override
            public void run(){
                int x = getWidth() / 2;
                int y = getHeight() / 2;
                // pendingRoot holds the root's top-left relative to the centre, as saved by
                // saveState. Saved on a 1080 px wide view with the root at left 400, it holds
                // -140; on a 1920 px view the root goes to 960 - 140 = 820.
                if(pendingRoot != null){
                    rootItem.moveTo(x + pendingRoot.x, y + pendingRoot.y);
                    ItemLayout.this.setVisibility(VISIBLE);
                    pendingRoot = null;
                }
                else {
                    // Without a saved position the root is centred by its own measured size, which
                    // is why this waits for a real layout.
                    int w = rootItem.getWidth();
                    int h = rootItem.getHeight();
                    rootItem.moveTo(x - w / 2, y - h / 2);
                    ItemLayout.this.setVisibility(VISIBLE);
                }
            }
        };
        // getWidth is 0 until the first layout pass, so the centring above runs only once the
        // container reports a nonzero width.
        Poller poller = new Poller(r);
        poller.start(new Poller.Condition(){
            @Override
            public boolean isReady(){
                return itemContainer.getWidth() > 0;
            }
        });
    }

    /**
     * Removes and returns the first child, or null for a null or childless node. This undoes the
     * wrapper node saveState puts around the clipboard.
     */
    private StyleNode popFirstChild(StyleNode data){
        StyleNode ret = null;
        if(data == null) return ret;
        if(data.getChildren().size() > 0){
            ret = data.getChildren().get(0);
            data.removeChild(ret);
        }
        return ret;
    }

    /**
     * Returns false and leaves the current map alone when the parser yields null. Otherwise the
     * map is replaced and the background comes from a default header.
     */
    public boolean importItems(String xmlData){
        ItemLoader loader = new ItemLoader(getContext());
        StyleNode importedData = loader.parseFreeMindXml(xmlData);
        if(importedData != null){
            setVisibility(INVISIBLE);
            reset();
            mapHeader = new ItemSerializer.MapHeader();
            setBackgroundColor(mapHeader.backgroundColor);
            rootItem.setRawItem(importedData);
            // Only the root and its first child are expanded, so the imported map opens two levels
            // deep along that branch.
            rootItem.expand();
            if(rootItem.getChildren().size() > 0){
                MapItemView child = rootItem.getChildren().get(0);
                child.expand();
            }

            // Stays hidden for 500 ms so the first layout of the new tree happens out of sight.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    ItemLayout.this.setVisibility(VISIBLE);
                }
            }, 500);
            return true;
        }
        return false;
    }

    public int getLayoutWidth(){
        return getLayoutParams().width;
    }

    public int getLayoutHeight(){
        return getLayoutParams().height;
    }

    /**
     * The cast to RelativeLayout.LayoutParams throws if the parent gives this view any other kind
     * of params.
     */
    public int getLayoutLeft(){
        LayoutParams params = (LayoutParams)getLayoutParams();
        return params.leftMargin;
    }

    public int getLayoutTop(){
        LayoutParams params = (LayoutParams)getLayoutParams();
        return params.topMargin;
    }

    /**
     * Both conversions truncate toward zero. At density 2.625, 10 dp is 26.25 and becomes 26 px,
     * so a round trip can lose up to 1 unit.
     */
    protected int pxToDp(float px){
        return (int)(px / density);
    }

    protected int dpToPx(float dp){
        return (int)(dp * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Work queued before the view had a size runs here, once measurements are real.
        pendingTasks.runPending();
    }

    /**
     * Expects a Bundle written by saveState. The tree and clipboard come from private files named
     * in it, and each file is deleted after it is read.
     */
    public void restoreState(Bundle state){
        setVisibility(INVISIBLE);
        ItemSerializer serializer = new ItemSerializer(getContext());
        StyleNode rootData = null;
        String stateFileName = state.getString("savedfile");
        if(stateFileName != null){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(getContext().openFileInput(stateFileName), "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while((line = reader.readLine()) != null){
                    // Lines are joined with '\n' and the final newline is dropped before parsing.
                    if(sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                rootData = serializer.parseText(sb.toString());
            }
            catch(IOException e){
                e.printStackTrace();
            }
            finally {
                if(reader != null){
                    try { reader.close(); } catch(IOException ex){}
                }
            }
            // Deleted even when reading failed. In that case rootData stays null and the current
            // tree is kept.
            getContext().deleteFile(stateFileName);
        }
        // Restored before any relayout, so items and link dashes come back at the saved scale.
        zoom = state.getFloat("zoom");
        linkView.setDashScale(zoom);

        stateFileName = state.getString("savedclipboard");
        if(stateFileName != null){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(getContext().openFileInput(stateFileName), "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while((line = reader.readLine()) != null){
                    if(sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                // saveState wrapped the clipboard in a fresh parent node, so the first child is
                // the actual copy.
                clipboard = popFirstChild(serializer.parseText(sb.toString()));
            }
            catch(IOException e){
                e.printStackTrace();
            }
            finally {
                if(reader != null){
                    try { reader.close(); } catch(IOException ex){}
                }
            }
            getContext().deleteFile(stateFileName);
        }

        if(rootData != null){
            rootItem.setRawItem(rootData);
            rootItem.expand();
        }

        int rootX = state.getInt("rootX");
        int rootY = state.getInt("rootY");
        // Read and cleared by the Runnable that reset handed to the Poller, which places the root
        // relative to the centre of the current size.
        pendingRoot = new Point(rootX, rootY);
        int bgColor = state.getInt("backgroundcolor");
        setBackgroundColor(bgColor);
        mapHeader = (ItemSerializer.MapHeader)
            state.getSerializable("property");
        dragMode = state.getInt("dragmode");
        setVisibility(VISIBLE);
    }

    /**
     * Always writes the zoom, root position, background, header and drag mode. The savedfile and
     * savedclipboard keys are added only when their file was opened and written without an
     * IOException, so restoreState skips anything that failed.
     */
    public void saveState(Bundle state){
        state.putFloat("zoom", zoom);
        int centerX = getWidth() / 2, centerY = getHeight() / 2;
        // The position is stored relative to the view centre, so it survives a size change such as
        // rotation.
        int rootX = rootItem.getLeft() - centerX, rootY = rootItem.getTop() - centerY;
        state.putInt("rootX", rootX);
        state.putInt("rootY", rootY);
        // The colour is read from linkView because setBackgroundColor paints linkView instead of
        // this view.
        state.putInt("backgroundcolor", linkView.getBackgroundColor2());
        state.putSerializable("property", mapHeader);
        state.putInt("dragmode", dragMode);
        getContext().deleteFile("SaveData.dat");
        ItemSerializer serializer = new ItemSerializer(getContext());
        String text = serializer.toText(rootItem.getRawItem());
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(getContext().openFileOutput("SaveData.hol", Context.MODE_PRIVATE), "UTF-8"));
            writer.write(text);
            state.putString("savedfile", "SaveData.hol");
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            if(writer != null){
                try { writer.close(); } catch(IOException ex){}
            }
        }
        getContext().deleteFile("SaveClipboard.dat");
        if(clipboard != null){
            // The clipboard node is saved as the only child of a new empty parent, and
            // popFirstChild takes it back out on restore.
            StyleNode parentData = new StyleNode();
            parentData.addChild(clipboard);
            text = serializer.toText(parentData);
            writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(getContext().openFileOutput("SaveClipboard.hol", Context.MODE_PRIVATE), "UTF-8"));
                writer.write(text);
                state.putString("savedclipboard", "SaveClipboard.hol");
            }
            catch(IOException e){
                e.printStackTrace();
            }
            finally {
                if(writer != null){
                    try { writer.close(); } catch(IOException ex){}
                }
            }
        }
    }

    /**
     * Clamps to 0.2–3.0, so a request of 3.4 stores 3.0. The tree is then laid out again and the
     * link strokes and dashes are rescaled to match.
     */
    public void applyZoom(float scale){
        if(scale < 0.2f) scale = 0.2f;
        if(3.0f < scale) scale = 3.0f;
        zoom = scale;
        rootItem.requestLayoutTree();
        linkView.setDashScale(zoom);
    }

    /**
     * Always returns true. Text with no parsable tree still produces a map with one new item and
     * opens its dialog, and a missing header falls back to the default header.
     */
    public boolean loadItems(String textData){
        setVisibility(INVISIBLE);
        reset();
        ItemSerializer serializer = new ItemSerializer(getContext());
        StyleNode tree = serializer.parseText(textData);
        mapHeader = serializer.parseHeader(textData);
        if(mapHeader == null) mapHeader = new ItemSerializer.MapHeader();
        setBackgroundColor(mapHeader.backgroundColor);
        if(tree != null){
            rootItem.setRawItem(tree);
            rootItem.expand();
        }
        else {
            // The new item's offset of 0 places its top-left at the root's top-left.
            MapItemView newItem = rootItem.duplicate();
            StyleNode newData = newItem.getRawItem();
            newData.setOffset(0, 0);
            rootItem.attachChild(newItem);
            selectWithUndo(newItem);
        }

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                ItemLayout.this.setVisibility(VISIBLE);
            }
        }, 500);
        return true;
    }

    /**
     * The current background is copied into the header first, so loadItems can restore the colour
     * from it.
     */
    public String serializeState(){
        ItemSerializer serializer = new ItemSerializer(getContext());
        mapHeader.backgroundColor = getBackgroundColor();
        return serializer.toTextWithHeader(rootItem.getRawItem(), mapHeader);
    }

    public void removeItemView(final MapItemView item){
        // Removal is posted to the container's queue instead of running in the current call, so it
        // does not change the child list during an ongoing layout or event pass.
        itemContainer.post(new Runnable(){
            @Override
            public void run(){
                itemContainer.removeView(item);
            }
        });
    }

    public void selectItem(MapItemView item){
        setSelected(item);
        snapshotSelected();
    }

    /**
     * The dialog gets a style copy, not the live node, so its edits reach the item only when
     * replaceItemAt or applyItemDataAt copies a style back by position.
     */
    public void snapshotSelected(){
        if(selectedItem == null) return;
        StyleNode data = new StyleNode();
        StyleNode.copyStyle(selectedItem.getRawItem(), data);
        int selectedIndex = selectedItem.getIndex();
        fragment.showNodeDialog(data, selectedIndex);
    }

    /**
     * item must not be null: after setSelected, selectedItem is item, and its index is read
     * without a null check.
     */
    public void selectWithUndo(MapItemView item){
        setSelected(item);
        StyleNode data = new StyleNode();
        StyleNode.copyStyle(item.getRawItem(), data);
        int selectedIndex = selectedItem.getIndex();
        fragment.showNewNodeDialog(data, selectedIndex);
    }

    /**
     * Chooses yellow only for backgrounds where green and blue are within 30 of each other and
     * both exceed red by more than 50. For (0, 200, 210): d = 10 and c - r = 200, so yellow. Mid
     * grey (128, 128, 128) gives c - r = 0, so cyan.
     */
    private int pickFrameColor(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int d = Math.abs(g - b);
        int c = Math.min(g, b);
        if(d < 30 && 50 < c - r) {
            return Color.YELLOW;  // yellow
        }
        return Color.CYAN;      // cyan
    }

    /**
     * The colour goes onto linkView, which fills the area behind the links, and the selected item
     * is repainted so its frame uses the new frameColor.
     */
    @Override
    public void setBackgroundColor(int color){
        linkView.setBackgroundColor(color);
        frameColor = pickFrameColor(color);
        invalidate();
        if(selectedItem != null){
            selectedItem.invalidate();
        }
    }

    public int getBackgroundColor(){
        return linkView.getBackgroundColor2();
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        // In edit mode linkView was never created, so drawing stops here.
        if(isInEditMode()) return;
        // Each pass of this layout also repaints the links, so they follow items that moved since
        // the last frame.
        linkView.invalidate();
        super.dispatchDraw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        linkView.invalidate();
    }

    /**
     * Added after linkView, so items are drawn on top of the connectors.
     */
    protected void createContainer(){
        itemContainer = new ItemContainer(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(itemContainer, params);
    }

    /**
     * x and y are view-local tap coordinates, handed to the root's addChildWithText.
     */
    private void addItemAt(int x, int y){
        MapItemView newItem = rootItem.addChildWithText(null, x, y);
        selectWithUndo(newItem);
    }

    public MapItemView getRoot(){
        return rootItem;
    }

    /**
     * The new item copies the root's style, takes the given title and starts at offset 0, which
     * puts its top-left on the root's top-left.
     */
    public void addItemFromText(String text){
        MapItemView newItem = rootItem.duplicate();
        newItem.getRawItem().setTitle(text);
        newItem.getRawItem().setOffset(0, 0);
        newItem.refreshAndInvalidate();
        rootItem.attachChild(newItem);
    }

    /**
     * An unknown position is ignored. The whole style of data is copied over the item's own node,
     * then the item is refreshed.
     */
    public void replaceItemAt(StyleNode data, int position){
        MapItemView item = rootItem.getDescendantAt(position);
        if(item == null) return;
        StyleNode itemData = item.getRawItem();
        StyleNode.copyStyle(data, itemData);
        item.refreshAndInvalidate();
    }

    /**
     * Same as replaceItemAt, except that styleFlags is handed to applyStyleAndRefresh instead of
     * doing a plain refresh.
     */
    public void applyItemDataAt(StyleNode data, int position, int styleFlags){
        MapItemView item = rootItem.getDescendantAt(position);
        if(item == null) return;
        StyleNode itemData = item.getRawItem();
        StyleNode.copyStyle(data, itemData);
        item.applyStyleAndRefresh(styleFlags);
    }

    public void showContextMenu(final MapItemView item){
        setSelected(item);
        Resources re = getResources();
        // The order here must match the label array and the switch below: edit, new, copy, paste,
        // detach, duplicate, collapse, remove.
        Bitmap[] icons = {
            BitmapFactory.decodeResource(re, R.drawable.ic_action_edit),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_new),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_copy),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_paste),
            BitmapFactory.decodeResource(re, R.drawable.ic_disconnect),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_settings),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_collapse),
            BitmapFactory.decodeResource(re, R.drawable.ic_action_remove)
        };
        String[] labels = getResources().getStringArray(R.array.map_popupmenus_label);
        PopupMenu.MenuItem2[] menus = new PopupMenu.MenuItem2[labels.length];
        // The loop is driven by labels.length, so the string array must have no more than these 8
        // icons. Entries 3, 4 and 6 are also indexed directly below.
        for(int i = 0; i < labels.length; i++){
            menus[i] = new PopupMenu.MenuItem2();
            menus[i].icon = new BitmapDrawable(re, icons[i]);
            menus[i].title = labels[i];
        }
        // Paste (3) needs a clipboard. Collapse (6) needs an expanded item with children. Detach (4)
        // is pointless for a direct child of the root.
        if(clipboard == null){
            menus[3].enabled = false;
        }
        if(item.getChildren().size() == 0 || !item.isExpanded()){
            menus[6].enabled = false;
        }
        if(item.getParentItem() == rootItem){
            menus[4].enabled = false;
        }
        // Each row is 120 dp wide, and its height follows its content.
        int itemWidth = dpToPx(120);
        int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        PopupMenu popup = new PopupMenu(context, menus, itemWidth, itemHeight);
        popup.setListener(new PopupMenu.ItemClickListener(){
            @Override
            public void onMenuItemClick(int position){
                switch(position){
                    case 0:         // 編集
                        snapshotSelected();
                        break;

                    case 1:         // 子ノード追加
                        MapItemView newItem = item.addRandomChild();
                        selectWithUndo(newItem);
                        break;

                    case 2:         // コピー
                        copyToClipboard();
                        break;

                    case 3:         // 貼り付け
                        pasteClipboard();
                        break;

                    case 4:         // 切断
                        detachSelected();
                        break;

                    case 5:         // 複製
                        duplicateSelected();
                        break;

                    case 6:         // 展開/収納
                        collapseSelected();
                        break;

                    case 7:         // 削除
                        confirmDeleteSelected();
                        break;
                }
            }
        });
        // showAsDropDown measures from the anchor's bottom-left. The y offset of -height moves
        // that to its top, so the popup's corner sits at (border.right, border.top) within the
        // item.
        final Rect border = item.getBorderRect();
        popup.showAsDropDown(item, border.right, -item.getHeight() + border.top);
    }

    /**
     * Moves item and its subtree under the root while keeping its place on screen, by summing
     * offsets up the chain.
     */
    private void detachToRoot(MapItemView item){
        MapItemView parent = item.getParentItem();
        StyleNode data = item.getRawItem();
        int offsetX = 0, offsetY = 0;
        // The root's own offset is left out, so the sum is relative to the root. An item at (30,
        // 40) under a parent at (100, -20) below the root becomes (130, 20).
        for(StyleNode d = data; d != null; d = d.getParent()){
            if(d.getParent() != null){
                offsetX += d.getOffsetX();
                offsetY += d.getOffsetY();
            }
        }
        data.setOffset(offsetX, offsetY);
        parent.detachChild(item);
        // Link drawing stays off for 200 ms while the subtree is rebuilt as a new root child, then
        // a redraw is forced.
        linkView.setDrawEnabled(false);
        MapItemView newItem = rootItem.addRandomChild();
        newItem.setRawItem(data);
        newItem.expand();
        deselect();
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                linkView.setDrawEnabled(true);
            }
        }, 200);
    }

    private void detachSelected(){
        if(selectedItem == null) return;
        detachToRoot(selectedItem);
    }

    /**
     * The moved subtree is placed 40 dp right of and below the new parent's top-left. At density 2
     * and zoom 1 that is 80 px, whatever its old position was.
     */
    private void moveItem(final MapItemView src, MapItemView dst){
        MapItemView parent = src.getParentItem();
        StyleNode data = src.getRawItem();
        data.setOffset(40, 40);
        parent.detachChild(src);
        linkView.setDrawEnabled(false);
        MapItemView newItem = dst.addRandomChild();
        newItem.setRawItem(data);
        newItem.expand();
        deselect();
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                linkView.setDrawEnabled(true);
            }
        }, 200);
    }

    /**
     * Deep copy, so later edits to the item do not alter the clipboard.
     */
    private void copyToClipboard(){
        if(selectedItem == null) return;
        clipboard = StyleNode.deepCopy(selectedItem.getRawItem());
    }

    /**
     * Each paste copies again, so repeated pastes give independent subtrees. The parent is
     * expanded so the pasted child can be seen.
     */
    private void pasteClipboard(){
        if(selectedItem == null || clipboard == null) return;
        StyleNode data = StyleNode.deepCopy(clipboard);
        selectedItem.addRandomChild().setRawItem(data);
        selectedItem.expand();
    }

    private void collapseSelected(){
        if(selectedItem == null) return;
        selectedItem.collapse();
    }

    /**
     * Nothing is added here. The fragment's edit dialog receives a style copy and the item's
     * index.
     */
    private void duplicateSelected(){
        if(selectedItem == null) return;
        StyleNode data = new StyleNode();
        StyleNode.copyStyle(selectedItem.getRawItem(), data);
        int selectedIndex = selectedItem.getIndex();
        fragment.showEditDialog(data, selectedIndex);
    }

    /**
     * Deletion waits for the dialog's Yes button.
     */
    private void confirmDeleteSelected(){
        if(selectedItem == null) return;
        ButtonDialogFragment f =
            ButtonDialogFragment.newInstance(
                getResources().getString(R.string.map_dialogMessage_title),
                getResources().getString(R.string.map_dialogMessage_delete),
                2);
        f.setListener(new ButtonDialogFragment.ButtonDialogListener(){
            @Override
            public void onYes(String data){
                // Checked again because the selection can change while the dialog is open. onYes
                // acts on whatever is selected at that time.
                if(selectedItem != null){
                    selectedItem.getParentItem().detachChild(selectedItem);
                    setSelected(null);
                }
            }
            @Override
            public void onNo(String data){
            }
            @Override
            public void onCancelled(String data){
            }
        });
        f.show(fragment.getFragmentManager(), null);
    }

    public void setSelected(MapItemView item){
        View oldSelect = selectedItem;
        selectedItem = item;

        if(oldSelect != null){
            oldSelect.invalidate();
        }
        if(selectedItem != null){
            // bringToFront moves the item to the end of the container's child list, so it draws
            // above overlapping items. This also changes the order that collectVisibleHits scans.
            selectedItem.bringToFront();
            selectedItem.invalidate();
        }
    }

    public float getZoom(){
        return zoom;
    }

    /**
     * Stops any pan, blocks further panning until the fingers lift, switches the links to solid
     * curves, and asks the fragment to lock its zoom display at the current value.
     */
    public void beginScale(){
        rootItem.endDrag();
        scaling = true;
        linkView.setCurved(true);
        fragment.setZoomAndLock(zoom);
    }

    /**
     * Shows a short-lived icon just above and to the left of the item, fading in over 100 ms and
     * out over 2000 ms, after which the popup is dismissed.
     */
    public void showHint(MapItemView item){
        final PopupWindow popup = new PopupWindow(context);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setWindowLayoutMode(
            ItemLayout.LayoutParams.WRAP_CONTENT,
            ItemLayout.LayoutParams.WRAP_CONTENT);
        final ImageView icon = new ImageView(context);
        int resId = (dragMode == 0)
            ? R.drawable.longpress_add
            : R.drawable.longpress_move;
        icon.setImageResource(resId);
        popup.setContentView(icon);
        // The fade-out is handed to the icon when the fade-in ends, and the popup closes only once
        // the fade-out finishes.
        final Animation start = new AlphaAnimation(0, 1);
        final Animation end = new AlphaAnimation(1, 0);
        start.setDuration(100);
        start.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){}
            @Override
            public void onAnimationRepeat(Animation animation){}
            @Override
            public void onAnimationEnd(Animation animation){
                icon.setAnimation(end);
            }
        });
        end.setDuration(2000);
        end.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){}
            @Override
            public void onAnimationRepeat(Animation animation){}
            @Override
            public void onAnimationEnd(Animation animation){
                popup.dismiss();
            }
        });

        // The popup's top-left lands 22 dp left of the item and 14 dp above its top: -32 + 10 and
        // -24 + 10.
        int popupWidth = dpToPx(32), popupHeight = dpToPx(24);
        popup.showAsDropDown(item, -popupWidth + dpToPx(10), -item.getHeight() - popupHeight + dpToPx(10));
        icon.startAnimation(start);
    }

    private MapItemView draggedItem = null;
    /**
     * Drop targets are collected only when a non-root item is dragged, because findItemAt never
     * matches for the root.
     */
    public void setDraggedItem(MapItemView item){
        draggedItem = item;
        if(item != rootItem) collectVisibleHits();
        linkView.setCurved(true);
    }

    /**
     * draggedItem and the hit list are cleared before the move so that a relayout triggered by
     * moveItem no longer highlights a target.
     */
    public void dropItem(MapItemView fromItem){
        MapItemView dragged = draggedItem;
        MapItemView toItem = null;
        if(dragged != null){
            // The dragged item's centre is tested against the hit areas gathered in
            // setDraggedItem.
            toItem = itemContainer.findItemAt(dragged);
        }
        draggedItem = null;
        hitAreas.clear();
        if(dragged != null && toItem != null && dragged.canReparentTo(toItem)){
            moveItem(dragged, toItem);
        }
        linkView.setCurved(false);
    }

    /**
     * Filled by collectVisibleHits when a drag starts and cleared on drop. findItemAt returns the
     * first rectangle containing the point.
     */
    private List<ItemHit> hitAreas = new ArrayList<ItemHit>();
    private class ItemHit {
        Rect bounds;
        MapItemView item;
        public ItemHit(Rect r, MapItemView v){
            bounds = r;
            item = v;
        }
    }

    /**
     * A saved root position relative to the view centre, waiting to be applied once the container
     * has a size.
     */
    private Point pendingRoot = null;

    /**
     * Must be called before any pinch, menu action or dialog, since those call fragment directly.
     */
    public void setFragment(MapFragment mapFragment){
        fragment = mapFragment;
    }

    /**
     * Unlike applyZoom, this neither clamps nor relays out the items or rescales the links. It
     * only stores the value and repaints.
     */
    public void setScale(float scale){
        zoom = scale;
        invalidate();
    }

    /**
     * Draws one connector per visible parent–child pair, on a canvas that lies behind every item.
     */
    private class LinkView
        extends View
    {
        /**
         * These initializers call dpToPx, which is safe because LinkView is built in the outer
         * constructor after density is set.
         */
        private final int strokeWidth = dpToPx(2.5f);
        private int gap = dpToPx(10);
        private Paint strokePaint = new Paint();
        private final int curveOffset = dpToPx(10);
        private int lineColor = Color.CYAN;
        private Path curvePath, linePath;

        /**
         * Dash lengths for linePaint: 5 dp on and 3 dp off at zoom 1, scaled by setDashScale.
         */
        private float dashIntervals[] = new float[2];
        private Paint linePaint;
        private boolean drawEnabled = true;
        private int backgroundColor;

        /**
         * True during drags and pinches, when both halves of each curve are drawn solid.
         */
        private boolean curved = false;

        public LinkView(Context context){
            super(context);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth((float)strokeWidth);
            strokePaint.setColor(lineColor);
            curvePath = new Path();

            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(lineColor);
            linePath = new Path();

            // Applies the zoom-1 stroke width, dash pattern and curve gap.
            setDashScale(1);
        }

        /**
         * A collapsed item stops the walk, so neither its links nor those of its descendants are drawn.
         * Links are not drawn from the root itself, but its children are still visited.
         */
        private void drawTree(Canvas canvas, MapItemView parent){
            if(parent.getRawItem().collapsed) return;
            if(!parent.isRoot()){
                for(int i = 0; i < parent.getChildren().size(); i++){
                    MapItemView child = parent.getChildren().get(i);
                    // Each link takes the child's frame colour, so both paints are recoloured for
                    // every child.
                    int lineColor = child.getFrameColor();
                    strokePaint.setColor(lineColor);
                    linePaint.setColor(lineColor);
                    // When either end lies outside the extended container bounds, a straight line
                    // is drawn toward the edge instead of a curve. Solid from an on-screen parent,
                    // dashed from an on-screen child unless scaling. Nothing is drawn when both
                    // ends are off-screen.
                    if(parent.offScreen || child.offScreen){
                        if(!parent.offScreen){
                            Point[] p = linePoints(parent, child);
                            canvas.drawLine((float)p[0].x, (float)p[0].y, (float)p[1].x, (float)p[1].y, strokePaint);
                        }
                        else {
                            if(child.offScreen) continue;
                            Point[] p = linePoints(child, parent);
                            if(!scaling){
                                canvas.drawLine((float)p[0].x, (float)p[0].y, (float)p[1].x, (float)p[1].y, linePaint);
                            }
                            else {
                                canvas.drawLine((float)p[0].x, (float)p[0].y, (float)p[1].x, (float)p[1].y, strokePaint);
                            }
                        }
                    }
                    else {
                        // Both ends on screen: two quadratic segments through five points. When
                        // not curved, the parent half is solid and the child half dashed.
                        Point[] p = curvePoints(parent, child);
                        if(curved){
                            curvePath.reset();
                            curvePath.moveTo((float)p[0].x, (float)p[0].y);
                            curvePath.quadTo((float)p[1].x, (float)p[1].y, (float)p[2].x, (float)p[2].y);
                            curvePath.quadTo((float)p[3].x, (float)p[3].y, (float)p[4].x, (float)p[4].y);
                            canvas.drawPath(curvePath, strokePaint);
                        }
                        else {
                            curvePath.reset();
                            curvePath.moveTo((float)p[0].x, (float)p[0].y);
                            curvePath.quadTo((float)p[1].x, (float)p[1].y, (float)p[2].x, (float)p[2].y);
                            linePath.reset();
                            linePath.moveTo((float)p[2].x, (float)p[2].y);
                            linePath.quadTo((float)p[3].x, (float)p[3].y, (float)p[4].x, (float)p[4].y);
                            canvas.drawPath(curvePath, strokePaint);
                            canvas.drawPath(linePath, linePaint);
                        }
                    }
                }
            }
            // Children are visited even below the root, whose own links are skipped, so the whole
            // expanded tree is covered.
            for(int j = 0; j < parent.getChildren().size(); j++){
                MapItemView child = parent.getChildren().get(j);
                drawTree(canvas, child);
            }
        }

        // Clips the line from src toward dst at the view's edge
        private Point[] linePoints(MapItemView src, MapItemView dst){
            // Slots 2 to 4 stay null, and only the first two points are used by callers.
            Point[] points = new Point[5];
            points[0] = src.getCenterPoint();
            points[1] = dst.getCenterPoint();
            int dx = points[1].x - points[0].x, dy = points[1].y - points[0].y;
            // The quadrant of the direction picks which two edges to test. In each, newX is where
            // the line meets the horizontal edge and newY where it meets the vertical one.
            float slope = (float)dy / dx;
            int newX, newY;
            // For a 1000×800 view, src (900, 700) and dst (1300, 900) give slope 0.5, newX 1100
            // and newY 750. newX lies past the right edge, so the end becomes (1000, 750).
            if(0 < dx && 0 < dy){
                newX = (int)((getHeight() - points[0].y) / slope + points[0].x);
                newY = (int)(slope * (getWidth() - points[0].x) + points[0].y);
                if(getWidth() < newX && newY <= getHeight()){
                    points[1].x = getWidth();
                    points[1].y = newY;
                    return points;
                }
                if(newX <= getWidth() && getHeight() < newY){
                    points[1].x = newX;
                    points[1].y = getHeight();
                    return points;
                }
            }
            else if(0 < dx && dy <= 0){
                newX = (int)(-points[0].y / slope + points[0].x);
                newY = (int)(slope * (getWidth() - points[0].x) + points[0].y);
                if(getWidth() < newX && 0 <= newY){
                    points[1].x = getWidth();
                    points[1].y = newY;
                    return points;
                }
                if(newX <= getWidth() && newY < 0){
                    points[1].x = newX;
                    points[1].y = 0;
                    return points;
                }
            }
            else if(dx <= 0 && 0 < dy){
                newX = (int)((getHeight() - points[0].y) / slope + points[0].x);
                newY = (int)(slope * -points[0].x + points[0].y);
                if(newX < 0 && newY <= getHeight()){
                    points[1].x = 0;
                    points[1].y = newY;
                    return points;
                }
                if(0 <= newX && getHeight() < newY){
                    points[1].x = newX;
                    points[1].y = getHeight();
                    return points;
                }
            }
            else {
                // Up-left quadrant: newX is where the line crosses y = 0 and newY where it crosses
                // x = 0.
                newX = (int)(points[0].x - points[0].y / slope);
                newY = (int)(points[0].y - slope * points[0].x);
                if(newX < 0 && 0 <= newY){
                    points[1].x = 0;
                    points[1].y = newY;
                    return points;
                }
                if(0 <= newX && newY < 0){
                    points[1].x = newX;
                    points[1].y = 0;
                    return points;
                }
            }
            // When neither edge test matches, dst's centre is returned unchanged.
            return points;
        }

        /**
         * Returns start, first control, middle, second control and end. p1 and p3 sit a gap
         * outside each item's edge along the main axis, and p2 is one third of the way from p3 to
         * p1.
         */
        private Point[] curvePoints(MapItemView src, MapItemView dst){
            Point[] points = new Point[5];
            points[0] = src.getCenterPoint();
            points[4] = dst.getCenterPoint();
            int srcX = points[0].x, srcY = points[0].y;
            int dstX = points[4].x, dstY = points[4].y;
            float dx = dstX - srcX, dy = dstY - srcY;
            float slope = dy / dx;
            // (int) truncates toward zero, so only slopes strictly between -1 and 1 count as
            // horizontal. A NaN slope from identical centres casts to 0 and also counts as
            // horizontal, while a vertical line's infinite slope does not.
            int truncatedSlope = (int)slope;
            if(Math.abs(truncatedSlope) < 1){
                int dist1 = src.getWidth() / 2 + gap;
                int dist2 = dst.getWidth() / 2 + gap;
                if(dx < 0){
                    points[1] = new Point(srcX - dist1, srcY);
                    points[3] = new Point(dstX + dist2, dstY);
                }
                else {
                    points[1] = new Point(srcX + dist1, srcY);
                    points[3] = new Point(dstX - dist2, dstY);
                }
            }
            else {
                int dist1 = src.getHeight() / 2 + gap;
                int dist2 = dst.getHeight() / 2 + gap;
                if(dy < 0){
                    points[1] = new Point(srcX, srcY - dist1);
                    points[3] = new Point(dstX, dstY + dist2);
                }
                else {
                    points[1] = new Point(srcX, srcY + dist1);
                    points[3] = new Point(dstX, dstY - dist2);
                }
            }
            // Example: src (100, 100) 80 wide, dst (400, 150) 60 wide, gap 20. Then p1 = (160,
            // 100), p3 = (350, 150), and p2 = (350 - 63, 150 - 16) = (287, 134) after integer
            // division.
            int x = points[3].x + (points[1].x - points[3].x) / 3;
            int y = points[3].y + (points[1].y - points[3].y) / 3;
            points[2] = new Point(x, y);
            return points;
        }

        /**
         * View has no int getter for a colour background, so setBackgroundColor keeps the value
         * here.
         */
        public int getBackgroundColor2(){
            return backgroundColor;
        }

        public void setCurved(boolean flag){
            curved = flag;
            invalidate();
        }

        /**
         * Stroke width, dash lengths and curve gap follow zoom. At zoom 0.2 and density 2, the
         * dashes become 2 px on and 1 px off after truncation.
         */
        public void setDashScale(float scale){
            strokePaint.setStrokeWidth(strokeWidth * scale);
            linePaint.setStrokeWidth(strokeWidth * scale);
            dashIntervals[0] = dpToPx(5 * scale);
            dashIntervals[1] = dpToPx(3 * scale);
            linePaint.setPathEffect(new DashPathEffect(dashIntervals, 0));
            gap = (int)(curveOffset * scale);
        }

        /**
         * Disabling does not repaint, so the old links stay on screen until the next redraw draws
         * nothing.
         */
        public void setDrawEnabled(boolean flag){
            drawEnabled = flag;
            if(drawEnabled) invalidate();
        }

        @Override
        public void setBackgroundColor(int color){
            super.setBackgroundColor(color);
            backgroundColor = color;
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // rootItem can be null while the outer constructor is still running.
            if(drawEnabled && canvas != null && rootItem != null) drawTree(canvas, rootItem);
        }
    }

    /**
     * Lays out every MapItemView as a direct child, placing each one from its parent item's
     * position, and marks items outside an extended viewport.
     */
    protected class ItemContainer
        extends ViewGroup
    {
        /**
         * Items may be up to a root's size plus 50 dp beyond the top and left edges, and 50 dp
         * beyond the right and bottom edges, before they count as off-screen.
         */
        private final int margin = dpToPx(50);
        private Rect bounds = new Rect();

        public ItemContainer(Context context){
            super(context);
        }

        /**
         * Parents are laid out before their children because each child reads its parent's new
         * left and top. Items not attached to any parent view are skipped along with their
         * subtrees.
         */
        protected void layoutItem(MapItemView item){
            View parent = (View)item.getParent();
            if(parent == null) return;
            int cx = 0, cy = 0;
            // A dragged item keeps the position stored in its margins instead of its offset, which
            // is why the params must be MarginLayoutParams.
            if(item.dragging){
                MarginLayoutParams params = (MarginLayoutParams)item.getLayoutParams();
                cx = params.leftMargin;
                cy = params.topMargin;
            }
            else {
                // The root is placed from the container's centre and every other item from its
                // parent's top-left.
                parent = item.getParentItem();
                int basex = 0, basey = 0;
                if(parent == null){
                    basex = getWidth() / 2;
                    basey = getHeight() / 2;
                }
                else {
                    basex = parent.getLeft();
                    basey = parent.getTop();
                }
                // Example: parent left 300, itemX 50 dp, density 2, zoom 1.5 gives 300 + (int)(100
                // × 1.5) = 450. dp is truncated to whole px before zoom is applied.
                cx = basex + (int)(dpToPx((float)item.getItemX()) * zoom);
                cy = basey + (int)(dpToPx((float)item.getItemY()) * zoom);
            }
            // offScreen marks items placed outside the container bounds extended by a margin.
            // drawTree then draws their links as straight lines to the screen edge.
            item.offScreen = !bounds.contains(cx, cy);
            int left = cx, top = cy;
            int right = left + item.getMeasuredWidth(), bottom = top + item.getMeasuredHeight();
            item.layout(left, top, right, bottom);
            for(int i = 0; i < item.getChildren().size(); i++){
                MapItemView child = item.getChildren().get(i);
                layoutItem(child);
            }
        }

        /**
         * These overrides make every child carry MarginLayoutParams, so the cast in layoutItem
         * cannot fail for views added to this container.
         */
        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams params){
            return params instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
            return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs){
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp){
            return new MarginLayoutParams(lp);
        }

        /**
         * During a drag, each layout pass updates the selection to the drop target under the
         * dragged item's centre, or clears it when there is none.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b){
            layoutItem(rootItem);
            if(draggedItem != null){
                MapItemView item = findItemAt(draggedItem);
                if(item != null){
                    ItemLayout.this.setSelected(item);
                }
                else {
                    deselect();
                }
            }
        }

        /**
         * The container takes its full given size, and each item is measured with no limit, so it
         * reports its natural size for layoutItem.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec){
            setMeasuredDimension(
                MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec));
            int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for(int i = 0; i < getChildCount(); i++){
                View child = getChildAt(i);
                child.measure(childWidthSpec, childHeightSpec);
            }
        }

        /**
         * Bounds are rebuilt on each size change, using the root size constants as the extra room
         * on the top and left.
         */
        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh){
            super.onSizeChanged(w, h, ow, oh);
            bounds.left = -rootWidth - margin;
            bounds.top = -rootHeight - margin;
            bounds.right = w + margin;
            bounds.bottom = h + margin;
        }

        /**
         * Returns null for the root or a null item. Otherwise it hit-tests the dragged item's
         * centre in container coordinates against hitAreas.
         */
        public MapItemView findItemAt(MapItemView dragging){
            if(dragging == null || dragging == rootItem) return null;
            int x = dragging.getLeft() + dragging.getWidth() / 2;
            int y = dragging.getTop() + dragging.getHeight() / 2;
            for(ItemHit hit : hitAreas){
                if(hit.bounds.contains(x, y)) return hit.item;
            }
            return null;
        }
    }

    /**
     * Each hit rectangle is shrunk by 1/20 of its size on every side, so a 200 px wide item
     * accepts drops only within its middle 180 px. findItemAt returns the first rectangle that
     * matches, in child order. The dragged item and its subtree get no rectangle.
     */
    private void collectVisibleHits(){
        // Expects draggedItem to be set, as setDraggedItem does before calling here.
        hitAreas.clear();
        for(int i = 0; i < itemContainer.getChildCount(); i++){
            MapItemView child = (MapItemView)itemContainer.getChildAt(i);
            if(child.getVisibility() != VISIBLE) continue;
            // Hidden items and those rejected by VisibilityFilter cannot be drop targets.
            if(!VisibilityFilter.isVisible(child)) continue;
            if(child == draggedItem || draggedItem.containsDescendant(child)) continue;
            Rect r = child.getItemRect();
            int dx = (r.right - r.left) / 20;
            int dy = (r.bottom - r.top) / 20;
            r.left += dx;
            r.right -= dx;
            r.top += dy;
            r.bottom -= dy;
            hitAreas.add(new ItemHit(r, child));
        }
    }

    /**
     * Declared last but initialized before the constructor body. It must stay above rootWidth and
     * rootHeight, whose initializers convert dp through it.
     */
    private final float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * The size of the extra room the container's off-screen bounds allow on the top and left, in
     * px.
     */
    public final int rootWidth = dpToPx(240);
    public final int rootHeight = dpToPx(120);

    /**
     * Multiplies every item offset in layoutItem and scales link strokes. applyZoom keeps it
     * within 0.2–3.0.
     */
    private float zoom = 1;
    /**
     * Null until setFragment is called.
     */
    private MapFragment fragment;
}
