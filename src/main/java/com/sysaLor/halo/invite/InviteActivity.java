/*
 * Reads the home id from the starting intent, checks the e-mail field when Send is tapped, and
 * posts organizationId, email and name through a SessionAwareTask. Replies come back to onResult
 * and are told apart by request name. For "sendInvite", status "ok" finishes with RESULT_OK, and a
 * 401 calls renewSession as "renew_session_invite". The reply to that stores the new jwt and calls
 * sendInvite again, which reads the fields and the token afresh. helper and prefs are set in
 * onCreate, before any click can reach sendInvite.
 */
package com.sysaLor.halo.invite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invites a person by e-mail to share a home. Started for result by InviteHomeActivity with the
 * home's "organizationId"; it returns RESULT_OK once the invitation was sent.
 */
public class InviteActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    private HaloUtils helper;
    private PreferenceStore prefs;
    private ApiClient sessionManager;
    // The home the invitation is for.
    private String organizationId;
    private EditText nameInput, emailInput;
    private TextView sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.activity_invite);
        prefs = new PreferenceStore(this);
        sessionManager = new ApiClient(this);
        organizationId = getIntent().getStringExtra("organizationId");

        setupToolbar();
        nameInput = (EditText) findViewById(R.id.invite_name);
        emailInput = (EditText) findViewById(R.id.invite_email);
        sendButton = (TextView) findViewById(R.id.send_invite);
        sendButton.setOnClickListener(this);
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.invite_title));
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String email = emailInput.getText().toString().trim();
            // The text is trimmed first, so input of only spaces counts as blank and gets the
            // email_blank dialog, not the invalid-address one. The name field is not checked and
            // may be sent empty.
            if (email.length() <= 0) {
                helper.showAlertDialog(getResources().getString(R.string.email_blank), this);
            } else if (!HaloUtils.isValidEmail(email)) {
                helper.showAlertDialog(getResources().getString(R.string.error_enter_valid_email), this);
            } else {
                sendInvite();
            }
        }
    }

    /**
     * Posts the invitation with the stored bearer token. With no network it only shows a dialog.
     */
    private void sendInvite() {
        if (helper.isNetworkAvailable()) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("organizationId", organizationId);
            // The address is read again from the field rather than passed in from onClick; the
            // retry after renewal reads it here too.
            params.put("email", emailInput.getText().toString().trim());
            params.put("name", nameInput.getText().toString().trim());
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            // The token is read on every call, so the retry after a 401 sends the jwt that
            // onResult has just stored.
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));

            // "sendInvite" is the request name that onResult matches on.
            SessionAwareTask task = new SessionAwareTask(this, this, "https://api.backend.example/api/invite",
                    "sendInvite", params, headerParams, true);
            task.execute();
        } else {
            helper.showNoInternetDialog(this);
        }
    }

    /**
     * A reply with status "ok" returns RESULT_OK to the caller, which reloads its lists. A 401
     * renews the session and sends the invitation again.
     */
    @Override
    public void onResult(String result, String reqName, int callbackVia) {
        if (reqName.equalsIgnoreCase("sendInvite")) {
            if (result != null) {
                // Success needs both status 200 and a body that parses as JSON. A 200 whose body
                // is not valid JSON fails this test and is not a 401, so it falls through to
                // showErrorDialog(200).
                if (callbackVia == 200 && helper.isValidJson(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.optString("status").equalsIgnoreCase("ok")) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            helper.showErrorDialog(callbackVia, this);
                        }
                    } catch (JSONException e) {
                        // A body that passes isValidJson but cannot be read as an object is only
                        // logged; no dialog is shown and the screen stays open.
                        e.printStackTrace();
                    }
                } else if (callbackVia == 401) {
                    // The renewal reply returns to this same listener under
                    // "renew_session_invite", handled below.
                    sessionManager.renewSession(this, this, true, "renew_session_invite");
                } else {
                    helper.showErrorDialog(callbackVia, this);
                }
            } else {
                helper.showErrorDialog(callbackVia, this);
            }
        } else if (reqName.equalsIgnoreCase("renew_session_invite")) {
            // Unlike the invitation reply, this body is not checked with isValidJson; a malformed
            // body throws below and is only logged.
            if (result != null && callbackVia == 200) {
                try {
                    AppLog.warn("renew session", "invite");
                    // optString gives an empty string when "jwt" is absent, and that empty value
                    // would be stored and sent on the retry.
                    prefs.putString("jwt", new JSONObject(result).optString("jwt"));
                    sendInvite();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                helper.showErrorDialog(callbackVia, this);
            }
        }
    }
}
