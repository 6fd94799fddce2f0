package com.sysaLor.halo;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

/**
 * Hushes a sounding alarm. Opening the screen asks the device to start hushing (hushStart 1); the
 * user then taps the color the Halo's light shows, which goes out as hushColor (0xRRGGBB, as the
 * night-light colors do). Leaving without a color stops it (hushStart 0). Every command carries the
 * app id RoomDetail stored in "temp_appid" just before opening this screen.
 */
public class HushDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private HaloUtils uiHelper;
    private HaloCommandSender commandSender;
    private String controlChannelTopic;
    /**
     * The app id is read once; every command from this screen carries the same one.
     */
    private int appId;
    private boolean colorSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new HaloUtils(this);
        uiHelper.initLanguage();
        setContentView(R.layout.activity_hush_device);
        setupToolbar();
        controlChannelTopic = getIntent().getStringExtra("controlChannelTopic");
        appId = new PreferenceStore(this).getInt("temp_appid");
        AppLog.info("hush topic", controlChannelTopic + " app id " + appId);
        commandSender = new HaloCommandSender();
        findViewById(R.id.hush_red).setOnClickListener(this);
        findViewById(R.id.hush_green).setOnClickListener(this);
        findViewById(R.id.hush_blue).setOnClickListener(this);
        findViewById(R.id.hush_cancel).setOnClickListener(this);
        // Sent again each time the screen is created.
        commandSender.publishHushStart(controlChannelTopic, appId);
    }

    public void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(myToolbar);
        // From Lollipop on, the toolbar is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myToolbar.setPadding(0, uiHelper.getStatusBarHeight(this),
                    0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed, so it also ends the hush when no
                // color was chosen.
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.hush_device_title));
    }

    @Override
    public void onClick(View view) {
        // Cancel goes through onBackPressed so that hushStop is sent.
        if (view.getId() == R.id.hush_cancel) {
            onBackPressed();
            return;
        }
        // Only the four hush views use this listener, so any view that is neither cancel, red nor
        // green sends blue.
        int color;
        if (view.getId() == R.id.hush_red)
            color = 0xFF0000;
        else if (view.getId() == R.id.hush_green)
            color = 0x00FF00;
        else
            color = 0x0000FF;
        commandSender.publishHushColor(controlChannelTopic, color, appId);
        // finish() does not go through onBackPressed; the flag keeps a Back that still reaches
        // this screen from sending hushStop after the color.
        colorSent = true;
        finish();
    }

    /**
     * Leaving before a color was chosen ends the hush the screen started.
     */
    @Override
    public void onBackPressed() {
        // Only Back, the toolbar arrow and cancel come through here; a screen that ends any other
        // way sends no hushStop.
        if (!colorSent)
            commandSender.publishHushStop(controlChannelTopic, appId);
        super.onBackPressed();
    }
}
