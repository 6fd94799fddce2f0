/*
 * Drives the sign-in, sign-up, password reset, sign-out and fingerprint flows under Robolectric.
 * It taps and types into real activities through Screens, then checks which screen each step leads
 * to and what the app stored in PreferenceStore. cloud() runs before every test and starts and
 * resets CloudStandIn and Broker, so each test adds the accounts and homes it needs. The static
 * loginScreen and signIn helpers are also called by AddDeviceTest. Every wait for the next
 * activity is bounded, so a screen that never appears fails the type assertion instead of hanging.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.sysaLor.halo.network.HttpClient;
import com.sysaLor.halo.setupHome.AboutYourHome;
import com.sysaLor.halo.util.PreferenceStore;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * PASSWORD has an uppercase letter, a lowercase letter, a digit and a special character, so it
     * passes all four password rules that signUpChecksTheFormAndTheCloud checks one by one.
     */
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "Secret#123";

    /**
     * Reads the same preferences the app writes, so assertions can see the stored login state,
     * email, token and home count.
     */
    private PreferenceStore prefs;

    @Before
    public void cloud() {
        CloudStandIn.start();
        Broker.start();
        // Reset runs after start on every test, so accounts and homes added by an earlier test are
        // not relied on.
        CloudStandIn.reset();
        prefs = new PreferenceStore(Screens.app());
    }

    /** The login screen, as a later launch shows it. */
    static Activity loginScreen() {
        // The flag is set before launch so that the launch shows the login screen as a later
        // launch would, rather than a first-run screen.
        new PreferenceStore(Screens.app()).putBoolean("is_first_download", true);
        Screens.launch();
        return Screens.next(Duration.ofSeconds(4));
    }

    /** Signs in through the login screen; returns the screen it leads to. */
    static Activity signIn(String email, String password) {
        Activity login = loginScreen();
        Screens.type(login, R.id.email_address, email);
        Screens.type(login, R.id.password, password);
        Screens.tap(login, R.id.login);
        // Sign-in is a cloud round trip, hence the long wait; the tests show the target depends on
        // the account's homes: NoHomeActivity with none, HomeActivity with one.
        return Screens.next(Duration.ofSeconds(60));
    }

    @Test
    public void logInWithAnExistingAccount() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        assertTrue(signIn(EMAIL, PASSWORD) instanceof NoHomeActivity);
        assertTrue(prefs.getBoolean("is_loggedIn"));
        assertEquals(EMAIL, prefs.getString("email"));
    }

    @Test
    public void logInChecksWhatWasTyped() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity login = loginScreen();
        // With both fields empty the check fails locally on the email first.
        Screens.tap(login, R.id.login);
        assertEquals(login.getString(R.string.email_blank), Screens.dialogMessage());

        // An address without "@" is rejected locally with username_pass_incorrect, before any
        // cloud call.
        Screens.type(login, R.id.email_address, "ann.example.com");
        Screens.type(login, R.id.password, PASSWORD);
        Screens.tap(login, R.id.login);
        assertEquals(login.getString(R.string.username_pass_incorrect), Screens.dialogMessage());

        Screens.type(login, R.id.email_address, EMAIL);
        Screens.type(login, R.id.password, "Wrong#1234");
        Screens.tap(login, R.id.login);
        // The local error's dialog is still the latest one, so the test waits for the cloud's
        // reply to replace it before asserting the new message.
        Screens.await(() -> !Screens.dialogMessage().equals(login.getString(R.string.username_pass_incorrect)));
        assertEquals(login.getString(R.string.error_invalid_login_credential), Screens.dialogMessage());
        // None of the three failed attempts may set the login flag.
        assertFalse(prefs.getBoolean("is_loggedIn"));
    }

    @Test
    public void storedSignInOpensTheScreenForTheNumberOfHomes() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        signIn(EMAIL, PASSWORD);
        // A later launch reuses the stored sign-in and routes by the number of homes: 0 gives
        // NoHomeActivity, 1 gives HomeActivity, 2 gives HomeListScreen.
        Screens.launch();
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof NoHomeActivity);

        CloudStandIn.addHome(EMAIL, "Lake house");
        Screens.launch();
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof HomeActivity);
        // With one home, the launch stores that count under "count".
        assertEquals(1, prefs.getInt("count"));

        CloudStandIn.addHome(EMAIL, "Town flat");
        Screens.launch();
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof HomeListScreen);
    }

    @Test
    public void signUpThenVerifyTheEmail() {
        Activity signUp = signUpScreen();
        Screens.type(signUp, R.id.full_name, "Ann Smith");
        Screens.type(signUp, R.id.email_address, EMAIL);
        Screens.type(signUp, R.id.password, PASSWORD);
        ((CheckBox) signUp.findViewById(R.id.terms_conditions)).setChecked(true);
        // The terms box is ticked first; without it the form stops with
        // accept_terms_and_conditions, as the next test shows.
        Screens.tap(signUp, R.id.create_account);
        Activity verify = Screens.next(Duration.ofSeconds(20));
        assertTrue(verify instanceof VerifyEmailActivity);

        Screens.tap(verify, R.id.resend_tv);
        Screens.dialogMessage();
        // The email is marked verified in the cloud before verify_email is tapped, so the check
        // succeeds and leads on to AboutYourHome with the user logged in.
        CloudStandIn.verify(EMAIL);
        Screens.tap(verify, R.id.verify_email);
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof AboutYourHome);
        assertTrue(prefs.getBoolean("is_loggedIn"));
    }

    @Test
    public void signUpChecksTheFormAndTheCloud() {
        // The account already exists, so a form that passes every local check still fails at the
        // cloud.
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity signUp = signUpScreen();
        Screens.type(signUp, R.id.full_name, "Ann Smith");
        Screens.type(signUp, R.id.email_address, EMAIL);
        // Each pair is a password that breaks exactly one rule, followed by the name of the string
        // resource its dialog must show. For example, "secret#123" has no uppercase letter.
        // Because each breaks only one rule, the order of the app's checks does not matter.
        String[][] passwords = {{"secret#123", "error_password_upppercase"}, {"SECRET#123", "error_password_lowercase"},
                {"Secret#abc", "error_password_number"}, {"Secret1234", "error_password_special_char"}};
        for (String[] password : passwords) {
            Screens.type(signUp, R.id.password, password[0]);
            Screens.tap(signUp, R.id.create_account);
            // The resource is looked up by name at run time, since the table holds names and not R
            // ids.
            assertEquals(signUp.getString(Screens.app().getResources().getIdentifier(password[1], "string",
                    Screens.app().getPackageName())), Screens.dialogMessage());
        }
        // A valid password with the terms box still unticked.
        Screens.type(signUp, R.id.password, PASSWORD);
        Screens.tap(signUp, R.id.create_account);
        assertEquals(signUp.getString(R.string.accept_terms_and_conditions), Screens.dialogMessage());

        ((CheckBox) signUp.findViewById(R.id.terms_conditions)).setChecked(true);
        Screens.tap(signUp, R.id.create_account);
        Screens.await(() -> !Screens.dialogMessage().equals(signUp.getString(R.string.accept_terms_and_conditions)));
        // This text comes from the cloud's reply verbatim, not from a string resource.
        assertEquals("Email address already in use.", Screens.dialogMessage());
        assertFalse(prefs.getBoolean("is_loggedIn"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity login = loginScreen();
        Screens.type(login, R.id.email_address, "bob@example.com");
        // The login field holds an address with no account; ForgetPassword is then sent without
        // retyping, which gives error_enter_registered_email.
        Screens.tap(login, R.id.forget_password);
        Activity forgot = Screens.next(Duration.ofSeconds(1));
        assertTrue(forgot instanceof ForgetPassword);
        Screens.tap(forgot, R.id.send);
        assertEquals(forgot.getString(R.string.error_enter_registered_email), Screens.dialogMessage());

        Screens.type(forgot, R.id.email_address, EMAIL);
        Screens.tap(forgot, R.id.send);
        // The success dialog follows a cloud call, so the test waits for it; its positive button
        // returns to LoginActivity.
        Screens.await(() -> Screens.dialogMessage().equals(forgot.getString(R.string.email_sent_successfully)));
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.next(Duration.ofSeconds(1)) instanceof LoginActivity);
    }

    @Test
    public void logOutFromTheDrawer() {
        // addAccount returns the user id that the profile request at the end of the test uses.
        String userId = CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity home = signIn(EMAIL, PASSWORD);
        // The token is captured before sign-out so the test can show afterwards that the cloud
        // refuses it.
        String jwt = prefs.getString("jwt");
        String channelId = UAirship.shared().getPushManager().getChannelId();
        // Signing in must have associated this push channel with the account in the cloud.
        assertTrue(CloudStandIn.isAssociated(channelId));

        Screens.tap(home, R.id.signout_tv);
        assertEquals(home.getString(R.string.alert_sign_out), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof LoginActivity);
        assertFalse(prefs.getBoolean("is_loggedIn"));
        // Sign-out clears the login flag and empties the stored home list.
        assertEquals("", prefs.getString("home_list_pref"));
        // The channel is dissociated asynchronously, so the test polls for it.
        assertTrue(Screens.await(() -> !CloudStandIn.isAssociated(channelId)));
        Object status = new HttpClient().getWithTimeout("https://id.xively.com:443/api/v1/profile/" + userId,
                Collections.singletonMap("Authorization", "Bearer " + jwt), 10000).get(865);
        // A profile request with the pre-sign-out token must now be refused with 401.
        assertEquals(401, status);
    }

    @Test
    public void logInWithTheFingerprintAndStoredCredentials() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        // Fingerprint login uses these stored credentials, so no typing happens in this test.
        prefs.putString("email", EMAIL);
        prefs.putString("password", PASSWORD);
        DeviceKeyStore.install();
        // Permission, a secure keyguard and one enrolled fingerprint are set up so the login
        // screen can listen for a fingerprint.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf((KeyguardManager) Screens.app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(Screens.app().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setDefaultFingerprints(1);

        loginScreen();
        // The simulated successful scan makes the app sign in with the stored credentials; with no
        // home added, this leads to NoHomeActivity.
        fingerprints.authenticationSucceeds();
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof NoHomeActivity);
    }

    private static Activity signUpScreen() {
        // sign_up on the login screen opens the sign-up form.
        Screens.tap(loginScreen(), R.id.sign_up);
        return Screens.next(Duration.ofSeconds(1));
    }
}
