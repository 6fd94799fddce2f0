/*
 * Robolectric tests of push handling. Starting the application registers a push channel whose
 * update broadcast reaches IntentReceiver. A push received while the app is in front keeps the
 * MQTT connection, while opening a push notification drops it and starts SplashScreen; with no
 * running task, a push starts nothing. Pushes are simulated by broadcasting intents built by push
 * to the app's own package, and the main looper is run so the receivers act.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;

import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.pushnotifications.CustomApplication;
import com.sysaLor.halo.pushnotifications.IntentReceiver;
import com.sysaLor.halo.util.PreferenceStore;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private PreferenceStore prefs;

    /**
     * Starts the cloud and broker, then resets the cloud so only this test's account, home and
     * device exist.
     */
    @Before
    public void cloud() {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
        prefs = new PreferenceStore(Screens.app());
    }

    @Test
    public void startRegistersTheChannelAndAnOpenedPushDropsMqtt() {
        // Nothing stored reads as 0: the first start turned alerts off; a later start with 1 turns them on.
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        // With 1 stored, running onCreate again turns user notifications on, the counterpart of
        // the 0 read on the first start.
        prefs.putInt("appNotification", 1);
        ((CustomApplication) Screens.app()).onCreate();
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        Intent registration = null;
        // Keeps the last channel-updated broadcast, the one from the start just made; if none was
        // sent, registration stays null and the next assertion throws.
        for (Intent sent : shadowOf(Screens.app()).getBroadcastIntents()) {
            registration = BaseIntentReceiver.ACTION_CHANNEL_UPDATED.equals(sent.getAction()) ? sent : registration;
        }
        assertEquals(UAirship.shared().getPushManager().getChannelId(),
                registration.getStringExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID));
        // The first receiver registered for that broadcast has to be the app's IntentReceiver.
        assertTrue(shadowOf(Screens.app()).getReceiversForIntent(registration).get(0) instanceof IntentReceiver);

        CloudStandIn.addAccount(AccountTest.EMAIL, AccountTest.PASSWORD, "Ann Smith");
        String home = CloudStandIn.addHome(AccountTest.EMAIL, "Lake house");
        CloudStandIn.addDevice(CloudStandIn.addRoom(home, "Nursery"), "halo-push");
        Activity screen = AccountTest.signIn(AccountTest.EMAIL, AccountTest.PASSWORD);
        assertTrue(screen instanceof HomeActivity);
        // MQTT has to be connected first so the later checks can show whether a push drops it.
        assertTrue(Screens.await(MQTTManager.getInstance()::isConnected));

        // The app is in front on the home screen, as the phone's task list says.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        // This task list makes the home screen the top activity, so the app looks to be in front.
        front.topActivity = screen.getComponentName();
        shadowOf(Screens.app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
        Screens.app().sendBroadcast(push(BaseIntentReceiver.ACTION_PUSH_RECEIVED));
        // One second of looper time lets the receiver do its work; the connection still up shows a
        // received push alone does not drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MQTTManager.getInstance().isConnected());

        Screens.app().sendBroadcast(push(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED));
        assertTrue(Screens.await(() -> !MQTTManager.getInstance().isConnected()));
        Intent opened = null;
        // Drains the queue of started activities and keeps the last, the screen the opened
        // notification led to.
        for (Intent started; (started = shadowOf(Screens.app()).getNextStartedActivity()) != null; ) {
            opened = started;
        }
        assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aPushWithTheAppClosedStartsNothing() {
        // No task list has been set in this test, so the app reads as closed.
        assertTrue(Screens.app().getSystemService(ActivityManager.class).getRunningTasks(1).isEmpty());
        Screens.app().sendBroadcast(push(BaseIntentReceiver.ACTION_PUSH_RECEIVED));
        // Running the looper delivers the broadcast; no started activity afterwards shows the
        // receiver launched nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    /** A push with an alert, as the push service hands it to the app's package. */
    private static Intent push(String action) {
        // setPackage keeps the broadcast to the app's own receivers, and EXTRA_ALERT carries the
        // alert text the receivers read.
        return new Intent(action).setPackage(Screens.app().getPackageName())
                .putExtra(PushMessage.EXTRA_ALERT, "Smoke in the Nursery");
    }
}
