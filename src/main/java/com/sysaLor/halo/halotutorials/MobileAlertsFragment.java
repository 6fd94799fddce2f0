/*
 * Plays a tutorial of phone alerts in which a card shows a two-line message, then gets the next
 * message with a beep and a circular reveal. When the page becomes visible, setUserVisibleHint
 * starts a Timer whose task posts alertRunnable to the main-thread handler. Each run plays the
 * tone, sets the text for the current stage and calls revealNextAlert, which advances stage and
 * stops the cycle once it reaches 3. onDestroy sets stopped and frees the player, the timer and
 * any pending posts.
 */
package com.sysaLor.halo.halotutorials;

import android.animation.Animator;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysaLor.halo.R;

import java.util.Timer;
import java.util.TimerTask;

public class MobileAlertsFragment extends Fragment {
    /**
     * Selects the text for the next alertRunnable run: 0 uses halo_mob_smoke, 1 uses halo_mob_co
     * and 2 uses halo_mob_weather. It is reset to 1 each time the page becomes visible.
     */
    private int stage = 1;
    /**
     * Created on each showing and cancelled on hide, at stage 3 and in onDestroy; it is null while
     * no cycle runs.
     */
    private Timer timer;
    private boolean stopped = false;
    /**
     * Holds at most one player, because each alert run releases the previous one before creating
     * the next.
     */
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private LinearLayout notificationLayout;
    /**
     * Pixel sizes are read once in onCreateView and reused for the two lines of every alert.
     */
    private int firstLineSize;
    private int secondLineSize;
    /**
     * Latest reveal animators, one for each platform branch of revealNextAlert.
     */
    private Animator revealAnimator;
    private io.codetail.animation.SupportAnimator codetailRevealAnimator;
    private TextView messageText;

