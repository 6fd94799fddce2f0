package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that shows the color chosen on the wheel. While the choice is still moving it is drawn
 * plain; once the choice is made (selected) it gets a white border.
 */
public class ColorSlider extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private boolean choiceMade;

    public ColorSlider(Context context) {
        super(context);
        init();
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The border stroke is drawn centred on the rect's edge, so insetting by the stroke width
        // keeps it inside the view. At density 2 the stroke is 4 px, and a 100 px tall view gets a
        // bar from 4 to 96.
        float inset = borderPaint.getStrokeWidth();
        barRect.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height makes both ends fully round.
        float corner = barRect.height() / 2;
        canvas.drawRoundRect(barRect, corner, corner, fillPaint);
        if (choiceMade) {
            canvas.drawRoundRect(barRect, corner, corner, borderPaint);
        }
    }

    /**
     * @param color    the color to show
     * @param selected true when the color is the final choice (touch released)
     */
    public void setColor(int color, boolean selected) {
        fillPaint.setColor(color);
        // Each call replaces the border state, so a moving colour sent with selected false removes
        // the border again.
        this.choiceMade = selected;
        invalidate();
    }
}
