/*
 * Runs the sign-in screen and then a chain of asynchronous requests that prepares the signed-in
 * state before leaving the screen. A login click is validated, then loginUser starts the chain.
 * Every response returns to onResult, which picks a branch by its type string, stores values in
 * PreferenceStore and starts the next request: login, getuserid, then the base-organization lookup
 * or creation, update_end_user, associate_device, getHomeList, getRoomList and getDeviceList.
 * navigateAfterLogin ends the chain. Later steps read keys that earlier steps wrote, such as jwt,
 * userid and entity_id, so the order matters. On API 23+, fingerprint callbacks can replay a login
 * with the saved credentials.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysaLor.halo.fingerprint.FingerprintAuthDialog;
import com.sysaLor.halo.fingerprint.FingerprintHelper;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.NetworkEntry;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.Tag;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.GetRequestTask;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, fingerprint callback and ResponseListener. Every network
 * task started here reports back to onResult, tagged with the type string that was passed when the
 * task was created.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, FingerprintHelper.FingerprintCallback,
        ResponseListener {

    /**
     * Set to the newest instance in onCreate and never cleared in this class.
     */
    public static Activity currentActivity = null;
    private TextView forgetPasswordText;
    private TextView signUpText;
    private TextView loginButton, showPasswordText;
    private EditText emailAddress, passwordEditText;
    private HaloUtils appUtils;
    /**
     * Holds this activity as a ResponseListener. Every request in the chain is given this field so
     * that its response comes back to onResult.
     */
    private ResponseListener apiCallback;
    private ApiClient apiService;
    private PreferenceStore prefs;
    /**
     * Carries the typed email between this screen and the ForgetPassword and SignUp screens
     * through the static HaloUtils.sharedInstance.
     */
    private Tag userData = null;
    private com.google.gson.Gson gson;
    /**
     * Created once when login is clicked and shared by the whole request chain. Error branches
     * dismiss it, and so does navigateAfterLogin before it leaves the screen.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt from the getHomeList response, serialized with Gson and saved under home_list_pref.
     */
    private ArrayList<DeviceDetails> homeList;
    /**
     * Rebuilt from the getRoomList response and saved under room_list_pref.
     */
    private ArrayList<DeviceDetails> roomList;
    /**
     * Rebuilt from the getDeviceList response. Its size also sets the delay before
     * navigateAfterLogin moves to the home screens.
     */
    private ArrayList<HomeInfo2> deviceList;
    private FingerprintAuthDialog fingerprintDialog;
    /**
     * Counts consecutive fingerprint failures. It goes back to zero on the third failure and on
     * success, stop or unavailable.
     */
    int fingerprintFailCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLanguage runs before setContentView, so anything it changes is already in effect
        // when the layout is inflated.
        appUtils = new HaloUtils(this);
        appUtils.initLanguage();
        setContentView(R.layout.activity_login);
        // Any existing MQTT session is disconnected when this screen opens. It is started again
        // only after a successful login, through init and scheduleConnect.
        MQTTManager.getInstance().disconnect(false);
        currentActivity = this;
        apiCallback = this;
        // initViews must run before the code below because it creates prefs. Reading the saved
        // email before this call would fail with a null reference.
        initViews();
        // When another screen has left a Tag in the shared slot, its text prefills the email
        // field. Otherwise a fresh Tag is made so that the click handlers always have an object to
        // write into.
        if (HaloUtils.sharedInstance != null) {
            userData = HaloUtils.sharedInstance;
            emailAddress.setText(userData.getText());
        } else {
            userData = new Tag();
        }
        // Fingerprint login needs API 23. It is offered only when a saved email and password are
        // both non-empty. Those values are written only after a successful login response. The
        // fields are filled first, so a fingerprint success can simply click the login button.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!prefs.getString("email").equals("") && !prefs.getString("password").equals(""))
            {
                emailAddress.setText(prefs.getString("email"));
                passwordEditText.setText(prefs.getString("password"));

                fingerprintDialog = new FingerprintAuthDialog();
                fingerprintDialog.show(getFragmentManager(), "FingerPrint Auth Fragment");
            }

        }

    }

    /**
     * Creates the API client, the preference store, Gson and the three lists, then finds the views
     * and wires their click handlers to this activity.
     */
    private void initViews() {
        apiService = new ApiClient(this);
        prefs = new PreferenceStore(this);
        gson = new com.google.gson.Gson();
        homeList = new ArrayList();
        roomList = new ArrayList();
        deviceList = new ArrayList();

        loginButton = (TextView) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.forgot_password));
        // The underline runs from index 0 to the full length, so the whole label is underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        forgetPasswordText.setText(spannableString);
        forgetPasswordText.setOnClickListener(this);

        signUpText = (TextView) findViewById(R.id.sign_up);
        SpannableString signUpString = new SpannableString(getResources().getString(R.string.sign_up));
        signUpString.setSpan(new UnderlineSpan(), 0, signUpString.length(), 0);
        signUpText.setText(signUpString);
        signUpText.setOnClickListener(this);

        emailAddress = (EditText) findViewById(R.id.email_address);
        passwordEditText = (EditText) findViewById(R.id.password);
        // Sets the typeface back to the default so that the password field matches the other text
        // fields.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        showPasswordText = (TextView) findViewById(R.id.show_password);
        showPasswordText.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Which way the toggle goes depends on the label's current text. While the label reads
        // show_capital, the password is revealed and the label changes to hide_capital; any other
        // label hides it again. The cursor is moved to the end because changing the transformation
        // method moves the selection.
        if (v == showPasswordText) {
            if (showPasswordText.getText().toString().trim().equals(getResources().getString(R.string.show_capital))) {
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEditText.setSelection(passwordEditText.getText().length());
                showPasswordText.setText(getResources().getString(R.string.hide_capital));
            } else {
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEditText.setSelection(passwordEditText.getText().length());
                showPasswordText.setText(getResources().getString(R.string.show_capital));
            }
        } else if (v == forgetPasswordText) {
            // Any ForgetPassword instance that is still open is finished before a new one starts,
            // so only one is open at a time. An exception from finishing is printed and ignored.
            if (ForgetPassword.getInstance() != null) {
                try {
                    ForgetPassword.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The typed email goes into the shared Tag so the next screen can prefill it. Request
            // code 2 is used so that onActivityResult can read the email back.
            userData.setText(emailAddress.getText().toString());
            HaloUtils.sharedInstance = userData;
            startActivityForResult(new Intent(this, ForgetPassword.class), 2);
        } else if (v == signUpText) {
            // Works the same way as the forgot-password case: an earlier SignUp instance is
            // finished, and the email is handed over through the shared Tag. No result is expected
            // back.
            if (SignUp.getInstance() != null) {
                try {
                    SignUp.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            userData.setText(emailAddress.getText().toString());
            HaloUtils.sharedInstance = userData;
            startActivity(new Intent(this, SignUp.class));
        } else if (v == loginButton) {
            // Checks run in this order: network, empty email, empty password, then one combined
            // format check. The first check that fails shows its dialog and no request is sent.
            // The password is trimmed, must match HaloUtils.matchesPattern, and must be 8 to 40
            // characters long. For example, a 7-character password shows username_pass_incorrect
            // without contacting the server.
            if (appUtils.isNetworkAvailable()) {
                if (emailAddress.getText().toString().trim().length() <= 0) {
                    appUtils.showOptionalDialog(getResources().getString(R.string.email_blank), this, getResources().getString(R.string.please_try_again),
                            getResources().getString(R.string.ok), null, null);
                } else if (passwordEditText.getText().toString().trim().length() <= 0) {
                    appUtils.showOptionalDialog(getResources().getString(R.string.password_blank), this, getResources().getString(R.string.please_try_again),
                            getResources().getString(R.string.ok), null, null);
                } else if (!HaloUtils.isValidEmail(emailAddress.getText().toString().trim()) || !HaloUtils.matchesPattern(passwordEditText.getText().toString().trim()) || !(passwordEditText.getText().toString().trim().length() >= 8) || !(passwordEditText.getText().toString().trim().length() <= 40)) {
                    appUtils.showOptionalDialog(getResources().getString(R.string.username_pass_incorrect), this, getResources().getString(R.string.please_try_again),
                            getResources().getString(R.string.ok), null, null);
                } else {
                    progressDialog = HaloUtils.createProgressDialog(this);
                    loginUser();

                }
            } else {
                appUtils.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources().getString(R.string.please_try_again),
                        getResources().getString(R.string.ok), null, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the ForgetPassword launch. The shared Tag may have been changed on
        // that screen, so the email field is refreshed from it. If the Tag was cleared, a fresh
        // one is used.
        if (requestCode == 2) {
            if (HaloUtils.sharedInstance != null) {
                userData = HaloUtils.sharedInstance;
                emailAddress.setText(userData.getText());
            } else
                userData = new Tag();
        }
    }

    /**
     * Each branch handles one step of the chain and compares the type string without regard to
     * case. Most branches follow the same pattern. A null body dismisses the progress dialog. An
     * invalid JSON body or a non-200 code shows an error. A 200 response stores its values and
     * starts the next request. Exceptions are only printed.
     */
    @Override
    public void onResult(String s, String type, int responseCode) {
        if (type.equalsIgnoreCase("login")) {
            if (s != null) {
                AppLog.infoFor(this, "login response received");
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        if (responseCode == 200) {
                            AppLog.infoFor(this, " login if");
                            AppLog.warnFor(this, "csrfToken received");
                            // The trimmed email and password are saved for the fingerprint path
                            // and for fetchUserId. The jwt is saved for the Bearer headers on
                            // later requests.
                            prefs.putString("email", emailAddress.getText().toString().trim());
                            prefs.putString("password", passwordEditText.getText().toString().trim());
                            prefs.putString("jwt", obj.optString("jwt"));

                            fetchUserId();

                        } else {
                            AppLog.warnFor(this, "error : " + obj.optString("error") + " ");
                            AppLog.infoFor(this, " login else");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (obj.has("message")) {
                                // The server's "Invalid credentials." message, matched without
                                // regard to case, is replaced by a localized string. Any other
                                // message is shown as the server sent it, and a body with no
                                // message falls back to a dialog chosen by response code.
                                if (obj.optString("message").equalsIgnoreCase("Invalid credentials.")) {
                                    appUtils.showOptionalDialog(getResources().getString(R.string.error_invalid_login_credential), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
                                } else {
                                    appUtils.showOptionalDialog(obj.optString("message"), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
                                }
                            } else {
                                appUtils.showErrorDialog(responseCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null login body only dismisses the progress dialog; no error dialog is shown.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("getuserid")) {
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        if (responseCode == 200) {
                            String success = obj.optString("success");
                            AppLog.warnFor(this, "success : " + success);
                            // Only a success value of "true", in any case, stores the userId and
                            // advances the chain to the base-organization lookup.
                            if (success.equalsIgnoreCase("true")) {
                                prefs.putString("userid", obj.optString("userId"));
                                fetchBaseOrganization();
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (obj.has("message")) {
                                appUtils.showOptionalDialog(obj.optString("message"), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
                            } else {
                                appUtils.showErrorDialog(responseCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("getBaseORGanizationId")) {
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        AppLog.warnFor(this, "getBaseOrganizationId " + obj.toString());
                        if (responseCode == 200) {
                            // An empty or missing results array means the user has no end user
                            // yet. The chain then creates a base organization instead, and returns
                            // so that the lookup of the first result below does not run.
                            JSONArray endUserResults = obj.optJSONObject("endUsers").optJSONArray("results");
                            if (endUserResults == null || endUserResults.length() == 0) {
                                createBaseOrganization();
                                return;
                            }
                            AppLog.warn("base organization", obj.optJSONObject("endUsers").optJSONArray("results").optJSONObject(0).optString("organizationId"));
                            // The request asks for one result, sorted by creation time in
                            // ascending order, so this is the user's oldest end user.
                            JSONObject endUser = obj.optJSONObject("endUsers").optJSONArray("results").optJSONObject(0);
                            prefs.putString("base_organization", endUser.optString("organizationId"));
                            // The same version is stored as both the base organization version and
                            // the entity version. The details response replaces
                            // base_organization_version shortly afterwards.
                            prefs.putString("base_organization_version", endUser.optString("version"));
                            AppLog.warnFor(this, "ENTITY_ID" + endUser.optString("id") + " ENTITY_ID_VERSION: " + obj
                                    .optJSONObject("endUsers").optJSONArray("results").optJSONObject(0).optString
                                            ("version"));
                            prefs.putString("entity_id", endUser.optString("id"));
                            prefs.putString("entity_id_version", endUser.optString("version"));
                            // navigateAfterLogin reads is_verified; only a value of 1 leads to the
                            // home screens.
                            prefs.putInt("is_verified", endUser.optInt("verifiedAccount"));

                            // appNotification 0 turns off both push and user notifications in the
                            // UAirship push manager. Any other value turns both on. The update
                            // step later reads this setting back.
                            if (endUser.optInt("appNotification") == 0) {
                                UAirship.shared().getPushManager().setPushEnabled(false);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                            } else {
                                UAirship.shared().getPushManager().setPushEnabled(true);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                            }

                            fetchBaseOrganizationDetails();
                        } else {
                            // A non-200 response whose error message is "Forbidden" is handled
                            // like the empty-results case and creates a base organization. Any
                            // other failure stops the chain with an error dialog.
                            if (obj.optJSONObject("error") != null && obj.optJSONObject("error").optString("message").equalsIgnoreCase("Forbidden")) {
                                createBaseOrganization();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                appUtils.showErrorDialog(responseCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("getBaseOrganizationDetails")) {
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        AppLog.warnFor(this, "getBaseOrganizationDetail " + obj.toString());
                        if (responseCode == 200) {
                            JSONObject detailJson = obj.optJSONObject("organization");
                            AppLog.warn("base organization", detailJson.optString("version") + " default home: " + detailJson
                                    .optString("defaultHome"));
                            prefs.putString("base_organization_version", detailJson.optString
                                    ("version"));
                            // default_home is stored here so that getHomeList can check whether
                            // that home still exists.
                            prefs.putString("default_home", detailJson.optString("defaultHome"));
                            // Builds the end-user update. Its level comes from the stored
                            // app_language, and its channel is 1 when user notifications are
                            // enabled or 0 when they are not. It is sent with the entity id and
                            // version saved in the earlier step, tagged update_end_user.
                            NetworkEntry entry = new NetworkEntry();
                            entry.setLevel(prefs.getInt("app_language"));
                            if (!UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                                entry.setChannel(0);
                            } else {
                                entry.setChannel(1);
                            }
                            apiService.updateEndUser(this, prefs.getString("entity_id_version"), prefs.getString("entity_id"), apiCallback, false,
                                    entry, "update_end_user", progressDialog);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            appUtils.showErrorDialog(responseCode, this);
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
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
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        AppLog.info("update end user response", obj.toString());
                        if (responseCode == 200) {
                            AppLog.infoFor(this, "app_language " + obj.optJSONObject("endUser").optInt
                                    ("appLanguage") + " appNotification " + obj.optJSONObject("endUser").optInt
                                    ("appNotification") + " entity_id_version " + obj.optJSONObject("endUser")
                                    .optString("version"));
                            // The response holds the server's current language, notification flag
                            // and entity version. The version is stored so that any later update
                            // sends the current value.
                            prefs.putInt("app_language", obj.optJSONObject("endUser").optInt
                                    ("appLanguage"));
                            prefs.putInt("appNotification", obj.optJSONObject
                                    ("endUser").optInt("appNotification"));
                            prefs.putString("entity_id_version", obj.optJSONObject("endUser")
                                    .optString("version"));
                            // With a push channel id, the device is first associated with the
                            // saved email and the chain continues in the associate_device branch.
                            // Without one, that step is skipped and the home list is fetched
                            // directly.
                            final String channelId = UAirship.shared().getPushManager().getChannelId();
                            AppLog.warnFor(this, "channel id: " + channelId);
                            if (channelId != null) {
                                apiService.associateDevice(channelId, prefs.getString("email"),
                                        apiCallback, this);
                            } else {
                                apiService.fetchHomeList(this, apiCallback, false);
                            }
                        } else {
                            progressDialog.dismiss();
                            appUtils.showErrorDialog(responseCode, this);
                        }
                    } else {
                        progressDialog.dismiss();
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Unlike the earlier steps, a null body here also shows an error dialog chosen by
                // response code.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseCode, this);
            }
        } else if (type.equalsIgnoreCase("getOrganizationCount")) {
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        if (responseCode == 200) {
                            JSONObject homeObject = obj.optJSONObject("organizations");
                            JSONObject metaData = homeObject.optJSONObject("meta");
                            int count = metaData.optInt("count");
                            AppLog.warn("count", "" + metaData.optInt("count"));
                            prefs.putInt("count", metaData.optInt("count"));
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (obj.has("message")) {
                                appUtils.showOptionalDialog(obj.optString("message"), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
                            } else {
                                appUtils.showErrorDialog(responseCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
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
            if (s != null) {
                try {
                    if (appUtils.isValidJson(s)) {
                        JSONObject obj = new JSONObject(s);
                        if (responseCode == 200) {
                            JSONObject newUserObj = obj.optJSONObject("organization");
                            prefs.putString("base_organization", newUserObj.optString("id"));
                            prefs.putString("base_organization_version", newUserObj.optString
                                    ("version"));
                            // The organization id comes from the "id" field here. On the lookup
                            // path it comes from the end user's "organizationId" field.
                            JSONObject endUser = newUserObj.optJSONObject("defaultEndUser");
                            prefs.putString("entity_id", endUser.optString("id"));
                            prefs.putString("entity_id_version", endUser.optString("version"));
                            prefs.putInt("is_verified", endUser.optInt("verifiedAccount"));
                            prefs.putInt("app_language", endUser.optInt("appLanguage"));
                            prefs.putInt("appNotification", endUser.optInt
                                    ("appNotification"));

                            if (endUser.optInt("appNotification") == 0) {
                                UAirship.shared().getPushManager().setPushEnabled(false);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                            } else {
                                UAirship.shared().getPushManager().setPushEnabled(true);
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                            }
                            NetworkEntry entry = new NetworkEntry();
                            entry.setLevel(prefs.getInt("app_language"));
                            if (!UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                                entry.setChannel(0);
                            } else {
                                entry.setChannel(1);
                            }
                            apiService.updateEndUser(this, prefs.getString("entity_id_version"), prefs.getString("entity_id"), apiCallback, false,
                                    entry, "update_end_user", progressDialog);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (obj.has("message")) {
                                appUtils.showOptionalDialog(obj.optString("message"), this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
                            } else {
                                appUtils.showErrorDialog(responseCode, this);
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (type.equalsIgnoreCase("associate_device")) {
            AppLog.warn("associate_device ", "associate_device login");
            // The home list is fetched whether or not the association succeeded
            if (s != null) {
                try {
                    AppLog.warn("associate login", "responseCode: " + responseCode + "associate_device login " + s);
                    // Only a 200 body is parsed. The ok flag is logged in neither case and does
                    // not change the next step.
                    if (responseCode == 200) {
                        JSONObject registerJson = new JSONObject(s);

                        if (registerJson.optBoolean("ok")) {

                            //associated successfully!
                            apiService.fetchHomeList(this, apiCallback, false);
                        } else {
                            apiService.fetchHomeList(this, apiCallback, false);
                        }

                    } else {
                        apiService.fetchHomeList(this, apiCallback, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                apiService.fetchHomeList(this, apiCallback, false);
            }

        } else if (type.equalsIgnoreCase("getHomeList")) {
            // This branch parses the body directly, with no isValidJson check. A parse failure is
            // caught and printed.
            if (s != null) {
                try {
                    JSONObject obj = new JSONObject(s);
                    if (responseCode == 200) {

                        JSONObject homeObject = obj.optJSONObject("organizations");
                        JSONArray results = homeObject.optJSONArray("results");
                        JSONObject metaData = homeObject.optJSONObject("meta");
                        int count = metaData.optInt("count");
                        // The stored count is read by navigateAfterLogin to choose between the
                        // no-home screen, the single-home screen and the home list.
                        prefs.putInt("count", metaData.optInt("count"));

                        if (count != 0) {
                            homeList.clear();
                            // Each result is converted by populateHome into a DeviceDetails and
                            // added to the list.
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject homeDetailJson = results.optJSONObject(i);
                                String id = homeDetailJson.optString("id");
                                String parentId = homeDetailJson.optString("parentId");
                                String name = homeDetailJson.optString("organizationName");
                                int homeImageID = homeDetailJson.optInt("homeImageID");


                                AppLog.warn("homeDetailJson", "id : " + homeDetailJson.optString("id") + " parent id : " + homeDetailJson.optString("parentId") + " name : " + homeDetailJson.optString("name") + " home image id " + homeDetailJson.optInt("homeImageID"));
                                DeviceDetails home = new DeviceDetails();
                                DeviceDetails deviceDetails = appUtils.populateHome(home, homeDetailJson);
                                deviceDetails.setDeviceId(getResources().getString(R.string.status_good));
                                homeList.add(deviceDetails);

                            }
                            // The list is saved as JSON and then read back through parseHomeList,
                            // so the default-home check works on the same data that other screens
                            // load from preferences.
                            String homeListString = gson.toJson(homeList);
                            prefs.putString("home_list_pref", homeListString);
                            ArrayList<DeviceDetails> list = new ArrayList<>(appUtils.parseHomeList("home_list_pref", this));

                            // containHome becomes true when any home's room name equals the stored
                            // default_home, ignoring case.
                            boolean containHome = false;
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getRoomName().equalsIgnoreCase(prefs.getString("default_home"))) {
                                    containHome = true;
                                    break;
                                }
                            }
                            // With exactly one home, that home becomes the default, whatever was
                            // stored before. With, say, three homes and a stored default that
                            // matches none of their names, default_home is cleared to "", which
                            // later sends the user to HomeListScreen.
                            if (count == 1) {
                                AppLog.verbose("default home : ", list.get(0).getRoomName());
                                prefs.putString("default_home", list.get(0).getRoomName());
                            } else {
                                if (!containHome) {
                                    prefs.putString("default_home", "");
                                }
                            }

                            // With at least one home, rooms are fetched next. Otherwise the user
                            // is marked as logged in, MQTT is started and the chain ends.
                            // navigateAfterLogin dismisses the progress dialog.
                            if (homeList.size() > 0) {
                                apiService.fetchRoomList(this, apiCallback, false);
                            } else {
                                prefs.remove("home_list_pref");

                                prefs.putBoolean("is_loggedIn", true);
                                MQTTManager.getInstance().init(this);
                                MQTTManager.getInstance().scheduleConnect();
                                navigateAfterLogin();
                            }
                        } else {
                            // A count of 0 means there are no homes, so the saved home list is
                            // removed before the user moves on.
                            prefs.remove("home_list_pref");

                            prefs.putBoolean("is_loggedIn", true);
                            MQTTManager.getInstance().init(this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateAfterLogin();
                        }
                    } else if (responseCode == 401) {
                        AppLog.warn("call renew session", "call renew session");
                        apiService.renewSession(this, apiCallback, false, "getHomeList_renew_session");
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseCode, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseCode, this);
            }
        } else if (type.equalsIgnoreCase("getRoomList")) {
            if (s != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        JSONObject roomObject = obj.optJSONObject("organizations");
                        JSONArray results = roomObject.optJSONArray("results");
                        JSONObject metaData = roomObject.optJSONObject("meta");
                        int count = metaData.optInt("count");
                        if (count != 0) {
                            roomList.clear();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject roomDetailJson = results.optJSONObject(i);
                                String id = roomDetailJson.optString("id");
                                String parentId = roomDetailJson.optString("parentId");
                                String name = roomDetailJson.optString("organizationName");
                                int homeImageID = roomDetailJson.optInt("homeImageID");

                                AppLog.warn("homeDetailJson", "id : " + roomDetailJson.optString("id") + " parent id : " + roomDetailJson.optString("parentId") + " name : " + roomDetailJson.optString("name") + " home image id " + roomDetailJson.optInt("homeImageID"));
                                DeviceDetails room = new DeviceDetails();
                                DeviceDetails deviceDetails = appUtils.populateHomeBasic(room, roomDetailJson);
                                roomList.add(deviceDetails);
                            }
                            String roomListString = gson.toJson(roomList);
                            prefs.putString("room_list_pref", roomListString);
                            if (roomList.size() > 0) {
                                apiService.fetchDeviceList(this, apiCallback, false);
                            } else {
                                prefs.remove("room_list_pref");
                                prefs.remove("device_list_pref");

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // is_loggedIn is set and MQTT is started before navigation, so the
                                // next screen finds an active session.
                                prefs.putBoolean("is_loggedIn", true);
                                MQTTManager.getInstance().init(this);
                                MQTTManager.getInstance().scheduleConnect();
                                navigateAfterLogin();
                            }
                        } else {
                            prefs.remove("room_list_pref");
                            prefs.remove("device_list_pref");

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            prefs.putBoolean("is_loggedIn", true);
                            MQTTManager.getInstance().init(this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateAfterLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(responseCode, this);
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseCode, this);
            }
        } else if (type.equalsIgnoreCase("getDeviceList")) {
            if (s != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        JSONObject deviceObject = obj.optJSONObject("devices");
                        JSONArray results = deviceObject.optJSONArray("results");
                        JSONObject metaData = deviceObject.optJSONObject("meta");
                        int count = metaData.optInt("count");
                        if (count != 0) {
                            deviceList.clear();
                            for (int i = 0; i < results.length(); i++) {

                                JSONObject deviceDetailJson = results.optJSONObject(i);
                                String id = deviceDetailJson.optString("id");
                                String organizationId = deviceDetailJson.optString("organizationId");
                                String accountId = deviceDetailJson.optString("accountId");
                                String version = deviceDetailJson.optString("version");

                                AppLog.warn("deviceDetailJson", "device id : " + deviceDetailJson.optString("id"));
                                HomeInfo2 device = new HomeInfo2();

                                HomeInfo2 deviceDetails = appUtils.populateDevice(device, deviceDetailJson);

                                deviceList.add(deviceDetails);
                            }
                            if (deviceList.size() > 0) {
                                String deviceListString = gson.toJson(deviceList);
                                prefs.putString("device_list_pref", deviceListString);
                            } else {
                                prefs.remove("device_list_pref");
                            }
                            prefs.putBoolean("is_loggedIn", true);
                            MQTTManager.getInstance().init(this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateAfterLogin();
                        } else {
                            prefs.remove("device_list_pref");
                            prefs.putBoolean("is_loggedIn", true);
                            MQTTManager.getInstance().init(this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateAfterLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 404) {
                    prefs.putBoolean("is_loggedIn", true);
                    MQTTManager.getInstance().init(this);
                    MQTTManager.getInstance().scheduleConnect();
                    navigateAfterLogin();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(responseCode, this);
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseCode, this);
            }
        } else if (type.equalsIgnoreCase("getHomeList_renew_session")) {
            if (s != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject json = new JSONObject(s);
                        AppLog.warn("json response in get", "json response in get: session renewed");
                        prefs.putString("jwt", json.optString("jwt"));
                        apiService.fetchHomeList(this, apiCallback, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed renewal shows an error dialog chosen by response code, and the home
                    // list is not requested again.
                    try {
                        appUtils.showErrorDialog(responseCode, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseCode, this);
            }
        }
    }

    /**
     * The email and password are trimmed, as they were in the checks in onClick, so the values
     * validated are the ones that get sent. The response comes back to onResult tagged login.
     */
    private void loginUser() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("emailAddress", emailAddress.getText().toString().trim());
        param.put("password", passwordEditText.getText().toString().trim());
        param.put("accountId", "YOUR_ACCOUNT_ID");

        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("WWW-Authenticate", "Basic realm=\"\"");

        new SessionAwareTask(this, apiCallback, "https://id.xively.com:443/api/v1/auth/login-user", "login", param,
                headerParams, false).execute();
    }

    /**
     * Fetches the stored base organization by id, with the saved jwt as a Bearer token. The
     * response is handled in the getBaseOrganizationDetails branch.
     */
    private void fetchBaseOrganizationDetails() {
        if (appUtils.isNetworkAvailable()) {
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));

            new GetRequestTask(this, apiCallback, "https://blueprint.xively.com:443/api/v1/organizations/" + prefs
                    .getString("base_organization"), "getBaseOrganizationDetails", headerParams, true)
                    .execute();
        } else {
            appUtils.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources()
                    .getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
        }
    }

    private void fetchUserId() {
        if (appUtils.isNetworkAvailable()) {
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("AccessToken", "YOUR_ACCESS_TOKEN");

            try {
                new GetRequestTask(this, apiCallback, "https://id.xively.com:443/api/v1/users" +
                        "/by-email/" + URLEncoder.encode(prefs.getString("email"), "UTF-8")
                        + "/user-id?accountId=YOUR_ACCOUNT_ID", "getuserid", headerParams, false).execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            appUtils.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources()
                    .getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
        }
    }

    /**
     * Asks for page 1 with a page size of 1, sorted by creation time in ascending order, so at
     * most one end user, the oldest, comes back. The type string differs in case from the branch
     * in onResult, which still matches because that comparison ignores case.
     */
    private void fetchBaseOrganization() {
        if (appUtils.isNetworkAvailable()) {
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));

            new GetRequestTask(this, apiCallback, "https://blueprint.xively.com:443/api/v1/end-users" +
                    "?endUserTemplateId=YOUR_END_USER_TEMPLATE_ID" + "&userId=" + prefs.getString
                    ("userid") + "&accountId=YOUR_ACCOUNT_ID" +
                    "&meta=true&results=true&page=1&pageSize=1&sortBy=created&sortOrder=asc" +
                    "&&&&&&&&&&&&&&&&", "getBaseORGanizationId", headerParams, false).execute();
        } else {
            appUtils.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources()
                    .getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
        }
    }

    /**
     * Creates an organization named after the stored user id. The response is handled in the
     * createBaseOrganization branch of onResult.
     */
    private void createBaseOrganization() {
        if (appUtils.isNetworkAvailable()) {

            HashMap<String, Object> param = new HashMap<>();
            param.put("accountId", "YOUR_ACCOUNT_ID");
            param.put("organizationTemplateId", "YOUR_ORGANIZATION_TEMPLATE_ID");
            param.put("name", prefs.getString("userid"));
            param.put("endUserTemplateId", "YOUR_END_USER_TEMPLATE_ID");
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));

            new SessionAwareTask(this, apiCallback, "https://blueprint.xively.com:443/api/v1/organizations", "createBaseOrganization", param,
                    headerParams, false).execute();

        } else {
            appUtils.showOptionalDialog(getResources().getString(R.string.error_internet), this, getResources()
                    .getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The is_add_halo_inprogress flag is reset to false every time this screen returns to the
        // foreground.
        prefs.putBoolean("is_add_halo_inprogress", false);
    }

    /**
     * Records the email for analytics and schedules local notifications, then chooses the next
     * screen. An unverified account goes to VerifyEmailActivity, a count of 0 goes to
     * NoHomeActivity, and otherwise one of the home screens is opened after a delay.
     */
    public void navigateAfterLogin() {
        Analytics.setUserEmail(prefs.getString("email"));

        HaloUtils.scheduleLocalNotification(this, prefs);

        if (prefs.getInt("is_verified") == 1) {
            if (prefs.getInt("count") != 0) {
                // The delay is 200 ms per loaded device: 5 devices wait 1000 ms, and no devices
                // post at once with a delay of 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Exactly one home opens HomeActivity without an id extra. Each launch
                        // clears the task, so Back cannot return to the login screen.
                        if (prefs.getInt("count") == 1) {
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            // A default home that is "", "-1" or "null" is treated as unset. For
                            // example, "abc" opens HomeActivity with id "abc", while "-1" opens
                            // HomeListScreen.
                            if (!prefs.getString("default_home").equalsIgnoreCase("") &&
                                    !prefs.getString("default_home").equalsIgnoreCase("-1") && !prefs
                                    .getString("default_home").equalsIgnoreCase("null")) {
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("id", prefs.getString("default_home"));
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(LoginActivity.this, HomeListScreen.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }, deviceList.size() * 200);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(LoginActivity.this, NoHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // An unverified account undoes the is_loggedIn flag that the chain set just before
            // this call. Only FLAG_ACTIVITY_CLEAR_TOP is added and this activity is not finished,
            // so the login screen stays underneath.
            prefs.putBoolean("is_loggedIn", false);
            Intent intent = new Intent(this, VerifyEmailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * When fingerprint authentication stops, the prefilled fields are cleared, so the user must
     * type credentials again. The saved credentials in preferences are left as they are.
     */
    @Override
    public void onStopped() {
        fingerprintFailCount = 0;
        emailAddress.setText("");
        passwordEditText.setText("");
    }

    @Override
    public void onSucceeded() {
        fingerprintFailCount = 0;
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        loginButton.performClick();
    }

    @Override
    public void onFailed() {
        // Each failure shows the running count in a Snackbar, using the format string
        // error_fingerprint_auth.
        fingerprintFailCount++;

        Snackbar.make(findViewById(R.id.main_layout), String.format(getString(R.string.error_fingerprint_auth), fingerprintFailCount), 0).show();

        // On the third failure the count goes back to zero, the fields are cleared, and
        // authentication is cancelled and the dialog dismissed. For example, failures 1 and 2 only
        // show Snackbars, while failure 3 ends the fingerprint attempt.
        if (fingerprintFailCount == 3) {
            fingerprintFailCount = 0;
            emailAddress.setText("");
            passwordEditText.setText("");

            if (fingerprintDialog != null) {
                fingerprintDialog.cancelAuthentication();
                fingerprintDialog.dismiss();
            }
        }
    }

    @Override
    public void onHelp(CharSequence helpString) {
        // The help text from the fingerprint callback is shown as a long Toast after a fixed
        // heading line.
        Toast.makeText(this, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
    }

    /**
     * Works like onStopped, and also dismisses the dialog, so the user falls back to typing
     * credentials.
     */
    @Override
    public void onUnavailable() {
        fingerprintFailCount = 0;
        emailAddress.setText("");
        passwordEditText.setText("");

        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }
}
