/*
 * Sets the language index of one device chosen by room id. The screen shows a two-row list,
 * preselects the device's stored index, and acts when Done is pressed. If the chosen index equals
 * the stored one, it only publishes the language on the device's control channel and leaves.
 * Otherwise onResult chains three server calls, each started by the previous one's 200 reply:
 * renew the session, fetch the device's current version, then update the language using that
 * version. After the update succeeds, the stored device list is rewritten with the new language
 * and version, and only then is the language published and the screen closed.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.adapter.SelectableDeviceAdapter;
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeHaloLanguage extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    /**
     * Static reference to the most recently created screen; it is set in onCreate and never
     * cleared here.
     */
    public static Activity instance = null;
    private HaloUtils appUtils;
    private ApiClient apiClient;
    private ResponseListener responseCallback;
    private TextView doneButton;
    private SelectableDeviceAdapter languageAdapter;
    /**
     * Stays null when no stored device has the intent's room id, and Done then does nothing.
     */
    private HomeInfo2 selectedDevice;
    private PreferenceStore prefs;
    /**
     * The list row index is used directly as the language index that is stored, published and sent
     * to the server: 0 for English, 1 for Español.
     */
    private int selectedPosition = 0;
    /**
     * Created only when the server path starts, and dismissed on every failure branch and after a
     * successful update.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.init(this);
        appUtils.initLanguage();
        setContentView(R.layout.change_halo_language);
        instance = this;

        initData();
        setupToolbar();
    }

    private void initData() {
        prefs = new PreferenceStore(this);
        responseCallback = this;
        apiClient = new ApiClient(this);
        // Must run before selectStoredDevice, which calls setSelectedPosition on the
        // languageAdapter created here.
        setupLanguageList();

        // Matched against each stored device's getFirmware value.
        String roomId = getIntent().getStringExtra("roomId");
        selectStoredDevice(roomId);
    }

    private void setupToolbar() {
        // enable toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);

        // done button in the header
        doneButton = (TextView) findViewById(R.id.right_title);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);

        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int result = appUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, result, 0, 0);
        }

        // enable back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // changing header title of this layout
        getSupportActionBar().setTitle(getResources().getString(R.string.select_language));
    }

    private void setupLanguageList() {
        // The insertion order fixes the index each language maps to.
        ArrayList<String> languageNames = new ArrayList<>();

        languageNames.add(getString(R.string.lang_english));
        // A literal rather than a string resource, so this row reads the same in every app locale.
        languageNames.add("Español");

        ListView languageListView = (ListView) findViewById(R.id.language_listview);
        List<DisplayOption> languageItems = new ArrayList<>();

        for (int i = 0; i < languageNames.size(); i++) {
            DisplayOption item = new DisplayOption();
            item.setName(languageNames.get(i));
            languageItems.add(item);
        }

        languageAdapter = new SelectableDeviceAdapter(ChangeHaloLanguage.this, R.layout.new_device_items, languageItems);
        languageListView.setAdapter(languageAdapter);

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Update selected item position
                ((SelectableDeviceAdapter) languageListView.getAdapter()).setSelectedPosition(position);

                DisplayOption item = (DisplayOption) parent.getItemAtPosition(position);
                AppLog.warn("selectedLanguage", "selectedLanguage " + item.getName() + " position: " + position);
                // Kept for the Done handler; only the adapter highlight and this field change on a
                // tap.
                selectedPosition = position;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Done is ignored when no device was found for the room id.
        if (v == doneButton && selectedDevice != null) {
            // An unchanged index skips the server and only republishes on the control channel,
            // built by formatting the control_channel resource with the device serial.
            if (selectedDevice != null && selectedDevice.getSignal() == selectedPosition) {
                HaloCommandSender.publishLanguage(String.format(getString(R.string.control_channel), selectedDevice.getSerial()), selectedPosition);
                onBackPressed();
            } else if (appUtils.isNetworkAvailable()) {
                progressDialog = HaloUtils.createProgressDialog(this);
                // Step one of the chain. The tag "renew_session" comes back as apiMethod in
                // onResult.
                apiClient.renewSession(this, responseCallback, false, "renew_session");
            } else {
                appUtils.showNoInternetDialog(this);
            }
        }
    }

    @Override
    public void onResult(String result, String apiMethod, int status) {
        // Dispatches on the request tag. A 200 reply moves to the next step; a non-200 status or
        // null result dismisses the dialog and shows an error for that status.
        if (apiMethod.equalsIgnoreCase("renew_session")) {
            if (result != null) {
                if (status == 200) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        AppLog.warnFor(this, "JWT received");
                        // The renewed token is stored under "jwt" before the device info request
                        // is sent.
                        prefs.putString("jwt", jo.optString("jwt"));
                        if (appUtils.isNetworkAvailable()) {
                            // Step two: fetch the device record to learn its current version.
                            apiClient.getDeviceInfo(this, selectedDevice.getSerial(), false, responseCallback);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            appUtils.showNoInternetDialog(this);
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(status, this);
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(status, this);
            }
        } else if (apiMethod.equalsIgnoreCase("getDeviceInfo")) {
            if (result != null) {
                if (status == 200) {
                    try {
                        JSONObject jo = new JSONObject(result).optJSONObject("device");
                        AppLog.warnFor(this, "version: " + jo.optString("version"));
                        if (appUtils.isNetworkAvailable()) {
                            // Step three: sends the selected index together with the version just
                            // fetched for this device serial.
                            apiClient.updateHaloLanguage(this, selectedPosition, null, null, -1, jo.optString("version"), selectedDevice.getSerial(), false, responseCallback);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            appUtils.showNoInternetDialog(this);
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(status, this);
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(status, this);
            }
        } else if (apiMethod.equalsIgnoreCase("update_halo_language")) {
            if (result != null) {
                if (status == 200) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        JSONObject jsonObject = jo.optJSONObject("device");
                        // Rewrites the stored device list so that this screen and others read the
                        // new language next time.
                        List<HomeInfo2> storedDeviceBean = new ArrayList<>(appUtils.parseDeviceList("device_list_pref", this));

                        AppLog.info("room list size", storedDeviceBean.size() + " ");

                        for (int i = 0; i < storedDeviceBean.size(); i++) {
                            HomeInfo2 deviceBean = storedDeviceBean.get(i);

                            // The stored device is matched by serial against the response's "id",
                            // ignoring case.
                            if (deviceBean.getSerial().equalsIgnoreCase(jsonObject.optString("id"))) {
                                deviceBean.setSignal(jsonObject.optInt("haloLanguage"));
                                deviceBean.setModel(jsonObject.optString("version"));

                                // Removing and reinserting at the same index keeps the list order
                                // unchanged.
                                storedDeviceBean.remove(i);
                                storedDeviceBean.add(i, deviceBean);
                            }
                        }

                        // Serialized with Gson and written back under the same "device_list_pref"
                        // key it was parsed from.
                        String response = new com.google.gson.Gson().toJson(storedDeviceBean);
                        prefs.putString("device_list_pref", response);

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The device is told the new language only after the server has accepted
                        // it.
                        HaloCommandSender.publishLanguage(String.format(getString(R.string.control_channel), selectedDevice.getSerial()), selectedPosition);
                        onBackPressed();
                    } catch (JSONException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(status, this);
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(status, this);
            }
        }
    }

    /**
     * Every match overwrites the previous one, so with duplicate room ids the last stored device
     * wins. With no match the selection stays at row 0.
     */
    private void selectStoredDevice(String roomId) {
        List<HomeInfo2> storedDeviceData = appUtils.parseDeviceList("device_list_pref", this);

        AppLog.info("storedDeviceData.size()", storedDeviceData.size() + "  ");
        for (int i = 0; i < storedDeviceData.size(); i++) {
            HomeInfo2 deviceBean = storedDeviceData.get(i);
            AppLog.info("deviceBean.getDeviceId()", deviceBean.getSerial());
            if (deviceBean.getFirmware().equalsIgnoreCase(roomId)) {
                selectedDevice = deviceBean;
                selectedPosition = deviceBean.getSignal();
                AppLog.info("haloLanguage", deviceBean.getSignal() + " ");
                languageAdapter.setSelectedPosition(deviceBean.getSignal());
            }
        }
    }
}
