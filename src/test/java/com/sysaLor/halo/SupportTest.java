/*
 * Robolectric tests of the support screen reached from the drawer: each link row must fire a view
 * intent with its address, the contact row shows a bottom sheet fragment, and the intro row opens
 * the tutorial, which returns without starting another screen. A second test makes the store link
 * fall back to the web store page when no app can open the market address.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.sysaLor.halo.halotutorials.TutorialActivity;
import com.sysaLor.halo.util.DialogFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Before
    public void cloud() {
        CloudStandIn.start();
        // The device Broker is started here too, next to CloudStandIn, before the data is reset.
        Broker.start();
        CloudStandIn.reset();
    }

    @Test
    public void linksContactSheetAndIntroFromTheDrawer() {
        CloudStandIn.addAccount(AccountTest.EMAIL, AccountTest.PASSWORD, "Ann Smith");
        Activity home = AccountTest.signIn(AccountTest.EMAIL, AccountTest.PASSWORD);
        Screens.tap(home, R.id.left_icon);
        Screens.tap(home, R.id.support_tv);
        Activity support = Screens.next(Duration.ofSeconds(2));
        assertTrue(support instanceof Support);

        // Each entry pairs a row's view id with the address its tap must put into a view intent.
        Object[][] links = {
                {R.id.help_layout, "http://support.vendor.example"},
                {R.id.legal_layout, "https://vendor.example/pages/legal"},
                {R.id.facebook_layout, "https://www.facebook.com/examplevendor"},
                {R.id.twitter_layout, "https://twitter.com/examplevendor"},
                {R.id.website_layout, "http://www.vendor.example"},
                {R.id.rate_us, "market://details?id=com.sysaLor.halo"}};
        for (Object[] link : links) {
            Screens.tap(support, (Integer) link[0]);
            // getNextStartedActivity takes the recorded intent off the queue, so each round sees
            // only the intent of its own tap.
            Intent view = shadowOf(support).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }

        Screens.tap(support, R.id.contact_layout);
        FragmentManager fragments = ((AppCompatActivity) support).getSupportFragmentManager();
        // The sheet is added in a pending transaction, so it is run now before the fragment list
        // is read; the sheet is expected as the first fragment.
        fragments.executePendingTransactions();
        Fragment sheet = fragments.getFragments().get(0);
        assertTrue(sheet instanceof DialogFactory.ContactSupportSheet);
        assertTrue(((DialogFactory.ContactSupportSheet) sheet).getDialog().isShowing());

        Screens.tap(support, R.id.intro_tv);
        Intent intro = shadowOf(support).getNextStartedActivity();
        // The intro intent is marked as coming from support; skipping then finishes the tutorial
        // without starting login or any other screen.
        assertEquals("support", intro.getStringExtra("class"));
        Activity tutorial = Screens.start(intro);
        assertTrue(tutorial instanceof TutorialActivity);
        Screens.tap(tutorial, R.id.tutorial_skip_done);
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void rateUsWithoutAStoreAppOpensTheWebStore() {
        String web = "http://play.google.com/store/apps/details?id=com.sysaLor.halo";
        // With activity checks on, starting an intent that no activity resolves fails; only the
        // web address is registered, so the market address cannot open and the screen must use the
        // web address instead.
        shadowOf(Screens.app()).checkActivities(true);
        shadowOf(Screens.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        Activity support = Screens.start(new Intent(Screens.app(), Support.class));
        Screens.tap(support, R.id.rate_us);
        assertEquals(web, shadowOf(support).getNextStartedActivity().getDataString());
    }
}
