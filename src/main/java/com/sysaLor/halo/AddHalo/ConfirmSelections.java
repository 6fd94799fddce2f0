/*
 * Final step of adding a device: it shows the Wi-Fi name, the password and the room picked on
 * earlier screens, which arrive as intent extras, and lets the user edit the name and password.
 * Tapping Next posts these values as form fields to the device's config.html through FormDataTask.
 * The task reports back to onResult on this activity, matched by the action string
 * "sendWifiDetails". On a 200 reply with a body, it releases any process network binding and, on
 * Android M and later, switches Wi-Fi back to the earlier network. It then saves the settings as
 * JSON in PreferenceStore and opens DisconnectingHalo. Any other reply shows an error dialog and
 * keeps the user here so they can try again.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.FormDataTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConfirmSelections extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    private HaloUtils setupHelper;
    private TextView rightTitleView;
    private EditText wifiNameInput;
    private TextView showPasswordToggle;
    private EditText wifiPasswordInput;
    /**
     * Set in onCreate. Used to clear the process network binding and to read the Wi-Fi connection
     * state in restorePreviousNetwork.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Always points at this activity. It is handed to FormDataTask so that the reply comes back to
     * onResult.
     */
    private ResponseListener callback;
    /**
     * The displayed custom name and room type are read again in onClick and onResult, so the
     * values sent and saved are the ones on screen rather than the raw extras.
     */
    private TextView customRoomView;
    private TextView roomTypeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHelper = new HaloUtils(this);
        // Runs before setContentView, so the layout is inflated only after the language setup has
        // been applied.
        setupHelper.initLanguage();
        setContentView(R.layout.activity_confirm_selections);
        setupToolbar();

        callback = this;
        LinearLayout customLayout = (LinearLayout) findViewById(R.id.custom_layout);

        showPasswordToggle = (TextView) findViewById(R.id.show_password);
        showPasswordToggle.setOnClickListener(this);
        wifiNameInput = (EditText) findViewById(R.id.wifi_name);
        if (getIntent().hasExtra("wifi_ssid"))
            wifiNameInput.setText(getIntent().getStringExtra("wifi_ssid"));

        wifiPasswordInput = (EditText) findViewById(R.id.wifi_password);
        wifiPasswordInput.setTypeface(Typeface.DEFAULT);
        // The password field starts in plain text with the toggle labelled hide. onClick relies on
        // this label to decide which way to switch.
        wifiPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
        showPasswordToggle.setText(getResources().getString(R.string.hide_small));
        if (getIntent().hasExtra("wifi_password"))
            wifiPasswordInput.setText(getIntent().getStringExtra("wifi_password"));

        customRoomView = (TextView) findViewById(R.id.tv_custom_room);
        // The custom room row appears only when a custom name was passed in. The same extra later
        // decides which value is sent and saved as the room name.
        if (getIntent().hasExtra("custom_room_name")) {
            customLayout.setVisibility(View.VISIBLE);
            customRoomView.setText(getIntent().getStringExtra("custom_room_name"));
        } else {
            customLayout.setVisibility(View.GONE);
        }
        roomTypeView = (TextView) findViewById(R.id.tv_room_type);
        if (getIntent().hasExtra("room_type")) {
            roomTypeView.setText(getIntent().getStringExtra("room_type"));
        }
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

    }

    /**
     * Builds the app bar with a text Next action on the right, and a back arrow that behaves like
     * the system back button.
     */
    public void setupToolbar() {
        rightTitleView = (TextView) findViewById(R.id.right_title);
        rightTitleView.setText(getResources().getString(R.string.next_small));
        rightTitleView.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        // pad the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, setupHelper.getStatusBarHeight(this), 0, 0);
        }
        //add back arrow to toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.confirm_selections));
    }

    @Override
    public void onClick(View v) {
        // Next validates the input and sends the form. The other clickable view only switches
        // password visibility.
        if (v == rightTitleView) {
            // The SSID must be non-blank after trimming, otherwise the blank-SSID alert is shown
            // and nothing is sent.
            if (wifiNameInput.getText().toString().trim().length() > 0) {
                if (setupHelper.isNetworkAvailable()) {
                    // Fields are added in a fixed order. Each Pair holds a form key and its value,
                    // both passed as they stand to FormDataTask.
                    List paramsList = new ArrayList<>();
                    paramsList.add(new Pair("__SL_P_USA", wifiNameInput.getText().toString().trim()));
                    if (getIntent().hasExtra("security_number")) {
                        paramsList.add(new Pair("__SL_P_USB", getIntent().getStringExtra("security_number")));
                    }
                    // An empty or all-space password is sent as a single space, not as an empty
                    // value. onResult saves the same single space.
                    if (wifiPasswordInput.getText().toString().trim().length() > 0) {
                        paramsList.add(new Pair("__SL_P_USC", wifiPasswordInput.getText().toString().trim()));
                    } else {
                        paramsList.add(new Pair("__SL_P_USC", " "));
                    }
                    // Without an isCustom extra the field defaults to "0".
                    if (getIntent().hasExtra("isCustom")) {
                        paramsList.add(new Pair("__SL_P_USD", getIntent().getStringExtra("isCustom")));
                    } else
                        paramsList.add(new Pair("__SL_P_USD", "0"));
                    // The room name field takes the custom name when there is one, otherwise the
                    // room type. The next field always carries the room type, so a non-custom room
                    // sends the type twice.
                    if (getIntent().hasExtra("custom_room_name")) {
                        paramsList.add(new Pair("__SL_P_USE", customRoomView.getText().toString().trim()));
                    } else
                        paramsList.add(new Pair("__SL_P_USE", roomTypeView.getText().toString().trim()));
                    paramsList.add(new Pair("__SL_P_USH", roomTypeView.getText().toString().trim()));

                    // -1.0 marks coordinates as not found. They stay -1.0 unless a saved home
                    // matches homeParentId.
                    double latitude = -1.0;
                    double longitude = -1.0;
                    if (getIntent().hasExtra("homeParentId")) {
                        List homeList = new ArrayList<>(setupHelper.parseHomeList("home_list_pref",
                                this));
                        for (int index = 0; index < homeList.size(); index++) {
                            DeviceDetails homeDetails = (DeviceDetails) homeList.get(index);
                            // Compares each saved home's room name with homeParentId, ignoring
                            // case. The first match supplies the coordinates and ends the search.
                            if (homeDetails.getRoomName().equalsIgnoreCase(
                                    getIntent().getStringExtra("homeParentId"))) {
                                latitude = homeDetails.getLatitude();
                                longitude = homeDetails.getLongitude();
                                break;
                            }
                        }
                    }
                    // The two coordinate fields are added only when neither value is still -1.0.
                    // If no home matched, both are left out of the form.
                    if (!(latitude == -1.0) && !(longitude == -1.0)) {
                        paramsList.add(new Pair("__SL_P_USL", String.valueOf(latitude)));
                        paramsList.add(new Pair("__SL_P_USI", String.valueOf(longitude)));
                    }
                    // Sends the device's language code, for example "en" on an English locale.
                    paramsList.add(new Pair("__SL_P_USF", java.util.Locale.getDefault().getLanguage()));
                    paramsList.add(new Pair("__SL_P_USG", ""));
                    paramsList.add(new Pair("__SL_P_S.R", "success.html"));
                    paramsList.add(new Pair("__SL_P_USZ", "Add"));
                    // The action string "sendWifiDetails" comes back in onResult and is the only
                    // action handled there.
                    FormDataTask sendDataTask = new FormDataTask(this, callback, com.sysaLor.halo.network.ApiClient.deviceUrl("config.html")
                            , "sendWifiDetails", paramsList, null,
                            true);
                    sendDataTask.execute(new String[0]);
                } else {
                    setupHelper.showNoInternetDialog(this);
                }
            } else {
                setupHelper.showAlertDialog(getResources().getString(R.string.error_ssid_blank), this);
            }
        } else if (v == showPasswordToggle) {
            // Switches by comparing the label with the show string. If the label says show, the
            // text is revealed and the label becomes hide; otherwise the text is masked and the
            // label becomes show.
            if (showPasswordToggle.getText().toString().trim().equals(getResources().getString(R.string.show_small))) {
                wifiPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // Puts the cursor back at the end of the password after the transformation method
                // changes.
                wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
                showPasswordToggle.setText(getResources().getString(R.string.hide_small));
            } else {
                wifiPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
                showPasswordToggle.setText(getResources().getString(R.string.show_small));
            }
        }
    }

    @Override
    public void onResult(String result, String action, int statusCode) {
        // Other action strings are ignored. A null result or any status other than 200 shows the
        // same unable-to-connect alert.
        if (action.equalsIgnoreCase("sendWifiDetails")) {
            if (result != null) {

                if (statusCode == 200) {
                    final PreferenceStore preferenceStore = new PreferenceStore(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Clears any binding of this process to a particular network, so app
                        // traffic follows the system default before Wi-Fi is switched back.
                        connectivityManager.bindProcessToNetwork(null);

                        // switch back from the device's access point to the previously used network
                        restorePreviousNetwork(preferenceStore);
                    }
                    // With a custom room, the next screen gets the custom name as room_name plus a
                    // separate room_type. Otherwise room_name carries the room type alone.
                    Intent tempIntent = new Intent(this, DisconnectingHalo.class);
                    if (getIntent().hasExtra("custom_room_name")) {
                        tempIntent.putExtra("room_name", customRoomView.getText().toString().trim());
                        tempIntent.putExtra("room_type", roomTypeView.getText().toString().trim());
                    } else
                        tempIntent.putExtra("room_name", roomTypeView.getText().toString().trim());
                    if (getIntent().hasExtra("homeParentId"))
                        tempIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    // Two JSON records are written. try_again_params holds the full setup (device
                    // SSID and BSSID from the extras, home, room and Wi-Fi credentials).
                    // remembered_ssid holds only the security number and the Wi-Fi credentials.
                    Gson myGson = new Gson();
                    com.sysaLor.halo.model.DeviceSettings deviceSettings = new com.sysaLor.halo.model.DeviceSettings();
                    deviceSettings.setDeviceSsid(getIntent().getStringExtra("ssid"));
                    deviceSettings.setDeviceBssid(getIntent().getStringExtra("bssid"));
                    if (getIntent().hasExtra("homeParentId"))
                        deviceSettings.setHomeParentId(getIntent().getStringExtra("homeParentId"));
                    // getStringExtra returns null when the extra is absent, and Gson leaves null
                    // fields out of its JSON by default.
                    deviceSettings.setIsCustom(getIntent().getStringExtra("isCustom"));
                    if (getIntent().hasExtra("custom_room_name"))
                        deviceSettings.setCustomRoomName(customRoomView.getText().toString().trim());
                    if (getIntent().hasExtra("security_number"))
                        deviceSettings.setSecurityNumber(getIntent().getStringExtra("security_number"));
                    if (getIntent().hasExtra("room_type"))
                        deviceSettings.setRoomType(roomTypeView.getText().toString().trim());
                    deviceSettings.setWifiSsid(wifiNameInput.getText().toString().trim());
                    if (wifiPasswordInput.getText().toString().trim().length() > 0) {
                        deviceSettings.setWifiPassword(wifiPasswordInput.getText().toString().trim());
                    } else {
                        deviceSettings.setWifiPassword(" ");
                    }
                    preferenceStore.putString("try_again_params",
                            myGson.toJson(deviceSettings));
                    com.sysaLor.halo.model.DeviceSettings rememberedValues = new com.sysaLor.halo.model.DeviceSettings();
                    if (getIntent().hasExtra("security_number"))
                        rememberedValues.setSecurityNumber(getIntent().getStringExtra("security_number"));
                    rememberedValues.setWifiSsid(wifiNameInput.getText().toString().trim());
                    if (wifiPasswordInput.getText().toString().trim().length() > 0) {
                        rememberedValues.setWifiPassword(wifiPasswordInput.getText().toString().trim());
                    } else {
                        rememberedValues.setWifiPassword(" ");
                    }
                    preferenceStore.putString("remembered_ssid",
                            myGson.toJson(rememberedValues));
                    startActivity(tempIntent);
                    // Finishing here means pressing back on the next screen does not return to
                    // this form.
                    finish();
                } else {
                    setupHelper.showAlertDialog(getResources().getString(R.string.unable_to_connect_with_device), this);
                }
            } else {
                setupHelper.showAlertDialog(getResources().getString(R.string.unable_to_connect_with_device), this);
            }
        }
    }

    // If Wi-Fi is still on the device's access point, drop that network and
    // re-enable the network id saved under "previous_networkId".
    public void restorePreviousNetwork(final PreferenceStore prefStore) {

        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Does nothing unless Wi-Fi is connected and the current SSID is non-empty.
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {

                String connectedSSID = connectionInfo.getSSID();
                AppLog.warn("connectedSSID ", "connectedSSID : " + connectedSSID + " connectedBSSID: "
                        + connectionInfo.getBSSID());
                // Only an SSID containing the fixed marker counts as the device's access point.
                // Any other network is left alone and only logged.
                if (connectedSSID.contains("Halo")) {
                    AppLog.info("connectedSSID.contains(\"Halo\")", "true network id " + connectionInfo.getNetworkId());
                    final int networkId = connectionInfo.getNetworkId();
                    // The WifiManager calls run on a new thread, in this order: disconnect, forget
                    // the access point, enable the saved previous network while disabling the
                    // others, reconnect, then persist the configuration.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            wifiManager.disconnect();
                            wifiManager.removeNetwork(networkId);
                            wifiManager.enableNetwork(prefStore.getInt("previous_networkId"),
                                    true);
                            wifiManager.reconnect();
                            wifiManager.saveConfiguration();
                        }
                    }).start();

                } else {
                    AppLog.info("connectedSSID.contains(\"Halo\")", "false");
                }
            }

        }

    }

    @Override
    protected void onDestroy() {
        // release any binding of the process to a specific network
        if (connectivityManager != null) {
            // Clears the binding on every destroy, so it is released even when the activity closes
            // without a successful reply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            }
        }

        super.onDestroy();
    }
}
