/*
 * Animates a brightness slider in a tutorial and fades a gradient image to match it. While the
 * page is visible, a Timer posts brightnessTask to the main-thread handler every second. Each run
 * starts a one-second ValueAnimator that sweeps the seek bar from 25 up to 75 or from 75 down to
 * 25, alternating by means of the increasing flag. Every progress change calls applyBrightness,
 * which sets the image's alpha to progress/100. Hiding the page cancels the timer and any queued
 * posts, and onDestroy does the same and also sets stopped.
 */
package com.sysaLor.halo.halotutorials;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class NightLightFragment extends Fragment {

    /**
     * Stored as a float so that progress / 100 gives a fraction rather than integer division: 75
     * becomes 0.75, not 0.
     */
    private float progress;
    private ImageView gradientImageView;
    private SeekBar brightnessSeekBar;
    /**
     * Last animated value, written by both sweep listeners.
     */
    int brightness;
    Handler handler;
    /**
     * Direction of the next sweep, flipped at the start of each run.
     */
    private boolean increasing = true;
    private boolean stopped = false;
    Timer timer;

    Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                if (increasing) {
                    increasing = false;
                    brightness = 25;
                    ValueAnimator animation = ValueAnimator.ofInt(brightness, 75);
                    animation.setDuration(1000);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            brightness = (int) valueAnimator.getAnimatedValue();
                            brightnessSeekBar.setProgress(brightness);
                        }
                    });
                    animation.start();
                } else {
                    increasing = true;
                    // Uses the same 25 to 75 range, mirrored below as 100 minus the value, so the
                    // bar moves from 75 down to 25.
                    ValueAnimator animation1 = ValueAnimator.ofInt(25, 75);
                    animation1.setDuration(1000);
                    animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            brightness = (int) valueAnimator.getAnimatedValue();
                            brightness = 100 - brightness;
                            brightnessSeekBar.setProgress(brightness);
                        }
                    });
                    animation1.start();
                }
            }
        }
    };

    public static NightLightFragment newInstance(String text) {

        NightLightFragment f = new NightLightFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    // Starts the brightness demo when shown and stops it when hidden.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The seek bar is null until onCreateView, so an early hint starts nothing.
        if (brightnessSeekBar != null) {
            if (isVisibleToUser) {
                timer = new Timer();
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread hands off to the main thread, and the 1200 ms delay
                        // makes the first sweep start 1.2 s after showing.
                        handler.postDelayed(brightnessTask, 1200);
                    }
                };
                // With a 1000 ms period and 1000 ms sweeps, a new sweep starts as each one ends,
                // at about 1.2, 2.2 and 3.2 s, alternating up and down.
                timer.scheduleAtFixedRate(timerTask, 0, 1000);
            } else {
                if (timer!=null) {
                    timer.cancel();
                    timer = null;
                }
                if(handler!=null && brightnessTask!=null){
                    handler.removeCallbacks(brightnessTask);
                }
                brightnessSeekBar.clearAnimation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.frag_tutorial_night_light, container, false);
        gradientImageView = (ImageView) rootView.findViewById(R.id.gradient_imageview);
        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.brightness_seekbar);
        // Both user drags and the animated setProgress calls go through this listener, so the
        // image follows either one.
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        handler = new Handler();
        return rootView;
    }

    private void applyBrightness() {
        progress = brightnessSeekBar.getProgress();
        AppLog.warnFor(this, progress + " ");
        // From and to are equal, so this only pins the alpha, and setFillAfter keeps that alpha on
        // the image after the zero-length animation ends.
        AlphaAnimation animation = new AlphaAnimation(progress / 100, progress / 100);
        animation.setDuration(0);
        animation.setFillAfter(true);
        gradientImageView.startAnimation(animation);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
            applyBrightness();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Stops the brightness demo for good.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A post the timer made before it was cancelled still runs, but it returns at once.
        stopped = true;
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        if(handler!=null && brightnessTask!=null){
            handler.removeCallbacks(brightnessTask);
        }
        brightnessSeekBar.clearAnimation();
    }
}
