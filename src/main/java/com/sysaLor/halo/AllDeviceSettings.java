/*
 * Lists the devices of one home by joining two stored lists, and on a tap opens a room control
 * drawer for that device; when the launching intent carries "weather_station", the tap opens the
 * weather radio station screen instead. onCreate reads the home id and builds the toolbar and
 * views, then onResume rebuilds the list each time the screen returns, so stored changes made
 * elsewhere appear. Each device record is matched to room records by room name and owning home.
 * Room fields are copied into spare fields of the device record, and the click handler reads them
 * back to feed the drawer. Back closes an open drawer before leaving.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.WeatherRadio.WeatherRadioStations;
import com.sysaLor.halo.adapter.AllDeviceAdapter;
import com.sysaLor.halo.drawer.RoomDrawer;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class AllDeviceSettings extends AppCompatActivity {
    /**
     * Static reference to the most recently created screen; it is set in onCreate and never
     * cleared here.
     */
    public static Activity instance = null;
    private ListView roomListView;
    private TextView noDevicesView;
    private List<HomeInfo2> devices;
    private HaloUtils appUtils;
    /**
     * The selected parent id and etag come from the last clicked device's netmask and gateway
     * fields. homeId stays null when the intent has no "homeId" extra.
     */
    private String selectedParentId, selectedEtag, homeId = null;
    private String selectedRoomId;
    private PreferenceStore prefs;
    private RoomDrawer roomControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.initLanguage();
        setContentView(R.layout.all_device_settings);
        instance = this;

        // Without this extra homeId is null, equalsIgnoreCase(null) is false for every room, and
        // so the empty-list message is shown.
        if (getIntent().hasExtra("homeId")) {
            homeId = getIntent().getStringExtra("homeId");
        }

        setupToolbar();
        initViews();
    }

    private void initViews() {
        prefs = new PreferenceStore(this);
        // Disable drawer swipes
        ((DrawerLayout)findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        roomControl = new RoomDrawer(this);

        roomListView = (ListView) findViewById(R.id.halo_room_listview);
        noDevicesView = (TextView) findViewById(R.id.no_devices);
        // Hidden until loadDevices decides between the list and this message.
        noDevicesView.setVisibility(View.GONE);
        devices = new ArrayList<>();
    }

    /**
     * To setup header view of this layout
     */
    public void setupToolbar() {
        // enable toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);

        // On Lollipop and later the toolbar is padded by the status bar height so its content
        // starts below the status bar.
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
        if (getIntent().hasExtra("weather_station")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.wether_radio_station));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.device_settings));
        }
    }

        @Override
    protected void onResume() {
        super.onResume();
            // Reloading on every resume picks up device or room lists saved while another screen
            // was in front.
            loadDevices();
    }

    private void loadDevices() {
        // Cleared first so repeated resumes do not stack duplicate entries.
        devices.clear();
        List<HomeInfo2> storedDeviceBean = new ArrayList<>(appUtils.parseDeviceList("device_list_pref", this));
        List<DeviceDetails> storedRoomBean = new ArrayList<>(appUtils.parseHomeList("room_list_pref", this));


        // Every room record is scanned for each device, so a device is added once for each room
        // record that matches it.
        for (int j = 0; j < storedDeviceBean.size(); j++) {
            HomeInfo2 device = storedDeviceBean.get(j);
            AppLog.info("id : ", device.getFirmware() + " room parent id : "+homeId);

            for (int i = 0; i < storedRoomBean.size(); i++) {
                DeviceDetails room = storedRoomBean.get(i);
                // Keeps an open drawer's room binding current. selectedRoomId is null until an
                // item has been clicked, so nothing is rebound on the first load.
                if (!getIntent().hasExtra("weather_station")) {
                    if (room.getRoomName().equalsIgnoreCase(selectedRoomId)) {
                        roomControl.bindRoom(room.getDisplayName(), selectedRoomId, selectedEtag, selectedParentId, false, true);
                    }
                }

                if (room.getOwnerName().equalsIgnoreCase(homeId) && room.getRoomName().equalsIgnoreCase(device.getFirmware())) {
                    if (getIntent().hasExtra("weather_station")) {
                        // Weather station mode keeps only devices whose createdAt is "1" and whose
                        // ipAddress is "1" or "true".
                        if (device.getCreatedAt().equalsIgnoreCase("1") && (device.getIpAddress().equalsIgnoreCase("1") || device.getIpAddress().equalsIgnoreCase("true"))) {
                            // Room fields go into device fields: firmwareUrl into brand (later
                            // compared with the user id), display name into macAddress, device
                            // name into gateway (used as the etag), and owner name into netmask
                            // (used as the parent id).
                            device.setBrand(room.getFirmwareUrl());
                            device.setMacAddress(room.getDisplayName());
                            device.setGateway(room.getDeviceName());
                            device.setNetmask(room.getOwnerName());
                            devices.add(device);
                        }
                    } else {
                        device.setBrand(room.getFirmwareUrl());
                        device.setMacAddress(room.getDisplayName());
                        device.setGateway(room.getDeviceName());
                        device.setNetmask(room.getOwnerName());
                        devices.add(device);
                    }
                }
            }
        }


        if (devices.size() > 0 ) {
            roomListView.setVisibility(View.VISIBLE);
            noDevicesView.setVisibility(View.GONE);
            roomListView.setAdapter(new AllDeviceAdapter(this, R.layout.all_device_items, devices));
        } else {
            roomListView.setVisibility(View.GONE);
            noDevicesView.setVisibility(View.VISIBLE);
        }

        // The listener reads back the fields copied in the loop above.
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HomeInfo2 selectedDevice = (HomeInfo2) parent.getItemAtPosition(position);
                AppLog.info("selectedDevice open drawer", "roomid in open drawer: " + selectedDevice.getFirmware() + " roomName : " + selectedDevice.getMacAddress() + " parent id: " + selectedDevice.getNetmask() + " etag: " + selectedDevice.getGateway());

                // Remembered so the next loadDevices can find this room and rebind the drawer.
                selectedRoomId = selectedDevice.getFirmware();
                selectedEtag = selectedDevice.getGateway();
                selectedParentId = selectedDevice.getNetmask();

                if (getIntent().hasExtra("weather_station")) {
                    // Any weather radio screen still held in its static field is finished first,
                    // so the one started next shows only this device's room id.
                    if (WeatherRadioStations.activity != null) {
                        try {
                            WeatherRadioStations.activity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Intent roomPairing = new Intent(AllDeviceSettings.this, WeatherRadioStations.class);
                    roomPairing.putExtra("roomId", selectedDevice.getFirmware());
                    roomPairing.putExtra("menu", "menu");
                    startActivity(roomPairing);
                } else {
                    // The fifth drawer argument is false when the copied firmwareUrl equals the
                    // stored "userid" preference and true otherwise; all other arguments are the
                    // same in both calls.
                    if (selectedDevice.getBrand().equalsIgnoreCase(prefs.getString("userid"))) {
                        roomControl.openDrawer(selectedDevice.getMacAddress(), selectedDevice.getFirmware(), selectedDevice.getGateway(), selectedDevice.getNetmask(), false, true);
                    } else {
                        roomControl.openDrawer(selectedDevice.getMacAddress(), selectedDevice.getFirmware(), selectedDevice.getGateway(), selectedDevice.getNetmask(), true, true);
                    }

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only a second press leaves the screen.
        if (roomControl != null && roomControl.isDrawerOpen()) {
            roomControl.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
