/*
 * A ListView whose rows can be reordered by dragging a child view tagged "DRAG".
 * dispatchTouchEvent stores each touch position, starts a drag when canStartDrag finds the touch
 * inside a handle, moves the drag through updateDrag, and ends it on release or cancel. While a
 * drag runs, a bitmap of the row floats in its own WindowManager window, and AutoScroller scrolls
 * the list when the image nears the top or bottom edge. SortableAdapter wraps the caller's adapter
 * and, during a drag, remaps positions so the rows look shifted around a hidden drop slot. The
 * list never reorders the data itself: it reports the from and to positions through
 * OnDragListener.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ドラッグ可能なリストビュー
 *
 */
public class SortableListView extends ListView {
	// アダプタ
	private SortableAdapter adapter;
	
	// ドラッグ中か
	private boolean dragging = false;
	
	// ドラッグスタート位置
	private int dragFrom;
	
	// ドラッグ終了位置
	private int dropTarget;
	
	// ドラッグ時の画像イメージ
	private ImageView dragView;
	
	// 最初にタッチした位置
	private Point touchDownPoint = new Point();
	
	// ドラッグ開始時のアイテムの位置
	private Point dragOffset = new Point();
	
	// ステータスバーのオフセット
	private int statusBarOffset = 0;
	
	// ドラッグの範囲
    private int minY;
    /**
     * Both limits are window y values for the top of the floating image, already reduced by
     * statusBarOffset and set in startDrag.
     */
    private int maxY;
    
    // コンテキスト
    private Context context;
    
    // ウインドウマネージャ
    private WindowManager windowManager;
    
	// プレースホルダ
	private ImageView placeholderView;
	
	// 現在のタッチ位置
	private int touchX, touchY;
	
	// ドラッグリスナ
	private OnDragListener dragListener;
	
	// 画面周辺で何pixelに達した時に次を表示させるようにするか
	private final float density;
    /**
     * Scroll steps per timer tick in pixels: edgeNear is applied in the half of the edge zone next
     * to the edge and edgeFar in the outer half.
     */
    private final int edgeNear;
    private final int edgeFar;
    /**
     * Height of the band at each end of the drag range in which auto-scrolling starts.
     */
    private final int edgeZone;
    
	// AutoScroller の実装
	private AutoScroller autoScroller;
	
    /**
     * タイマーを使ってリストを自動スクロールさせる
     */
    private class AutoScroller {
        private Timer timer;
        private TimerTask task;
        private Handler handler;

        /** スクロールの量 */
        public int scrollOffset;

