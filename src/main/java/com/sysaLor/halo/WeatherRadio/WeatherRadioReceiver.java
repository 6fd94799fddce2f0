/*
 * Passes weather broadcasts on to one registered callback: onReceive logs the home id, weather
 * status and temperature extras, then hands the whole extras bundle to the listener. Broadcasts
 * are ignored until attach has set a listener.
 */
package com.sysaLor.halo.WeatherRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sysaLor.halo.util.AppLog;

public class WeatherRadioReceiver extends BroadcastReceiver {

    ReceiverCallback listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Bundle b = intent.getExtras();
            AppLog.warnFor(this, "home id: " + b.getString("homeId") + " weather status: " + b.getString("weatherStatus")
                    + " temp: " + intent.getIntExtra("temperature", 0));
            listener.onWeatherReceived(b);
        }
    }

    public interface ReceiverCallback {
        void onWeatherReceived(Bundle bundle);
    }

    public void attach(Context appCompatActivity) {
        // The given context must implement ReceiverCallback, or this cast throws
        // ClassCastException.
        listener = (ReceiverCallback) appCompatActivity;
    }
}
