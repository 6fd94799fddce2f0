package com.sysaLor.halo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Wraps one preference file and sends some keys to other storage: the four *_list_pref keys go to
 * private files, the credential and Wi-Fi keys go to SecurePreferences, and everything else goes
 * to plain SharedPreferences.
 */
public class PreferenceStore {
    private static String PREFERENCES_NAME = "preferences";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    /**
     * Instantiates a new preference store.
     *
     * @param context the context
     */
    public PreferenceStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the plain putString/remove paths; putBoolean and putInt open
        // their own.
        this.editor = prefs.edit();
    }

    /**
     * Put a string to the shared preferences
     *
     * @param key   the key
     * @param value the value
     */
    public void putString(String key, String value) {
        // Key matching ignores case, but the file is named by the key exactly as passed, so
        // "Home_List_Pref" and "home_list_pref" write different files.
        if(key.equalsIgnoreCase("home_list_pref")|| key.equalsIgnoreCase("room_list_pref") || key.equalsIgnoreCase("device_list_pref") || key.equalsIgnoreCase("sensor_list_pref")){
            FileOutputStream outputStream;
            try {
                // MODE_PRIVATE replaces any earlier file contents. If write throws, close is
                // skipped and the stream is left open.
                outputStream = context.openFileOutput(key, Context.MODE_PRIVATE);
                outputStream.write(value.getBytes());
                outputStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }

        }else if(key.equalsIgnoreCase("password") ||  key.equalsIgnoreCase("email") || key.equalsIgnoreCase("remembered_ssid")  || key.equalsIgnoreCase("try_again_params")){
            SecurePreferences securePrefs = new SecurePreferences(context);
            securePrefs.getEditor().putString(key,value).apply();
        }else  {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void remove(String key){
        if(key.equalsIgnoreCase("home_list_pref") || key.equalsIgnoreCase("room_list_pref") || key.equalsIgnoreCase("device_list_pref") || key.equalsIgnoreCase("sensor_list_pref")){
            context.deleteFile(key);
            // Removing the device list also removes the sensor list file, so sensor data never
            // outlives its devices.
            if(key.equalsIgnoreCase("device_list_pref"))
                context.deleteFile("sensor_list_pref");
        }else if(key.equalsIgnoreCase("password") ||  key.equalsIgnoreCase("email") || key.equalsIgnoreCase("remembered_ssid") || key.equalsIgnoreCase("try_again_params")){
            SecurePreferences securePrefs = new SecurePreferences(context);
            securePrefs.getEditor().remove(key).apply();
        }else {
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Returns the string value associated with the given key
     *
     * @param key
     * @return the value associated with the key; empty string if the key doesn't exist
     */
    public String getString(String key) {

        // The file branch must list the same keys as putString and remove, or a value is written
        // to one store and read from another.
        if(key.equalsIgnoreCase("home_list_pref") || key.equalsIgnoreCase("room_list_pref") || key.equalsIgnoreCase("device_list_pref") || key.equalsIgnoreCase("sensor_list_pref")){
            StringBuilder fileContent = new StringBuilder();
            if(fileExists(key)){
                BufferedReader reader = null;
                String line;
                try {
                    reader = new BufferedReader(new InputStreamReader(context.openFileInput(key)));
                    while ((line = reader.readLine()) != null) {
                        // Each line gets a "\n" after it, so the result always ends with a newline
                        // even if the stored value did not; "a" comes back as "a\n".
                        fileContent.append(line).append("\n");
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A missing or empty file, or a read failure before any line is read, gives "" to
            // match the SharedPreferences default.
            if(fileContent.toString().length()>0){
                return fileContent.toString();
            }else{
                return "";
            }

        }else if(key.equalsIgnoreCase("password") ||  key.equalsIgnoreCase("email") || key.equalsIgnoreCase("remembered_ssid") || key.equalsIgnoreCase("try_again_params")){
            SharedPreferences securePrefs = new SecurePreferences(context);
            return securePrefs.getString(key, "");
        }else {
            return prefs.getString(key, "");
        }
    }

    /**
     * Put a boolean to the shared preferences
     *
     * @param key   the key
     * @param value the value
     */
    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * @param key
     * @return value : false if the key doesn't exist
     */
    public Boolean getBoolean(String key) {
        // Missing keys read as false, and getInt gives 0, so a stored false or 0 cannot be told
        // apart from an absent key.
        return prefs.getBoolean(key, false);
    }

    /**
     * Put a integer to the shared preferences
     *
     * @param key   the key
     * @param value the value
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * @param key
     * @return value : 0 if the key doesn't exist
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean fileExists(String filename) {
        File file = context.getFileStreamPath(filename);
        return file.exists();
    }
}
