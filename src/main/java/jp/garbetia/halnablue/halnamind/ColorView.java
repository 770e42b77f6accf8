/*
 * A square color swatch view: it fills its whole area with a settable color and outlines it with a
 * 10 dp border that turns yellow while selected and white otherwise. setColor and setSelection
 * change the state and call invalidate, so onDraw repaints with the new fill or border color.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorView extends View {
    private final int selectedColor;
    private final int unselectedColor;
    private boolean selected;
    private int strokeWidth;
    /**
     * Screen density is read once in the constructor. dpToPx multiplies by it and truncates, so at
     * density 2.75 the 10 dp stroke becomes 27 px.
     */
    private float density;
    private RectF bounds;
    private Paint strokePaint;
    private Paint fillPaint;

	public ColorView(Context context) {
        this(context, null);
	}

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedColor = Color.parseColor("#FFFF22");
        unselectedColor = Color.parseColor("#FFFFFF");
        selected = false;
        strokeWidth = 10;
        density = getContext().getResources().getDisplayMetrics().density;
        bounds = new RectF();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx((float)strokeWidth));
        fillPaint = new Paint();
        // The fill starts white, so getColor returns white until setColor is called.
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private int dpToPx(float dp) {
        return (int)(dp*density);
    }

    public int getColor() {
        return fillPaint.getColor();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bounds are rebuilt on each draw from the current size. The stroke is centered on
        // these edges, so half its width falls outside the view.
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = getWidth();
        bounds.bottom = getHeight();

        strokePaint.setColor(selected ? selectedColor : unselectedColor);
        // The fill is drawn before the stroke so the border stays on top.
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, strokePaint);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setSelection(boolean selection) {
        selected = selection;
        invalidate();
    }
}
