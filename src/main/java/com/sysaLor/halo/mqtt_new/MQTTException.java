/*
 * Checked exception type that carries only a detail message.
 */
package com.sysaLor.halo.mqtt_new;

public class MQTTException extends Exception {
    public MQTTException(String message) {
        super(message);
    }
}
