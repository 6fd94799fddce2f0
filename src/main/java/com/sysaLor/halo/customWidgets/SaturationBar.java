/*
 * Draws a track shaded from white to a hue with a round thumb, and maps the thumb's offset along
 * the track to saturation at full brightness. A drag, setSaturation or setColor recomputes color
 * from the thumb and the stored hue in updateColorFromPosition. The result goes to an attached
 * ColorPicker through setColorAndNotify with every flag off. For touches, changes are also
 * reported to the SaturationListener, but only when the color differs from the last one reported.
 * The scaling factors come from onSizeChanged, so setSaturation before the first layout places the
 * thumb at margin.
 */
package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sysaLor.halo.util.AppLog;

public class SaturationBar extends View {
    private int padding;
    private int thumbRadius;
    private int margin;
    /**
     * Current output color; after any update its HSV value is 1, and dragging before the track
     * sets plain white.
     */
    private int color;
    private Paint trackPaint;
    private Paint thumbFill;
    private Paint thumbBorder;
    /**
     * Thumb center along the track axis, in view pixels including margin.
     */
    private int thumbPos;
    /**
     * satFactor turns track pixels into saturation (1/length) and posFactor turns saturation into
     * pixels (length); with length 260, saturation 0.5 sits 130 pixels past margin. If length is
     * 0, satFactor becomes infinity, since float division does not throw.
     */
    private float satFactor;
    private float posFactor;
    private int barWidth;
    /**
     * HSV of the hue the track ends in; only hsv[0] feeds the output color.
     */
    private float[] hsv;
    private RectF trackRect;
    private Shader gradient;
    private int length;
    private boolean horizontal;
    private boolean dragging;

    private ColorPicker colorPicker;
    private SaturationListener listener;
    /**
     * Last color sent to listener, used to skip repeat reports; it starts at 0.
     */
    private int lastColor;

    public SaturationListener getOnSaturationChangedListener() {
        return listener;
    }

    public void setOnSaturationChangedListener(SaturationListener listener) {
        this.listener = listener;
    }

    public SaturationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackRect = new RectF();
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        hsv = new float[3];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the length axis follows the spec. EXACTLY takes its size, AT_MOST the smaller of
        // that size and margin*2 + padding, and UNSPECIFIED takes margin*2 + padding. The breadth
        // is always 2*margin. With margin 20 and an exact width of 300, a horizontal bar gets
        // length 260 and measures 300 by 40.
        int desiredBreadth = margin * 2 + padding;
        int actualSize = !horizontal ? heightMeasureSpec : widthMeasureSpec;
        int measureMode = MeasureSpec.getMode(actualSize);
        int measuredBreadth = MeasureSpec.getSize(actualSize);

