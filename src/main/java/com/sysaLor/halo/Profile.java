/*
 * Shows the signed-in user's profile and lets the user edit name, phone and password, and flip two
 * notification switches. On creation it fetches the profile and then the end-user record, and
 * fills the fields and the push state from the two answers. Every network request carries a tag
 * and reports back through onResult, which dispatches on that tag and starts the next request. A
 * save therefore runs as a fixed chain: renew session, update name and phone, update email, change
 * password, re-read the end-user record, update it, then reload. The toolbar's right title text
 * doubles as the mode flag, and one shared progress dialog spans each chain.
 */
package com.sysaLor.halo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sysaLor.halo.model.NetworkEntry;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.GetRequestTask;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.network.ResponseListener;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the four listener interfaces itself, so one instance handles typing, clicks, switch
 * flips and network results. onClick and onCheckedChanged tell their sources apart by comparing
 * view references.
 */
public class Profile extends AppCompatActivity implements TextWatcher, View.OnClickListener, SwitchCompat.OnCheckedChangeListener, ResponseListener {


    /**
     * Wrappers whose hint is blanked in view mode and set to the field labels in edit mode.
     */
    private TextInputLayout nameLayout, emailLayout, passwordLayout, phoneLayout;
    private Toolbar toolbar;
    /**
     * rightTitle's label is the mode flag read by onClick and onBackPressed: the edit label means
     * view mode and the save label means edit mode. showPasswordButton's label, show or hide,
     * likewise decides which way it toggles.
     */
    private TextView rightTitle, showPasswordButton;
    private EditText nameField, emailField, passwordField, phoneField;
    /**
     * alertToggle mirrors the push setting and sends it to the server when flipped; fridayToggle
     * schedules or cancels a local notification.
     */
    private SwitchCompat alertToggle, fridayToggle ;
    private PreferenceStore prefs;
    private HaloUtils helper;
    /**
     * Shared across the request chains. It stays null until validateAndSave or the success popup
     * creates one, which is why every dismiss is null-checked.
     */
    private ProgressDialog progressDialog;
    private ApiClient apiClient;
    /**
     * Server values from the last profile load, used by discardChanges to restore the fields.
     * savedPhone stays null when the server returned no phone.
     */
    private String savedName, savedEmail, savedPhone;
    /**
     * Set to this in onCreate and passed to every request so that results come back to onResult.
     */
    private ResponseListener listener;
    /**
     * Set by any text change once the watchers are attached and cleared only by discardChanges.
     * onBackPressed reads it to choose between asking the user and discarding.
     */
    boolean hasChanges = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLanguage runs before setContentView, so whatever it sets is already in place when
        // the layout is inflated.
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.profile);
        setupToolbar();
        // Must be set before loadProfile, which hands listener to its request. initViews creates
        // prefs and apiClient, which loadProfile also needs, so it has to run first for the same
        // reason.
        listener = this;
        initViews();
        // Starts the load chain: the profile, then the end-user details, with a session renewal
        // and a retry on 401.
        loadProfile();


    }

    /**
     * Wires the toolbar. The right title starts as the edit label, which onClick reads as view
     * mode, and the back arrow routes through onBackPressed so unsaved edits are caught.
     */
    public void setupToolbar() {
        rightTitle =   (TextView) findViewById(R.id.right_title);
        rightTitle.setText(getResources().getString(R.string.edit));
        rightTitle.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the toolbar's top is padded by the status-bar height that the
            // helper reports.
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed instead of finishing directly, so the
                // edit-mode checks apply.
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.profile));

    }

    /**
     * Binds the views and sets view mode: all four fields disabled, hints blank, the show-password
     * control hidden, and the password drawable at the field's right end.
     */
    private void initViews()
    {
        prefs = new PreferenceStore(this);
        apiClient = new ApiClient(this);
        passwordField = (EditText) findViewById(R.id.password);
        // Keeps the password field in the default typeface, since password input types can switch
        // an EditText to monospace.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setEnabled(false);
        showPasswordButton = (TextView) findViewById(R.id.show_password);
        showPasswordButton.setEnabled(false);
        showPasswordButton.setVisibility(View.GONE);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password, 0);
        showPasswordButton.setOnClickListener(this);
        nameLayout = (TextInputLayout) findViewById(R.id.full_name_wrapper);
        // An empty hint with the no-text style hides the floating label in view mode; onClick
        // swaps in the real labels for edit mode.
        nameLayout.setHint("");
        nameLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        emailLayout = (TextInputLayout) findViewById(R.id.email_address_wrapper);
        emailLayout.setHint("");
        emailLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_wrapper);
        passwordLayout.setHint("");
        passwordLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        phoneLayout = (TextInputLayout) findViewById(R.id.mobile_no_wrapper);
        phoneLayout.setHint("");
        phoneLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        nameField = (EditText) findViewById(R.id.full_name);
        nameField.setEnabled(false);
        emailField = (EditText) findViewById(R.id.email_address);
        emailField.setEnabled(false);
        // The email colour set here is switched to the hint colour in edit mode, where the email
        // field stays disabled.
        emailField.setTextColor(ContextCompat.getColor(this,R.color.edit_text_color));
        phoneField = (EditText) findViewById(R.id.mobile_no);
        phoneField.setEnabled(false);
        alertToggle = (SwitchCompat)findViewById(R.id.halo_alert_toggle_button);
        // The switch starts from the push manager's user-notification flag. It is set before the
        // listener is attached, so this initial state sends no request.
        if( UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
            alertToggle.setChecked(true);
        } else {
            alertToggle.setChecked(false);
        }
        // From here on, any setChecked call that changes the state also runs onCheckedChanged and
        // sends a request.
        alertToggle.setOnCheckedChangeListener(this);

        fridayToggle = (SwitchCompat)findViewById(R.id.friday_notification_toggle_button);
        // The initial state comes from the stored flag, again set before the listener is attached.
        if( prefs.getBoolean("is_local_noti_on")) {
            fridayToggle.setChecked(true);
        } else {
            fridayToggle.setChecked(false);
        }

        fridayToggle.setOnCheckedChangeListener(this);
    }
    /**
     * Handles the right title and the show/hide control; clicks from other views have no effect.
     */
    @Override
    public void onClick(View v) {
        if(v == rightTitle)
        {
            // The label decides the action. The edit label switches the screen to edit mode and
            // relabels the title to save; any other label runs validateAndSave.
            if(rightTitle.getText().toString().trim().equals(getResources().getString(R.string.edit)))
            {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Floating labels become visible and the field text colours switch to the edit
                // colours.
                nameLayout.setHint(getResources().getString(R.string.full_name_small));
                nameLayout.setHintTextAppearance(R.style.CommonTextInputLayout);
                emailLayout.setHint(getResources().getString(R.string.email_address));
                emailLayout.setHintTextAppearance(R.style.CommonTextInputLayoutGrayColor);
                passwordLayout.setHint(getResources().getString(R.string.password));
                passwordLayout.setHintTextAppearance(R.style.CommonTextInputLayout);
                phoneLayout.setHint(getResources().getString(R.string.phone_no_short));
                phoneLayout.setHintTextAppearance(R.style.CommonTextInputLayout);
                // Relabelling to save is what puts the screen into edit mode for onClick and
                // onBackPressed.
                rightTitle.setText(getResources().getString(R.string.save));
                showPasswordButton.setEnabled(true);
                showPasswordButton.setVisibility(View.VISIBLE);
                passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                nameField.setTextColor(ContextCompat.getColor(this,R.color.edit_text_color));
                nameField.setEnabled(true);
                emailField.setTextColor(ContextCompat.getColor(this,R.color.profile_edittext_hint_color));
                // Email stays disabled while editing, yet updateEmail later sends this field's
                // text, so the value saved is the loaded address.
                emailField.setEnabled(false);
                phoneField.setEnabled(true);
                passwordField.setTextColor(ContextCompat.getColor(this,R.color.edit_text_color));
                passwordField.setEnabled(true);
            }
            else
            {
                validateAndSave();
            }
        }
        else if(v == showPasswordButton)
        {
            // Compared ignoring case with the show label. On a match the text is revealed and the
            // label flips to hide; hidePassword flips it back.
            if(showPasswordButton.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.show_capital))) {
                showPassword();
            }else {
                hidePassword();
            }
        }



    }

    /**
     * Runs the checks in order; the first failure shows its dialog and stops. Only when all pass
     * does it open the progress dialog and start the save chain with a session renewal tagged
     * renew_session_for_update. With no network, none of the checks run.
     */
    private void validateAndSave() {
        if (helper.isNetworkAvailable()) {
            // Password rules: at least one capital, one lowercase letter, one digit and one
            // character outside letters, digits and space. find() needs only a single match
            // anywhere in the text.
            Pattern capitalPattern = Pattern.compile("[A-Z]");
            Pattern smallPattern = Pattern.compile("[a-z]");
            Pattern numberPattern = Pattern.compile("\\d");
            Pattern specialPattern = Pattern.compile("[^a-zA-Z0-9 ]");
            // Each value is trimmed before it is checked, so a field holding only spaces counts as
            // blank.
            if (nameField.getText().toString().trim().length() <= 0) {
                helper.showOptionalDialog(getString(R.string.full_name_blank), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (nameField.getText().toString().trim().length() <= 5) {
                helper.showOptionalDialog(getString(R.string.name_length), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (emailField.getText().toString().trim().length() <= 0) {
                helper.showOptionalDialog(getString(R.string.email_blank), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (passwordField.getText().toString().trim().length() <= 0) {
                helper.showOptionalDialog(getString(R.string.password_blank), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!HaloUtils.isValidEmail((CharSequence) emailField.getText().toString().trim())) {
                helper.showOptionalDialog(getString(R.string.email_not_valid), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (HaloUtils.containsMatch(nameField.getText().toString().trim())) {
                helper.showOptionalDialog(getString(R.string.full_name_not_valid), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (passwordField.getText().toString().trim().length() < 8) {
                helper.showOptionalDialog(getString(R.string.error_password_min_char), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (passwordField.getText().toString().trim().length() > 24) {
                helper.showOptionalDialog(getString(R.string.error_password_max_char), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!capitalPattern.matcher(passwordField.getText().toString().trim()).find()) {
                helper.showOptionalDialog(getString(R.string.error_password_upppercase), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!smallPattern.matcher(passwordField.getText().toString().trim()).find()) {
                helper.showOptionalDialog(getString(R.string.error_password_lowercase), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!numberPattern.matcher(passwordField.getText().toString().trim()).find()) {
                helper.showOptionalDialog(getString(R.string.error_password_number), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!specialPattern.matcher(passwordField.getText().toString().trim()).find()) {
                helper.showOptionalDialog(getString(R.string.error_password_special_char), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (phoneField.getText().toString().trim().length() > 0 && phoneField.getText().toString().trim().length() < 8) {
                helper.showAlertDialog(getResources().getString(R.string.mobile_no_valid), this);
            } else {
                // This dialog spans the whole chain of requests; the last step or an error branch
                // dismisses it.
                progressDialog = HaloUtils.createProgressDialog(this);
                // Renews the session before any write, so every save step sends a fresh jwt.
                apiClient.renewSession(this, listener, false, "renew_session_for_update");
            }
        } else {
            helper.showNoInternetDialog(this);
        }
    }

    /**
     * Shows a full-screen, non-cancelable popup after a successful save. Its continue button
     * closes it and reloads the profile, so the fields and saved values reflect the server.
     */
    public void showSuccessDialog()
    {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_50);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup);
        dialog.setCancelable(false);
        TextView double_check_string1 = (TextView)dialog.findViewById(R.id.double_check_string1);
        double_check_string1.setText(getResources().getString(R.string.edited_success));
        TextView double_check_string2 = (TextView)dialog.findViewById(R.id.double_check_string2);
        // The second text line of the shared popup layout is hidden.
        double_check_string2.setVisibility(View.GONE);
        TextView continue_button = (TextView)dialog.findViewById(R.id.continue_button);
        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A fresh progress dialog is created before loadProfile, so the profile and
                // end-user-details branches have one to dismiss.
                progressDialog = HaloUtils.createProgressDialog(Profile.this);
                loadProfile();
            }
        });
        dialog.show();
    }

    /**
     * Single callback for every request, dispatched by tag. equalsIgnoreCase compares whole
     * strings, so the similar getEndUserDetails1 and getEndUserDetails tags never collide. In most
     * branches, a null result or JSON that fails isValidJson leads to an error dialog for the
     * status code, and status 200 advances to the next step.
     */
    @Override
    public void onResult(String result, String tag, int statusCode) {
        // Result of the profile load: 200 fills the form, 401 renews the session and retries, and
        // other codes end the load with an error.
        if(tag.equalsIgnoreCase("profile")) {
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if(statusCode == 200)
                        {
                            // optString yields an empty string for a missing key, so an absent
                            // name or email clears the field instead of failing.
                            nameField.setText(response.optString("name"));
                            savedName = response.optString("name");
                            emailField.setText(response.optString("emailAddress"));
                            savedEmail = response.optString("emailAddress");
                            // The response carries no password, so the locally stored one is
                            // shown, masked by hidePassword.
                            passwordField.setText(prefs.getString("password"));
                            hidePassword();
                            // savedPhone is set only when the server sent a phone, so it can stay
                            // null or keep its value from an earlier load.
                            if (!helper.isEmptyOrNull(response.optString("phoneNumber"))) {
                                phoneField.setText(response.optString("phoneNumber"));
                                savedPhone = response.optString("phoneNumber");
                            }
                            // Watchers are attached after the fields are filled, so on the first
                            // load the fill itself does not set hasChanges.
                            nameField.addTextChangedListener(this);
                            emailField.addTextChangedListener(this);
                            passwordField.addTextChangedListener(this);
                            phoneField.addTextChangedListener(this);
                            // Second step of the load: the end-user record, whose answer arrives
                            // under getEndUserDetails1 and ends the load.
                            apiClient.fetchEndUserDetails(this, listener, false, "getEndUserDetails1");

                        }
                        else if(statusCode == 401)
                        {
                            // A 401 means the request was rejected as unauthorized. The renewal's
                            // result, tagged renew_session, stores a new token and calls
                            // loadProfile again.
                            apiClient.renewSession(this, listener, true, "renew_session");
                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // JSON that fails isValidJson ends the load with an error dialog for the
                        // status code.
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("renew_session")) {


            // Session renewal during the load: 200 stores the new jwt and repeats loadProfile;
            // otherwise the server's message is shown when it has one.
            if(result!= null) {
                AppLog.infoFor(this, "login response : "+ statusCode+" ");
                try {

                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        if(statusCode == 200)
                        {
                            AppLog.infoFor(this," login if");
                            AppLog.debugFor(this,"csrfToken received");
                            // The new token replaces the old one in prefs, which every request
                            // reads for its Authorization header.
                            prefs.putString("jwt" ,response.optString("jwt"));
                            loadProfile();
                        }
                        else
                        {
                            AppLog.debugFor(this,"error : "+ response.optString("error")+" ");
                            AppLog.infoFor(this," login else");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // Prefers the server's own message; without one, it shows a generic
                            // dialog chosen by status code.
                            if(response.has("message"))
                            {
                                helper.showAlertDialog(response.optString("message"), this);
                            }
                            else
                            {
                                helper.showErrorDialog(statusCode, this);
                            }
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                helper.showErrorDialog(statusCode, this);
            }

        } else if (tag.equalsIgnoreCase("getEndUserDetails1")) {
            // Final step of the load. It stores the end-user identifiers and syncs the push state
            // and the alert switch with the server's appNotification value.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debugFor(this,"getEndUserDetails1 "+ response.toString());
                        if( statusCode == 200) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // optJSONObject returns null when endUser is missing; the calls below
                            // then throw, and the catch dismisses the dialog.
                            JSONObject endUser = response.optJSONObject("endUser");
                            AppLog.debug("base organization", endUser.optString("organizationId"));
                            prefs.putString("base_organization", endUser.optString("organizationId"));
                            AppLog.debugFor(this,"ENTITY_ID"+endUser.optString("id")+" ENTITY_ID_VERSION: "+endUser.optString("version")+" is verified : "+endUser.optInt("verifiedAccount"));
                            // entity_id and entity_id_version are read later by each updateEndUser
                            // call, which sends them with the update.
                            prefs.putString("entity_id", endUser.optString("id"));
                            prefs.putString("entity_id_version",endUser.optString("version"));
                            prefs.putInt("is_verified",endUser.optInt("verifiedAccount"));
                            prefs.putInt("appNotification",endUser.optInt("appNotification"));

                            // An appNotification of 0 turns push off, and any other value turns it
                            // on. The switch's listener is attached by now, so setChecked with a
                            // different value also runs onCheckedChanged and sends an
                            // updateAppNotification request.
                            if(endUser.optInt("appNotification") == 0)
                            {
                                UAirship.shared().getPushManager().setPushEnabled(false);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                                alertToggle.setChecked(false);

                            }
                            else
                            {
                                UAirship.shared().getPushManager().setPushEnabled(true);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                                alertToggle.setChecked(true);
                            }

                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
            else {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }


        }
        else if (tag.equalsIgnoreCase("renew_session_for_update")) {
            // Session renewal before a save: 200 stores the new jwt and starts updateName, the
            // first write of the chain.
            if(result!= null) {
                AppLog.infoFor(this, "renew_session_for_update response : "+ statusCode+" ");
                try {

                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        if(statusCode == 200)
                        {
                            AppLog.infoFor(this, " renew_session_for_update if");
                            AppLog.debugFor(this,"renew_session_for_update csrfToken received");
                            prefs.putString("jwt" ,response.optString("jwt"));
                            updateName();
                        }
                        else
                        {
                            AppLog.debugFor(this,"error : "+ response.optString("error")+" ");
                            AppLog.infoFor(this," renew_session_for_update else");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if(response.has("message"))
                            {
                                helper.showAlertDialog(response.optString("message"), this);
                            }
                            else
                            {
                                helper.showErrorDialog(statusCode, this);
                            }
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }

        }
        else if (tag.equalsIgnoreCase("update_name")) {
            // Name and phone are saved. The chain continues only when the status is 200 and
            // success reads true; it then stores the returned user id and moves on to the email.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if(statusCode == 200)
                        {
                            // optString turns a JSON boolean true into the string 'true', so both
                            // true and "true" pass. A missing key gives an empty string, and no
                            // next step is started.
                            if( response.optString("success").equalsIgnoreCase("true")) {
                                prefs.putString("userid", response.optJSONObject("user").optString("userId"));
                                updateEmail();
                            }
                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("update_email")) {
            // Email saved: 200 stores the user id and email, read from the top level of the
            // response, then starts changePassword.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if(statusCode == 200)
                        {
                            prefs.putString("userid",response.optString("userId"));
                            prefs.putString("email",response.optString("emailAddress"));
                            changePassword();
                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("change_password")) {
            // Password changed. The new password is written to prefs only after success, so
            // changePassword's oldPassword is still the previous one when the request is sent.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if(statusCode == 200)
                        {
                            if( response.optString("success").equalsIgnoreCase("true")) {
                                prefs.putString("userid", response.optJSONObject("user").optString("userId"));
                                prefs.putString("password", passwordField.getText().toString().trim());
                                // Re-reads the end-user record, tagged getEndUserDetails, to get
                                // the current version before updating it.
                                apiClient.fetchEndUserDetails(this, listener, false, "getEndUserDetails");

                            }
                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("getEndUserDetails")) {
            // After the password change, this stores fresh identifiers and sends the form values
            // as an end-user update with the current version.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debugFor(this,"getEndUserDetails "+ response.toString());
                        if( statusCode == 200) {
                            JSONObject endUser = response.optJSONObject("endUser");
                            AppLog.debug("base organization", endUser.optString("organizationId"));
                            prefs.putString("base_organization", endUser.optString("organizationId"));
                            AppLog.debugFor(this,"ENTITY_ID"+endUser.optString("id")+" ENTITY_ID_VERSION: "+endUser.optString("version")+" is verified : "+endUser.optInt("verifiedAccount"));
                            prefs.putString("entity_id", endUser.optString("id"));
                            prefs.putString("entity_id_version",endUser.optString("version"));
                            prefs.putInt("is_verified",endUser.optInt("verifiedAccount"));

                            // Field mapping into NetworkEntry as used here: name to setMac, email
                            // to setTitle, phone to setSecurity, stored app language to setLevel,
                            // and push state to setChannel.
                            NetworkEntry entry = new NetworkEntry();
                            entry.setMac(nameField.getText().toString().trim());
                            entry.setTitle(emailField.getText().toString().trim());
                            // The test uses the untrimmed length, so a field holding only spaces
                            // passes and is set as the trimmed empty string.
                            if(phoneField.getText().toString().length()>0)
                            {
                                entry.setSecurity(phoneField.getText().toString().trim());
                            }

                            entry.setLevel(prefs.getInt("app_language"));
                            // Channel is 1 when the push manager's user notifications are on, and
                            // 0 otherwise.
                            if( !UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                                entry.setChannel(0);
                            } else {
                                entry.setChannel(1);
                            }
                            // The progress dialog is handed to the update call, and the
                            // update_end_user branch dismisses it.
                            apiClient.updateEndUser(this,prefs.getString("entity_id_version"),prefs.getString("entity_id"), listener, false, entry, "update_end_user", progressDialog);
                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
            else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        }
        else if (tag.equalsIgnoreCase("update_end_user")) {
            // Last save step: stores language, notification and version from the returned endUser,
            // returns the screen to view mode, then shows the success popup.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result)) {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if (statusCode == 200) {
                            AppLog.infoFor(this, "app_language "+response.optJSONObject("endUser").optInt("appLanguage")+" appNotification "+response.optJSONObject("endUser").optInt("appNotification")+" entity_id_version "+response.optJSONObject("endUser").optString("version"));
                            prefs.putInt("app_language", response.optJSONObject("endUser").optInt("appLanguage"));
                            prefs.putInt("appNotification",response.optJSONObject("endUser").optInt("appNotification"));
                            // The returned version replaces the stored one, so the next
                            // updateEndUser call sends it.
                            prefs.putString("entity_id_version",response.optJSONObject("endUser").optString("version"));
                            // Same view-mode reset as discardChanges, except the field values are
                            // kept as saved.
                            rightTitle.setText(getResources().getString(R.string.edit));
                            showPasswordButton.setEnabled(false);
                            showPasswordButton.setVisibility(View.GONE);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password, 0);
                            nameLayout.setHint("");
                            nameLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
                            emailLayout.setHint("");
                            emailLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
                            emailField.setTextColor(ContextCompat.getColor(this, R.color.edit_text_color));
                            passwordLayout.setHint("");
                            passwordLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
                            phoneLayout.setHint("");
                            phoneLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
                            getSupportActionBar().setDisplayShowHomeEnabled(true);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            toolbar.setNavigationIcon(R.drawable.top_back_arrow);
                            getSupportActionBar().setTitle(getResources().getString(R.string.profile));
                            nameField.setEnabled(false);
                            emailField.setEnabled(false);
                            passwordField.setEnabled(false);
                            phoneField.setEnabled(false);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // The popup's continue button reloads the profile.
                            showSuccessDialog();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);

                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("updateAppNotification")) {
            // Result of an alert-switch change. 200 applies the server's appNotification to the
            // push manager. 412 with the Precondition Failed message starts a details refetch and
            // retry. Other outcomes flip the switch back.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debug("json response", "" + response.toString());
                        if (statusCode == 200) {
                            AppLog.infoFor(this, "app_language "+response.optJSONObject("endUser").optInt("appLanguage")+" appNotification "+response.optJSONObject("endUser").optInt("appNotification")+" entity_id_version "+response.optJSONObject("endUser").optString("version"));
                            prefs.putInt("app_language", response.optJSONObject("endUser").optInt("appLanguage"));
                            prefs.putInt("appNotification",response.optJSONObject("endUser").optInt("appNotification"));
                            prefs.putString("entity_id_version",response.optJSONObject("endUser").optString("version"));
                            // 0 disables both push and user notifications, and any other value
                            // enables both. The switch itself is left where the user set it.
                            if(response.optJSONObject("endUser").optInt("appNotification") == 0)
                            {
                                UAirship.shared().getPushManager().setPushEnabled(false);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                            }
                            else
                            {
                                UAirship.shared().getPushManager().setPushEnabled(true);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                            }

                        }
                        else if(statusCode == 412)
                        {
                            // Stale entity version: reload the end user details, then retry the update
                            try
                            {
                                // optJSONObject gives null when error is absent, and the inner
                                // catch absorbs the resulting exception. A 412 with any other
                                // message shows an error dialog.
                                if(response.optJSONObject("error").optString("message").equalsIgnoreCase("Precondition Failed") )
                                {
                                    AppLog.debug("call renew session", "call renew session");
                                    // The refetch result arrives as getEndUserDetailsDefaultHome,
                                    // which resends the switch state with the fresh version.
                                    apiClient.fetchEndUserDetails(this, listener, true, "getEndUserDetailsDefaultHome");
                                }
                                else {

                                    helper.showErrorDialog(statusCode, this);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            AppLog.debugFor(this,"failed");
                            // Revert the switch without triggering the listener again
                            alertToggle.setOnCheckedChangeListener(null);
                            alertToggle.toggle();
                            alertToggle.setOnCheckedChangeListener(this);
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        // JSON that fails isValidJson also rolls the switch back to its previous
                        // position.
                        alertToggle.setOnCheckedChangeListener(null);
                        alertToggle.toggle();
                        alertToggle.setOnCheckedChangeListener(this);
                        helper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    // A parse exception rolls the switch back as well.
                    alertToggle.setOnCheckedChangeListener(null);
                    alertToggle.toggle();
                    alertToggle.setOnCheckedChangeListener(this);
                    e.printStackTrace();
                }
            }
            else{
                // A null result rolls it back too and shows the error dialog.
                alertToggle.setOnCheckedChangeListener(null);
                alertToggle.toggle();
                alertToggle.setOnCheckedChangeListener(this);
                helper.showErrorDialog(statusCode, this);
            }
        }
        else if (tag.equalsIgnoreCase("getEndUserDetailsDefaultHome")) {
            // Retry path for the alert switch after a 412: stores the refetched identifiers and
            // resends the update with the new version.
            if(result!= null) {
                try {
                    if(helper.isValidJson(result))
                    {
                        JSONObject response = new JSONObject(result);
                        AppLog.debugFor(this,"getEndUserDetails "+ response.toString());
                        if( statusCode == 200) {
                            JSONObject endUser = response.optJSONObject("endUser");
                            AppLog.debug("base organization", endUser.optString("organizationId"));

                            prefs.putString("base_organization", endUser.optString("organizationId"));
                            AppLog.debugFor(this,"ENTITY_ID"+endUser.optString("id")+" ENTITY_ID_VERSION: "+endUser.optString("version")+" is verified : "+endUser.optInt("verifiedAccount"));
                            prefs.putString("entity_id", endUser.optString("id"));
                            prefs.putString("entity_id_version",endUser.optString("version"));
                            prefs.putInt("is_verified",endUser.optInt("verifiedAccount"));

                            NetworkEntry entry = new NetworkEntry();
                            // Uses the switch's current position, which still holds the user's
                            // choice, because the 412 branch does not roll it back.
                            if(alertToggle.isChecked())
                            {
                                entry.setChannel(1);
                            }
                            else
                            {
                                entry.setChannel(0);
                            }
                            // Level is -1 here and in onCheckedChanged, unlike the full update,
                            // which sends the stored app language.
                            entry.setLevel(-1);
                            AppLog.debugFor(this,"etag : "+ prefs.getString("entity_id_version")+" id"+prefs.getString("entity_id"));
                            // Uses the same tag as the first attempt, so the updateAppNotification
                            // branch handles this retry's result, including another 412.
                            apiClient.updateEndUser(this,prefs.getString("entity_id_version"),prefs.getString("entity_id"), listener, true, entry, "updateAppNotification", null);

                        }
                        else
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            helper.showErrorDialog(statusCode, this);
                        }
                    }
                    else
                    {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        helper.showErrorDialog(statusCode, this);
                    }

                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
            else {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }


        }

    }

    /**
     * Posts the user id, the stored current password as oldPassword and the trimmed field text as
     * newPassword, authorized with the stored jwt. The result comes back tagged change_password.
     */
    private void changePassword()
    {
        if (helper.isNetworkAvailable()) {
            HashMap<String, Object> postDataParams = new HashMap<>();
            postDataParams.put( "userId",prefs.getString("userid"));
            postDataParams.put( "oldPassword", prefs.getString("password"));
            postDataParams.put( "newPassword",passwordField.getText().toString().trim());

            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
            String url = "https://id.xively.com:443/api/v1/profile/change-password";
            SessionAwareTask  task = new SessionAwareTask (this, listener, url, "change_password", postDataParams, headerParams,false);

            task.execute();
        } else {
            helper.showNoInternetDialog(this);
        }
    }

    /**
     * Posts the user id and the email field's trimmed text, with the result tagged update_email.
     * With no network it shows the no-internet dialog, and the chain halts there.
     */
    private void updateEmail()
    {
        if (helper.isNetworkAvailable()) {
            HashMap<String, Object> postDataParams = new HashMap<>();
            postDataParams.put("userId", prefs.getString("userid"));
            postDataParams.put("newEmailAddress",emailField.getText().toString().trim());
            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
            String url = "https://id.xively.com:443/api/v1/profile/update-email-address";
            SessionAwareTask  task = new SessionAwareTask (this, listener, url, "update_email", postDataParams, headerParams,false);
            task.execute();
        } else {
            helper.showNoInternetDialog(this);
        }
    }

    /**
     * Posts name and phone without a network check; it runs straight after a successful renewal in
     * the same chain.
     */
    private void updateName()
    {
        HashMap<String, Object> postDataParams = new HashMap<>();
        postDataParams.put("userId", prefs.getString("userid"));
        postDataParams.put("name",nameField.getText().toString().trim());
        if(phoneField.getText().toString().trim().length() > 0) {
            postDataParams.put("phoneNumber", phoneField.getText().toString().trim());
        }
        else
        {
            // An empty phone is sent as the number -1 instead of a string.
            postDataParams.put("phoneNumber", -1);
        }
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
        String url = "https://id.xively.com:443/api/v1/profile/update";
        SessionAwareTask  task = new SessionAwareTask (this, listener, url, "update_name", postDataParams, headerParams,false);
        task.execute();
    }


    /**
     * GETs the profile for the stored user id with the stored jwt, and the result comes back
     * tagged profile. It is called on create, after a session renewal and from the success popup.
     */
    public void loadProfile() {
        if (helper.isNetworkAvailable()) {
            try {
                HashMap<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
                // The user id is URL-encoded into the path. URLEncoder encodes a space as '+', so
                // 'a b' becomes 'a+b'. Java always supports UTF-8, so the catch is not expected to
                // run.
                String url = "https://id.xively.com:443/api/v1/profile/" + URLEncoder.encode(prefs.getString("userid"), "UTF-8");
                GetRequestTask getTask = new GetRequestTask(this, listener, url, "profile", headerParams, true);

                getTask.execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            helper.showNoInternetDialog(this);
        }
    }

    /**
     * Alert switch: sends the new state to the server as an end-user update with the stored
     * version and no progress dialog, and the result is handled under updateAppNotification.
     * Friday switch: schedules or cancels the local notification.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if(buttonView == alertToggle){
            NetworkEntry entry = new NetworkEntry();
            if (isChecked )
            {
                entry.setChannel(1);
            }
            else
            {
                entry.setChannel(0);
            }
            entry.setLevel(-1);
            AppLog.debugFor(this,"etag : "+ prefs.getString("entity_id_version")+" id"+prefs.getString("entity_id"));
            apiClient.updateEndUser(this,prefs.getString("entity_id_version"),prefs.getString("entity_id"), listener, true, entry, "updateAppNotification", null);
        }
        else  if(buttonView == fridayToggle)
        {
            // The branch follows the stored flag instead of isChecked: with the flag on it
            // cancels, and with it off it schedules.
            if(prefs.getBoolean("is_local_noti_on") ) {
                HaloUtils.cancelLocalNotification(this,prefs);
            } else {
                HaloUtils.scheduleLocalNotification(this, prefs);
            }
        }


    }

    /**
     * In edit mode, back never leaves the screen: with unsaved edits it asks, and otherwise it
     * returns to view mode. In view mode it behaves normally.
     */
    @Override
    public void onBackPressed() {
        if(rightTitle.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.save)))
        {

            if(hasChanges)
            {
                showUnsavedDialog();
            }
            else
            {
                discardChanges();
            }

        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * Non-cancelable choice between saving, which runs the full validation and save chain, and
     * discarding, which restores the loaded values.
     */
    private void showUnsavedDialog()
    {
        // The dialog takes the Holo light theme through a wrapper context.
        ContextThemeWrapper cw = new ContextThemeWrapper( this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder
                .setMessage(getResources().getString(R.string.unsaved_changes))
                .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Save from here runs the same validation; a failing check shows its
                            // dialog and leaves the screen in edit mode.
                            validateAndSave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.cancel();
                            // cancel closes the dialog before the fields are reset.
                            discardChanges();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Restores the fields from the last loaded values and returns the screen to view mode.
     */
    private void discardChanges()
    {
        // Each setText fires the text watchers and sets hasChanges, which is why the flag is
        // cleared at the very end.
        nameField.setText(savedName);
        emailField.setText(savedEmail);
        // The password is restored from prefs, which holds the last saved one.
        passwordField.setText(prefs.getString("password"));
        hidePassword();
        // With no phone from the server, savedPhone is null and the field is cleared.
        if(savedPhone != null)
        {
            phoneField.setText(savedPhone);
        }
        else
        {
            phoneField.setText("");
        }
        nameLayout.setHint("");
        nameLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        emailLayout.setHint("");
        emailLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        emailField.setTextColor(ContextCompat.getColor(this, R.color.edit_text_color));
        passwordLayout.setHint("");
        passwordLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        phoneLayout.setHint("");
        phoneLayout.setHintTextAppearance(R.style.CommonTextInputLayoutNoText);
        nameField.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        phoneField.setEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        rightTitle.setText(getResources().getString(R.string.edit));
        showPasswordButton.setEnabled(false);
        showPasswordButton.setVisibility(View.GONE);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password, 0);
        getSupportActionBar().setTitle(getResources().getString(R.string.profile));
        // Must stay after the setText calls above, which set the flag through onTextChanged.
        hasChanges = false;
    }
    /**
     * Shows the password as plain text and relabels the control to hide.
     */
    private void showPassword()
    {
        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Puts the cursor back at the end of the text after the switch.
        passwordField.setSelection(passwordField.getText().length());
        showPasswordButton.setText(getResources().getString(R.string.hide_capital));
    }
    /**
     * Masks the password and relabels the control to show. It is also used after loading and
     * discarding so the field starts masked.
     */
    private void hidePassword()
    {
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setSelection(passwordField.getText().length());
        showPasswordButton.setText(getResources().getString(R.string.show_capital));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke in any of the four watched fields and marks the form dirty, even
        // for an edit that restores the original text.
        AppLog.debugFor(this,"changed something true");
        hasChanges = true;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
