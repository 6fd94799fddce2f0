/*
 * Shows a two-column list of sensor names and values for one device, chosen by the "deviceId"
 * intent extra. On creation the list holds a single placeholder row. If a stored per-device JSON
 * string exists for that device, the list is filled from it at once. While the activity is
 * resumed, a broadcast receiver passes in fresh sensor JSON. loadSensors rebuilds the shared row
 * list behind the SimpleAdapter from whichever source called it, then refreshes the view.
 */
package com.sysaLor.halo;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sysaLor.halo.mqtt_new.SensorDataReceiver;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataActivity extends AppCompatActivity implements SensorDataReceiver.SensorDataListener{


    /**
     * This is the adapter's backing list, so it is changed in place with clear and add rather than
     * replaced; a new list would not reach the adapter.
     */
    private List<Map<String, Object>> sensorRows;
    private JSONObject sensorJson;
    private String deviceId;
    private JSONArray sensorArray;
    private SimpleAdapter sensorAdapter;
    private SensorDataReceiver dataReceiver;
    private HaloUtils windowHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before setupToolbar runs, since the toolbar padding reads the status bar
        // height through it.
        windowHelper = new HaloUtils(this);
        windowHelper.initLanguage();
        setContentView(R.layout.activity_sensor_data);
        setupToolbar();
        AppLog.debug("deviceId",getIntent().getStringExtra("deviceId")+" ");
        deviceId = getIntent().getStringExtra("deviceId");
        dataReceiver = new SensorDataReceiver();
        dataReceiver.setListener(this);
        sensorRows = new ArrayList<Map<String, Object>>();
        PreferenceStore store = new PreferenceStore(SensorDataActivity.this);
        HashMap<String, String> sensorMap = null;
        // An empty preference string means no map has been stored, so sensorMap stays null and the
        // placeholder row remains.
        if (!store.getString("sensor_list_pref").equalsIgnoreCase("")) {
            sensorMap = new HashMap<>(HaloUtils
                    .parseStringMap("sensor_list_pref", store));
        }
        // Placeholder row shown until stored or broadcast data replaces it.
        Map<String, Object> obj_row1 = new HashMap<String, Object>();
        obj_row1.put("key", getResources().getString(R.string.waiting_for_sensor));
        obj_row1.put("value", " ");
        sensorRows.add(obj_row1);
        ListView listView = (ListView) findViewById(R.id.sensor_list);
        sensorAdapter = new SimpleAdapter(this, sensorRows,
                R.layout.row_sensor_list, new String[]{"key", "value"}, new int[]{
                R.id.sensor_key, R.id.sensor_value});
        listView.setAdapter(sensorAdapter);
        if (sensorMap != null && sensorMap.containsKey(deviceId)) {
            loadSensors(sensorMap.get(deviceId));
        }
    }

    public void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(myToolbar);
        // From Lollipop on, the toolbar is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myToolbar.setPadding(0, windowHelper.getStatusBarHeight(this),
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
        getSupportActionBar().setTitle(getResources().getString(R.string.sensor_values));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so updates arrive only while the screen is
        // in the foreground.
        registerReceiver(dataReceiver, new IntentFilter("intent_action_onsensor_data_received"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dataReceiver!=null) unregisterReceiver(dataReceiver);
    }

    // Each entry of the "e" array carries a name "n" and a value "v" or "sv"
    public void loadSensors(String sensor){
        // Clearing first means a parse failure leaves an empty list rather than stale rows, and
        // the adapter is still notified below.
        sensorRows.clear();
        try {
            sensorJson = new JSONObject(sensor);
            if (sensorJson.has("e")) {
                sensorArray = sensorJson.optJSONArray("e");
                // Example: {"e":[{"n":"temp","v":21},{"n":"mode","sv":"eco"}]} yields rows temp/21
                // and mode/eco; when an entry has both, "v" wins over "sv".
                for (int i=0;i<sensorArray.length();i++){
                    Map<String, Object>  obj_row1 = new HashMap<String, Object>();
                    // An entry that is not an object still adds an empty map below, which renders
                    // as a blank row.
                    if (sensorArray.optJSONObject(i)!=null){
                        if (sensorArray.optJSONObject(i).has("n")){
                            AppLog.debug("key",sensorArray.optJSONObject(i).optString("n")+" ");
                            obj_row1.put("key", sensorArray.optJSONObject(i).optString("n"));
                        }else{
                            obj_row1.put("key", "");
                        }
                        if (sensorArray.optJSONObject(i).has("v")){
                            AppLog.debug("value",sensorArray.optJSONObject(i).optString("v")+" ");
                            obj_row1.put("value", sensorArray.optJSONObject(i).optString("v"));
                        }else if (sensorArray.optJSONObject(i).has("sv")){
                            AppLog.debug("value",sensorArray.optJSONObject(i).optString("sv")+" ");
                            obj_row1.put("value", sensorArray.optJSONObject(i).optString("sv"));
                        }else{
                            obj_row1.put("value", "");
                        }
                    }
                    sensorRows.add(obj_row1);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so the view always reflects the cleared or rebuilt list.
        sensorAdapter.notifyDataSetChanged();

    }

    @Override
    public void onSensorData(String deviceKey, String intent) {
        // The device key is compared ignoring case, and broadcasts for any other device are
        // dropped.
        if (deviceKey.equalsIgnoreCase(deviceId))
            loadSensors(intent);
    }
}
