package com.sysaLor.halo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

/**
 * Starts the app as a user would (README: "Start the app"): the launcher from the manifest, then
 * every screen it leads to by itself, printing each screen and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        CloudStandIn.start();
        Broker.start();
        // -Dcloud.account=email:password: an account that already exists in the cloud
        String account = System.getProperty("cloud.account");
        if (account != null) {
            String email = account.substring(0, account.indexOf(':'));
            CloudStandIn.addAccount(email, account.substring(account.indexOf(':') + 1), email.split("@")[0]);
        }
        Activity screen = Screens.launch();
        while (screen != null) {
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : Screens.texts(screen)) {
                System.out.println("  " + text);
            }
            // Ends when no screen follows within the wait, 10 seconds unless -Dwait gives seconds.
            screen = Screens.next(Duration.ofSeconds(Long.getLong("wait", 10)));
        }
    }
}
