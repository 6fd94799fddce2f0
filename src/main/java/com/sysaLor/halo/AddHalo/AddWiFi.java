/*
 * Lists nearby Wi-Fi networks so the user can pick one for the device to join, then opens
 * EnterPassword with that SSID, a numeric security code and any "homeParentId" extra. On Android M
 * and later, a scan starts only after location permissions are granted and GPS is on. Denials and
 * a disabled GPS are handled through dialogs whose outcomes return through
 * onRequestPermissionsResult and onActivityResult, which repeat the same checks. Scan results
 * arrive through WifiScanReceiver, registered only between onResume and onPause, which rebuilds
 * wifiItems and the list adapter. A network saved in preferences is opened automatically after a
 * delay unless the "is_wifi_refreshing" preference is already set.
 */
package com.sysaLor.halo.AddHalo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddWiFi extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fetched in init and again in each startWifiScan call; the receiver reads scan results from
     * it.
     */
    private WifiManager wifiManager;
    private ImageView refreshIcon;
    private List<ScanResult> scanResults;
    private ListView wifiListView;
    /**
     * Backing data for the list. Each map holds "wifi_ssid", which is displayed, and
     * "security_type", which is passed on but not displayed.
     */
    private List<HashMap<String, String>> wifiItems;
    /**
     * Reused each time the adapter is rebuilt; only the "wifi_ssid" key is bound to a view,
     * R.id.device_ssid.
     */
    private String[] fromKeys;
    private int[] toIds;
    private PreferenceStore prefs;
    /**
     * The network to jump to automatically, read from "try_again_params" or, failing that,
     * "remembered_ssid". It stays null when neither is stored.
     */
    private DeviceSettings savedWifi;
    private HaloUtils appUtils;
    /**
     * Kept in a field so the delayed runnable in the receiver can dismiss it.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private AddWiFi.WifiScanReceiver scanReceiver;
    /**
     * True from a permission request until its result arrives. onCreate and onActivityResult start
     * a scan only while it is false.
     */
    private boolean permissionRequested = false;
    /**
     * Request code for the location settings screen. onActivityResult treats it the same as code
     * 2, which comes back from the app settings screen.
     */
    private int gpsRequestCode = 12;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.init(this);
        appUtils.initLanguage();
        setContentView(R.layout.add_wi_fi);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupToolbar();
        // Created before the first onResume, which registers it.
        scanReceiver = new AddWiFi.WifiScanReceiver();
        init();
        // Must run before any scan, so that wifiItems and the list adapter exist when the receiver
        // fires.
        setupWifiList();
        // When checkLocationPermissions returns false it has already requested the permissions,
        // and scanning continues in onRequestPermissionsResult. Below M, the scan starts with no
        // permission or GPS check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasLocationPermissions = checkLocationPermissions();
            if (hasLocationPermissions && !permissionRequested) {
                // Check if GPS is enabled before attempting to start a scan
                if (isGpsEnabled()) {
                    startWifiScan();
                }
            }
        } else {
            startWifiScan();
        }
    }

    public void setupToolbar() {
        refreshIcon = (ImageView) findViewById(R.id.right_icon);
        refreshIcon.setImageResource(R.drawable.refresh);
        refreshIcon.setOnClickListener(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(mToolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setPadding(0, appUtils.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddWiFi.this.onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.join_network));
    }

    /**
     * Shows the progress bar until the first scan broadcast hides it. It also loads savedWifi:
     * "try_again_params" wins when non-empty, otherwise "remembered_ssid" is used, and if both are
     * missing or empty savedWifi stays null.
     */
    private void init() {

        prefs = new PreferenceStore(this);
        progressBar = (ProgressBar) findViewById(R.id.wifi_progress);
        progressBar.setVisibility(View.VISIBLE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Gson gson = new Gson();
        if (prefs.getString("try_again_params") != null && !prefs.getString("try_again_params").equalsIgnoreCase("")) {
            savedWifi = gson.fromJson(prefs.getString("try_again_params"), DeviceSettings.class);
        } else if (prefs.getString("remembered_ssid") != null && !prefs.getString("remembered_ssid").equalsIgnoreCase("")) {
            savedWifi = gson.fromJson(prefs.getString("remembered_ssid"), DeviceSettings.class);
        }

    }

    /**
     * Returns true only when both coarse and fine location are granted. If either is missing, on M
     * and later it requests the missing ones with code 1, sets permissionRequested and returns
     * false. Below M it returns false without asking.
     */
    private boolean checkLocationPermissions() {
        int accessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int accessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasPermissions = true;
        List<String> listReqPermission = new ArrayList<>();
        if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listReqPermission.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionRequested = true;
                requestPermissions(listReqPermission.toArray(new String[listReqPermission.size()]), 1);
            }
            hasPermissions = false;
        }
        return hasPermissions;
    }

    /**
     * The adapter wraps the wifiItems list object itself. The receiver clears and refills that
     * list and then installs a fresh adapter.
     */
    private void setupWifiList() {
        wifiListView = (ListView) findViewById(R.id.wifi_list_view);
        wifiItems = new ArrayList<HashMap<String, String>>();
        fromKeys = new String[]{"wifi_ssid"};
        toIds = new int[]{R.id.device_ssid};
        SimpleAdapter wifiAdapter = new SimpleAdapter(this, wifiItems, R.layout.wifi_items, fromKeys, toIds);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Sends the row's stored values; security_type goes out as the "security_number"
                // extra, a string such as "2" for a WPA network.
                final HashMap item = (HashMap) adapterView.getItemAtPosition(i);
                Intent connectIntent = new Intent(AddWiFi.this, EnterPassword.class);
                connectIntent.putExtra("wifi_ssid", (String) item.get("wifi_ssid"));
                connectIntent.putExtra("security_number", (String) item.get("security_type"));
                if (getIntent().hasExtra("homeParentId")) {
                    AppLog.warn("homeParentId Add wifi to halo", getIntent().getStringExtra("homeParentId"));
                    connectIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                }
                startActivity(connectIntent);

            }
        });
    }

    /**
     * Also opens the GPS dialog when GPS is off, so a false result means the user has already been
     * prompted and callers only skip the scan.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDialog();
            return false;
        }
        return true;
    }

    /**
     * Results come back asynchronously as a SCAN_RESULTS_AVAILABLE_ACTION broadcast, which is
     * handled only while the receiver is registered.
     */
    private void startWifiScan() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    @Override
    public void onClick(View v) {

        // Marks a refresh in preferences before scanning, so the results that follow skip the
        // automatic jump to the saved network. The list is emptied and the spinner shown until
        // those results arrive.
        if (v == refreshIcon) {
            prefs.putBoolean("is_wifi_refreshing", true);
            progressBar.setVisibility(View.VISIBLE);
            wifiItems.clear();
            fromKeys = new String[]{"wifi_ssid"};
            toIds = new int[]{R.id.device_ssid};
            SimpleAdapter wifiAdapter = new SimpleAdapter(this, wifiItems, R.layout.wifi_items, fromKeys, toIds);
            wifiListView.setAdapter(wifiAdapter);
            wifiManager.startScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a scan that finishes while this activity is
        // paused is not delivered to it.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanReceiver != null) {
            registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Rebuilds the list on each broadcast. It keeps only non-blank SSIDs that contain neither
     * "Halo -" nor "Halo+ -", drops networks at 5000 MHz or above, and records a security code for
     * each network it keeps.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            wifiItems.clear();
            scanResults = wifiManager.getScanResults();
            int size = scanResults.size();
            AppLog.warn("wifi scan receiver", "wifi scan receiver");
            for (int i = 0; i < size; i++) {
                ScanResult result = scanResults.get(i);
                String ssid = result.SSID;
                // A whitespace-only name such as "  " fails the trim test and is skipped along
                // with empty names.
                if (!ssid.contains("Halo -") && ! ssid.contains("Halo+ -") && !ssid.equals("") && !TextUtils.isEmpty(ssid) && ssid.trim().length() > 0) {
                    final HashMap item = new HashMap();
                    try {
                        // getDeclaredField either returns the field or throws, so this test passes
                        // whenever the field exists. Where the field is absent, the catch block
                        // adds the network without any frequency filter.
                        if (result.getClass().getDeclaredField("frequency") != null) {
                            AppLog.info("wifi_ssid", ssid + " frequency " + result.frequency + " capabilities: " + result.capabilities);
                            // Frequency is in MHz, so a network at 2437 is listed and one at 5180
                            // is skipped. SSIDs are not de-duplicated, so one name can appear once
                            // per access point below 5000 MHz.
                            if (result.frequency < 5000) {
                                item.put("wifi_ssid", ssid);
                                item.put("security_type", getSecurityType(result) + "");
                                wifiItems.add(item);
                            }
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                        item.put("wifi_ssid", ssid);
                        item.put("security_type", getSecurityType(result) + "");
                        wifiItems.add(item);
                    }
                }
            }


            // A new adapter is installed on every broadcast. The progress bar is hidden even when
            // nothing passed the filter, which leaves an empty list.
            final SimpleAdapter wifiAdapter = new SimpleAdapter(AddWiFi.this, wifiItems, R.layout.wifi_items, fromKeys, toIds);
            progressBar.setVisibility(View.INVISIBLE);
            wifiListView.setAdapter(wifiAdapter);
            //continue with the previously saved network if it shows up in the scan
            if (savedWifi != null && savedWifi.getWifiSsid() != null && !prefs.getBoolean("is_wifi_refreshing")) {
                for (int j = 0; j < wifiItems.size(); j++) {
                    final HashMap item = wifiItems.get(j);

                    // The SSID match is exact and case-sensitive. Only the first matching row
                    // schedules the jump, because of the break.
                    if (item.get("wifi_ssid") != null && ((String) item.get("wifi_ssid")).equals(savedWifi.getWifiSsid())) {
                        prefs.putBoolean("is_wifi_refreshing", true);
                        progressDialog = HaloUtils.createProgressDialog(AddWiFi.this);

                        // Waits 3000 ms with a progress dialog, then opens EnterPassword; the flag
                        // set before waiting blocks another automatic jump.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                prefs.putBoolean("is_wifi_refreshing", true);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Intent connectIntent = new Intent(AddWiFi.this, EnterPassword.class);
                                connectIntent.putExtra("wifi_ssid", (String) item.get("wifi_ssid"));
                                connectIntent.putExtra("security_number", (String) item.get("security_type"));
                                if (getIntent().hasExtra("homeParentId")) {
                                    AppLog.warn("homeParentId Add wifi to halo", getIntent().getStringExtra("homeParentId"));
                                    connectIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                                }
                                startActivity(connectIntent);
                            }
                        }, 3000);
                        break;
                    }
                }
            }

        }


    }

    /**
     * Maps the capabilities string to 1 for WEP, 2 for WPA, PSK or EAP, and 0 when none appear;
     * WEP is tested first. For example, "[WPA2-PSK-CCMP][ESS]" gives 2 and "[ESS]" gives 0.
     */
    public int getSecurityType(ScanResult scanResult) {
        int securityType = 0;

        if (scanResult.capabilities.contains("WEP")) {
            securityType = 1;
        } else if (scanResult.capabilities.contains("WPA")
                || scanResult.capabilities.contains("PSK")
                || scanResult.capabilities.contains("EAP")) {
            securityType = 2;
        }
        return securityType;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 comes from checkLocationPermissions. permissionRequested is cleared first so
            // that later checks can start a scan.
            case 1: {
                permissionRequested = false;
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for Access Permissions
                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Location Permissions Granted. Check for Gps
                        if (isGpsEnabled()) {
                            startWifiScan();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String alertMessage;
                            boolean showRationale;
                            // False after a denial means the system will not show its prompt
                            // again, so the user is sent to the app's settings. True means a plain
                            // retry is offered instead.
                            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
                            if (!showRationale) {
                                alertMessage = getResources().getString(R.string.error_location_permission);
                                showPermissionDialog(alertMessage, getResources().getString(R.string.go_to_settings_small),
                                        getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppLog.warn("permission dialog", "request perm settings which was clicked : " + i);
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                // Code 2 brings the user back through
                                                // onActivityResult, which re-checks the permissions.
                                                startActivityForResult(intent, 2);
                                            }
                                        });
                            } else {
                                alertMessage = getResources().getString(R.string.error_location_permission);
                                showPermissionDialog(alertMessage,
                                        getResources().getString(R.string.ok),
                                        getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppLog.warn("permission dialog", "request perm settings which was clicked : " + i);
                                                // Issues the request again, and its result returns
                                                // to this method.
                                                checkLocationPermissions();
                                            }
                                        });
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The negative button always finishes the activity, so declining closes this screen; the
     * caller supplies the positive action.
     */
    private void showPermissionDialog(String msg, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveTrigger) {

        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(positiveButton, positiveTrigger)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .create();
        dialog.show();
    }


    /**
     * The dialog cannot be cancelled. The user must either open location settings, which returns
     * with gpsRequestCode, or press cancel, which finishes this screen.
     */
    private void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(AddWiFi.this);
        builder.setMessage(getResources().getString(R.string.error_gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.go_to_settings_small),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), gpsRequestCode);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
        final AlertDialog wifiGpsDialog = builder.create();
        wifiGpsDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both settings screens return here, and resultCode is ignored. The onCreate checks are
        // repeated, so the scan starts only if the permissions are now granted and GPS is on;
        // otherwise the matching dialog appears again.
        if (requestCode == gpsRequestCode || requestCode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasLocationPermissions = checkLocationPermissions();
                if (hasLocationPermissions && !permissionRequested) {
                    // Check if GPS is enabled before attempting to start a scan
                    if (isGpsEnabled()) {
                        startWifiScan();
                    }
                }
            } else {
                startWifiScan();
            }
        }
    }
}
