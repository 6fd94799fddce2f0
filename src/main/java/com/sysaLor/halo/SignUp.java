/*
 * Runs the sign-up screen: it checks the form input locally, then drives a chain of network calls
 * that each start the next one from the shared result callback. A create-account tap posts a
 * "signup" request; its success posts "login", whose success posts "createBaseOrganization", which
 * starts "update_end_user", which starts "registerEndUser", whose "ok" status opens the email
 * verification screen. Values saved to the preference store by earlier steps, such as the user id
 * and the jwt, are read back by later requests, so the steps must run in this order. One progress
 * dialog spans the whole chain and is dismissed on each failure path or at the final success.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysaLor.halo.model.NetworkEntry;
import com.sysaLor.halo.model.Tag;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own click listener, network response listener, messaging connection listener and
 * tooltip click listener, so every callback below lands on this one instance and shares its
 * fields.
 */
public class SignUp extends Activity implements View.OnClickListener, ResponseListener, MQTTManager.ConnectionListener, ToolTipView.OnToolTipViewClickedListener {
    /**
     * Set in onCreate and returned by getInstance so other code can reach the live sign-up screen;
     * it keeps pointing at the last created instance.
     */
    protected static SignUp instance = null;
    private TextView signInButton;
    private TextView createAccountButton;
    private EditText fullNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText mobileField;
    private TextView showPasswordButton;
    private PreferenceStore prefs;
    /**
     * Always this same activity, held as a ResponseListener and handed to every request so their
     * results come back to onResult.
     */
    private ResponseListener signUpContext;
    /**
     * Created once when the sign-up request starts, then reused by every later step; it stays null
     * if the create-account button was never accepted, hence the null checks before each dismiss.
     */
    private ProgressDialog progressDialog;
    private HaloUtils appHelper;
    private ImageView mobileInfoIcon;
    private ToolTipView passwordTooltip;
    private CheckBox termsCheckBox;
    private ToolTipRelativeLayout mobileTooltipLayout;
    private ApiClient apiClient;
    /**
     * Carries the typed email to and from the login screen through HaloUtils.sharedInstance;
     * onResume always sets it, so onClick can use it without a null check.
     */
    private Tag pendingAccount = null;

    /**
     * Returns the most recently created sign-up screen, or null before any onCreate has run.
     */
    public static SignUp getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is set up and the language applied before setContentView, so the inflated
        // layout picks up the chosen language strings.
        appHelper = new HaloUtils(this);
        appHelper.init(this);
        appHelper.initLanguage();
        setContentView(R.layout.sign_up);

        // Both references must be set before initViews, because the listeners registered there may
        // call back into this instance.
        signUpContext = this;
        instance = this;

