// A plain stand-in for a Halo device, written from the app's own topics and payloads (the commands of
// util/HaloCommandSender and RoomDetail, what MQTTManager.messageArrived and the screens read back):
// one MQTT client per device id, on the broker (Broker) over TLS, under the topics
// xi/blue/v1/<account>/d/<device id>/<channel>. It keeps its own state (night light, language,
// weather radio) and answers the app's commands from it:
// - controlChannel: a ping ("haloConnected") is answered on commandResponse with
//   {"devCtrl": {"devActResult": 11}}; a self-test ("testDevice", testEnabled 1) with its result code
//   there once the test has run (testEnabled 2 stops it); a language ("genInfo") or weather radio
//   ("weatherRadio") command changes its state, which it then publishes on controlChannel; a radio
//   rescan is answered on commandResponse with the health of the seven stations, {"weather":{"c0":..}}.
// - nightLightChannel: a night-light command ("light") changes its state, published on
//   nightLightChannel.
// Hush and factory-reset commands are only kept (received). Sensor readings (sensorChannel) and
// alerts (alertChannel) go out when a run or test asks. Its replies are not retained. The app and the
// device share controlChannel and nightLightChannel, so it drops its own reports when they come back.
// The cloud stand-in reads its connection to the broker (isConnected) into the device's record.
package standin.device;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Device {

    /** The device's channels, as the app subscribes to them (SettingUpWifiActivity). */
    private static final String[] CHANNELS = {"controlChannel", "commandResponse", "nightLightChannel",
            "devInformation", "alertChannel", "sensorChannel"};
    /** The channels the app sends commands on. */
    private static final String[] COMMAND_CHANNELS = {"controlChannel", "nightLightChannel"};
    /** The devices started, by id; the newest of an id is the one the broker keeps. */
    private static final Map<String, Device> STARTED = new ConcurrentHashMap<>();

    private final String topics;
    private final MqttClient client;
    private final ScheduledExecutorService worker;
    private final Map<String, List<String>> received = new HashMap<>();
    /** Its own reports on the command channels, dropped when the broker sends them back. */
    private final List<String> echoes = new ArrayList<>();
    private ScheduledFuture<?> selfTest;

    // The state, under the app's own names
    private boolean nightlightStatus = false;
    private long nightlightColor = 0xFFFFFF;
    private int nightlightBrightness = 100;
    private int nightlightTimer = 2;
    private int nightlightCustom = 0;
    private int haloLanguage = 0;
    private int enableRadio = 0;
    private int radioStation = 1;
    private String sameLocation = "";
    private long weatherRadioEvent01 = 0;
    private long weatherRadioEvent02 = 0;
    private int[] stationHealth = new int[7];
    private int testResult = 3;
    private long testMillis = 5000;

    private Device(String accountId, String deviceId) throws MqttException {
        topics = "xi/blue/v1/" + accountId + "/d/" + deviceId + "/";
        client = new MqttClient("ssl://broker.xively.com:" + Broker.PORT, deviceId, new MemoryPersistence());
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "device stand-in " + deviceId);
            thread.setDaemon(true);
            return thread;
        });
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                boolean replay = message.isRetained();
                worker.execute(() -> handle(topic.substring(topics.length()), payload, replay));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    // The Java API for runs and tests

    /**
     * Starts a device that is online: as a new device, it first clears what the broker retained on
     * its topics (commands of earlier runs), then listens to its command channels. A device of the
     * same id still online (from an earlier test) is taken over by the broker.
     */
    public static Device start(String accountId, String deviceId) {
        Broker.start();
        try {
            Device device = new Device(accountId, deviceId);
            STARTED.put(deviceId, device);
            device.connect();
            for (String channel : CHANNELS) {
                device.client.publish(device.topics + channel, new byte[0], 1, true);
            }
            device.subscribe();
            return device;
        } catch (MqttException e) {
            throw new IllegalStateException("device stand-in: cannot reach the broker", e);
        }
    }

    /** Goes offline for good. */
    public void stop() {
        setOnline(false);
        worker.shutdownNow();
        try {
            client.close();
        } catch (MqttException e) {
            // Closed already.
        }
    }

    /**
     * Goes offline (pings go unanswered) or back online; back online it takes the night-light,
     * language and weather commands the broker retained meanwhile.
     */
    public synchronized void setOnline(boolean online) {
        try {
            if (online && !client.isConnected()) {
                connect();
                subscribe();
            } else if (!online && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            throw new IllegalStateException("device stand-in: cannot reach the broker", e);
        }
    }

    /** Whether a device of this id was started and is connected to the broker now. */
    public static boolean isConnected(String deviceId) {
        Device device = STARTED.get(deviceId);
        return device != null && device.client.isConnected();
    }

    /** The result code its self-test gives (3 success, 4 ion ... 9 unknown) and how long it runs. */
    public synchronized void setSelfTest(int result, long millis) {
        testResult = result;
        testMillis = millis;
    }

    /** The health its radio finds for stations 1 to 7 on a rescan. */
    public synchronized void setStations(int... health) {
        stationHealth = health.clone();
    }

    /** Publishes an alert: code and, for codes 5 (weather) and 20 (sensor issue), its extension. */
    public void sendAlert(int code, int... extension) {
        StringBuilder payload = new StringBuilder().append(System.currentTimeMillis() / 1000).append(',').append(code);
        for (int value : extension) {
            payload.append(',').append(value);
        }
        publish("alertChannel", payload.toString());
    }

    /**
     * Publishes sensor readings, in the order given, as name, value pairs (e.g. "coValue", "0",
     * "battPercent", "87.6", "mainsValue", "1"): numbers as "v", other text as "sv".
     */
    public void sendSensors(String... namesAndValues) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            JSONObject entry = object("n", namesAndValues[i]);
            String value = namesAndValues[i + 1];
            try {
                put(entry, "v", value.matches("-?\\d+") ? (Object) Long.valueOf(value) : (Object) Double.valueOf(value));
            } catch (NumberFormatException e) {
                put(entry, "sv", value);
            }
            entries.put(entry);
        }
        publish("sensorChannel", object("e", entries).toString());
    }

    /** What the app sent it on a channel (controlChannel or nightLightChannel), oldest first. */
    public synchronized List<String> received(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, new ArrayList<>()));
    }

    /** Its state, as it reports it: {"light":{..},"genInfo":{..},"weatherRadio":{..}}. */
    public synchronized JSONObject state() {
        return object("light", light(), "genInfo", genInfo(), "weatherRadio", weatherRadio());
    }

    // Answering

    private synchronized void handle(String channel, String payload, boolean replay) {
        if (payload.isEmpty() || echoes.remove(channel + "\n" + payload)) {
            return;
        }
        received.computeIfAbsent(channel, key -> new ArrayList<>()).add(payload);
        JSONObject command;
        try {
            command = new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        if (channel.equals("nightLightChannel") && command.has("light")) {
            JSONObject light = command.optJSONObject("light");
            nightlightStatus = light.optBoolean("nightlightStatus", nightlightStatus);
            if (light.optLong("nightlightColor", -1) >= 0) {
                nightlightColor = light.optLong("nightlightColor");
            }
            nightlightBrightness = light.optInt("nightlightBrightness", nightlightBrightness);
            nightlightTimer = light.optInt("nightlightTimer", nightlightTimer);
            nightlightCustom = light.optInt("nightlightCustom", nightlightCustom);
            report("nightLightChannel", object("light", light()));
        } else if (!channel.equals("controlChannel")) {
            return;
        } else if (command.has("genInfo") && command.optJSONObject("genInfo").has("haloLanguage")) {
            haloLanguage = command.optJSONObject("genInfo").optInt("haloLanguage", haloLanguage);
            report("controlChannel", object("genInfo", genInfo()));
        } else if (command.has("weatherRadio")) {
            JSONObject radio = command.optJSONObject("weatherRadio");
            if (radio.optInt("rescanRadio") == 1) {
                if (!replay) {
                    JSONObject weather = new JSONObject();
                    for (int i = 0; i < stationHealth.length; i++) {
                        put(weather, "c" + i, stationHealth[i]);
                    }
                    publish("commandResponse", object("weather", weather).toString());
                }
                return;
            }
            enableRadio = radio.optInt("enableRadio", enableRadio);
            radioStation = radio.optInt("radioStation", radioStation);
            sameLocation = radio.optString("sameLocation", sameLocation);
            weatherRadioEvent01 = radio.optLong("weatherRadioEvent01", weatherRadioEvent01);
            weatherRadioEvent02 = radio.optLong("weatherRadioEvent02", weatherRadioEvent02);
            report("controlChannel", object("weatherRadio", weatherRadio()));
        } else if (replay) {
            return;
        } else if (command.has("haloConnected") && command.optJSONObject("haloConnected").optInt("pingHalo") == 1) {
            publish("commandResponse", result(11));
        } else if (command.has("testDevice")) {
            int enabled = command.optJSONObject("testDevice").optInt("testEnabled");
            if (selfTest != null) {
                selfTest.cancel(false);
                selfTest = null;
            }
            if (enabled == 1) {
                String reply = result(testResult);
                selfTest = worker.schedule(() -> publish("commandResponse", reply), testMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** A command result as the app compares it (RoomDetail reads it as text, spaces included). */
    private static String result(int code) {
        return "{\"devCtrl\": {\"devActResult\": " + code + "}}";
    }

    private JSONObject light() {
        return object("nightlightStatus", nightlightStatus, "nightlightColor", nightlightColor, "nightlightBrightness",
                nightlightBrightness, "nightlightTimer", nightlightTimer, "nightlightCustom", nightlightCustom);
    }

    private JSONObject genInfo() {
        return object("haloLanguage", haloLanguage);
    }

    private JSONObject weatherRadio() {
        return object("enableRadio", enableRadio, "radioStation", radioStation, "sameLocation", sameLocation,
                "weatherRadioEvent01", weatherRadioEvent01, "weatherRadioEvent02", weatherRadioEvent02);
    }

    /** A report on a channel it also listens to: its echo is dropped. */
    private void report(String channel, JSONObject state) {
        String payload = state.toString();
        echoes.add(channel + "\n" + payload);
        publish(channel, payload);
    }

    /** Publishes a payload as it is on one of its channels. */
    public void publish(String channel, String payload) {
        try {
            client.publish(topics + channel, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            // Offline: the message is lost, as a device without its network would lose it.
        }
    }

    private void connect() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setKeepAliveInterval(60);
        client.connect(options);
        synchronized (this) {
            echoes.clear();
        }
    }

    private void subscribe() throws MqttException {
        for (String channel : COMMAND_CHANNELS) {
            client.subscribe(topics + channel, 1);
        }
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
