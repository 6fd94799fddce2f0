/*
 * Robolectric tests of the app's first screens: the launcher from the manifest opens a splash
 * screen, which leads to the tutorial on a first launch and to login once a stored first-download
 * flag is set, and the tutorial's pager changes its skip button text by the last page.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.sysaLor.halo.halotutorials.TutorialActivity;
import com.sysaLor.halo.pushnotifications.CustomApplication;
import com.sysaLor.halo.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTheTutorialThenLogin() {
        assertTrue(Screens.app() instanceof CustomApplication);
        Activity splash = Screens.launch();
        assertTrue(splash instanceof SplashScreen);

        // The splash screen starts the tutorial within 4 seconds of app time and finishes itself.
        Activity tutorial = Screens.next(Duration.ofSeconds(4));
        assertTrue(tutorial instanceof TutorialActivity);
        assertTrue(splash.isFinishing());

        tutorial.findViewById(R.id.tutorial_skip_done).performClick();
        assertTrue(Screens.next(Duration.ofSeconds(1)) instanceof LoginActivity);
    }

    @Test
    public void laterLaunchShowsLogin() {
        // Setting the flag before launch makes the splash screen skip the tutorial.
        new PreferenceStore(Screens.app()).putBoolean("is_first_download", true);
        Screens.launch();
        assertTrue(Screens.next(Duration.ofSeconds(4)) instanceof LoginActivity);
    }

    @Test
    public void tutorialPagesTurnUntilDone() {
        Activity tutorial = Screens.start(new android.content.Intent(Screens.app(), TutorialActivity.class));
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        TextView button = tutorial.findViewById(R.id.tutorial_skip_done);
        assertEquals(6, pager.getAdapter().getCount());
        String skip = button.getText().toString();
        // Pages 1 to 5 of the six are selected in turn, with the looper run after each so
        // page-change callbacks happen.
        for (int page = 1; page < 6; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On the last page the button text differs from the text shown on the first page.
        assertTrue(!skip.equals(button.getText().toString()));
    }
}