        int size = 0;
        if (measureMode == MeasureSpec.EXACTLY) {
            size = measuredBreadth;
        } else if (measureMode == MeasureSpec.AT_MOST) {
            size = Math.min(desiredBreadth, measuredBreadth);
        } else {
            size = desiredBreadth;
        }
        this.length = size - margin * 2;
        if (!horizontal) {
            setMeasuredDimension(margin * 2, this.length + margin * 2);
        } else {
            setMeasuredDimension(this.length + margin * 2, margin * 2);
        }
    }

    @Override
    protected void onSizeChanged(int widthMeasureSpec, int heightMeasureSpec, int oldHeight, int oldWidth) {
        super.onSizeChanged(widthMeasureSpec, heightMeasureSpec, oldHeight, oldWidth);
        // The first two arguments are the new width and height. w and h, the gradient's end point,
        // come from the length left by onMeasure, read before length is recomputed from the new
        // size.
        int w = 1, h = 1;
        if (horizontal) {
            w = this.length + margin;
            h = barWidth;
            this.length = widthMeasureSpec - margin * 2;

            // The track is barWidth thick, centered on the thumb line at margin, and runs from
            // margin to margin + length.
            trackRect.set(margin, margin - barWidth / 2, margin + this.length, margin + barWidth / 2);
        } else {
            w = barWidth;
            h = this.length + margin;
            this.length = heightMeasureSpec - margin * 2;

            trackRect.set(margin - barWidth / 2, margin, margin + barWidth / 2, margin + this.length);
        }
        // In the layout editor a fixed green is shown, and hsv is filled from it so the preview
        // has a hue.
        if (!isInEditMode()) {
            gradient = new LinearGradient(margin, 0, w, h,
                    new int[]{0xffffffff, android.graphics.Color.HSVToColor(0xff, hsv)},
                    null, Shader.TileMode.CLAMP);
        } else {
            gradient = new LinearGradient(margin, 0, w, h,
                    new int[]{0xffffffff, 0xff81ff00},
                    null, Shader.TileMode.CLAMP);
            Color.colorToHSV(0xff81ff00, hsv);
        }

        trackPaint.setShader(gradient);
        satFactor = 1f / this.length;
        posFactor = (this.length) / 1f;

        AppLog.warn("mSatToPosFactor onSizeChanged", posFactor + " ");
        float[] hsvalues = new float[3];
        Color.colorToHSV(color, hsvalues);
        // Puts the thumb at the saturation of the current color; in the editor it sits at the far
        // end.
        if (!isInEditMode()) {
            thumbPos = Math.round((posFactor * hsvalues[1]) + margin);
        } else {
            thumbPos = this.length + margin;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(trackRect, 10, 10, trackPaint);
        int x, y;
        if (horizontal) {
            x = thumbPos;
            y = margin;
        } else {
            x = margin;
            y = thumbPos;
        }
        // The circle of radius margin is the border, and the filled circle of thumbRadius is drawn
        // over it.
        canvas.drawCircle(x, y, margin, thumbBorder);
        canvas.drawCircle(x, y, thumbRadius, thumbFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called on every event, so the parent cannot intercept the gesture.
        getParent()
                .requestDisallowInterceptTouchEvent(true);

        float coord = !horizontal ? event.getY() : event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // A press off the track starts a drag without moving the thumb; the first move
                // then clamps the thumb to an end or follows the finger.
                if (coord < margin || coord > margin + length) {
                    break;
                } else {
                    thumbPos = Math.round(coord);
                    updateColorFromPosition(Math.round(coord));
                    if (colorPicker != null) {
                        // With all flags false, the picker only stores the color and recolors its
                        // seek bar.
                        colorPicker.setColorAndNotify(color, false, false, false);
                    }
                    if (listener != null && lastColor != color) {
                        listener.onSaturationChanged(color);
                        lastColor = this.color;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (coord >= margin && coord <= margin + length) {
                        thumbPos = Math.round(coord);
                        updateColorFromPosition(Math.round(coord));
                        if (colorPicker != null) {
                            colorPicker.setColorAndNotify(color, false, false, false);
                        }
                        invalidate();
                    } else if (coord < margin) {
                        thumbPos = margin;
                        color = 0xffffffff;
                        if (colorPicker != null) {
                            colorPicker.setColorAndNotify(color, false, false, false);
                        }
                        invalidate();
                    } else if (coord > margin + length) {
                        thumbPos = margin + length;
                        updateColorFromPosition(thumbPos);
                        if (colorPicker != null) {
                            colorPicker.setColorAndNotify(color, false, false, false);
                        }
                        invalidate();
                    }
                }

                // Runs for every move, dragging or not, and reports only a changed color.
                if (listener != null) {
                    if (lastColor != color) {
                        listener.onSaturationChanged(color);
                        lastColor = this.color;
                    }
                }
                break;
        }
        return true;
    }

    public void setSaturation(float sat) {
        // Uses posFactor from onSizeChanged; saturation 0.5 with length 260 and margin 20 puts the
        // thumb at 150.
        thumbPos = Math.round(posFactor * sat) + margin;
        updateColorFromPosition(thumbPos);
        if (colorPicker != null) {
            colorPicker.setColorAndNotify(color, false, false, false);
            AppLog.warn("saturation ", sat + " " + "saturation ");
        }
        invalidate();
    }

    private void updateColorFromPosition(int mThumbPos) {
        // Clamps the offset to [0, length], so saturation stays in [0, 1], and keeps the hue from
        // hsv[0] with value 1; offset 130 of 260 gives a half-saturated version of the hue.
        int coord = mThumbPos - margin;
        AppLog.warn("coord", ("coord : " + coord));
        if (coord < 0) {
            coord = 0;
        } else if (coord > this.length) {
            coord = this.length;
        }
        color = android.graphics.Color.HSVToColor(
                new float[]{
                        hsv[0], coord * satFactor, 1f
                });
        AppLog.warn("mcolor value ", (" : " + this.color));
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        // Both orientations rebuild the white-to-color gradient and store the new hue. The thumb
        // keeps its place, so the output takes the new hue at the old saturation.
        if (horizontal) {
            int mw = this.length + margin;
            int mh = barWidth;
            android.graphics.Color.colorToHSV(color, hsv);
            gradient = new LinearGradient(margin, 0, mw, mh,
                    new int[]{0xffffffff, color},
                    null, Shader.TileMode.CLAMP);
        } else {
            int mw = barWidth;
            int mh = this.length + margin;
            android.graphics.Color.colorToHSV(color, hsv);
            gradient = new LinearGradient(margin, 0, mw, mh,
                    new int[]{0xffffffff, color},
                    null, Shader.TileMode.CLAMP);
        }
        trackPaint.setShader(gradient);
        updateColorFromPosition(thumbPos);
        if (colorPicker != null) {
            colorPicker.setColorAndNotify(this.color, false, false, false);
        }
        invalidate();
    }

    public void setColorPicker(ColorPicker picker) {
        colorPicker = picker;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the track hue's HSV and the current saturation. Restore replays them with setColor
        // first, so the hue is in place before setSaturation moves the thumb and recomputes the
        // color.
        Parcelable parent = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("parent", parent);

        bundle.putFloatArray("color", hsv);
        float[] values = new float[3];
        Color.colorToHSV(color, values);
        bundle.putFloat("saturation", values[1]);
        return (Parcelable) bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
        Bundle bundle = (Bundle) state;
        Parcelable parent = bundle.getParcelable("parent");
        super.onRestoreInstanceState((Parcelable) parent);

        setColor(Color.HSVToColor(bundle.getFloatArray("color")));
        setSaturation(bundle.getFloat("saturation"));
    }

    /**
     * Receives each distinct color produced by a touch; setColor and setSaturation do not call it.
     */
    public interface SaturationListener {
        void onSaturationChanged(int color);
    }
}
