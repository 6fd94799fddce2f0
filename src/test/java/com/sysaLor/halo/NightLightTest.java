package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.customWidgets.CircularSeekBar;
import com.sysaLor.halo.customWidgets.ColorPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.Device;

/** The night light of a Halo: switched from the room screen, set up in NightLightColorPicker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NightLightTest {

    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;

    private Device halo;
    private ActivityController<RoomDetail> roomScreen;
    private boolean roomShown;

    @Before
    public void cloud() {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
    }

    /** Requests still under way end, and the room screen stops pinging, before the next test. */
    @After
    public void settle() {
        Screens.awaitRequestsEnded();
        if (roomShown) {
            pauseRoomScreen();
        }
        if (halo != null) {
            halo.stop();
        }
    }

    @Test
    public void switchTheNightLightThenSetItsColourBrightnessTimerAndMode() throws Exception {
        halo = Device.start("YOUR_XIVELY_ACCOUNT_ID", "halo-night-1");
        Activity detail = openNursery("halo-night-1");
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> image(detail, R.id.online_imageView) == R.drawable.wifi_online_icon));

        Screens.tap(detail, R.id.bulb_switch);
        awaitReport(() -> light().optBoolean("nightlightStatus"));
        assertEquals(R.drawable.bulb_on, image(detail, R.id.bulb_switch));
        Screens.tap(detail, R.id.bulb_switch);
        awaitReport(() -> !light().optBoolean("nightlightStatus"));
        assertEquals(R.drawable.bulb_off, image(detail, R.id.bulb_switch));

        Screens.tap(detail, R.id.night_light_switch_layout);
        Intent pickerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(NightLightColorPicker.class.getName(), pickerIntent.getComponent().getClassName());
        pauseRoomScreen();
        ActivityController<NightLightColorPicker> pickerScreen =
                Robolectric.buildActivity(NightLightColorPicker.class, pickerIntent).setup();
        NightLightColorPicker picker = pickerScreen.get();
        assertEquals(R.drawable.switch_button_off, image(picker, R.id.left_icon));

        Screens.tap(picker, R.id.view_green);
        awaitReport(() -> light().optLong("nightlightColor") == 0x5DFA55);
        assertFalse(light().optBoolean("nightlightStatus"));

        CircularSeekBar ring = (CircularSeekBar) picker.findViewById(R.id.brightness_bar_nightcolor);
        assertTrue(Screens.await(() -> ring.getWidth() > 0));
        dragRingTo(ring, 80);
        awaitReport(() -> light().optInt("nightlightBrightness") == 80 && light().optBoolean("nightlightStatus"));

        Screens.tap(picker, R.id.min15_text);
        awaitReport(() -> light().optInt("nightlightTimer") == 1);
        Screens.tap(picker, R.id.party_text);
        awaitReport(() -> light().optInt("nightlightCustom") == 2);
        assertEquals(0x5DFA55, light().optLong("nightlightColor"));
        assertTrue(light().optBoolean("nightlightStatus"));

        // The screen shows the state the device reported last.
        assertEquals(R.drawable.switch_button, image(picker, R.id.left_icon));
        assertEquals("80%", ((TextView) picker.findViewById(R.id.textView_brightness_value)).getText().toString());
        assertEquals(80, ring.getProgress());
        assertTrue(picker.findViewById(R.id.min15_text).isSelected());
        assertFalse(picker.findViewById(R.id.min30_text).isSelected());
        assertTrue(picker.findViewById(R.id.party_text).isSelected());
        assertFalse(picker.findViewById(R.id.custom_text).isSelected());

        // A drag that starts in the middle of the wheel leaves the page free to scroll.
        View wheel = colorWheel(picker);
        drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, wheel.getWidth() / 2f + 10, wheel.getHeight() / 2f);
        ScrollView page = (ScrollView) picker.findViewById(R.id.scrollView);
        drag(page, page.getWidth() / 2f, page.getHeight() - 10, page.getWidth() / 2f, 10);
        assertTrue(page.getScrollY() > 0);

        // Back on the room screen, the bulb shows the light the device reported on.
        Screens.tap(picker, R.id.right_title);
        assertTrue(picker.isFinishing());
        pickerScreen.pause().stop().destroy();
        roomScreen.resume();
        roomShown = true;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bulb_on, image(detail, R.id.bulb_switch));
    }

    @Test
    public void draggingOnlyTheBrightnessKeepsTheColourThePickerStartsWith() throws Exception {
        halo = Device.start("YOUR_XIVELY_ACCOUNT_ID", "halo-night-3");
        Activity detail = openNursery("halo-night-3");
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> image(detail, R.id.online_imageView) == R.drawable.wifi_online_icon));
        Screens.tap(detail, R.id.night_light_switch_layout);
        Intent pickerIntent = shadowOf(detail).getNextStartedActivity();
        pauseRoomScreen();
        NightLightColorPicker picker = Robolectric.buildActivity(NightLightColorPicker.class, pickerIntent).setup().get();

        CircularSeekBar ring = (CircularSeekBar) picker.findViewById(R.id.brightness_bar_nightcolor);
        assertTrue(Screens.await(() -> ring.getWidth() > 0));
        dragRingTo(ring, 40);
        awaitReport(() -> light().optInt("nightlightBrightness") == 40 && light().optBoolean("nightlightStatus"));
        assertNotEquals(0, light().optLong("nightlightColor"));
    }

    @Test
    public void anOfflineHaloKeepsItsNightLightAsItIs() {
        Activity detail = openNursery("halo-night-2");
        Screens.tap(detail, R.id.bulb_switch);
        assertEquals(detail.getString(R.string.halo_offline_msg), Screens.dialogMessage());
        assertEquals(R.drawable.bulb_off, image(detail, R.id.bulb_switch));
        Screens.answerDialog(DialogInterface.BUTTON_NEGATIVE);

        Screens.tap(detail, R.id.night_light_switch_layout);
        assertEquals(detail.getString(R.string.halo_offline_msg), Screens.dialogMessage());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** Signs in to a home whose Nursery holds the Halo, and opens the Nursery from the home screen. */
    private Activity openNursery(String deviceId) {
        roomScreen = DeviceActionTest.nurseryScreen(deviceId);
        roomShown = true;
        return roomScreen.get();
    }

    /** The room screen goes to the background (its pings stop). */
    private void pauseRoomScreen() {
        roomScreen.pause();
        roomShown = false;
    }

    /**
     * Waits until the device's state meets the condition and the app has passed on the device's
     * report of that state to the screens (as the nightLightChannel broadcast), then lets them take
     * it in.
     */
    private void awaitReport(BooleanSupplier condition) {
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10), () -> condition.getAsBoolean()
                && ("{\"light\":" + light() + "}").equals(lastNightLightReport())));
        // A broadcast is recorded just before it is posted to the main thread, where a screen being
        // redrawn holds it until the next frame: frames are drawn as the app's clock moves.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** What the app last passed on from the device's nightLightChannel. */
    private String lastNightLightReport() {
        String report = null;
        List<Intent> sent = shadowOf(Screens.app()).getBroadcastIntents();
        synchronized (sent) {
            for (Intent intent : sent) {
                if ("intent_action_nightlight_data_received".equals(intent.getAction())) {
                    report = intent.getStringExtra("sensorData");
                }
            }
        }
        return report;
    }

    /** The device's night-light state. */
    private JSONObject light() {
        return halo.state().optJSONObject("light");
    }

    /** Drags the brightness ring's pointer to a level, as a finger on the ring would. */
    private static void dragRingTo(CircularSeekBar ring, int level) {
        double angle = Math.toRadians(-90 + 360.0 * level / 100);
        float radius = ring.getWidth() / 2f - 14 * ring.getResources().getDisplayMetrics().density;
        float x = ring.getWidth() / 2f + (float) (radius * Math.cos(angle));
        float y = ring.getHeight() / 2f + (float) (radius * Math.sin(angle));
        drag(ring, x, y, x, y);
    }

    /** The colour wheel of the night-light screen. */
    private static View colorWheel(Activity picker) {
        ViewGroup holder = (ViewGroup) picker.findViewById(R.id.colorView);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof ColorPicker) {
                return holder.getChildAt(i);
            }
        }
        throw new AssertionError("no colour wheel");
    }

    /** A finger put down at one point of a view, moved to another and lifted there. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        float[][] points = {{fromX, fromY}, {toX, toY}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resource an image view shows. */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
