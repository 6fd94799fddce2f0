/*
 * Cycles a tutorial through three visual alerts, each of which highlights one label and its marker
 * view and shows a red or blue image with a pop-in animation. When the page becomes visible,
 * setUserVisibleHint marks the smoke label and starts a Timer that posts stepTask to the
 * main-thread handler every second. stepTask advances step and calls showStep, which applies that
 * step's views and wraps the counter after step 3. Hiding the page cancels the timer and any
 * queued posts and resets step to 1.
 */
package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.R;

import java.util.Timer;
import java.util.TimerTask;

public class VisualAlertsFragment extends Fragment {
    private View smokeView;
    private View coView;
    private View weatherView;
    private ImageView alertImageView;
    private TextView smokeText;
    private TextView coText;
    private TextView weatherText;
    public Handler handler;
    private Timer timer;
    private boolean stopped = false;
    private Animation popAnimation;
    /**
     * Last step shown. stepTask increments it before calling showStep, and showStep sets it to 0
     * after step 3 so the next increment gives 1.
     */
    private int step = 1;

    // Starts cycling through the alert colours when shown and resets when hidden.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The views are null before onCreateView, so an early hint does nothing.
        if (alertImageView!=null) {
            if (isVisibleToUser) {
                timer = new Timer();
                // Marks step 1 straight away, because the first timed run shows step 2.
                smokeText.setSelected(true);
                smokeView.setVisibility(View.VISIBLE);
                final TimerTask timerTask= new TimerTask() {
                    @Override
                    public void run() {
                        // The 1200 ms delay and the 1000 ms period give runs at about 1.2, 2.2 and
                        // 3.2 s, which show steps 2, 3 and 1 and then repeat.
                        handler.postDelayed(stepTask,1200);
                    }
                };
                timer.scheduleAtFixedRate(timerTask,0,1000);
            }else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (handler!=null) {
                    handler.removeCallbacks(stepTask);
                }
                // The next showing starts again from the smoke step.
                step=1;
                alertImageView.clearAnimation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.frag_tutorial_visual_alerts, container, false);
        alertImageView = (ImageView) rootView.findViewById(R.id.imageView);
        smokeText = (TextView) rootView.findViewById(R.id.tvSmoke);
        weatherText = (TextView) rootView.findViewById(R.id.tvWeather);
        coText = (TextView) rootView.findViewById(R.id.tvCo);
        smokeView = rootView.findViewById(R.id.viewSmoke);
        weatherView = rootView.findViewById(R.id.viewWeather);
        coView = rootView.findViewById(R.id.viewCo);
        handler = new Handler();
        return rootView;


    }

    public static VisualAlertsFragment newInstance(String text) {

        VisualAlertsFragment f = new VisualAlertsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * The parameter shadows the field, so the wrap-around below writes this.step. A value outside
     * 1 to 3 changes no view but still replays the pop animation.
     */
    public void showStep(int step) {
        switch (step) {
            case 1:
                smokeText.setSelected(true);
                weatherText.setSelected(false);
                coText.setSelected(false);
                smokeView.setVisibility(View.VISIBLE);
                weatherView.setVisibility(View.INVISIBLE);
                coView.setVisibility(View.INVISIBLE);
                alertImageView.setImageResource(R.drawable.red);
                break;
            case 2:
                smokeText.setSelected(false);
                weatherText.setSelected(true);
                coText.setSelected(false);
                smokeView.setVisibility(View.INVISIBLE);
                weatherView.setVisibility(View.VISIBLE);
                coView.setVisibility(View.INVISIBLE);
                alertImageView.setImageResource(R.drawable.blue);
                break;
            case 3:
                smokeText.setSelected(false);
                weatherText.setSelected(false);
                coText.setSelected(true);
                smokeView.setVisibility(View.INVISIBLE);
                weatherView.setVisibility(View.INVISIBLE);
                coView.setVisibility(View.VISIBLE);
                alertImageView.setImageResource(R.drawable.red);
                // Set to 0 rather than 1 because stepTask increments before calling showStep.
                this.step = 0;
                break;

        }
        // Loaded anew on each call and started on the image, so every step pops in.
        popAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pop_in);
        alertImageView.startAnimation(popAnimation);



    }
    public Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            if(!stopped) {
                step++;
                showStep(step);
            }

        }
    };

    // Stops the step cycle for good.
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Like hide, this cancels the timer; stopped makes any queued posts no-ops.
        handler.removeCallbacks(stepTask);
    }
}
