/*
 * Builds JSON command payloads and hands them to the Messenger returned by
 * MQTTManager.getInstance().getMessenger(), each addressed to the topic the caller passes in.
 * Every method follows the same path: it nests fields under a section key such as genInfo, light,
 * hushDevice, weatherRadio, haloConnected or factoryReset, serializes the result, and puts it into
 * a Bundle under "msg" with the topic under "topic". The Bundle travels in a Message whose what is
 * 1. The nightlight, weather radio, radio station and rescan methods each send from a new thread,
 * while the others send on the caller's thread. Every failure is printed and swallowed, so callers
 * never learn whether a send happened.
 */
package com.sysaLor.halo.util;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.sysaLor.halo.mqtt_new.MQTTManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no fields, so every instance behaves the same. publishLanguage is the only
 * static method; all the others need an instance but use no instance state.
 */
public class HaloCommandSender {

    /**
     * Sends {"genInfo":{"haloLanguage":n}} on the caller's thread. A RemoteException is caught by
     * the inner handler. A JSONException, or a NullPointerException if getMessenger returns null,
     * falls through to the outer handler.
     */
    public static void publishLanguage(final String haloTopic, final int haloLanguage) {
        try {
            String topic = haloTopic;
            AppLog.info("topic", topic + " ");
            JSONObject genInfo = new JSONObject();
            genInfo.put("haloLanguage", haloLanguage);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("genInfo", genInfo);

            String payload = jsonObject.toString();
            Message msg = Message.obtain();
            // Every method here uses what = 1 and carries its payload and topic only in the
            // Bundle. The receiver must therefore read the keys "msg" and "topic" exactly as they
            // are spelled here.
            msg.what = 1;

            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", topic);

            msg.setData(bundle);
            try {
                MQTTManager.getInstance().getMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nightlightStatus false together with the brightness, color and timer values passed in.
     * For example, color 255, brightness 50, timer 30 and customEffectId -1 give
     * {"light":{"nightlightStatus":false,"nightlightBrightness":50,"nightlightColor":255,"nightlightTimer":30}}.
     */
    public void publishNightlightOff(final String haloTopic, final long nightlightColor, final int nightlightBrightness, final int nightlightTimer, final int customEffectId) {
       // Each call starts its own thread, and the method returns before the send. Two calls made
       // in quick succession may therefore reach the messenger in either order.
       new Thread(){
           @Override
           public void run() {
               try {
                   JSONObject lightObject = new JSONObject();
                    try
                    {
                        lightObject.put("nightlightStatus", false);
                        lightObject.put("nightlightBrightness", nightlightBrightness);
                        lightObject.put("nightlightColor", nightlightColor);
                        lightObject.put("nightlightTimer", nightlightTimer);
                        // The value -1 means no custom effect, and the nightlightCustom key is
                        // then left out. Any other value, including 0, is sent as given.
                        if(customEffectId != -1){
                            lightObject.put("nightlightCustom",customEffectId);
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("light", lightObject);

                        String payload = jsonObject.toString();
                        AppLog.warn("payload off ","payload off "+jsonObject.toString());
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 0;

                        Bundle bundle = new Bundle();
                        bundle.putString("msg", payload);
                        bundle.putString("topic", haloTopic);
                        msg.setData(bundle);

                        MQTTManager.getInstance().getMessenger().send(msg);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }catch (RemoteException e) {
                        e.printStackTrace();
                    }
               }catch(Exception e){ e.printStackTrace();}

           }
       }.start();

   }


    /**
     * Matches publishNightlightOff in fields, threading and the -1 rule for customEffectId. The
     * only differences are that nightlightStatus is true and the log text differs.
     */
    public void publishNightlightOn(final String haloTopic, final long nightlightColor, final int nightlightBrightness, final int nightlightTimer, final int customEffectId) {
        new Thread(){
            @Override
            public void run() {
                try {
                    JSONObject lightObject = new JSONObject();
                    try
                    {
                        lightObject.put("nightlightStatus", true);
                        lightObject.put("nightlightBrightness", nightlightBrightness);
                        lightObject.put("nightlightColor", nightlightColor);
                        lightObject.put("nightlightTimer", nightlightTimer);
                        if(customEffectId != -1){
                            lightObject.put("nightlightCustom",customEffectId);
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("light", lightObject);

                        String payload = jsonObject.toString();
                        AppLog.warn("payload on ","payload on "+jsonObject.toString());
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 0;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", payload);
                        bundle.putString("topic", haloTopic);
                        msg.setData(bundle);

                        MQTTManager.getInstance().getMessenger().send(msg);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
   }


    /**
     * Sends the status plus optional fields and never includes brightness or color. For example,
     * status true, timer -1 and customEffectId 3 give
     * {"light":{"nightlightStatus":true,"nightlightCustom":3}}.
     */
    public void publishNightlightStatus(final String haloTopic, final int customEffectId, final int nightlightTimer,final boolean nightlightStatus) {
        new Thread(){
            @Override
            public void run() {
                try {
                    JSONObject lightObject = new JSONObject();
                    try
                    {
                        lightObject.put("nightlightStatus", nightlightStatus);
                        // A timer of -1 leaves the key out, but a timer of 0 is still sent.
                        if(nightlightTimer != -1){
                            lightObject.put("nightlightTimer", nightlightTimer);
                        }
                        if(customEffectId != -1){
                            lightObject.put("nightlightCustom",customEffectId);
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("light", lightObject);

                        String payload = jsonObject.toString();
                        AppLog.warn("payload on ","payload on "+jsonObject.toString());
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 0;

                        Bundle bundle = new Bundle();
                        bundle.putString("msg", payload);
                        bundle.putString("topic", haloTopic);
                        msg.setData(bundle);

                        MQTTManager.getInstance().getMessenger().send(msg);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
   }





    /**
     * Runs on the caller's thread, so the send happens before the method returns. hushStart is
     * fixed at 1 and startValue goes under appID. For example, startValue 7 gives
     * {"hushDevice":{"hushStart":1,"appID":7}}.
     */
    public void publishHushStart(final String haloTopic, final int startValue){
        try {
            //publish a message to halo
            JSONObject hushStart = new JSONObject();

            hushStart.put("hushStart", 1);
            hushStart.put("appID", startValue);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hushDevice", hushStart);

            String payload = jsonObject.toString();
            AppLog.warn("payload on ","payload on "+jsonObject.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", haloTopic);
            msg.setData(bundle);

            MQTTManager.getInstance().getMessenger().send(msg);
        }catch (RemoteException e) {
            // Only a RemoteException adds a warning log. Any other exception is only printed.
            AppLog.warn("exception while hjushing", "exception while hjushing");
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The parameters fill different keys than in publishHushStart: startValue becomes hushColor
     * and rValue becomes appID. For example, (4, 7) gives
     * {"hushDevice":{"hushColor":4,"appID":7}}.
     */
    public void publishHushColor(final String haloTopic, final int startValue, final int rValue){
        try {
            //publish a message to halo
            JSONObject hushColor = new JSONObject();

            hushColor.put("hushColor",startValue);

            hushColor.put("appID", rValue);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hushDevice", hushColor);

            String payload = jsonObject.toString();
            AppLog.warn("payload on ","payload on "+jsonObject.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", haloTopic);
            msg.setData(bundle);

            MQTTManager.getInstance().getMessenger().send(msg);
        }catch (RemoteException e) {
            AppLog.warn("exception while hjushing", "exception while hjushing");
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void publishHushStop(final String haloTopic, final int startValue){
        try {
            //publish a message to halo
            JSONObject hushStart = new JSONObject();

            // Uses the same hushStart key as publishHushStart, with the value 0 instead of 1. The
            // value is the only thing that separates the two payloads.
            hushStart.put("hushStart", 0);
            hushStart.put("appID",startValue);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hushDevice", hushStart);

            String payload = jsonObject.toString();
            AppLog.warn("payload on ","payload on "+jsonObject.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", haloTopic);
            msg.setData(bundle);

            MQTTManager.getInstance().getMessenger().send(msg);
        }catch (RemoteException e) {
            AppLog.warn("exception while hjushing", "exception while hjushing");
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

   /**
    * Sends from a new thread after a sleep of about one second, so this call reaches the messenger
    * later than calls made just after it on other paths. If the thread is interrupted during the
    * sleep, nothing is sent.
    */
   public void publishWeatherRadio(final String haloTopic, final int weatherStart, final int stationNumber, final String samelocation) {
       new Thread(){
           @Override
           public void run() {
               try {
                   // An InterruptedException here skips the rest of the try block and goes to the
                   // outer handler. No payload is built or sent.
                   sleep(1000);
                   JSONObject weatherobject = new JSONObject();
                   try
                   {
                       weatherobject.put("enableRadio", weatherStart);
                       // A stationNumber of -1 leaves radioStation out. enableRadio is always
                       // included, with weatherStart as given.
                       if(stationNumber != -1) {
                           weatherobject.put("radioStation", stationNumber);
                       }

                       // "-1" (or null) clears the location, "-2" leaves it out
                       if (samelocation != null && !samelocation.equalsIgnoreCase("-1")) {
                           // Any other string, including an empty one, is sent unchanged under
                           // sameLocation.
                           if (samelocation != null && !samelocation.equalsIgnoreCase("-2")) {
                               weatherobject.put("sameLocation", samelocation);
                           }
                       }else{
                           weatherobject.put("sameLocation", "");
                       }


                       JSONObject jsonObject = new JSONObject();
                       jsonObject.put("weatherRadio", weatherobject);
                       String payload = jsonObject.toString();
                       Message msg = Message.obtain();
                       msg.what = 1;

                       Bundle bundle = new Bundle();
                       bundle.putString("msg", payload);
                       bundle.putString("topic", haloTopic);


                       msg.setData(bundle);
                       MQTTManager.getInstance().getMessenger().send(msg);

                   }catch (Exception e) {
                       e.printStackTrace();
                   }
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           }
       }.start();
   }

    /**
     * Unlike publishWeatherRadio, there is no delay and no translation of "-1" or "-2":
     * samelocations is put as given. A null value makes JSONObject.put drop the key instead of
     * sending an empty string.
     */
    public void publishRadioStation(final String haloTopic, final int stationNumber,final String samelocations) {
        new Thread(){
            @Override
            public void run() {
                try {

                    JSONObject weatherobject = new JSONObject();

                    if (stationNumber != -1) {
                        weatherobject.put("radioStation", stationNumber);
                    }

                    // The location is added whether or not stationNumber was -1. A call can
                    // therefore send only sameLocation.
                    weatherobject.put("sameLocation", samelocations);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("weatherRadio", weatherobject);

                    String payload = jsonObject.toString();
                    Message msg = Message.obtain();
                    msg.what = 1;

                    Bundle bundle = new Bundle();
                    bundle.putString("msg", payload);
                    bundle.putString("topic", haloTopic);


                    msg.setData(bundle);
                    MQTTManager.getInstance().getMessenger().send(msg);

                } catch (Exception e) {
                    try {
                        e.printStackTrace();

                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
                }

        }.start();
    }

    /**
     * Sends the fixed payload {"weatherRadio":{"rescanRadio":1}} from a new thread. It takes no
     * inputs beyond the topic.
     */
    public void publishRescanRadio(final String haloTopic) {
        new Thread(){
            @Override
            public void run() {
                try {

                    JSONObject weatherobject = new JSONObject();

                        weatherobject.put("rescanRadio", 1);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("weatherRadio", weatherobject);

                    String payload = jsonObject.toString();
                    Message msg = Message.obtain();
                    msg.what = 1;

                    Bundle bundle = new Bundle();
                    bundle.putString("msg", payload);
                    bundle.putString("topic", haloTopic);
                    // Only this method and publishFactoryReset put "retained" false into the
                    // Bundle. The other methods leave the key out, so the receiver's own default
                    // applies to them.
                    bundle.putBoolean("retained", false);

                    msg.setData(bundle);
                    MQTTManager.getInstance().getMessenger().send(msg);

                } catch (Exception e) {
                    try {
                        e.printStackTrace();

                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
            }

        }.start();
    }





    /**
     * Runs on the caller's thread. event01 is always sent, and event02 is left out only when it
     * equals -1. For example, (5, -1) gives {"weatherRadio":{"weatherRadioEvent01":5}}.
     */
    public void publishWeatherEvents(final String haloTopic, final long event01, final long event02) {
        try {

            JSONObject weatherobject = new JSONObject();
            weatherobject.put("weatherRadioEvent01",event01);

            if (event02 != -1) {
                weatherobject.put("weatherRadioEvent02", event02);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("weatherRadio", weatherobject);
            String payload = jsonObject.toString();
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", haloTopic);
            msg.setData(bundle);
            MQTTManager.getInstance().getMessenger().send(msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Sends {"haloConnected":{"pingHalo":1}} on the caller's thread.
     */
    public void publishPing(final String haloTopic) {
        try {
            String topic = haloTopic;
            AppLog.info("topic", topic + " ");

            // The payload is a hand-written JSON string, not a JSONObject. Its newlines and spaces
            // are sent as written, and no JSON is built, so no JSONException can arise.
            String haloName = "{\n" +
                    "  \"haloConnected\" : {\n" +
                    "    \"pingHalo\" : 1\n" +
                    "  }\n" +
                    "}";

            AppLog.info("payload", haloName + " ");
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 0;

            Bundle bundle = new Bundle();
            bundle.putString("msg", haloName);
            bundle.putString("topic", topic);

            msg.setData(bundle);
            try {
                MQTTManager.getInstance().getMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the fixed reset command on the caller's thread with "retained" set to false.
     */
    public void publishFactoryReset(final String haloTopic) {
        try {
            String topic = haloTopic;
            AppLog.info("topic", topic + " ");

            // The literal begins with a space before the opening brace. JSON parsers ignore
            // leading whitespace, so the object still reads as {"factoryReset":{"resetDevice":1}}.
            String haloName = " {\n" +
                    "  \"factoryReset\" : {\n" +
                    "    \"resetDevice\" : 1\n" +
                    "  }\n" +
                    "}";

            AppLog.info("payload", haloName + " ");
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 0;

            Bundle bundle = new Bundle();
            bundle.putString("msg", haloName);
            bundle.putString("topic", topic);
            bundle.putBoolean("retained", false);
            msg.setData(bundle);
            try {
                MQTTManager.getInstance().getMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends hushWeather 1 under the same hushDevice section that the hush start, stop and color
     * methods use. A receiver tells these payloads apart only by which inner key is present.
     */
    public void publishHushWeather(final String haloTopic) {
        try {
            String topic = haloTopic;
            AppLog.info("topic", topic + " ");

            String haloName = "{\n" +
                    "\"hushDevice\" : {\n" +
                    "\"hushWeather\" : 1\n" +
                    "}\n" +
                    "}";

            AppLog.info("payload", haloName + " ");
            Message msg = Message.obtain();
            msg.what = 1;

            Bundle bundle = new Bundle();
            bundle.putString("msg", haloName);
            bundle.putString("topic", topic);
            msg.setData(bundle);
            try {
                MQTTManager.getInstance().getMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Uses the genInfo section, like publishLanguage, and runs on the caller's thread. If haloName
     * or roomType is null, JSONObject.put drops that key rather than sending a null.
     */
    public void publishGeneralInfo(final String haloTopic, final String haloName, final String roomType, final int iconType) {
        try {
            String topic = haloTopic;
            AppLog.info("topic", topic + " ");

            JSONObject genInfo = new JSONObject();
            genInfo.put("haloName", haloName);
            genInfo.put("roomType", roomType);
            // The int iconType is sent under the key "customName", not under a key named after the
            // parameter.
            genInfo.put("customName", iconType);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("genInfo", genInfo);

            String payload = jsonObject.toString();
            Message msg = Message.obtain();
            msg.what = 1;

            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", topic);

            msg.setData(bundle);
            try {
                MQTTManager.getInstance().getMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends only sameLocation under weatherRadio, on the caller's thread and with no sentinel
     * handling. A "-1" is therefore sent literally here, while publishWeatherRadio turns it into
     * an empty string.
     */
    public void publishSameLocation(final String haloTopic, final String samelocation) {
        try{
            JSONObject weatherObj = new JSONObject();
            weatherObj.put("sameLocation", samelocation);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("weatherRadio",weatherObj);

            Message msg = Message.obtain();
            msg.what = 1;

            String payload = jsonObject.toString();
            Bundle bundle = new Bundle();
            bundle.putString("msg", payload);
            bundle.putString("topic", haloTopic);
            msg.setData(bundle);
            MQTTManager.getInstance().getMessenger().send(msg);

        }catch (Exception e){
            e.printStackTrace();
        }
    }






}