        /** 自動スクロールを開始します。 */
        public void start() {
            scrollOffset = 0;
            // The Timer runs as a daemon thread. Its ticks only post work to the Handler, created
            // here on the thread that starts the drag, because the list may only be scrolled on
            // that thread.
            timer = new Timer(true);
            handler = new Handler();
            
            // タイマタスクを生成
            task = new TimerTask() {
            	// スクロールオフセットがある場合のみ、自動的にスクロールさせる
                @Override
                public void run() {
                    // A zero offset means the image is outside both edge zones, so the tick does
                    // nothing.
                    if (scrollOffset != 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //リスト中央の位置を取得
                                int position = pointToPosition(getHeight() / 2);
                                // The middle y may fall in a gap between rows, so a point 32
                                // pixels lower is tried before giving up on this tick.
                                if (position == AdapterView.INVALID_POSITION)
                                    position = pointToPosition(getHeight() / 2 + 32);
                                if (position != AdapterView.INVALID_POSITION) {
                                    //そのアイテムの上端座標を取得
                                    View middleView = getChildAt(positionToChild(position));
                                    int top = middleView.getTop();
                                    //そのアイテムの位置を、スクロール量だけずらして設定
                                    setSelectionFromTop(position, top + scrollOffset);
                                }
                                // After each scroll, updateDrag runs again so that dropTarget
                                // follows the row now under the still finger.
                                updateDrag();
                            }
                        });
                    }
                }
            };
            // Fires at once and then every 75 ms until stop cancels the timer.
            timer.schedule(task, 0, 75);
        }
        
        public void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

	
	// Listener を設定し、ドラッグ開始やドラッグ編集を反映させる場合のインターフェース
	public static interface OnDragListener {
		public void onDragStart(int index);
		public void onDragMove(int from, int to);
		public void onDragEnd(int from, int to);
	}
	
	// コンストラクタ
	public SortableListView(Context context) {
		this(context, null);
	}
	
	// コンストラクタ
	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		placeholderView = new ImageView(this.context);
    	placeholderView.setImageResource(android.R.drawable.star_on);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		// density によって、フィールドに割り当て
		density = getContext().getResources().getDisplayMetrics().density;
        edgeNear = dpToPx(20);
        edgeFar = dpToPx(10);
        setItemsCanFocus(false);
        autoScroller = new AutoScroller();
        // With density 2, edgeZone is 200 px, edgeNear 40 px and edgeFar 20 px.
        edgeZone = dpToPx(100);
	}
	
	private int dpToPx(float dp) {
        return (int)(dp * density);
    }
	
	// リスト上の位置から、子供のどのビューに当たるかを返す。見つからなかった場合は -1 を返す
	private int positionToChild(int position) {
		// Child views exist only for the visible rows, so the adapter position is made relative to
		// the first visible one.
		int child = position - getFirstVisiblePosition();
		if(getChildCount() <= child) {
			return -1;
		}
		
		return child;
	}

	// ビュー上でドラッグを実際に更新する。複雑極まりない
	private void updateDrag() {
		// 移動中以外は何もしない
		if(!dragging) {
			return;
		}
		
		// ドラッグ中にリストビューから離れていった場合、ドラッグを取り消す
		if(touchX < 0 || getWidth() < touchX) {
			stopDrag(false);
			return;
		}
		
		// ドラッグアイテムをドラッグ時の最初の座標を使って計算
		int itemY = dragOffset.y + (touchY - touchDownPoint.y);
		if(itemY < minY) itemY = minY;
		if(maxY < itemY) itemY = maxY;
		
		// ドラッグアイテムのビューを移動させる
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)dragView.getLayoutParams();
        layoutParams.y = itemY;
        windowManager.updateViewLayout(dragView, layoutParams);
        
        // 現在スクロールすべき量を計算する
        autoScroller.scrollOffset = 0;
        // Example with edgeZone 200 and edgeNear 40: an itemY of minY + 80 is below minY + 100, so
        // the offset is 40 and the content moves down, showing earlier rows. The bottom zone gives
        // negative offsets.
        if(itemY <= minY + edgeZone) {
        	if(itemY < minY + edgeZone / 2) { // 範囲内 1/2 のところはスクロールを多めにさせる
        		autoScroller.scrollOffset = edgeNear;
        	}
        	else {
        		autoScroller.scrollOffset = edgeFar;
        	}
        }
        else if(maxY - edgeZone <= itemY) {
        	if(maxY - edgeZone / 2 < itemY) { // 範囲内 1/2 のところはスクロールを多めにさせる
        		autoScroller.scrollOffset = -edgeNear;
        	}
        	else {
        		autoScroller.scrollOffset = -edgeFar;
        	}
        }
        
        // ドラッグ先を現在の位置から引いてくる
        int currentTarget = pointToPosition(touchY);
        if(currentTarget != AdapterView.INVALID_POSITION) {
	        if(dropTarget != currentTarget) {
	        	// 現在どこに移動されているかを更新する
	        	invalidateViews();
	        	dropTarget = currentTarget;
	        	if(dragListener != null) {
	        		dragListener.onDragMove(dragFrom, dropTarget);
	        	}
	        }
        }
	}
	
	// ドラッグ処理が終わったことを指示する。dropTrue の場合は実際にそのアイテムを移動させる
	private void stopDrag(boolean dropTrue) {
		// Returns at once when no drag is running, so the up event after a plain tap does nothing.
		if(!dragging) {
			return;
		}
		
		// 自動スクロールを止め、ドラッグイメージのためのビューを消去する
		autoScroller.stop();
		if(dragView != null) {
			windowManager.removeView(dragView);
			dragView = null;
		}
		
		// ドロップしたことを知らせる
		if(dropTrue) {
			if(dragListener != null) {
				dragListener.onDragEnd(dragFrom, dropTarget);
			}
		}
		
		// ドラッグを終了する
		dragging = false;
		// Redrawing after dragging is cleared makes SortableAdapter return rows in their plain
		// order again.
		invalidateViews();
	}
	
	// 子供のインデックスがリスト上のどの位置に当たるかを計算して返す
	private int childToPosition(int index) {
		return getFirstVisiblePosition() + index;
	}
	
	/**
	 * 現在指示されているところがドラッグ「ハンドル」である DRAG タグ付きのアイテムか判断して返す
	 */
	private boolean canStartDrag() {
		int position = pointToPosition(touchY);
		// リストアイテムによる適切なポジションでなければどうにもならない
		if(position == AdapterView.INVALID_POSITION) {
			return false;
		}
		
		// リストの実アイテムからドラッグハンドルを取得する
		View child = getChildAt(positionToChild(position));
		// Only a row holding a view tagged "DRAG" can start a drag; touching elsewhere on the row
		// leaves normal list handling in place.
		child = child.findViewWithTag("DRAG");
		if(child == null) {
			return false;
		}
		
		// クリック位置がドラッグハンドルの中にあるか確認
		Rect r = new Rect();
		int[] windowLoc = new int[2];
		child.getLocationInWindow(windowLoc);
		r.left = windowLoc[0];
		r.top = windowLoc[1];
		r.right = r.left + child.getWidth();
		r.bottom = r.top + child.getHeight();
		
		// 見るのはこのビューの左上を基準とする
		getLocationInWindow(windowLoc);
		// The handle's bounds are in window coordinates, so the touch, which is relative to this
		// list, is shifted by the list's own window position before the test.
		return r.contains(touchX + windowLoc[0], touchY + windowLoc[1]);
	}
	
    /**
     * Y座標位置にあるポジション取得
     * @param y Y座標値
     * @return 指定箇所に表示されている項目のポジション 位置になければ-1。
     */
    private int pointToPosition(int y){
        Rect frame = new Rect();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            // The test is inclusive at both ends, so a y on a shared border goes to the upper row,
            // the first one checked.
            if (frame.top <= y && y <= frame.bottom) {
            	// 取得したインデックスを全体のインデックスと整合させる
            	return childToPosition(i);
            }
        }

        return AdapterView.INVALID_POSITION;
    }	
	
    // ドラッグ処理を開始する
    private void startDrag() {
    	// クリック位置からアイテムを検索する
        final int itemIndex = pointToPosition(touchY);

        // ドラッグ開始フラグを立てる
        dragging = true;
        
        // クリック位置のドラッグアイテムを取得
        View item = getChildAt(positionToChild(itemIndex));

        // ドラッグ情報を設定
        dragFrom = itemIndex;
        // The drop target starts at the source row, so until the finger reaches another row,
        // SortableAdapter maps every position to itself.
        dropTarget = dragFrom;
        touchDownPoint.x = touchX;
        touchDownPoint.y = touchY;
        int[] listLoc = new int[2];
        item.getLocationInWindow(listLoc);
        dragOffset.x = listLoc[0];
        // The floating window is placed in the frame below the status bar, so its height is taken
        // off the window y.
        dragOffset.y = listLoc[1] - statusBarOffset;
        
        // ドラッグの位置制限を、リスト上下端で設定
        getLocationInWindow(listLoc);
        minY = listLoc[1]+getPaddingTop()-statusBarOffset;
        int bottom = listLoc[1]+getHeight()-getPaddingBottom();
        View bottomChild = getChildAt(getChildCount()-1);
        bottomChild.getLocationInWindow(listLoc);
        int listMaxY = listLoc[1]+bottomChild.getHeight();
        // The lower limit is whichever comes first, the list's inner bottom or the last visible
        // row's bottom, less the row height so that the image's bottom edge stays within it. Both
        // limits are then widened by 10 dp.
        maxY = Math.min(bottom, listMaxY) 
               - item.getHeight() - statusBarOffset;
        
        // 若干位置をいい加減に保っておく
        int paddingDp = 10;
        int paddingPx = dpToPx(paddingDp);
        minY -= paddingPx;
        maxY += paddingPx;

        // ドラッグアイテムの画像を作成
        Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // Drawing the row onto a bitmap gives a still image that can move freely while the real
        // row stays in the list.
        item.draw(canvas);

        // 画像をビューに設定
        dragView = new ImageView(context);
        dragView.setImageBitmap(bitmap);

        // ウインドウマネージャにビューを登録
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // These flags keep the image window from taking focus or touches, so every event keeps
        // reaching this list, and let it be placed outside the usual screen limits.
        layoutParams.flags = 0
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        layoutParams.x = dragOffset.x;
        layoutParams.y = dragOffset.y;
        windowManager.addView(dragView, layoutParams);

        // Listener にコールバック
        if (dragListener != null) {
            dragListener.onDragStart(dragFrom);
        }
        // Redrawing here makes SortableAdapter hide the source row, which is now also the drop
        // target.
        invalidateViews();
        autoScroller.start();
    }

    // タッチイベントに応じてドラッグの開始・更新・終了を行う
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// タッチ位置を保持
		touchX = (int)ev.getX();
		touchY = (int)ev.getY();
		
		// タッチイベント種別で割り振りを行う
		switch(ev.getAction()) {
		// Down and move share one path: with no drag running, either can start one if the touch is
		// on a handle.
		case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (dragging)
                updateDrag();
            else {
                if (canStartDrag())
                    startDrag();
            }
            break;
        // Lifting the finger drops the item; any other action, such as a cancel, ends the drag
        // without a drop.
        case MotionEvent.ACTION_UP:
            stopDrag(true);
            break;
        default:
            stopDrag(false);
            break;
		}
		
		// While a drag runs, the event is consumed here, so the ListView neither scrolls nor
		// clicks underneath the drag.
		if (dragging) return true;
		return super.dispatchTouchEvent(ev);
	}

	// 包んでいる元のアダプタを返す
	@Override
	public ListAdapter getAdapter() {
		// Callers get back the adapter they passed in, not the wrapper.
		return(adapter == null ? null : adapter.getWrappedAdapter());
	}

	// フォーカスを得たときにステータスバーの高さを取得する
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (context instanceof Activity) {
				// statusBarOffset算出
				Rect rect = new Rect();
				((Activity)context).getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(rect);
				// The top of the visible display frame is taken as the status bar height that
				// startDrag subtracts from window y values.
				statusBarOffset = rect.top;
			}
		}
	}

	/**
	 * このリストビューに自分でアダプタを設定する
	 */
	@Override 
	public void setAdapter(ListAdapter adapter) {
		// The old wrapper stops observing the adapter it wrapped.
		if (this.adapter != null) this.adapter.setWrappedAdapter(null);
		// Each new adapter gets a fresh wrapper that forwards the adapter's change notifications
		// to this list.
		this.adapter = new SortableAdapter(adapter);
		super.setAdapter(this.adapter);
	}

	// リスナアクセサ
	public void setOnDragListener(OnDragListener l) { 
		dragListener = l; 
	}

	// アダプタの実装
	private class SortableAdapter extends BaseAdapter {
		private ListAdapter wrapped = null;
		
		public SortableAdapter(ListAdapter wrapped) {
			setWrappedAdapter(wrapped);
		}
		
		public ListAdapter getWrappedAdapter() { 
			return(wrapped); 
		}
		
		// 保持しているアダプタに変更があればこちらにも通知する
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		// The observer moves from the adapter wrapped before to the given one, which may be null.
		public void setWrappedAdapter(ListAdapter wrapped) {
			if (this.wrapped != null) this.wrapped.unregisterDataSetObserver(observer);
			this.wrapped = wrapped;
			if (wrapped != null) wrapped.registerDataSetObserver(observer);
		}
		
		@Override
		public int getCount() {
			// With no wrapped adapter, the list shows no rows.
			return (wrapped != null) ? wrapped.getCount() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return (wrapped != null) ? wrapped.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (wrapped != null) ? wrapped.getItemId(position): 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view may be the one hidden at the drop slot, so it is made visible again
			// before reuse.
			if (convertView != null) convertView.setVisibility(View.VISIBLE);
			View view = null;
			if (dragging) {
				// ドラッグ中は、ドロップ位置、移動位置に合わせたビューを表示
				int sourcePosition = position;
				// Example with dragFrom 2 and dropTarget 5: position 5 shows source 2, and
				// positions 2 to 4 show 3 to 5. With dragFrom 5 and dropTarget 2, position 2 shows
				// 5, and 3 to 5 show 2 to 4. All other positions map to themselves.
				if (position == dropTarget) 
					sourcePosition = dragFrom;
				else if ((dropTarget < position) && (position <= dragFrom))
					sourcePosition = position - 1;
				else if ((dragFrom <= position) && (position < dropTarget))
					sourcePosition = position + 1;
				
				// 元になった adapter からビューを取得する
				view = wrapped.getView(sourcePosition, convertView, parent);
				
				// The dragged row's own slot stays blank because the floating image stands in for
				// it.
				if (position == dropTarget) view.setVisibility(View.INVISIBLE);
			}
			else {
				view = wrapped.getView(position, convertView, parent);
			}
			return view;
		}
	}
}
