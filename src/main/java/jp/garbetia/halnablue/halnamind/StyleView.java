/*
 * Draws a preview of a text style: a rounded box filled with the background colour and outlined in
 * the frame colour, with a word in the font colour centred inside it. setValues stores the colours
 * and the size on three Paints, picks the word from the size and redraws; onDraw sizes the box
 * around the measured word. The box is at least 48dp wide and is always centred in the view,
 * whatever the view's size.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class StyleView extends View
{
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint textPaint;
    private RectF rect;
    private float cornerRadius;
    private final int padding;
    private final int minWidth;
    private String text;

    public StyleView(Context context)
    {
        this(context, null);
    }

    public StyleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StyleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The 6dp inset is applied as the view's padding and kept in its own field, which onDraw
        // uses as the gap between the word and the box edge.
        int padding = Utils.dpToPx(context, 6);
        setPadding(padding, padding, padding, padding);
        this.padding = Utils.dpToPx(context, 6);
        minWidth = Utils.dpToPx(context, 48);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Utils.dpToPx(context, 4));
        strokePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        cornerRadius = Utils.dpToPx(context, 10);
        rect = new RectF();

        // The defaults make a new view draw a white box with black text and a blue frame at size
        // 16 before anyone calls setValues.
        setValues(Color.WHITE, Color.BLACK, Color.BLUE, 16);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The ascent is negative, so it is negated to get the height above the baseline. With
        // ascent -15, descent 4 and height 60: centre is 9, so the baseline is 30+9-4=35 and the
        // box runs from 30-9-6dp to 30+9+6dp.
        int fontHeightUp = (int) -textPaint.ascent();
        int fontHeightDown = (int) textPaint.descent();

        int halfWidth = (int) textPaint.measureText(text) / 2;
        int fontHeightCenter = (fontHeightUp + fontHeightDown) / 2;

        int tx = width / 2 - halfWidth;
        int ty = height / 2 + fontHeightCenter - fontHeightDown;

        halfWidth = halfWidth + padding;
        if (halfWidth < minWidth / 2)
            halfWidth = minWidth / 2;
        rect.set(width / 2 - halfWidth, height / 2 - fontHeightCenter - padding,
                width / 2 + halfWidth, height / 2 + fontHeightCenter + padding);
        // Drawn as fill, then text, then frame, so the 4dp frame lies on top of both.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawText(text, tx, ty, textPaint);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
    }

    public void setValues(int background_color, int font_color, int frame_color, float font_size)
    {
        fillPaint.setColor(background_color);
        strokePaint.setColor(frame_color);

        textPaint.setColor(font_color);
        textPaint.setTextSize(Utils.dpToPx(getContext(), font_size));

        // The word is chosen by size with strict bounds: 16 gives the middle word, 16.5 the large
        // word, and 10 the small word.
        if (16.0f < font_size)
            text = getContext().getString(R.string.PropertyDialog_large);
        else if (10.0f < font_size)
            text = getContext().getString(R.string.PropertyDialog_middle);
        else
            text = getContext().getString(R.string.PropertyDialog_small);

        invalidate();
    }

    public void setStyle(TextStyle style)
    {
        setValues(style.backgroundColor, style.fontColor, style.frameColor, style.textSize);
    }
}