        initViews();
    }

    private void initViews() {
        // Registers this screen for connection changes now; the listener is set again just before
        // connecting later in the flow.
        MQTTManager.getInstance().setConnectionListener(this);
        prefs = new PreferenceStore(this);
        apiClient = new ApiClient(this);

        signInButton = (TextView) findViewById(R.id.sign_in);
        // Underlines the whole "already have an account" text, from index 0 to its length, so it
        // reads as a link.
        SpannableString spanString = new SpannableString(getResources().getString(R.string.already_have_account));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        signInButton.setText(spanString);
        signInButton.setOnClickListener(this);

        createAccountButton = (TextView) findViewById(R.id.create_account);
        createAccountButton.setOnClickListener(this);

        fullNameField = (EditText) findViewById(R.id.full_name);
        emailField = (EditText) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.password);
        // 8 to 24 characters with at least one digit, lower-case, upper-case and special character
        final Pattern passwordPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9 ]).{8,24})");

        // Gaining focus re-checks the current text and shows the hint only when the password is
        // not yet valid; losing focus always hides it. The null checks keep at most one tooltip on
        // screen.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus) {
                    if (passwordPattern.matcher(passwordField.getText().toString().trim()).matches()) {
                        if (null != passwordTooltip) {
                            passwordTooltip.remove();
                            passwordTooltip = null;
                        }
                    } else {
                        if (null == passwordTooltip)
                            showPasswordTooltip();
                    }
                } else {
                    if (null != passwordTooltip) {
                        passwordTooltip.remove();
                        passwordTooltip = null;
                    }
                }
            }
        });
        // Re-checks the rule on every edit, so the hint disappears as soon as the typed password
        // becomes valid and comes back if an edit breaks it again.
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordPattern.matcher(passwordField.getText().toString().trim()).matches()) {
                    if (null != passwordTooltip) {
                        passwordTooltip.remove();
                        passwordTooltip = null;
                    }
                } else {
                    if (null == passwordTooltip)
                        showPasswordTooltip();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Forces the default typeface on the password field, replacing whatever the layout or
        // input type would otherwise use.
        passwordField.setTypeface(Typeface.DEFAULT);

        mobileField = (EditText) findViewById(R.id.mobile_no);
        showPasswordButton = (TextView) findViewById(R.id.show_password);
        showPasswordButton.setOnClickListener(this);

        mobileInfoIcon = (ImageView) findViewById(R.id.mobile_info_icon);
        mobileTooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.mobileNoToolTip);
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
        // Any scroll removes the password hint rather than leaving it where it was first placed
        // next to the field; the next focus or edit can show it again.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (passwordTooltip != null) {
                    passwordTooltip.remove();
                    passwordTooltip = null;
                }
            }

        });

        termsCheckBox = (CheckBox) findViewById(R.id.terms_conditions);

        TextView termsText = (TextView) findViewById(R.id.termsOfAgreement);
        // Builds the terms sentence with its tappable parts; the movement method set inside is
        // what makes those spans respond to taps.
        linkTermsText(termsText);

    }

    /**
     * Builds "terms1 terms, privacy and agreement" from string resources and makes the terms,
     * privacy and agreement parts each open the same legal page in a browser.
     */
    private void linkTermsText(TextView textView) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.terms1) + " ");
        stringBuilder.append(getString(R.string.terms));
        // Each span is attached right after its text is appended, so its range is the last N
        // characters; for example a builder of length 20 ending in a 5-character terms string gets
        // a span over 15 to 20.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/pages/legal"));
                startActivity(intent);
            }
        }, stringBuilder.length() - getString(R.string.terms).length(), stringBuilder.length(), 0);

        stringBuilder.append(", ");
        stringBuilder.append(getString(R.string.privacy));
        // Same pattern: the privacy span covers only the privacy text just appended after ", ",
        // not the comma.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/pages/legal"));
                startActivity(intent);
            }
        }, stringBuilder.length() - getString(R.string.privacy).length(), stringBuilder.length(), 0);


        stringBuilder.append(" ");
        stringBuilder.append(getString(R.string.and));
        stringBuilder.append(" ");
        stringBuilder.append(getString(R.string.agreement));

        // The " and " words are appended without a span, so only the agreement text at the very
        // end is tappable here.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/pages/legal"));
                startActivity(intent);
            }
        }, stringBuilder.length() - getString(R.string.agreement).length(), stringBuilder.length(), 0);

        // Without LinkMovementMethod the ClickableSpans would be drawn but taps on them would not
        // reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Callers check passwordTooltip for null first, so this is only reached when no hint is
     * showing; the new view is kept so it can be removed later.
     */
    private void showPasswordTooltip() {
        ToolTip toolTipBuilder = new ToolTip().withText(getResources().getString(R.string.password_tip)).withColor(-1).withAnimationType(ToolTip.AnimationType.FROM_TOP);
        // The hint is shown through the mobile-number tooltip layout but anchored to the password
        // field.
        passwordTooltip = mobileTooltipLayout.showToolTipForView(toolTipBuilder, passwordField);
        // Registers this screen so a tap on the hint clears the stored reference in
        // onToolTipViewClicked.
        passwordTooltip.setOnToolTipViewClickedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Tag left by the login screen prefills the email field, so an address typed there
        // carries over; otherwise a fresh Tag is made so the sign-in branch always has one to
        // fill.
        if (HaloUtils.sharedInstance != null) {
            pendingAccount = HaloUtils.sharedInstance;
            emailField.setText(pendingAccount.getText());
        } else {
            pendingAccount = new Tag();
        }
    }

    /**
     * Dispatches taps by comparing the view with the stored fields; a view matching none of them
     * does nothing.
     */
    @Override
    public void onClick(View view) {

        if (view == signInButton) {
            // Closes any login screen still open before starting a new one, so going back and
            // forth does not stack login screens; a failure while finishing is only printed.
            if (LoginActivity.currentActivity != null) {
                try {
                    LoginActivity.currentActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Hands the typed email over through the shared Tag, which the login screen can then
            // read, and finishes this screen so it is not left behind it.
            pendingAccount.setText(emailField.getText().toString());
            HaloUtils.sharedInstance = pendingAccount;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (view == mobileInfoIcon) {
            // Toggles the password hint: shows it when none is visible, otherwise removes it and
            // clears the reference.
            if (passwordTooltip == null)
                showPasswordTooltip();
            else {
                passwordTooltip.remove();
                passwordTooltip = null;
            }
        } else if (view == createAccountButton) {
            // Checks run in a fixed order and stop at the first failure, each showing its own
            // message: network, name, email, password rules, mobile number, then the terms box.
            // Any exception is only printed, leaving the screen as it was.
            try {
                Pattern patternUpperCase = Pattern.compile("[A-Z]");
                Pattern patternLowerCase = Pattern.compile("[a-z]");
                Pattern patternDigit = Pattern.compile("\\d");
                Pattern patternSpecialChar = Pattern.compile("[^a-zA-Z0-9 ]");
                if (appHelper.isNetworkAvailable()) {

                    //check for full name
                    if (fullNameField.getText().toString().trim().length() <= 0) {
                        // All text checks use trimmed input, so a name of only spaces counts as
                        // blank.
                        appHelper.showOptionalDialog(getString(R.string.full_name_blank), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (fullNameField.getText().toString().trim().length() <= 5) {
                        // Reached when the trimmed name has 1 to 5 characters: "Annie" (5) is
                        // refused, "Ann Li" (6) goes on.
                        appHelper.showOptionalDialog(getString(R.string.name_length), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (emailField.getText().toString().trim().length() <= 0) {
                        appHelper.showOptionalDialog(getString(R.string.email_blank), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!HaloUtils.isValidEmail(emailField.getText().toString().trim())) {
                        appHelper.showOptionalDialog(getString(R.string.email_not_valid), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (passwordField.getText().toString().trim().length() <= 0) {
                        appHelper.showOptionalDialog(getString(R.string.password_blank), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (HaloUtils.containsMatch(fullNameField.getText().toString().trim())) {
                        // HaloUtils.containsMatch decides what makes a name invalid; it runs only
                        // after the email and password are known to be non-blank.
                        appHelper.showOptionalDialog(getString(R.string.full_name_not_valid), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (passwordField.getText().toString().trim().length() < 8) {
                        // These length and character-class checks repeat the tooltip rule one part
                        // at a time so the user gets a message naming the exact part missing;
                        // find() looks for at least one match anywhere.
                        appHelper.showOptionalDialog(getString(R.string.error_password_min_char), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (passwordField.getText().toString().trim().length() > 24) {
                        appHelper.showOptionalDialog(getString(R.string.error_password_max_char), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!patternUpperCase.matcher(passwordField.getText().toString().trim()).find()) {
                        appHelper.showOptionalDialog(getString(R.string.error_password_upppercase), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!patternLowerCase.matcher(passwordField.getText().toString().trim()).find()) {
                        appHelper.showOptionalDialog(getString(R.string.error_password_lowercase), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!patternDigit.matcher(passwordField.getText().toString().trim()).find()) {
                        appHelper.showOptionalDialog(getString(R.string.error_password_number), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!patternSpecialChar.matcher(passwordField.getText().toString().trim()).find()) {
                        appHelper.showOptionalDialog(getString(R.string.error_password_special_char), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (mobileField.getText().toString().trim().length() > 0 && mobileField.getText().toString().trim().length() < 8) {
                        // A mobile number is optional: empty passes, but a trimmed length of 1 to
                        // 7 is refused, so "1234567" fails and "12345678" passes.
                        appHelper.showOptionalDialog(getString(R.string.mobile_no_valid), this, getResources().getString(R.string.please_try_again)
                                , getResources().getString(R.string.ok), null, null);
                    } else if (!termsCheckBox.isChecked()) {
                        appHelper.showOptionalDialog(getString(R.string.accept_terms_and_conditions), this, getResources().getString(R.string.please_try_again),
                                getResources().getString(R.string.ok), null, null);
                    } else {
                        // Only reached once every check has passed; the dialog stays up across all
                        // later requests of the chain.
                        progressDialog = HaloUtils.createProgressDialog(this);

                        // Body of the create-user request; email and password are sent trimmed,
                        // the same values the later login step reads again from the fields.
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("emailAddress", emailField.getText().toString().trim());
                        params.put("accountId", "YOUR_ACCOUNT_ID");
                        params.put("password", passwordField.getText().toString().trim());
                        params.put("applicationId", "YOUR_APPLICATION_ID");

                        // The name is always non-empty by now because of the earlier checks, so
                        // this test always adds it.
                        if (fullNameField.getText().toString().trim().length() > 0) {
                            params.put("name", fullNameField.getText().toString().trim());
                        }

                        // The phone number is only sent when one was entered.
                        if (mobileField.getText().toString().trim().length() > 0) {
                            params.put("phoneNumber", mobileField.getText().toString().trim());
                        }

                        HashMap<String, String> headerParams = new HashMap<String, String>();
                        headerParams.put("Content-Type", "application/json");
                        headerParams.put("AccessToken", "YOUR_ACCESS_TOKEN");
                        // The "signup" tag is what onResult switches on to route this response.
                        SessionAwareTask connectSB = new SessionAwareTask(this, signUpContext, "https://id.xively.com:443/api/v1/auth/create-user", "signup", params, headerParams, false);
                        connectSB.execute();
                    }
                } else {
                    // Reached when no network is available; nothing is sent and no progress dialog
                    // is created.
                    appHelper.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources().getString(R.string.please_try_again)
                            , getResources().getString(R.string.ok), null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view == showPasswordButton) {
            // The button's own label holds the state: when it reads the "show" text the password
            // is revealed and the label flips to "hide", and the reverse otherwise.
            if (showPasswordButton.getText().toString().trim().equals(getResources().getString(R.string.show_capital))) {
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // Moves the cursor to the end of the text after the display change, so typing
                // continues after the last character.
                passwordField.setSelection(passwordField.getText().length());
                showPasswordButton.setText(getResources().getString(R.string.hide_capital));
            } else {
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordField.setSelection(passwordField.getText().length());
                showPasswordButton.setText(getResources().getString(R.string.show_capital));

            }
        }

    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Only logs the connection state; nothing else in this screen reacts to it.
        if (isConnected) {
            AppLog.info("isconnected", "is connected");
        } else {
            AppLog.info("isconnected false", "is connected false");
        }
    }

    @Override
    public void onResult(String result, String type, int statusCode) {
        // Routes each response by the tag given when its request was made; tags are compared
        // ignoring case and an unknown tag is ignored.
        if (type.equalsIgnoreCase("signup")) {
            if (result != null) {
                try {
                    // A null result only closes the dialog with no message, while a non-JSON
                    // result closes it and shows the generic error for the status code.
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonobj = new JSONObject(result);
                        // Only HTTP 200 counts as success; any other code goes to the error branch
                        // below.
                        if (statusCode == 200) {
                            // Resets two preference flags for the new account before anything else
                            // is stored.
                            prefs.putBoolean("first_weather_notification", false);
                            prefs.putBoolean("is", false);
                            AppLog.warn("jsonobj", jsonobj.toString() + "userid " + jsonobj.optString("userId"));
                            // The user id saved here is read back when naming the base
                            // organization after login, so it must be stored before the login step
                            // completes.
                            prefs.putString("userid", jsonobj.optString("userId"));

                            // Logs in straight away with the same trimmed email and password from
                            // the fields, so a successful sign-up goes on into the login step
                            // without further input.
                            if (appHelper.isNetworkAvailable()) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("emailAddress", emailField.getText().toString().trim());
                                params.put("password", passwordField.getText().toString().trim());
                                params.put("accountId", "YOUR_ACCOUNT_ID");


                                HashMap<String, String> headerParams = new HashMap<String, String>();
                                headerParams.put("Content-Type", "application/json");
                                // The "login" tag sends this response to the next branch of
                                // onResult.
                                SessionAwareTask connectSB = new SessionAwareTask(this, signUpContext, "https://id.xively.com:443/api/v1/auth/login-user", "login", params, headerParams, false);
                                connectSB.execute();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                appHelper.showOptionalDialog(getString(R.string.error_internet), this, getResources().getString(R.string.please_try_again)
                                        , getResources().getString(R.string.ok), null, null);
                            }

                        } else {
                            // Every error path closes the dialog before showing a message, so the
                            // screen is usable again.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // The JSON body's own statusCode is compared as the text "422",
                            // separately from the HTTP code passed in.
                            if (jsonobj.optString("statusCode").equals("422")) {
                                if (jsonobj.optString("message") != null && !jsonobj.optString("message").equalsIgnoreCase("")) {
                                    // When the server message contains both "passed" and a
                                    // strengthValue of 0, a locally built explanation from
                                    // getPasswordError replaces the raw text; any other non-empty
                                    // message is shown as it came.
                                    if (jsonobj.optString("message").contains("passed") && jsonobj.optString("message").contains("\"strengthValue\":0")) {
                                        appHelper.showOptionalDialog(appHelper.getPasswordError(passwordField.getText().toString().trim(), this), this, getResources().getString(R.string.please_try_again)
                                                , getResources().getString(R.string.ok), null, null);
                                    } else {
                                        appHelper.showOptionalDialog(jsonobj.optString("message"), this, getResources().getString(R.string.please_try_again)
                                                , getResources().getString(R.string.ok), null, null);
                                    }

                                } else {
                                    // With no usable message, the generic error for the HTTP
                                    // status code is shown instead.
                                    appHelper.showErrorDialog(statusCode, this);
                                }
                            } else {
                                appHelper.showErrorDialog(statusCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("login")) {
            // Same null, non-JSON and non-200 handling as the sign-up branch.
            if (result != null) {
                try {
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonobj = new JSONObject(result);
                        if (statusCode == 200) {
                            AppLog.warn("csrfToken", jsonobj.has("csrfToken") ? "received" : "missing");
                            // Email and password are stored only after a successful login; the
                            // stored email is later used for the push device association and
                            // sign-up tracking.
                            prefs.putString("email", emailField.getText().toString().trim());
                            prefs.putString("password", passwordField.getText().toString().trim());

                            // The jwt saved here is sent as the bearer token of the organization
                            // request just below.
                            prefs.putString("jwt", jsonobj.optString("jwt"));

                            if (appHelper.isNetworkAvailable()) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("accountId", "YOUR_ACCOUNT_ID");
                                params.put("organizationTemplateId", "YOUR_ORGANIZATION_TEMPLATE_ID");
                                // The organization name includes the user id stored by the sign-up
                                // step, for example "Base Organization for " followed by that id.
                                params.put("name", "Base Organization for " + prefs.getString("userid"));
                                params.put("endUserTemplateId", "YOUR_END_USER_TEMPLATE_ID");

                                HashMap<String, String> headerParams = new HashMap<String, String>();
                                headerParams.put("Content-Type", "application/json");
                                headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
                                // The "createBaseOrganization" tag routes this response to its own
                                // branch in onResult.
                                SessionAwareTask connectSB = new SessionAwareTask(this, signUpContext, "https://blueprint.xively.com:443/api/v1/organizations", "createBaseOrganization", params, headerParams, false);

                                connectSB.execute();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                appHelper.showOptionalDialog(getString(R.string.error_internet), this, getResources().getString(R.string.please_try_again)
                                        , getResources().getString(R.string.ok), null, null);
                            }
                        } else {
                            // Logs the error field and shows the server message when the body has
                            // one, otherwise the generic error for the status code.
                            AppLog.warnFor(this, "error : " + jsonobj.optString("error") + " ");
                            AppLog.infoFor(this, " login else");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (jsonobj.has("message")) {
                                appHelper.showOptionalDialog(jsonobj.optString("message"), this, getResources().getString(R.string.please_try_again)
                                        , getResources().getString(R.string.ok), null, null);
                            } else {
                                appHelper.showErrorDialog(statusCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("getuserid")) {
            // A "getuserid" response only stores the user id when success reads "true" in any
            // case; on that success it neither closes the dialog nor starts another request.
            if (result != null) {
                try {
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (statusCode == 200) {
                            String success = jsonObject.optString("success");
                            AppLog.warn("success", "" + success);
                            if (success.equalsIgnoreCase("true")) {
                                prefs.putString("userid", jsonObject.optString("userId"));

                            }

                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (jsonObject.has("message")) {
                                appHelper.showOptionalDialog(jsonObject.optString("message"), this, getResources().getString(R.string.please_try_again)
                                        , getResources().getString(R.string.ok), null, null);
                            } else {
                                appHelper.showErrorDialog(statusCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("createBaseOrganization")) {
            if (result != null) {
                try {
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (statusCode == 200) {
                            AppLog.info("get base organization response ", "" + jsonObject.toString());
                            // Expects an organization object with a defaultEndUser inside; if
                            // either is missing, the following calls throw and end in the catch
                            // below.
                            JSONObject jsonOrganization = jsonObject.optJSONObject("organization");
                            JSONObject jsondefaultEndUser = jsonOrganization.optJSONObject("defaultEndUser");

                            // Stores the end user's id and version and the organization's id and
                            // version; the end-user id and version are passed to updateEndUser
                            // below.
                            prefs.putString("entity_id", jsondefaultEndUser.optString("id"));
                            AppLog.info("entity_id", "" + jsondefaultEndUser.optString("id") + " " + jsondefaultEndUser.optString("version"));
                            prefs.putString("entity_id_version", jsondefaultEndUser.optString("version"));
                            prefs.putString("base_organization", jsonOrganization.optString("id"));
                            prefs.putString("base_organization_version", jsonOrganization.optString("version"));
                            // Resets the stored count to 0 for the new account.
                            prefs.putInt("count", 0);


                            // The connection listener is set again just before connecting so the
                            // connection result reaches this screen.
                            MQTTManager.getInstance().setConnectionListener(this);
                            MQTTManager.getInstance().connect();

                            // Links the push channel id to the stored email only when the push SDK
                            // has already produced one; with a null id this step is skipped and
                            // the chain still goes on.
                            String channelId = UAirship.shared().getPushManager().getChannelId();
                            AppLog.warnFor(this, "channel id: " + channelId);

                            if (null != channelId) {
                                apiClient.associateDevice(channelId, prefs.getString("email"), signUpContext, this);
                            }

                            // Fills a NetworkEntry for the end-user update: setMac gets the full
                            // name, setTitle the email and setSecurity the mobile number when one
                            // was given, with level 0 and channel 1.
                            final NetworkEntry entry = new NetworkEntry();
                            entry.setMac(fullNameField.getText().toString().trim());
                            entry.setTitle(emailField.getText().toString().trim());
                            if (mobileField.getText().toString().trim().length() > 0) {
                                entry.setSecurity(mobileField.getText().toString().trim());
                            }
                            entry.setLevel(0);
                            entry.setChannel(1);
                            // Passes the stored version and id of the default end user along with
                            // the shared progress dialog; the "update_end_user" tag brings the
                            // response back to onResult.
                            apiClient.updateEndUser(this, prefs.getString("entity_id_version"), prefs.getString("entity_id"), signUpContext, false, entry, "update_end_user", progressDialog);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (jsonObject.has("message")) {
                                appHelper.showOptionalDialog(jsonObject.optString("message"), this, getResources().getString(R.string.please_try_again)
                                        , getResources().getString(R.string.ok), null, null);
                            } else {
                                appHelper.showErrorDialog(statusCode, this);
                            }

                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("update_end_user")) {
            if (result != null) {
                try {
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        AppLog.info("update end user response", jsonObject.toString());
                        // Only a 200 response stores the new values and moves on; any other code
                        // closes the dialog and shows the generic error.
                        if (statusCode == 200) {
                            AppLog.infoFor(this, "app_language " + jsonObject.optJSONObject("endUser").optInt("appLanguage") + " appNotification "
                                    + jsonObject.optJSONObject("endUser").optInt("appNotification") + " entity_id_version "
                                    + jsonObject.optJSONObject("endUser").optString("version"));
                            // Saves the language, notification setting and new version from the
                            // returned endUser object.
                            prefs.putInt("app_language", jsonObject.optJSONObject("endUser").optInt("appLanguage"));
                            prefs.putInt("appNotification", jsonObject.optJSONObject("endUser").optInt("appNotification"));
                            prefs.putString("entity_id_version", jsonObject.optJSONObject("endUser").optString("version"));
                            // Last request of the chain, tagged "registerEndUser"; the progress
                            // dialog is handed on so it stays open until that response.
                            apiClient.registerEndUser(this, signUpContext, "registerEndUser", false, progressDialog);

                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            appHelper.showErrorDialog(statusCode, this);

                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("registerEndUser")) {
            if (result != null) {
                try {
                    if (appHelper.isValidJson(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        AppLog.info("registerEndUser response", jsonObject.toString());
                        if (statusCode == 200) {
                            // HTTP 200 alone is not enough here: the body's status must read "ok"
                            // in any case, otherwise the generic error is shown.
                            if (jsonObject.optString("status").equalsIgnoreCase("ok")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // Sign-up is tracked with the stored email only at this point,
                                // after every step has succeeded.
                                Analytics.trackSignUp(prefs.getString("email"));
                                Intent goToNextActivity = new Intent(this, VerifyEmailActivity.class);
                                // These flags start the verification screen as a new task and
                                // clear the existing one, so back navigation does not return to
                                // this form.
                                goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(goToNextActivity);
                                finish();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                appHelper.showErrorDialog(statusCode, this);
                            }


                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            appHelper.showErrorDialog(statusCode, this);

                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }


    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // Clears the reference only when the tapped tooltip is the stored password hint, so the
        // next failed check can show a fresh one.
        if (passwordTooltip == toolTipView) {
            passwordTooltip = null;
        }
    }
}
