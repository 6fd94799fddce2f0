/*
 * Screen for a signed-up user whose e-mail is not yet verified. It shows the stored address and
 * offers three actions: checking verification, resending the e-mail, or returning to sign-in.
 * Every server reply arrives in onResult, routed by the request's tag. A 401 renews the jwt under
 * a tag that names the request to repeat. On resend, a 400 with "no user found" registers the end
 * user instead. A successful details reply stores the account fields, and navigateIfVerified then
 * opens home setup or shows an unverified notice.
 */
package com.sysaLor.halo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.setupHome.AboutYourHome;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that asks the user to verify their e-mail address.
 */
public class VerifyEmailActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    /**
     * Declaration of views and action listeners
     */
    private TextView verifyEmailView, signOutView, resendView;
    private HaloUtils appUtils;
    private PreferenceStore prefs;
    private ApiClient apiRequestManager;
    /**
     * Set to this in setupViews and passed with every request, so each reply reaches onResult.
     */
    private ResponseListener responseListener;

    /**
     * Method which gets called on creation.
     *
     * @param savedInstanceState Saved Instance Bundle object.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.init(this);
        appUtils.initLanguage();
        setContentView(R.layout.verify_email);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
    }

    /**
     * Method to setup views and action listeners
     */
    private void setupViews() {
        // The preference store and API client are created here, so setupViews must run before any
        // click or reply is handled.
        prefs = new PreferenceStore(this);
        apiRequestManager = new ApiClient(this);
        responseListener = this;
        verifyEmailView = (TextView) findViewById(R.id.verify_email);
        verifyEmailView.setOnClickListener(this);

        signOutView = (TextView) findViewById(R.id.sign_out_tv);
        SpannableString string = new SpannableString(getResources().getString(R.string.go_to_signin));
        UnderlineSpan span1 = new UnderlineSpan();
        // Underlines the whole text with no span flags.
        string.setSpan(span1, 0, string.length(), 0);
        signOutView.setText(string);
        signOutView.setOnClickListener(this);

        resendView = (TextView) findViewById(R.id.resend_tv);
        SpannableString string2 = new SpannableString(getResources().getString(R.string.resend_veri));
        UnderlineSpan span2 = new UnderlineSpan();
        string2.setSpan(span2, 0, string2.length(), 0);
        resendView.setText(string2);
        resendView.setOnClickListener(this);
        TextView content = (TextView) findViewById(R.id.verify_content_email);
        // Shows the e-mail saved in preferences, underlined like the two links.
        SpannableString string3 = new SpannableString(prefs.getString("email"));
        UnderlineSpan span3 = new UnderlineSpan();
        string3.setSpan(span3, 0, string3.length(), 0);
        content.setText(string3);

    }

    /**
     * Method to override onClick method to implement action for button clicks.
     *
     * @param v Passing the View object
     */
    @Override
    public void onClick(View v) {
        // Views are matched by identity. The "getEndUserDetails" tag routes the reply to the first
        // branch of onResult.
        if (v == verifyEmailView) {
            apiRequestManager.fetchEndUserDetails(this, responseListener, true, "getEndUserDetails");
        } else if (v == resendView) {
            resendVerificationEmail();
        } else if (v == signOutView) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Clears the task so Back cannot return to this screen after leaving for sign-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * API resend verification email
     */
    public void resendVerificationEmail() {
        // Without a network, only the no-internet dialog is shown and no request is sent.
        if (appUtils.isNetworkAvailable()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("endUserId", prefs.getString("userid"));
            AppLog.debug("endUserId", prefs.getString("userid") + " ");

            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            // The bearer token is read from preferences on each call, so a jwt renewed in onResult
            // is picked up when this method is called again.
            header.put("Authorization", "Bearer " + prefs.getString("jwt"));
            // The "resendEmail" tag is what onResult matches to handle this reply.
            SessionAwareTask sessionAwareTask = new SessionAwareTask(VerifyEmailActivity.this, responseListener, "https://app-backend.example/api/resendEmail", "resendEmail", params, header, true);
            sessionAwareTask.execute();
        } else {
            appUtils.showNoInternetDialog(this);
        }
    }

    /**
     * Method which parses the json response after hitting the server with the specified parameters.
     * Gets called when a response is received from the service layer.
     *
     * @param response raw response body, may be null
     * @param method   name of the request the response belongs to
     * @param type     HTTP status code
     */
    @Override
    public void onResult(String response, String method, int type) {
        JSONObject json = null;
        // Tags are compared ignoring case. Every branch shows an error dialog when the response is
        // null.
        if (method.equalsIgnoreCase("getEndUserDetails")) {
            if (response != null) {
                try {
                    if (appUtils.isValidJson(response)) {
                        json = new JSONObject(response);
                        AppLog.warnFor(this, "getBaseOrganizationId " + json.toString());
                        // Account fields are stored only on 200. A 401 renews the session, and any
                        // other status shows an error dialog.
                        if (type == 200) {
                            // If "endUser" is absent, the exception from the calls below is caught
                            // at the end of this branch and only printed.
                            JSONObject EndUserobj = json.optJSONObject("endUser");
                            AppLog.debug("base organization", EndUserobj.optString("organizationId"));
                            prefs.putString("base_organization", EndUserobj.optString("organizationId"));
                            AppLog.warnFor(this, "ENTITY_ID" + EndUserobj.optString("id") + " ENTITY_ID_VERSION: " + EndUserobj.optString("version") + " is verified : " + EndUserobj.optInt("verifiedAccount"));
                            prefs.putString("entity_id", EndUserobj.optString("id"));
                            prefs.putString("entity_id_version", EndUserobj.optString("version"));
                            // A missing verifiedAccount stores 0, which navigateIfVerified treats
                            // as unverified.
                            prefs.putInt("is_verified", EndUserobj.optInt("verifiedAccount"));
                            navigateIfVerified();
                        } else if (type == 401) {
                            // The "renew_session" tag makes the renewal reply repeat the details
                            // fetch.
                            apiRequestManager.renewSession(this, responseListener, true, "renew_session");
                        } else {
                            appUtils.showErrorDialog(type, this);
                        }
                    } else {
                        appUtils.showErrorDialog(type, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                appUtils.showErrorDialog(type, this);
            }
        } else if (method.equalsIgnoreCase("renew_session")) {
            if (response != null) {
                if (type == 200) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        AppLog.debug("json response in get", "json response in get: jwt renewed");
                        // The new jwt is stored first, then the details fetch is repeated.
                        prefs.putString("jwt", obj.optString("jwt"));
                        apiRequestManager.fetchEndUserDetails(this, responseListener, true, "getEndUserDetails");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        appUtils.showErrorDialog(type, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                appUtils.showErrorDialog(type, this);
            }
        } else if (method.equalsIgnoreCase("resendEmail")) {
            if (response != null) {
                if (appUtils.isValidJson(response)) {

                    try {
                        json = new JSONObject(response);


                        if (type == 200) {
                            // A 200 whose status is not "OK" shows nothing.
                            if (json.optString("status").equalsIgnoreCase("OK")) {
                                appUtils.showOptionalDialog(getResources().getString(R.string.message_email_resend), this, getResources().getString(R.string.title_email_sent),
                                        getResources().getString(R.string.ok), null, null);
                            }
                        } else {
                            if (type == 401) {
                                // A separate tag so a successful renewal retries the resend, not
                                // the details fetch.
                                apiRequestManager.renewSession(this, responseListener, true, "renew_session_resend");
                            } else {
                                // A 400 carrying "no user found" registers the end user, and that
                                // reply is handled under "registerEndUser". Other failures show
                                // the server's message.
                                if ((type == 400) && json.optString("message") != null && json.optString("message").equalsIgnoreCase("no user found")) {
                                    apiRequestManager.registerEndUser(this, responseListener, "registerEndUser", true, null);
                                } else {
                                    if (json.optString("message") != null) {
                                        appUtils.showAlertDialog(json.optString("message"), this);

                                    } else {
                                        appUtils.showErrorDialog(type, this);
                                    }
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    appUtils.showErrorDialog(type, this);
                }
            } else {
                appUtils.showErrorDialog(type, this);
            }
        } else if (method.equalsIgnoreCase("registerEndUser")) {
            if (response != null) {
                try {

                    if (appUtils.isValidJson(response)) {
                        json = new JSONObject(response);
                        AppLog.info("registerEndUser response", json.toString());

                        if (type == 200) {
                            // On success the server's own message is shown as the alert text.
                            if (json.optString("status").equalsIgnoreCase("ok")) {
                                appUtils.showAlertDialog(json.optString("message"), this);
                            } else {
                                appUtils.showErrorDialog(type, this);
                            }
                        } else {
                            appUtils.showErrorDialog(type, this);
                        }
                    } else {
                        appUtils.showErrorDialog(type, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                appUtils.showErrorDialog(type, this);
            }

        } else if (method.equalsIgnoreCase("renew_session_resend")) {
            if (response != null) {
                if (type == 200) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        AppLog.debug("json response in get", "json response in get: jwt renewed");
                        // Stored before the retry because resendVerificationEmail builds its
                        // Authorization header from this preference.
                        prefs.putString("jwt", obj.optString("jwt"));
                        resendVerificationEmail();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        appUtils.showErrorDialog(type, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                appUtils.showErrorDialog(type, this);
            }

        }
    }


    /**
     * Opens the home setup once the account is verified, otherwise shows an error.
     */
    public void navigateIfVerified() {
        // is_verified is written by the details reply. Only 1 counts as verified, which marks the
        // user logged in and replaces the task with home setup.
        if (prefs.getInt("is_verified") == 1) {
            prefs.putBoolean("is_loggedIn", true);
            Intent intent = new Intent(this, AboutYourHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {

            appUtils.showOptionalDialog(getResources().getString(R.string.error_email_not_verified), this, getResources()
                            .getString(R.string.title_account_unverified),
                    getResources().getString(R.string.ok), null, null);

        }
    }

    /**
     * Handle back button press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a custom exit animation after the default back handling finishes the activity.
        overridePendingTransition(R.anim.left_side_in, R.anim.right_slide_out);
    }
}
