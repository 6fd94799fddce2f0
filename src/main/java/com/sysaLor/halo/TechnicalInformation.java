/*
 * Shows technical details for one device. It reads the device list that the launch screen stores
 * under device_list_pref and finds the entry whose getFirmware value equals the roomId extra. It
 * then fills the text views, turning the two ISO timestamps into MM-dd-yyyy in GMT. Tapping the
 * triple_tap label three times opens SensorDataActivity with the matched device's serial, and
 * onResume resets that counter.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TechnicalInformation extends AppCompatActivity implements View.OnClickListener {
    public static Activity currentActivity = null;
    private HaloUtils appHelper;
    private TextView modelView, nameView, manufacturerView, serialNumberView, installationDateView, replacementDateView, firmwareView, ssidView,tripleTapView;
    /**
     * Counts taps on the triple-tap label since the last onResume or reset.
     */
    private int tapCount = 0;
    /**
     * Stays null until populateDeviceInfo finds a matching device with a serial; while null, three
     * taps open nothing.
     */
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = new HaloUtils(this);
        appHelper.init(TechnicalInformation.this);
        appHelper.initLanguage();
        setContentView(R.layout.technical_information);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentActivity = TechnicalInformation.this;
        // bindViews must come before populateDeviceInfo, which writes into the view fields it
        // sets.
        setupToolbar();
        bindViews();
        populateDeviceInfo();
    }

    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(mToolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            mToolbar.setPadding(0, appHelper.getStatusBarHeight(TechnicalInformation.this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.tech_info));
    }

    private void populateDeviceInfo() {

        if (getIntent().hasExtra("roomName") && getIntent().getStringExtra("roomName") != null) {
            // This value can be replaced below by the matched device's getLastSeen value.
            nameView.setText(getIntent().getStringExtra("roomName"));
        }

        if (getIntent().hasExtra("roomId")) {
            AppLog.info("roomId", "room id : " + getIntent().getStringExtra("roomId"));
            List<HomeInfo2> deviceList = appHelper.parseDeviceList("device_list_pref", TechnicalInformation.this);
            // The loop does not stop at a match, so if several entries match, the last one's
            // values remain on screen.
            for (int i = 0; i < deviceList.size(); i++) {
                HomeInfo2 device = deviceList.get(i);
                if (device.getFirmware().equalsIgnoreCase(getIntent().getStringExtra("roomId"))) {
                    // Fields holding the text null are skipped, so the layout's default text stays
                    // visible.
                    if (!device.getModel().equalsIgnoreCase("null"))
                        modelView.setText(device.getModel());
                    if (!device.getUpdatedAt().equalsIgnoreCase("null"))
                        manufacturerView.setText(device.getUpdatedAt());
                    if (!device.getSerialNumber().equalsIgnoreCase("null"))
                        serialNumberView.setText(device.getSerial());

                    // Both dates are shown in GMT regardless of the phone's time zone.
                    TimeZone timeZone = TimeZone.getTimeZone("GMT");

                    if (!device.getRoom().equalsIgnoreCase("null")) {
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM-dd-yyyy");
                        simpleDateFormat2.setTimeZone(timeZone);
                        Date date = null;
                        try {
                            // The trailing Z is rewritten to +0000 so the Z pattern letter, which
                            // needs a numeric offset, can parse it: ...T10:15:30.000Z becomes
                            // ...T10:15:30.000+0000. A parse failure leaves date null and the view
                            // unchanged.
                            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(device.getRoom().replaceAll("Z$", "+0000"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("string: " + device.getRoom());
                        if (date != null) {
                            System.out.println("date: " + simpleDateFormat2.format(date));
                            installationDateView.setText(simpleDateFormat2.format(date));
                        }


                    }
                    if (!device.getReplaceDate().equalsIgnoreCase("null")) {
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM-dd-yyyy");
                        simpleDateFormat2.setTimeZone(timeZone);
                        Date date = null;

                        try {
                            // Same conversion as the installation date, applied to the replacement
                            // date.
                            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(device.getReplaceDate().replaceAll("Z$", "+0000"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("string: " + device.getReplaceDate());
                        if (date != null) {
                            System.out.println("date: " + simpleDateFormat2.format(date));
                            replacementDateView.setText(simpleDateFormat2.format(date));
                        }
                    }

                    if (!device.getCategory().equalsIgnoreCase("null"))
                        firmwareView.setText(device.getCategory());
                    if (!device.getWirelessSSID().equalsIgnoreCase("null"))
                        ssidView.setText(device.getWirelessSSID());
                    if (!device.getLastSeen().equalsIgnoreCase("null"))
                        nameView.setText(device.getLastSeen());

                    // Keeps the serial that the triple tap hands to the sensor screen.
                    if (device.getSerial() != null)
                        deviceId = device.getSerial();
                    else{
                        AppLog.info("sensor json null","sensor json null");
                    }

                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Resets the counter and label, so coming back from the sensor screen needs three new
        // taps.
        tapCount = 0;
        tripleTapView.setText(getResources().getString(R.string.triple_tap));
        tripleTapView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
    }

    private void bindViews() {
        modelView = (TextView) findViewById(R.id.model_tv);
        serialNumberView = (TextView) findViewById(R.id.serial_number_tv);
        replacementDateView = (TextView) findViewById(R.id.replacement_date_tv);
        ssidView = (TextView) findViewById(R.id.ssid_tv);
        firmwareView = (TextView) findViewById(R.id.firmware_tv);
        installationDateView = (TextView) findViewById(R.id.installation_date_tv);
        nameView = (TextView) findViewById(R.id.name_tv);
        manufacturerView = (TextView) findViewById(R.id.manufacturer_tv);
        tripleTapView = (TextView) findViewById(R.id.triple_tap);
        tripleTapView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == tripleTapView) {
            tapCount++;
            // Acts only on exactly the third tap: taps one and two do nothing, the third opens the
            // sensor screen when the label reads triple_tap and a serial was found, and a fourth
            // does nothing until onResume resets the count.
            if (tapCount == 3) {
                if (tripleTapView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.triple_tap))) {
                    if (deviceId!= null) {
                        Intent i = new Intent(TechnicalInformation.this, SensorDataActivity.class);
                        i.putExtra("deviceId",deviceId);
                        startActivity(i);
                    }

                } else {
                    // When the label text differs from triple_tap, the third tap restores it and
                    // restarts the count instead of navigating.
                    tapCount = 0;
                    tripleTapView.setText(getResources().getString(R.string.triple_tap));
                    tripleTapView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
                }
            }
        }

    }
}
