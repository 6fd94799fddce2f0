/*
 * Logs the "message" extra of each broadcast and, if a listener is attached, notifies it without
 * passing the message on.
 */
package com.sysaLor.halo.mqtt_new;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysaLor.halo.util.AppLog;

public class MessageReceiver extends BroadcastReceiver {

    MessageListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra("message");
        AppLog.info("context name", context.getClass().getName() + " message : " + message);
        if (listener != null) {
            listener.onMessageReceived();
        }
    }

    /**
     * The Context must implement MessageListener or the cast throws ClassCastException; null
     * detaches the listener.
     */
    public void setListener(Context listener) {
        this.listener = (MessageListener) listener;
    }

    public interface MessageListener {
        void onMessageReceived();
    }

}
