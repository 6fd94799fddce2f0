/*
 * Draws a ring-shaped seek bar with a fixed range of 0 to 100 and turns drags along the ring into
 * progress. init sets the sizes in dp, and onSizeChanged derives the center and ring radius that
 * both onDraw and onTouchEvent use. The progress is drawn as an arc from the top, with the pointer
 * at its end. A drag starts only on an ACTION_DOWN near the ring, moves through
 * updateProgressFromTouch, and ends on UP or CANCEL. Each change goes through setProgressInternal,
 * which notifies the listener and redraws.
 */
package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A seek bar bent into a ring. Progress runs from 0 to max clockwise from the top; the arc up to
 * the progress is drawn in the progress color and a pointer with a halo marks the position.
 * Dragging the pointer along the ring changes the progress.
 */
public class CircularSeekBar extends View {

    private static final float START_ANGLE = -90f;

    /**
     * Fixed at 100, so progress is a percentage of the full turn and each step is 3.6 degrees.
     */
    private final int max = 100;
    private int progress = 0;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    private float strokeWidth;
    private float pointerRadius;
    private float pointerHaloRadius;
    private float ringRadius;
    private float centerX;
    private float centerY;
    private int pointerAlpha = 135;
    private boolean tracking;

    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Sizes are in dp: at density 2 the stroke is 12px wide, and the pointer and its halo have
        // radii of 18px and 28px.
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 6 * density;
        pointerRadius = 9 * density;
        pointerHaloRadius = 14 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);

        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(Color.WHITE);

        pointerHaloPaint.setStyle(Paint.Style.FILL);
        pointerHaloPaint.setColor(Color.WHITE);
        pointerHaloPaint.setAlpha(pointerAlpha);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square as large as the room allows; a side with no limit (as in a ScrollView) takes
        // the other side's size, and with no limit at all the ring is 200dp across.
        boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int side;
        if (widthFree && heightFree) {
            side = Math.round(200 * getResources().getDisplayMetrics().density);
        } else if (widthFree) {
            side = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightFree) {
            side = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            side = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The ring is inset by the halo radius so the pointer halo stays inside the view. A 300px
        // view at density 2 gets a ring radius of 150 - 28 = 122, and a view smaller than the halo
        // gets radius 0.
        ringRadius = Math.max(0f, Math.min(w, h) / 2f - pointerHaloRadius);
        ringRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, ringRadius, trackPaint);
        // At progress 25 the sweep is 90 degrees, so the arc covers the top-right quarter and the
        // pointer sits at the right edge. At 0 only the pointer is drawn, at the top.
        float sweep = 360f * progress / max;
        canvas.drawArc(ringRect, START_ANGLE, sweep, false, progressPaint);

        // Angles grow clockwise on screen because y grows downward, so START_ANGLE -90 is the top.
        double angle = Math.toRadians(START_ANGLE + sweep);
        float pointerX = centerX + (float) (ringRadius * Math.cos(angle));
        float pointerY = centerY + (float) (ringRadius * Math.sin(angle));
        canvas.drawCircle(pointerX, pointerY, pointerHaloRadius, pointerHaloPaint);
        canvas.drawCircle(pointerX, pointerY, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring (within the pointer halo of it) starts a drag.
                float distance = (float) Math.hypot(dx, dy);
                if (Math.abs(distance - ringRadius) > pointerHaloRadius) {
                    return false;
                }
                tracking = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the gesture while the pointer is
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The first touch moves the pointer straight to the touched angle; dragging is
                // false, so the wrap guard is skipped.
                updateProgressFromTouch(dx, dy, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgressFromTouch(dx, dy, true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (getParent() != null) {
                        // Gives the parent its touch handling back.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    return true;
                }
                return false;
            default:
                // Other actions, such as a second finger, are consumed only during a drag.
                return tracking;
        }
    }

    /**
     * Turns a touch into progress. While dragging, the pointer does not jump across the top of
     * the ring: passing it from max stays at max, and from 0 stays at 0.
     */
    private void updateProgressFromTouch(float dx, float dy, boolean dragging) {
        // atan2 gives 0 at the right and -90 at the top, and subtracting START_ANGLE moves 0 to
        // the top. A touch straight left gives 180 + 90 = 270 degrees, which is progress 75. One
        // just left of the top gives -100 + 90 = -10, raised to 350, which is progress 97.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE;
        if (degrees < 0) {
            degrees += 360;
        }
        int newProgress = (int) Math.round(degrees / 360 * max);
        if (dragging) {
            int quarter = max / 4;
            // With a quarter of 25, a touch reading 5 from progress 80 sets 100 instead of
            // wrapping. From progress 10, a touch reading 90 sets 0.
            if (progress > max - quarter && newProgress < quarter) {
                newProgress = max;
            } else if (progress < quarter && newProgress > max - quarter) {
                newProgress = 0;
            }
        }
        setProgressInternal(Math.min(max, Math.max(0, newProgress)), true);
    }

    private void setProgressInternal(int newProgress, boolean fromUser) {
        // Equal values return early, so the listener hears only real changes and a move within one
        // step does not redraw.
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress, kept within 0..max; the listener hears of a change with fromUser false.
     */
    public void setProgress(int progress) {
        // setProgress(150) becomes 100 and setProgress(-5) becomes 0.
        setProgressInternal(Math.min(max, Math.max(0, progress)), false);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Alpha (0..255) of the halo around the pointer.
     */
    public void setPointerAlpha(int alpha) {
        pointerAlpha = alpha;
        pointerHaloPaint.setAlpha(alpha);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    /**
     * Color of the halo around the pointer; the pointer alpha is kept.
     */
    public void setPointerHaloColor(int color) {
        pointerHaloPaint.setColor(color);
        // Paint.setColor also takes the alpha from the color, so the stored pointer alpha is put
        // back.
        pointerHaloPaint.setAlpha(pointerAlpha);
        invalidate();
    }

    /**
     * A drag calls onStartTrackingTouch first, then onProgressChanged with fromUser true for each
     * touch that changes the value, then onStopTrackingTouch. setProgress sends onProgressChanged
     * with fromUser false.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }
}
