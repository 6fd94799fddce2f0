/*
 * Draws a hue wheel filled by a sweep gradient with a small outlined pointer, and turns touches on
 * the band between the inner radius and the outer edge into a color. A touch's angle picks a color
 * by blending the same seven stops the gradient uses. That color goes to an attached SaturationBar
 * and ColorSlider when they are set, and is reapplied to the CircularSeekBar through
 * updateHueColor. It is then reported to the ColorPickerListener, and onColorSelected also fires
 * on release. The enclosing ScrollView is held off while dragging and let go on lift. Geometry
 * lives in static fields that the constructor derives from the size argument, so every instance
 * shares the values of the last one built.
 */
package com.sysaLor.halo.customWidgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;

public class ColorPicker extends View {

    /**
     * Hue stops from red through magenta, blue, cyan, green and yellow back to red; the first and
     * last are equal so the wheel closes without a seam.
     */
    private final int[] gradientColors;
    /**
     * The constructor replaces these defaults. All of them are static and so shared across
     * instances, and pointerX/pointerY are offsets from the center, not view coordinates.
     */
    private static int centerX = 250;
    private static int centerY = 250;
    private static int radius = 150;
    private static int strokeWidth = 200;
    private static int pointerRadius = 2;
    private static float pointerX = 0f;
    private static float pointerY = 0f;

    private Paint ringPaint;
    private Paint borderPaint;

    /**
     * Negated hue in radians from the last updateHueColor or setShortcutColor call.
     */
    private float hueAngle;
    int size;
    /**
     * touchInside records whether the press began inside the inner radius; while it is true, moves
     * and the release change no color.
     */
    private boolean touchInside;
    private boolean touchActive;

    private SaturationBar saturationBar = null;
    private BrightnessSlider brightnessBar = null;
    private ColorSlider colorListener = null;

    /**
     * Last color produced by interpolateColor or passed to setColorAndNotify or setShortcutColor.
     */
    private int color = 0xffff0000;
    private ColorPickerListener listener;

    /**
     * hsv[0] gets the touch angle plus 180 degrees, so it spans 0 to 360, and hsv[1] gets the
     * distance over radius clamped to [0, 1].
     */
    private float[] hsv = new float[]{0.0f, 0.0f, 1.0f}; // Hue - Saturation - Value
    /**
     * Scratch array for updateHueColor, where the value component is forced to 1.
     */
    private float[] brightnessHsv = new float[]{1.0f, 1.0f, 1.0f};
    private Context context;
    private CircularSeekBar seekBar;
    ScrollView scrollView;

