/*
 * Lists the device access points a Wi-Fi scan reports, lets the user pick one, joins that open
 * network, then fetches the device id from its local web server before opening ConfirmSelections.
 * Scanning waits for location permission and GPS, and results arrive in onDevicesFound. A tap or a
 * saved SSID sets selectedDevice for the next button. connectToDevice adds the network and starts
 * a one-second Timer that polls isConnectedTo, retries the join or gives up; on success a
 * TimedGetTask replies through onResult. From M, with mobile data on, a network callback binds the
 * process to the device's Wi-Fi.
 */
package com.sysaLor.halo.AddHalo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.DeviceSelectAdapter;
import com.sysaLor.halo.customWidgets.FindDevicesView;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.model.WifiNetwork;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.TimedGetTask;
import com.sysaLor.halo.pushnotifications.CustomApplication;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.DialogFactory;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.wifi.WifiScanner;
import com.sysaLor.halo.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesFound extends AppCompatActivity implements View.OnClickListener, ResponseListener, WifiScanner.ScanListener {
    /**
     * Request code for the runtime location permission request; onRequestPermissionsResult acts
     * only on this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the app-details settings screen opened after a permanent denial;
     * onActivityResult treats its return like the return from the GPS settings screen.
     */
    private static final int SYSTEM_PERMISSION_REQUEST_CODE = 2;

    private ImageView refreshIcon;
    private ListView deviceListView;
    private TextView nextButton;
    private FindDevicesView emptyListView;
    /**
     * Set by a list tap or by the saved-SSID preselection in onDevicesFound; read by the next
     * button, the network callback and onResult.
     */
    private WifiNetwork selectedDevice;
    /**
     * Assigned in connectToDevice before buildWifiConfiguration reads it through maxPriority, so
     * that order must be kept.
     */
    private WifiManager wifiManager;
    private WifiScanner wifiScanner;
    private HaloUtils connectionHelper;
    private ProgressDialog progressDialog;

    private List<WifiNetwork> devices;
    /**
     * Holds this activity so the anonymous UI runnable inside the timer task can pass it to
     * TimedGetTask as the listener.
     */
    private ResponseListener responseCallback;
    /**
     * Created lazily and reused by both out-of-reach dialogs, the timer timeout and
     * showOutOfReachDialog.
     */
    private BottomSheetDialogFragment supportDialogs;

    /**
     * Set by the first UI-thread runnable that sees the connection, so runnables queued by later
     * ticks do not repeat the preference writes and the GET.
     */
    private boolean connectedFlag;
    /**
     * Polls the connection once a second; cancelled on success, on timeout and in onDestroy.
     */
    private Timer connectTimer;
    /**
     * Counts failed poll ticks; -1 marks that the out-of-reach dialog has already been shown.
     */
    private int attemptCount = 0;
    /**
     * Once true, any timer tick that still runs does nothing.
     */
    private boolean connectionDone = false;
    /**
     * True while a location permission request is outstanding; setupViews and onActivityResult
     * skip the scan while it is set.
     */
    private boolean permissionRequested = false;
    /**
     * Keeps the id that addNetwork returned, which each retry re-enables.
     */
    private PendingNetwork pendingNetwork;
    private RelativeLayout mainLayout;
    private PreferenceStore preferenceStore;
    private ConnectivityManager connectivityManager;
    /**
     * Created in onCreate only on M and later with mobile data enabled; it stays null otherwise,
     * and the teardown code checks for that.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Returns the highest priority among the configured networks, or 0 when the list is null or no
     * entry has a positive priority, so the new entry can rank one above it. Example: priorities
     * 3, 7 and 5 give 7, and the device network gets 8.
     */
    private static int maxPriority(WifiManager wifiManager) {
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        int pri = 0;
        if (configuredNetworks == null) {
            return pri;
        }
        for (final WifiConfiguration config : configuredNetworks) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // connectionHelper must exist before initToolbar, which reads the status bar height from
        // it, and before setupViews and the mobile-data check below.
        connectionHelper = new HaloUtils(DevicesFound.this);
        connectionHelper.init(this);
        connectionHelper.initLanguage();
        // The layout must be set before initToolbar and setupViews look up their views.
        setContentView(R.layout.devices_found);
        initToolbar();
        responseCallback = this;
        // setupViews creates deviceListView, so the item listener can only be attached after this
        // call.
        setupViews();
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                ((DeviceSelectAdapter) deviceListView.getAdapter()).setSelectedPosition(position);
                // The row is marked in the adapter and the next button shown together with setting
                // selectedDevice; onClick relies on selectedDevice being set whenever the button
                // is visible.
                nextButton.setVisibility(View.VISIBLE);
                selectedDevice = (WifiNetwork) parent.getItemAtPosition(position);
                AppLog.warn("selectedDevice", "selectedDevice " + selectedDevice.getSsid());
            }

        });
        // The callback path applies only on M and later with mobile data on; otherwise no network
        // request is made and both callback fields stay null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectionHelper.isMobileDataEnabled(DevicesFound.this)) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        AppLog.warnFor(DevicesFound.this, "onAvailable");
                        // The callback fires for whichever Wi-Fi network satisfies the request, so
                        // the process is bound only when the connection is the selected device,
                        // checked by BSSID and SSID.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && selectedDevice != null && selectedDevice.getSsid() != null && selectedDevice.getBssid() != null && isConnectedTo(DevicesFound.this, selectedDevice.getBssid(), selectedDevice.getSsid())) {
                            connectivityManager.bindProcessToNetwork(network);
                        }
                    }
                };
                // When write-settings access is missing, checkWriteSettings opens the system
                // screen, and the request is made later from onActivityResult with code 15.
                if (checkWriteSettings()) {
                    startNetworkRequest();
                }
            }
        }
        AppLog.warn("manufacturer: ", Build.MANUFACTURER);

    }

    /**
     * Opens the system Wi-Fi settings only if some activity can handle the intent; otherwise
     * nothing happens.
     */
    public void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (WifiUtils.isIntentResolvable(context, intent)) context.startActivity(intent);
    }

    /**
     * Requests a Wi-Fi network with the internet capability removed, so a network without internet
     * access still satisfies it; matches go to networkCallback, which must already be assigned, as
     * onCreate does before calling this.
     */
    private void startNetworkRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    /**
     * Returns true below M. From M on it returns Settings.System.canWrite, and when that is false
     * it opens the manage-write-settings screen for this package with request code 15 before
     * returning false.
     */
    private boolean checkWriteSettings() {
        boolean granted = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
            AppLog.debugFor(this, "Can Write Settings: " + granted);
            if (!granted) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 15);
            }
        }
        return granted;
    }

    /**
     * The right-hand toolbar icon becomes the refresh control handled in onClick, and the back
     * arrow calls onBackPressed so its network teardown also runs.
     */
    public void initToolbar() {
        refreshIcon = (ImageView) findViewById(R.id.right_icon);
        refreshIcon.setImageResource(R.drawable.refresh);
        refreshIcon.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the toolbar is padded by the status bar height so its content sits
            // below the status bar.
            toolbar.setPadding(0, connectionHelper.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.choose_halo));
    }

    /**
     * Joins the open network ssid/bssid and polls until the phone is on it. A Samsung phone with
     * mobile data on and poor-network avoidance enabled only gets a dialog leading to Wi-Fi
     * settings, and no attempt is made. Otherwise the flags are reset, the network is added and
     * enabled, and the Timer starts polling.
     */
    public void connectToDevice(final String bssid, final String ssid) {
        AppLog.warn("manufacturer: ", Build.MANUFACTURER);
        if (Build.MANUFACTURER.equalsIgnoreCase(getString(R.string.samsung))
                && connectionHelper.isMobileDataEnabled(DevicesFound.this) && WifiUtils.isPoorNetworkAvoidanceEnabled(DevicesFound.this)) {
            connectionHelper.showOptionalDialog(getString(R.string.samsung_smart_switch_error), DevicesFound.this, getString(R.string.samsung_smart_switch_title), getString(R.string.go_to_settings), getString(R.string.ok_capital), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openWifiSettings(DevicesFound.this);
                }
            });
        } else {
            // Resetting the three flags lets another tap of the next button start a fresh attempt
            // after a timeout or failure.
            connectionDone = false;
            attemptCount = 0;
            connectedFlag = false;
            // The progress dialog is built on the first attempt and shown again on later ones.
            if (progressDialog == null) {
                progressDialog = HaloUtils.createProgressDialog(this);
            } else {
                progressDialog.show();
            }
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiConfiguration config = buildWifiConfiguration(bssid, ssid);
            // The id returned by addNetwork is kept in pendingNetwork so each retry enables the
            // same entry.
            final int netId = wifiManager.addNetwork(config);
            pendingNetwork = new PendingNetwork(ssid, bssid, netId);
            // From M on the disconnect, enable and reconnect sequence runs on a new background
            // thread; below M it runs here on the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wifiManager.disconnect();
                        // Passing true to enableNetwork disables the other configured networks, so
                        // the phone tries only the device's network.
                        wifiManager.enableNetwork(pendingNetwork.networkId, true);
                        wifiManager.reconnect();
                        AppLog.warnFor(DevicesFound.this, "wi fi code executed");
                    }
                }).start();
            } else {
                wifiManager.disconnect();
                wifiManager.enableNetwork(pendingNetwork.networkId, true);
                wifiManager.reconnect();
            }
            connectTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    try {
                        // connectionDone stops ticks that fire after success, timeout or onDestroy
                        // has set it.
                        if (!connectionDone) {
                            if (!isConnectedTo(DevicesFound.this, bssid, ssid)) {
                                AppLog.info("not connected sleep", "not connected sleep");
                                // Timeout test. Ticks run at 5 s, 6 s and so on; on M and later
                                // ticks 0 to 30 raise the count to 31, and the tick at 36 s gives
                                // up. Below M it gives up past 20, at the tick at 26 s, unless
                                // attemptCount is already -1 from an out-of-reach dialog.
                                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (attemptCount > 30) : ((attemptCount > 20) && (attemptCount != -1))) {
                                    progressDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // attemptCount -1 marks the out-of-reach dialog as
                                            // shown, as showOutOfReachDialog also does.
                                            attemptCount = -1;
                                            connectionHelper.showConfirmDialog(null,
                                                    getString(R.string.halo_out_of_reach),
                                                    getString(R.string.btn_contact_support),
                                                    getString(R.string.dismiss_text),
                                                    DevicesFound.this, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                            // The support dialog fragment is built on first use
                                                            // and then reused.
                                                            if (supportDialogs == null) {
                                                                supportDialogs = DialogFactory.newInstance();
                                                            }
                                                            supportDialogs.show(getSupportFragmentManager(),
                                                                    supportDialogs.getTag());
                                                        }
                                                    });
                                        }
                                    });
                                    // Setting connectionDone and cancelling both the task and the
                                    // timer ends polling once the dialog has been queued.
                                    connectionDone = true;
                                    this.cancel();
                                    connectTimer.purge();
                                    connectTimer.cancel();

                                } else {
                                    // re-trigger the connection every 12 ticks
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On M and later the check runs on the UI thread and reads
                                        // attemptCount when it runs; when that is a nonzero
                                        // multiple of 12, such as 12 or 24 but not 0, the enable
                                        // sequence is repeated on a background thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (((attemptCount % 12) == 0) && attemptCount != 0) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            wifiManager.disconnect();
                                                            wifiManager.enableNetwork(pendingNetwork.networkId, true);
                                                            wifiManager.reconnect();
                                                            AppLog.warnFor(DevicesFound.this, "wi fi code executed");
                                                        }
                                                    }).start();
                                                }
                                            }
                                        });
                                    } else {
                                        // Below M the disconnect, enable and reconnect sequence is
                                        // repeated on each failed tick, directly on the timer
                                        // thread.
                                        wifiManager.disconnect();
                                        wifiManager.enableNetwork(pendingNetwork.networkId, true);
                                        wifiManager.reconnect();
                                        AppLog.warnFor(DevicesFound.this, "wi fi code executed");
                                    }
                                    AppLog.info("count", attemptCount + " ");
                                    attemptCount++;
                                }
                            } else {
                                // Once connected, the work moves to the UI thread, which checks
                                // the connection again because it can change between the tick and
                                // the runnable.
                                AppLog.info("isconnectedto internet", isInternetConnected() + " ");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // connectedFlag lets only the first queued runnable act,
                                        // since each tick before connectionDone is set can post
                                        // another one.
                                        if (isConnectedTo(DevicesFound.this, bssid, ssid)  && !connectedFlag) {
                                            // The joined network's bssid and ssid are saved, with
                                            // 2 under is_skk_initialized, before the device is
                                            // contacted.
                                            preferenceStore.putString("skk_bssid", bssid);
                                            preferenceStore.putString("skk_ssid", ssid);
                                            preferenceStore.putInt("is_skk_initialized", 2);
                                            connectedFlag = true;
                                            // Only the first handler to get here cancels and
                                            // clears the timer; connectionDone stops any tick
                                            // still running.
                                            if (connectTimer != null) {
                                                connectionDone = true;
                                                connectedFlag = true;
                                                connectTimer.purge();
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }
                                            // The GET is sent with an empty parameter map.
                                            HashMap<String, String> params = new HashMap<>();
                                            // This GET goes to the device's web server, which is
                                            // reached only while on the device's network. The
                                            // "connectToHalo" identifier is what onResult matches
                                            // on.
                                            new TimedGetTask(DevicesFound.this, responseCallback, ApiClient.deviceUrl("key_code.html"), "connectToHalo", params, true).execute();
                                        } else {
                                            AppLog.warnFor(DevicesFound.this, "net");
                                        }
                                    }
                                });
                            }
                        }
                    } catch(Exception e) {
                        // An exception in a tick is printed and swallowed, so the timer keeps
                        // running for the next tick.
                        e.printStackTrace();
                    }
                }
            };
            // First poll after 5000 ms, then every 1000 ms at a fixed rate.
            connectTimer.scheduleAtFixedRate(timerTask, 5000, 1000);
        }
    }

    /**
     * Returns whether the GPS provider is enabled; when it is not, the settings dialog is shown as
     * a side effect and callers skip the scan.
     */
    public boolean checkGpsEnabled() {
        boolean enabled = true;
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enabled = false;
            showGpsDisabledDialog();
        }
        return enabled;
    }

    /**
     * The dialog cannot be cancelled, so the user either opens location settings, whose return
     * with code 12 repeats the checks in onActivityResult, or cancels, which closes this screen.
     */
    private void showGpsDisabledDialog() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.error_gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.go_to_settings_small),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(callGPSSettingIntent, 12);
                            }
                        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Wraps HaloUtils.isNetworkAvailable with logging; its one use here is a log line once the
     * device network is joined.
     */
    private boolean isInternetConnected() {
        boolean connected = false;
        connected = connectionHelper.isNetworkAvailable();
        if (connected) {
            AppLog.info("isconnected", "true");
        } else {
            AppLog.info("isconnected", "false");
        }
        return connected;
    }

    /**
     * Builds an open network entry pinned to bssid, ranked one above the highest configured
     * priority, using the wifiManager field that connectToDevice sets first.
     */
    private WifiConfiguration buildWifiConfiguration(String bssid, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.BSSID = bssid;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The SSID is wrapped in double quotes, so "abc" becomes "\"abc\"", on every
            // release.
            config.SSID = String.format("\"%s\"", ssid);
        } else {
            config.SSID = String.format("\"%s\"", ssid);
        }
        config.priority = maxPriority(wifiManager) + 1;
        // KeyMgmt.NONE makes the entry an open network with no password; below M the TKIP group
        // cipher and open auth algorithm are also set.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }
        config.status = WifiConfiguration.Status.ENABLED;
        return config;
    }


    /**
     * Acts only on the reply tagged connectToHalo. A non-null body with code 200 is trimmed into
     * the device id and the flow moves on; a null body, any other code, or an exception while
     * moving on shows the out-of-reach dialog instead.
     */
    @Override
    public void onResult(String responseString, String identifier, int responseCode) {
        if (identifier.equalsIgnoreCase("connectToHalo")) {
            if (responseString != null) {
                if (responseCode == 200) {
                    try {
                        String id = responseString.trim();
                        AppLog.info("device id ", " " + id);
                        progressDialog.dismiss();
                        new ApiClient(this);
                        ApiClient.setVersion(1);
                        // A timer of an earlier add still holds that Halo's network.
                        ((CustomApplication) getApplicationContext()).stopKeepAliveTimer();
                        ((CustomApplication) getApplicationContext()).startKeepAliveTimer();
                        // The trimmed body is stored as the device id for the following setup
                        // screens.
                        preferenceStore.putString("halo_device_id", id);
                        // temp_device_version becomes "1" when the SSID prefix returned by
                        // WifiUtils contains "Halo+ -", and "0" otherwise.
                        if(WifiUtils.extractSsidPrefix(selectedDevice.getSsid()).contains("Halo+ -")){
                            preferenceStore.putString("temp_device_version", "1");
                        }else {
                            preferenceStore.putString("temp_device_version", "0");
                        }
                        // ConfirmSelections gets the chosen SSID and BSSID plus the setup extras
                        // this screen received; isCustom is copied even when absent, as null, and
                        // the others only when present.
                        Intent deviceSelectedIntent = new Intent(DevicesFound.this, ConfirmSelections.class);
                        deviceSelectedIntent.putExtra("ssid", selectedDevice.getSsid());
                        deviceSelectedIntent.putExtra("bssid", selectedDevice.getBssid());
                        if(getIntent().hasExtra("homeParentId")){
                            AppLog.warn("homeParentId devices found", getIntent().getStringExtra("homeParentId"));
                            deviceSelectedIntent.putExtra("homeParentId" ,getIntent().getStringExtra("homeParentId"));
                        }
                        deviceSelectedIntent.putExtra("isCustom" ,getIntent().getStringExtra("isCustom"));
                        if(getIntent().hasExtra("custom_room_name")){
                            deviceSelectedIntent.putExtra("custom_room_name" , getIntent().getStringExtra("custom_room_name"));
                        }
                        if(getIntent().hasExtra("security_number")){
                            deviceSelectedIntent.putExtra("security_number" , getIntent().getStringExtra("security_number"));
                        }
                        if(getIntent().hasExtra("room_type")){
                            deviceSelectedIntent.putExtra("room_type" , getIntent().getStringExtra("room_type"));
                        }
                        if(getIntent().hasExtra("wifi_ssid")){
                            deviceSelectedIntent.putExtra("wifi_ssid" , getIntent().getStringExtra("wifi_ssid"));
                        }
                        if(getIntent().hasExtra("wifi_password")){
                            deviceSelectedIntent.putExtra("wifi_password" , getIntent().getStringExtra("wifi_password"));
                        }
                        startActivity(deviceSelectedIntent);
                        // Finishing here keeps back navigation from returning to the device list.
                        finish();
                    } catch (Exception e) {
                        showOutOfReachDialog();
                        e.printStackTrace();
                    }
                } else {
                    showOutOfReachDialog();
                }
            } else {
                showOutOfReachDialog();
            }
        }
    }

    /**
     * Shows the same out-of-reach dialog as the timer timeout, then marks attemptCount -1 and
     * dismisses the progress dialog.
     */
    private void showOutOfReachDialog() {
        connectionHelper.showConfirmDialog(null,
                getString(R.string.halo_out_of_reach),
                getString(R.string.btn_contact_support),
                getString(R.string.dismiss_text),
                this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (supportDialogs == null) {
                    supportDialogs = DialogFactory.newInstance();
                }
                supportDialogs.show(getSupportFragmentManager(),
                        supportDialogs.getTag());
            }
        });
        attemptCount = -1;
        progressDialog.dismiss();
    }

    /**
     * Order matters: preferenceStore, the layout views, wifiScanner and the list with its devices
     * must all exist before resetAndScan uses them. On M and later the scan starts only when both
     * location permissions are held, no request is outstanding and GPS is on; below M it starts at
     * once.
     */
    private void setupViews() {

        preferenceStore = new PreferenceStore(this);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mainLayout.setVisibility(View.VISIBLE);
        emptyListView = (FindDevicesView) findViewById(R.id.empty_list);
        wifiScanner = new WifiScanner(this, this);
        setupListView();
        nextButton = (TextView) findViewById(R.id.next_button);
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkLocationPermission()) {
                if(!permissionRequested) {
                    if (checkGpsEnabled()) {
                        resetAndScan();
                    }
                }
            }
        } else {
            resetAndScan();
        }
    }

    /**
     * Clears the list, hides the results and next button, shows the searching view and starts a
     * scan whose results arrive in onDevicesFound; setupViews must have created these views first.
     */
    public void resetAndScan() {
        devices.clear();
        nextButton.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        emptyListView.setVisibility(View.VISIBLE);
        emptyListView.startSearching();
        wifiScanner.startScan();
    }

    /**
     * Creates the devices list behind the adapter; resetAndScan and onDevicesFound change this
     * same list.
     */
    private void setupListView() {
        deviceListView = (ListView) findViewById(R.id.devices_listview);
        devices = new ArrayList<>();
        deviceListView.setAdapter(new DeviceSelectAdapter(this, R.layout.new_device_items, devices));
    }

    @Override
    public void onClick(View v) {
        // The next button is visible only once selectedDevice has been set.
        if (v == nextButton) {
            connectionDone = false;
            connectToDevice(selectedDevice.getBssid(), selectedDevice.getSsid());
        } else if (v == refreshIcon) {
            resetAndScan();
        }
    }

    /**
     * An empty result keeps the results hidden and shows the no-devices state. Otherwise the list
     * is rebuilt, and if saved try_again_params names a device SSID, the first found network with
     * exactly that SSID is preselected and the next button shown, so a retry needs no new tap.
     */
    @Override
    public void onDevicesFound(List<WifiNetwork> foundDevices) {
        if (foundDevices.isEmpty()) {
            AppLog.warn("list empty ", "list empty");
            mainLayout.setVisibility(View.GONE);
            emptyListView.showNoDevices();
        } else {
            devices.clear();
            mainLayout.setVisibility(View.VISIBLE);
            emptyListView.stopSearching();
            emptyListView.setVisibility(View.GONE);
            DeviceSettings lastParams = null;
            Gson gson = new Gson();
            // The saved JSON is parsed into DeviceSettings; only its device SSID is used here.
            lastParams = gson.fromJson(preferenceStore.getString("try_again_params"), DeviceSettings.class);
            if (lastParams != null && lastParams.getDeviceSsid() != null) {
                for (int i = 0; i < foundDevices.size(); i++) {
                    WifiNetwork network = foundDevices.get(i);
                    if (network.getSsid().equals(lastParams.getDeviceSsid())) {
                        network.setSelected(true);
                        selectedDevice = network;
                        foundDevices.set(i, network);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            devices.addAll(foundDevices);
            // A new adapter is set so the list shows the rebuilt contents and the preselected row.
            deviceListView.setAdapter(new DeviceSelectAdapter(this, R.layout.new_device_items, devices));
        }
    }

    /**
     * Returns true only when the current Wi-Fi SSID, with quotes removed and trimmed, equals ssid
     * ignoring case, and its BSSID equals bssid exactly after trimming. Example: a reported SSID
     * of Halo-1 wrapped in quotes matches Halo-1 or halo-1.
     */
    public boolean isConnectedTo(Context context, String bssid, String ssid) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connManager
                .getActiveNetworkInfo();
        if (activeNetwork != null) {
            String connectedSSID = "";
            String connectedBSSID = "";
            // From M on the Wi-Fi info is read without checking the active network's type; below M
            // the active network must first be a connected Wi-Fi network.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                    connectedSSID = connectionInfo.getSSID();
                    connectedBSSID = connectionInfo.getBSSID();
                    AppLog.warn("connectedSSID ", "connectedSSID : " + connectedSSID + " connectedBSSID: " + connectedBSSID);
                    AppLog.warn("ssid ", "ssid : " + ssid + " bssid: " + bssid);
                    if (connectedSSID.replaceAll("\"", "").trim().equalsIgnoreCase(ssid.trim()) && connectedBSSID.trim().equals(bssid.trim())) {
                        AppLog.info("isconnected", "true");
                        return true;
                    } else {
                        AppLog.info("isconnected", "false");
                        return false;
                    }
                }
            } else {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
                    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                        connectedSSID = connectionInfo.getSSID();
                        connectedBSSID = connectionInfo.getBSSID();
                        AppLog.warn("connectedSSID ", "connectedSSID : " + connectedSSID + " connectedBSSID: " + connectedBSSID);
                        AppLog.warn("ssid ", "ssid : " + ssid + " bssid: " + bssid);
                        if (connectedSSID.replaceAll("\"", "").trim().equalsIgnoreCase(ssid.trim()) && connectedBSSID.trim().equals(bssid.trim())) {
                            AppLog.info("isconnected", "true");
                            return true;
                        } else {
                            AppLog.info("isconnected", "false");
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        // Reached when there is no active network, or on M and later when the Wi-Fi info is null
        // or reports an empty SSID.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        HaloUtils.init(this);
    }

    @Override
    protected void onDestroy() {
        // Stops polling and sets both flags so a tick or queued runnable already in flight does
        // nothing.
        if (connectTimer != null) {
            connectionDone = true;
            connectedFlag = true;
            connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
        }
        // The callback is unregistered only if onBackPressed has not already done so and cleared
        // connectivityManager.
        if(connectivityManager != null && networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        super.onDestroy();
        HaloUtils.init(this);
    }

    /**
     * Returns true only when both coarse and fine location are granted. Otherwise it returns false
     * and, on M and later, requests the missing ones together under PERMISSION_REQUEST_CODE.
     */
    private boolean checkLocationPermission() {
        final int accessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        final int accessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean returnFlag = true;
        final List<String> listPermissionsNeeded = new ArrayList<>();
        if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            returnFlag = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // permissionRequested stays true until the permission result arrives, so the scan
                // is then started only from onRequestPermissionsResult.
                permissionRequested = true;
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        PERMISSION_REQUEST_CODE);
            }
        }
        return returnFlag;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Both permissions start as granted in the map and are overwritten by the actual results,
        // so only a permission the user denied counts as denied.
        final Map<String,Integer> permissionsResults = new HashMap<>();
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Clearing the flag lets later checks start the scan again; an empty grantResults,
                // as when the request is interrupted, leads to nothing further.
                permissionRequested = false;
                // Initialize the map with both permissions
                permissionsResults.put( Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                permissionsResults.put( Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        permissionsResults.put(permissions[i], grantResults[i]);
                    }
                    // Check for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
                    if (permissionsResults.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && permissionsResults.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        if (checkGpsEnabled()) {
                            resetAndScan();
                        }
                    } else {
                        // Permission Denied
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // When neither permission may show a rationale, asking again would not
                            // bring up the prompt, so the dialog opens the app's settings page
                            // instead; otherwise its positive button asks again through
                            // checkLocationPermission.
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                showDialog(getString(R.string.error_location_permission), getString(R.string.go_to_settings_small), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
                                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        i.setData(uri);
                                        startActivityForResult(i, SYSTEM_PERMISSION_REQUEST_CODE);
                                    }
                                });
                            } else {
                                showDialog(getString(R.string.error_location_permission), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
                                        checkLocationPermission();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 12 is returned from the GPS settings screen, and the system permission code
        // from the app's settings page; both repeat the permission, GPS and scan check from setupViews.
        if (requestCode == 12 || requestCode == SYSTEM_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkLocationPermission()) {
                    if(!permissionRequested) {
                        if (checkGpsEnabled()) {
                            resetAndScan();
                        }
                    }
                }
            } else {
                resetAndScan();
            }

        }else if(requestCode == 9003){
            // Code 9003 retries the connection to selectedDevice, but only if mobile data is now
            // off.
            if(!connectionHelper.isMobileDataEnabled(DevicesFound.this)) {
                connectToDevice(selectedDevice.getBssid(), selectedDevice.getSsid());
            }
        }else if(requestCode == 15){
            // Code 15 returns from the write-settings screen; the network request is made whatever
            // the user chose there.
            startNetworkRequest();
        }
    }

    /**
     * Shows a message with a caller-supplied positive action; the negative button dismisses it and
     * closes this screen, so declining ends the flow.
     */
    private void showDialog(String dialogMsg, String positiveBtnText, String negativeBtnText, DialogInterface.OnClickListener clickListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(dialogMsg)
                .setPositiveButton(positiveBtnText,
                        clickListener);
        builder.setNegativeButton(negativeBtnText,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Records the network that connectToDevice added, so the retry steps can re-enable it by its
     * id.
     */
    private static class PendingNetwork {

        final String ssid;
        final String bssid;
        final int networkId;

        PendingNetwork (final String ssid,
                        final String bssid,
                        final int networkId) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.networkId = networkId;
        }

    }

    /**
     * After the default back handling, the process is unbound from the device network and the
     * callback unregistered; clearing connectivityManager makes onDestroy skip a second unregister
     * of the same callback.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(connectivityManager != null && networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
        }
    }
}
