/*
 * Logs each broadcast's "message" extra and passes its "deviceId" and "sensorData" strings to the
 * attached listener. Without a listener the broadcast is only logged.
 */
package com.sysaLor.halo.mqtt_new;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysaLor.halo.util.AppLog;

public class SensorDataReceiver extends BroadcastReceiver {

    SensorDataListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra("message");
        AppLog.info("context name", context.getClass().getName() + " message : " + message);
        if (listener != null) {
            // Both keys must be present. hasExtra checks keys only, so a non-string value still
            // reaches the listener as null.
            if (intent.hasExtra("deviceId") && intent.hasExtra("sensorData")) {
                listener.onSensorData(intent.getStringExtra("deviceId"), intent.getStringExtra("sensorData"));
            }
        }


    }

    public void setListener(SensorDataListener listener) {
        this.listener = listener;
    }


    public SensorDataListener getListener() {
        return listener;
    }

    public interface SensorDataListener {
        void onSensorData(String deviceId, String sensorData);
    }

}