    /**
     * The context must be an Activity whose layout holds R.id.scrollView, and seekBar must be
     * non-null because updateHueColor, called last, paints it. With size 260 this gives center
     * 200, radius 92, stroke 200 and pointer radius 13.
     */
    public ColorPicker(Context cntx, ColorPickerListener callback, int color, int size, CircularSeekBar seekBar) {
        super(cntx);
        context = cntx;
        this.seekBar = seekBar;
        this.size = size;

        scrollView = (ScrollView) ((Activity) context).findViewById(R.id.scrollView);

        centerX = (int) (size / 1.3);
        centerY = (int) (size / 1.3);
        radius = (int) (size / 2.8);
        strokeWidth = (int) (size / 1.3);
        pointerRadius = size/20;

        AppLog.warn("dimentions", "" + centerX + "" + centerY +" radius : " +radius);

        listener = callback;
        gradientColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        // Centered at the origin because onDraw translates the canvas to the view center before
        // drawing.
        SweepGradient sweepGradient = new SweepGradient(0, 0, gradientColors, null);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xffffffff);
        borderPaint.setStrokeWidth(4);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sweepGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        updateHueColor(color, false);
    }

    // Handle drawing of the view.
    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centered on r. strokeWidth equals centerX, so r is centerX/2 and the band
        // runs from the center out to centerX, filling a whole disc; with centerX 200, r is 100
        // and the stroke covers 0 to 200.
        float r = centerX - ringPaint.getStrokeWidth() * 0.5f;
        canvas.translate(centerX, centerX);
        canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
        canvas.drawCircle(pointerX, pointerY, pointerRadius, borderPaint);
    }

    // Return hue from the given colorPicker value.
    private float hueToRadians(int colorPicker) {
        float[] hsvTemp = new float[3];
        Color.colorToHSV(colorPicker, hsvTemp);
        // The hue is negated before conversion, so hue 120 gives about -2.094 radians.
        return (float) Math.toRadians(-hsvTemp[0]);
    }

    // Return 2D coordinate from the given angle.
    private float[] pointOnRing(float angle) {
        float[] result = new float[2];
        // Polar to Cartesian around the center, matching the canvas translation in onDraw.
        float x = (float) (radius * Math.cos(angle));
        float y = (float) (radius * Math.sin(angle));
        AppLog.infoFor(this, "with center radius: " + x + "" + y);
        result[0] = x;
        result[1] = y;
        return result;
    }

    @Override
    protected void onMeasure(int i, int j) {
        // Ignores the parent's specs and always asks for a square twice the center offset.
        setMeasuredDimension(2 * centerX, 2 * centerY);
    }

    // Linear interpolation for integers.
    private int lerp(int a, int b, float t) {
        // Rounds the scaled difference, so lerp(255, 0, 0.5) is Math.round(-127.5) + 255 = -127 +
        // 255 = 128.
        return Math.round((b - a) * t) + a;
    }

    // Interpolate a color from the given colors based given value.
    private int interpolateColor(int colors[], float value) {
        // Clamps at the ends and, like the blend below, also stores the result in color.
        if (value <= 0.0f) {
            color = colors[0];
            return colors[0];
        } else if (value >= 1.0f) {
            color = colors[colors.length - 1];
            return colors[colors.length - 1];
        }

        // Seven stops give six segments: value 0.25 becomes 1.5, so i is 1 and the fraction 0.5
        // blends 0xFFFF00FF with 0xFF0000FF into 0xFF8000FF. i + 1 stays in range because value is
        // below 1 here.
        value *= colors.length - 1;
        int i = (int) value;
        value -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = lerp(Color.alpha(c0), Color.alpha(c1), value);
        int r = lerp(Color.red(c0), Color.red(c1), value);
        int g = lerp(Color.green(c0), Color.green(c1), value);
        int b = lerp(Color.blue(c0), Color.blue(c1), value);

        color = Color.argb(a, r, g, b);
        return Color.argb(a, r, g, b);
    }

    // Handle touch event to set the selection.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called on every event, so listener must be non-null here, unlike in setColorAndNotify.
        listener.onDragStart();
        pointerX = event.getX() - centerX;
        pointerY = event.getY() - centerY;


        AppLog.debugFor(this, "X indicator : " + pointerX +
                " Y indicator : " + pointerY +
                " event.getX(): " + event.getX() +
                " event.getY(): " + event.getY() +
                " Center x: " + centerX +
                " center y: " + centerY);

        // inCircle marks the inner zone within radius; outOfCircle marks points at or beyond
        // centerX, the disc's outer edge. Only touches between the two pick a hue.
        boolean inCircle = Math.sqrt((event.getX() - centerX) * (event.getX() - centerX)
                + (event.getY() - centerY) * (event.getY() - centerY)) <= radius;
        boolean outOfCircle = Math.sqrt((event.getX() - centerX) * (event.getX() - centerX)
                + (event.getY() - centerY) * (event.getY() - centerY)) >= centerX;

        float dX = event.getX() - centerX;
        float dY = event.getY() - centerY;
        // atan2 on screen coordinates, where y grows downward, so a touch straight below the
        // center gives 90 degrees.
        double angle = Math.toDegrees(Math.atan2(dY, dX));
        double distance = Math.sqrt((dX * dX) + (dY * dY));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchInside = inCircle;
                if (inCircle) {
                    touchActive = true;
                    // A press inside the inner zone only records angle and distance and redraws;
                    // no color is picked or reported.
                    angle += 180.0;
                    hsv[0] = (float) (angle);

                    hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / radius)));
                    invalidate();
                    break;
                }
                // a press outside the inner circle is handled like a move
            case MotionEvent.ACTION_MOVE:
                // While dragging, the ScrollView gets a listener that consumes its touches and is
                // told not to intercept, so finger movement does not scroll the page; ACTION_UP
                // reverses both.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (!touchInside && !inCircle && !outOfCircle) {
                    // Dividing by 2π turns the angle into a fraction of a turn, and negatives are
                    // shifted up by 1. Straight below the center gives 0.25, the 0xFF8000FF blend
                    // above. The value is interpolated again at each use, and every call rewrites
                    // color.
                    float value = (float) Math.atan2(dY, dX) / 6.283185f;
                    if (value < 0) {
                        value += 1.0f;
                    }
                    if (saturationBar != null) {
                        saturationBar.setColor(interpolateColor(gradientColors, value));
                        // hsv[1] is assigned a few lines below, so the bar receives the fraction
                        // stored by the earlier event.
                        saturationBar.setSaturation(hsv[1]);
                    }
                    if (colorListener != null) {
                        colorListener.setColor(interpolateColor(gradientColors, value), false);
                    }
                    updateHueColor(interpolateColor(gradientColors, value), true);
                    angle += 180.0;
                    hsv[0] = (float) (angle);
                    hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / radius)));
                    listener.onColorChanged(interpolateColor(gradientColors, value));
                    invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                scrollView.requestDisallowInterceptTouchEvent(false);
                // A lift in the band also fires onColorSelected, and ColorSlider receives true
                // instead of false.
                if (!touchInside && !inCircle) {
                    if (!outOfCircle) {
                        AppLog.warn("action up ", "action up ");
                        float value = (float) Math.atan2(dY, dX) / 6.283185f;
                        if (value < 0) {
                            value += 1.0f;
                        }
                        if (saturationBar != null) {
                            saturationBar.setColor(interpolateColor(gradientColors, value));
                            saturationBar.setSaturation(hsv[1]);
                        }
                        if (colorListener != null) {
                            colorListener.setColor(interpolateColor(gradientColors, value), true);
                        }
                        updateHueColor(interpolateColor(gradientColors, value), true
                        );
                        angle += 180.0;
                        hsv[0] = (float) (angle);
                        hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / radius)));
                        listener.onColorChanged(interpolateColor(gradientColors, value));
                        listener.onColorSelected(interpolateColor(gradientColors, value));
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The flags choose which callbacks fire. SaturationBar passes all false, so its updates only
     * recolor the seek bar and store the color. The seek bar is recolored even when listener is
     * null.
     */
    public void setColorAndNotify(int color, boolean isSlider, boolean isColor, boolean isSelected) {
        AppLog.info("night light color color picker view ", color + " ");
        updateHueColor(color, true);
        if (listener != null) {
            if (isColor) {
                AppLog.info("color change ", "color change ");
                listener.onColorChanged(color);
            }
            if (isSlider) {
                AppLog.info("color in isSlider", color + " ");
                listener.onSliderReleased();
            }
            if(isSelected){
                listener.onColorSelected(color);
            }
        }
        this.color = color;
        invalidate();
    }

    public void setBrightnessColor(int color){
        if(brightnessBar!=null){
            brightnessBar.setColor(color);
        }
    }

    public boolean hasBrightnessBar(){
        return brightnessBar != null;
    }

    /**
     * Forces the HSV value to 1, so 0xff800000 (hue 0, saturation 1, value about 0.5) becomes
     * 0xffff0000. The seek bar's progress, pointer and halo are then painted with that color.
     */
    public void updateHueColor(int c, boolean updatePointer) {
        hueAngle = hueToRadians(c);

        float[] pointOnRing = pointOnRing(hueAngle);
        AppLog.debugFor(this, "changeBackgroundColor pointerX: " + pointOnRing[0] + " pointerY: " + pointOnRing[1]);
        Color.colorToHSV(c, brightnessHsv);
        brightnessHsv[2] = 1f;
        int cInBrightnessBar = Color.HSVToColor(brightnessHsv);
        AppLog.info("colorInBrightnessBar", cInBrightnessBar+ " ");
        seekBar.setCircleProgressColor(cInBrightnessBar);
        seekBar.setPointerColor(cInBrightnessBar);
        seekBar.setPointerHaloColor(cInBrightnessBar);

    }

    /**
     * Moves the pointer to where hue c sits at radius, stores c and redraws without notifying the
     * listener; green with radius 92 lands at about (-46, -79.7) from the center.
     */
    public void setShortcutColor(int c) {
        hueAngle = hueToRadians(c);

        float[] pointOnRing = pointOnRing(hueAngle);
        AppLog.debugFor(this, "changeShortcutColor pointerX: " + pointOnRing[0] + " pointerY: " + pointOnRing[1]);
        pointerX = pointOnRing[0];
        pointerY = pointOnRing[1];
        color = c;
        invalidate();
    }

    /**
     * onDragStart fires on every touch event, onColorChanged on each hue pick and on request,
     * onColorSelected on a release in the band or on request, and onSliderReleased only through
     * setColorAndNotify.
     */
    public interface ColorPickerListener {
        public void onSliderReleased();
        public void onColorSelected(int color);

        void onDragStart();

        void onColorChanged(int color);
    }
}
