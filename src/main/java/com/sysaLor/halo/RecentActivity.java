package com.sysaLor.halo;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the alerts of one device (extra "deviceId") that MQTTManager keeps in "alert_list_pref",
 * newest first.
 */
public class RecentActivity extends AppCompatActivity {

    private HaloUtils uiHelper;
    private String deviceId;
    private List<String> alertTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new HaloUtils(this);
        uiHelper.initLanguage();
        setContentView(R.layout.activity_recent);
        setupToolbar();
        deviceId = getIntent().getStringExtra("deviceId");
        AppLog.debug("deviceId", deviceId + " ");
        alertTexts = new ArrayList<>();
        // The list is filled before the adapter is set, so no change notice is needed.
        loadAlerts();
        ListView listView = (ListView) findViewById(R.id.recent_list);
        // The empty view shows when the device has no stored alerts.
        listView.setEmptyView(findViewById(R.id.no_recent_activity));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, alertTexts));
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
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.recent_activity_title));
    }

    /**
     * The stored list is in the order the alerts arrived, so it is read from the end. An alert
     * that replaced an earlier one of the device (a silenced alarm) keeps it as its parent, which
     * follows it.
     */
    private void loadAlerts() {
        List<TreeNode> alerts = uiHelper.parseAlertList("alert_list_pref", this);
        for (int i = alerts.size() - 1; i >= 0; i--) {
            TreeNode alert = alerts.get(i);
            // The description holds the device id. Alerts without one are skipped, and a missing
            // "deviceId" extra matches none.
            if (alert.getDescription() != null && alert.getDescription().equalsIgnoreCase(deviceId)) {
                // The alert comes first, then each alert it replaced, nearest first, so a replaced
                // alert is listed right after the one that replaced it.
                for (TreeNode node = alert; node != null; node = node.getParent())
                    alertTexts.add(getAlertText(node));
            }
        }
    }

    /**
     * Sensor issues take their recent-activity text from the extension, weather alerts keep the
     * alert text they were stored with, and other codes use the alarm description.
     */
    private String getAlertText(TreeNode alert) {
        String text;
        // For code 20 the height holds the sensor issue code.
        if (alert.getWidth() == 20)
            text = uiHelper.getSensorIssueText(alert.getHeight(), true, this);
        else if (alert.getWidth() == 5)
            text = alert.getValue();
        else
            text = uiHelper.getAlarmDescription(alert.getWidth(), this);
        // A lookup that gives no text falls back to the stored alert text.
        if (text == null || text.equals(""))
            text = alert.getValue();
        return text;
    }
}