    /**
     * Stores the given text under "msg" in the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static MobileAlertsFragment newInstance(String text) {

        MobileAlertsFragment f = new MobileAlertsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    // Starts cycling through the alerts when shown and stops when hidden.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, so nothing is started or stopped until
        // notificationLayout is set.
        if (notificationLayout != null) {
            if (isVisibleToUser) {
                // Restarting at stage 1 makes each showing play halo_mob_co and then
                // halo_mob_weather after the smoke message set in onCreateView.
                stage = 1;
                timer = new Timer();
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer runs on its own thread, so the work is handed to the
                        // main-thread handler. The 3000 ms delay makes the first alert land 3 s
                        // after showing.
                        handler.postDelayed(alertRunnable, 3000);
                    }
                };
                // The timer fires at 0, 2000 and 4000 ms, posting runs for 3000, 5000 and 7000 ms.
                // The runs at 3000 and 5000 show stages 1 and 2, and the second pushes stage to 3,
                // which cancels the timer and removes the post still queued for 7000.
                timer.scheduleAtFixedRate(timerTask,0,2000);
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (handler!=null) {
                    // Removes every queued post of alertRunnable, so no alert fires after the page
                    // is hidden.
                    handler.removeCallbacks(alertRunnable);
                }
                notificationLayout.clearAnimation();
            }
        }
    }

    public void revealNextAlert() {
        // Called after the current stage's text is set, so the increment prepares the following
        // run.
        stage++;
        // The stop comes before the reveal below, so the last alert is still revealed while later
        // posts are dropped.
        if (stage >= 3) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (handler!=null) {
                handler.removeCallbacks(alertRunnable);
            }
            notificationLayout.clearAnimation();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (notificationLayout.getWidth()) / 2;
            int cy = (notificationLayout.getHeight()) / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);

            // create the animator for this view (the start radius is zero)
            revealAnimator =
                    ViewAnimationUtils.createCircularReveal(notificationLayout, cx, cy, 0, finalRadius);
            revealAnimator.setDuration(1000);
            // Made visible before start so the growing circle is drawn from the first frame.
            notificationLayout.setVisibility(View.VISIBLE);
            // make the view visible and start the animation
            revealAnimator.start();
        } else {
            // get the center for the clipping circle
            int cx = (notificationLayout.getLeft() + notificationLayout.getRight()) / 2;
            int cy = (notificationLayout.getTop() + notificationLayout.getBottom()) / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(
                    Math.max(cx, notificationLayout.getWidth() - cx),
                    Math.max(cy, notificationLayout.getHeight() - cy));

            // create and start the animator for this view
            // (the start radius is zero)

            codetailRevealAnimator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(notificationLayout, cx, cy, 0, finalRadius);
            codetailRevealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            codetailRevealAnimator.setDuration(1000);
            notificationLayout.setVisibility(View.VISIBLE);
            codetailRevealAnimator.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.frag_tutorial_mobile_alerts, container, false);

        notificationLayout = (LinearLayout) rootView.findViewById(R.id.rl_notification);

        handler = new Handler();
        // getDimensionPixelSize returns pixels, which matches the int constructor of
        // AbsoluteSizeSpan, since that constructor takes pixels.
        firstLineSize = getResources().getDimensionPixelSize(R.dimen.textsize_7);
        secondLineSize = getResources().getDimensionPixelSize(R.dimen.textsize_6);
        // Show the first alert: title line and a smaller, dimmed second line
        String text = getResources().getString(R.string.halo_mob_smoke);
        // The string needs at least one newline, because without a second line tokens[1] throws
        // ArrayIndexOutOfBoundsException. Lines after the second are dropped.
        String[] tokens = text.split("\\n");
        SpannableString firstString = new SpannableString(tokens[0]);
        firstString.setSpan(new AbsoluteSizeSpan(firstLineSize), 0, tokens[0].length(), 0);
        SpannableString secondString = new SpannableString(tokens[1]);
        secondString.setSpan(new AbsoluteSizeSpan(secondLineSize), 0, tokens[1].length(), 0);
        // Only the second line gets this colour and the smaller size, while the first keeps the
        // TextView's own colour.
        int col = ContextCompat.getColor(getActivity(), R.color.black_70);
        secondString.setSpan(new ForegroundColorSpan(col),0, tokens[1].length(),0);
        // Rejoins the two styled lines with the newline that split removed.
        CharSequence finalText = TextUtils.concat(firstString, "\n", secondString);
        messageText = (TextView) rootView.findViewById(R.id.halo_text);
        messageText.setText(finalText);
        return rootView;
    }

    /**
     * Posted by the Timer task and run on the main thread. The three cases differ only in which
     * string resource they format.
     */
    Runnable alertRunnable = new Runnable() {
        @Override
        public void run() {
            // stopped is set in onDestroy() and stays true, so posts already queued become no-ops after
            // teardown.
            if (!stopped) {
                // Releasing before creating a new player keeps repeated runs from piling up
                // players.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                switch (stage) {
                    case 0:
                        // A failure while creating or starting the tone is only printed, so the
                        // text update below still runs.
                        try {
                            // create the MediaPlayer
                            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alert_tone);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Formatted the same way as in onCreateView: the first line at
                        // firstLineSize, the second smaller and coloured black_70.
                        String text = getResources().getString(R.string.halo_mob_smoke);
                        String[] tokens = text.split("\\n");
                        SpannableString firstString = new SpannableString(tokens[0]);
                        firstString.setSpan(new AbsoluteSizeSpan(firstLineSize), 0, tokens[0].length(), 0);
                        SpannableString secondString = new SpannableString(tokens[1]);
                        secondString.setSpan(new AbsoluteSizeSpan(secondLineSize), 0, tokens[1].length(), 0);
                        int col = ContextCompat.getColor(getActivity(), R.color.black_70);
                        secondString.setSpan(new ForegroundColorSpan(col),0, tokens[1].length(),0);
                        CharSequence finalText = TextUtils.concat(firstString, "\n", secondString);
                        messageText.setText(finalText);

                        break;
                    case 1:
                        try {
                            // create the MediaPlayer
                            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alert_tone);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String text1 = getResources().getString(R.string.halo_mob_co);
                        String[] tokens1 = text1.split("\\n");
                        SpannableString firstString1 = new SpannableString(tokens1[0]);
                        firstString1.setSpan(new AbsoluteSizeSpan(firstLineSize), 0, tokens1[0].length(), 0);
                        SpannableString secondString1 = new SpannableString(tokens1[1]);
                        secondString1.setSpan(new AbsoluteSizeSpan(secondLineSize), 0, tokens1[1].length(), 0);
                        int col1 = ContextCompat.getColor(getActivity(), R.color.black_70);
                        secondString1.setSpan(new ForegroundColorSpan(col1),0, tokens1[1].length(),0);
                        CharSequence finalText1 = TextUtils.concat(firstString1, "\n", secondString1);
                        messageText.setText(finalText1);
                        break;
                    case 2:
                        try {
                            // create the MediaPlayer
                            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alert_tone);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String text2 = getResources().getString(R.string.halo_mob_weather);
                        String[] tokens2 = text2.split("\\n");
                        SpannableString firstString2 = new SpannableString(tokens2[0]);
                        firstString2.setSpan(new AbsoluteSizeSpan(firstLineSize), 0, tokens2[0].length(), 0);
                        SpannableString secondString2 = new SpannableString(tokens2[1]);
                        secondString2.setSpan(new AbsoluteSizeSpan(secondLineSize), 0, tokens2[1].length(), 0);
                        int col2 = ContextCompat.getColor(getActivity(), R.color.black_70);
                        secondString2.setSpan(new ForegroundColorSpan(col2),0, tokens2[1].length(),0);
                        CharSequence finalText2 = TextUtils.concat(firstString2, "\n", secondString2);
                        messageText.setText(finalText2);
                        break;
                }

                // Runs after every case and also when stage matches none, so the counter keeps
                // advancing and the reveal still plays.
                revealNextAlert();
            }
        }
    };

    // Stops the alert cycle for good.
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        // Frees the tone player so it is not held after the fragment is gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        if (handler!=null) {
            handler.removeCallbacks(alertRunnable);
        }
        notificationLayout.clearAnimation();
    }
}
