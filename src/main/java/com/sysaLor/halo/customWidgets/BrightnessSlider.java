/*
 * Draws a rounded bar filled with a left-to-right gradient from black to the color given to
 * setColor, which is white until then.
 */
package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar showing the brightness range of the chosen color: from black on the left to the full
 * color on the right.
 */
public class BrightnessSlider extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private int color = Color.WHITE;

    public BrightnessSlider(Context context) {
        super(context);
    }

    public BrightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the view's width, so it is rebuilt once the size is known. A gradient
        // made by setColor before layout spans zero width and is replaced here.
        trackRect.set(0, 0, w, h);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives the bar fully round ends.
        float corner = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, corner, corner, trackPaint);
    }

    public void setColor(int color) {
        this.color = color;
        updateShader();
        invalidate();
    }

    private void updateShader() {
        trackPaint.setShader(new LinearGradient(trackRect.left, 0, trackRect.right, 0,
                new int[]{Color.BLACK, color}, null, Shader.TileMode.CLAMP));
    }
}
