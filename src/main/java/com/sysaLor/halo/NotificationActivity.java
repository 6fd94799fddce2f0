package com.sysaLor.halo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.List;

/**
 * The full-screen alarm that MQTTManager opens for a CO, smoke or weather alert (codes 3 to 7),
 * with the alert as extra "data". It names the alarm and its room and leads to that room. It is
 * started SINGLE_TOP, so a later alert replaces the one shown.
 */
public class NotificationActivity extends AppCompatActivity implements View.OnClickListener {
    private HaloUtils helper;
    private PreferenceStore prefs;
    private ImageView alarmImage;
    private TextView statusText, roomNameText;
    private TreeNode alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.activity_notification);
        // An alarm shows over the lock screen and wakes the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        prefs = new PreferenceStore(this);
        setupToolbar();
        alarmImage = (ImageView) findViewById(R.id.alarm_image);
        statusText = (TextView) findViewById(R.id.status);
        roomNameText = (TextView) findViewById(R.id.room_name);
        findViewById(R.id.view_room).setOnClickListener(this);
        findViewById(R.id.dismiss).setOnClickListener(this);
        // With no "data" extra the layout keeps its defaults and alert stays null, so the
        // view-room button does nothing.
        showAlert((TreeNode) getIntent().getSerializableExtra("data"));
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.alert));
    }

    /**
     * A new alert while this screen is in front (SINGLE_TOP) takes the place of the shown one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest alert, not the one that first opened the
        // screen.
        setIntent(intent);
        showAlert((TreeNode) intent.getSerializableExtra("data"));
    }

    /**
     * Shows the alert's status text, the icon for its kind and the name of its room, found in the
     * cached room list by the alert's room id.
     */
    private void showAlert(TreeNode data) {
        // A null alert leaves the one already shown in place.
        if (data == null)
            return;
        alert = data;
        AppLog.info("notification alert", alert.getWidth() + " " + alert.getValue() + " room " + alert.getKey());
        statusText.setText(HaloUtils.toSmallCaps(alert.getValue()));
        // Codes 3 and 6 are CO, 4 and 7 smoke, 5 weather (HaloUtils.getStatusInfo).
        switch (alert.getWidth()) {
            case 3:
            case 6:
                alarmImage.setImageResource(R.drawable.co_white);
                break;
            case 5:
                alarmImage.setImageResource(R.drawable.weather_white);
                break;
            // Every other code, 4 and 7 as well as any unknown one, shows the smoke icon.
            default:
                alarmImage.setImageResource(R.drawable.smoke_white);
                break;
        }
        // Cleared first so that, when the room is not in the cached list, the name of an earlier
        // alert does not stay.
        roomNameText.setText("");
        List<DeviceDetails> rooms = helper.parseHomeList("room_list_pref", this);
        for (int i = 0; i < rooms.size(); i++) {
            // The alert's key holds the room id; case is ignored.
            if (rooms.get(i).getRoomName().equalsIgnoreCase(alert.getKey())) {
                roomNameText.setText(rooms.get(i).getDisplayName());
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.view_room && alert != null) {
            // The notification is followed; RoomDetail keeps coming_from_notification_backpress
            // so that its Back leads to this room's home.
            prefs.putBoolean("coming_from_notification", false);
            Intent intent = new Intent(this, RoomDetail.class);
            intent.putExtra("roomId", alert.getKey());
            // homeParentId is sent only when the alert names a home.
            if (alert.getName() != null)
                intent.putExtra("homeParentId", alert.getName());
            startActivity(intent);
            // Finished so that Back from RoomDetail does not come back to the alarm.
            finish();
        } else if (view.getId() == R.id.dismiss) {
            // Dismiss goes through onBackPressed so that both flags are cleared.
            onBackPressed();
        }
    }

    /**
     * Dismissing the alarm leaves the screen below as it was: no room follows, so RoomDetail's
     * Back must not lead home.
     */
    @Override
    public void onBackPressed() {
        prefs.putBoolean("coming_from_notification", false);
        prefs.putBoolean("coming_from_notification_backpress", false);
        super.onBackPressed();
    }
}
