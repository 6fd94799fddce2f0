/*
 * Keeps one MQTT connection for the app through a Paho MqttAsyncClient, with connect attempts run
 * on a dedicated HandlerThread and repeated after network or screen-on broadcasts, lost
 * connections and classified MqttException codes. Callers send publish requests to that thread
 * through the Messenger; publishMessage stores each request in MessageStore, publishes it at QoS 1
 * and removes it once acknowledged, while RetryTask resends whatever is still stored. Incoming
 * messages are sorted by topic substring and handled on the AsyncTask executor, which rewrites
 * JSON lists in PreferenceStore and sends broadcasts. getInstance and then init (or getMessenger)
 * must run first, because they create the handler and context that connect and scheduleConnect
 * use. The client, its options, explicitDisconnect and the retry counters are shared by the mqtt
 * thread, Paho callback threads and the UI thread.
 */
package com.sysaLor.halo.mqtt_new;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sysaLor.halo.NotificationActivity;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.model.AppInfo;
import com.sysaLor.halo.model.CardContent;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles MQTT Connection, subscription and publish functionality
 * 
 */

public class MQTTManager extends BroadcastReceiver {

	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static MQTTManager instance = null;
	private PreferenceStore prefs;
	private HaloUtils deviceStore;
	private Context context;
	private Handler handler;
	private Gson gson;
	private Looper looper;
	private PowerManager.WakeLock wakeLock;
	private Messenger messenger;
	private ConnectivityManager connectivityManager;

	private String threadName = "Mqtt_Thread";
	private String wakeLockTag = "MQTTWakeLock";
	private String logTag = "MqttManager";

	/**
	 * Built on the first connect and set back to null by resetConnection, so the next connect
	 * builds a fresh client.
	 */
	private MqttAsyncClient mqttClient = null;
	/**
	 * Built once with the JWT read from prefs. Clearing it in resetConnection is what makes a
	 * renewed token take effect on the next connect.
	 */
	private MqttConnectOptions connectOptions = null;
	/**
	 * Holds publish requests until the broker acknowledges them; RetryTask reads this store when
	 * it resends.
	 */
	private MessageStore messageStore = null;

	private MqttCallback callback;
	private IMqttActionListener connectActionListener;

	/**
	 * Last backoff delay in seconds, from computeRetryDelay; 0 means no delay has been picked
	 * since the last successful connect.
	 */
	private int retryDelay = 0;
	/**
	 * Number of random delays picked since the last successful connect; after 20 the delay starts
	 * doubling.
	 */
	private volatile int retryCount = 0;
	/**
	 * Set by disconnect and cleared by resetConnection; while it is true, connect and
	 * publishMessage send nothing.
	 */
	private boolean explicitDisconnect = false;
	private boolean useSsl = true;
	private String brokerHost = "broker.xively.com";
	/**
	 * Topic from the latest publish request that carried one; a later request without a "topic"
	 * key reuses it.
	 */
	private String topic = null;
	private int brokerPort = 8883;
	/**
	 * Set when a publish fails; the next successful publish checks it and posts a RetryTask.
	 */
	private volatile AtomicBoolean retryPending = new AtomicBoolean(false);
	/**
	 * One shared runnable, so removeCallbacks(connectTask) can cancel every queued copy of it at
	 * once.
	 */
	private ConnectTask connectTask = new ConnectTask();

	private PublishListener publishListenerRef = null;
	/**
	 * Retained flag of the latest request; RetryTask also applies it to every message it resends.
	 */
	private boolean retained = true;

	/**
	 * Package-visible; set through setConnectionListener and told when a connection is found or
	 * made.
	 */
	ConnectionListener connectionListener = null;
	SubscribeListener subscribeListener = null;
	private MessageListener messageListener = null;

	/**
	 * make this singleton thread safe. use double-locked approach for performance
	 * 
	 * @return :initialize if instance is null within synchronized block and
	 *         return instance
	 */
	public static MQTTManager getInstance() {
		// The second null check inside the lock stops two threads that both passed the first check
		// from each creating an instance.
		if (instance == null) {
			synchronized (MQTTManager.class) {
				if (instance == null)
					instance = new MQTTManager();
			}
		}
		return instance;
	}

	/**
	 * initializes mqtt thread
	 * 
	 * @param context
	 *            : context to be initialized to class
	 */
	public void init(Context context) {
		// Records whether this is the first init, so the broadcast receivers are registered only
		// once even when init is called again with another context.
		boolean firstInit = this.context == null;
		this.context = context;

		gson = new Gson();
		prefs = new PreferenceStore(context);
		deviceStore = new HaloUtils(context);
		// MessageStore is itself a shared instance, so messages queued before a later init stay
		// available.
		messageStore = MessageStore.getInstance(this.context);

		connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// starting worker thread
		HandlerThread thread = new HandlerThread(threadName);
		thread.start();

		looper = thread.getLooper();
		handler = new Handler(looper);
		messenger = new Messenger(new MessageHandler(looper));
		// onReceive brings a dropped connection back when the network or the screen comes back.
		if (firstInit) {
			// Registered on the application context so the receiver stays tied to the app rather
			// than to the context passed in.
			this.context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			this.context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
		}
	}

	/**
	 * creates a new mqtt thread if messenger is null
	 * 
	 * @return : messenger of the mqtt thread
	 */
	public Messenger getMessenger() {
		// Reuses the thread built by init. If init never ran, it builds the thread here, but
		// context then stays null, so isNetworkAvailable returns false and connect sends nothing.
		if (messenger != null)
			return messenger;
		else {
			HandlerThread thread = new HandlerThread(threadName);
			thread.start();

			looper = thread.getLooper();
			handler = new Handler(looper);
			messenger = new Messenger(new MessageHandler(looper));
			return messenger;
		}
	}

	// creates new wake lock
	private void acquireWakeLock() {
		// Created on first use. It is not reference counted, so a single release frees it however
		// many times it was acquired.
		if (wakeLock == null) {
			wakeLock = ((PowerManager) context
					.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	// acquire wake lock with timeout
	private void acquireWakeLock(int timeoutInSecs) {
		// A timeout of zero or less falls back to an acquire with no timeout.
		if (timeoutInSecs > 0) {
			if (wakeLock == null) {
				wakeLock = ((PowerManager) context
						.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
				wakeLock.setReferenceCounted(false);
			}
			// The timeout is given in seconds and passed in milliseconds, so acquireWakeLock(60)
			// holds the lock for at most 60000 ms even if no callback releases it.
			wakeLock.acquire(timeoutInSecs * 1000);
		} else {
			acquireWakeLock();
		}
		AppLog.debug(logTag, "Wakelock Acquired");
	}

	// releases wakelock
	private void releaseWakeLock() {
		// isHeld also covers a timed acquire that has already expired on its own.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			AppLog.debug(logTag, "Wakelock Released");
		}
	}

	/**
	 *schedule mqtt connection on thread and executed immediately after any currently running task (if present)
	 */
	public void scheduleConnect() {
			AppLog.debug(logTag, "Connecting on mqtt thread ....");
			// postAtFrontOfQueue runs the connect before any task already queued, but only after
			// the task running now. A copy queued earlier with a delay stays queued.
			handler.postAtFrontOfQueue(connectTask);
	}

	/**
	 * Used to schedule connection on mqtt thread with a delay post any currently running tasks.
	 * @param timeInterval : time interval after which task to be executed
	 */
	public void connectDelayed(long timeInterval) {
		try {
			AppLog.debug(logTag, "Connecting on mqtt thread ....");
			// The delay is in milliseconds and is applied inside ConnectTask.run by sleeping on
			// the mqtt thread, which blocks that thread; connectDelayed(5000) sleeps 5 s and then
			// connects.
			connectTask.setDelay(timeInterval);
			handler.postAtFrontOfQueue(connectTask);
		} catch (Exception e) {
			AppLog.infoWithException(logTag, "Exception in MQTT connect handler", e);
		}
	}

	// validate network connectivity
	private boolean isNetworkAvailable() {
		boolean result = false;
		if (context == null)
			AppLog.warn(logTag, "Context is null!!");
		else {
			// Counts as available only when an active network exists and reports itself both
			// available and connected; a null connectivityManager counts as no network.
			if (connectivityManager != null
					&& connectivityManager.getActiveNetworkInfo() != null
					&& connectivityManager.getActiveNetworkInfo().isAvailable()
					&& connectivityManager.getActiveNetworkInfo().isConnected()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Used to check whether client is connected to server or not.
	 * @return boolean : true if connected otherwise false
	 */
	public boolean isConnected() {
		// False before the first connect and after resetConnection, because both leave mqttClient
		// null.
		return (mqttClient == null) ? false : mqttClient.isConnected();
	}

	/**
	 * Schedules a connection attempt after two minutes
	 */
	private void scheduleReconnect() {
		// 2 * 60 = 120 seconds, which scheduleConnectCheck turns into 120000 ms.
		scheduleConnectCheck(2 * 60);
	}

	/**
	 *  cancel any pending connect task and schedule it again after the delay
	 * @param delay : interval in seconds
	 */
	private void scheduleConnectCheck(int delay) {
		try {
			// Removes every queued copy of connectTask, including ones posted by scheduleConnect,
			// so only the delayed attempt remains; e.g. a delay of 7 is posted as 7000 ms.
			handler.removeCallbacks(connectTask);
			handler.postDelayed(connectTask, delay * 1000);
		} catch (Exception e) {
			AppLog.infoWithException(logTag,
					"Exception while scheduling connection check runnable", e);
		}
	}

	/**
	 * runs on mqtt thread. Initiate connection with server using username ,  password and broker host url
	 */
	public void connect() {
		// Runs on the calling thread: on the mqtt thread through ConnectTask, MessageHandler and
		// RetryTask, and also directly from publishMessage.
		try {
			// First check network availability , if not available stop connecting
			if (!isNetworkAvailable()) {
				AppLog.debug(logTag, "No Network Connection so should not connect");
			} else {
				AppLog.debug(logTag, "netPopupShown false");

				// Set between disconnect and resetConnection; connecting now would race the
				// disconnect that is in progress.
				if (explicitDisconnect) {
					AppLog.debug(logTag, "forceDisconnect " + explicitDisconnect);
				} else {

					// If already connection option is set do not initialize
					if (connectOptions == null) {
						// A clean session means the broker keeps no subscriptions between
						// connections, so the connect listener's onSuccess subscribes every
						// channel again. Timeout 120 s, keep-alive 60 s.
						connectOptions = new MqttConnectOptions();
						connectOptions.setUserName("Auth:JWT");
						// The JWT stored under "jwt" is read only when the options are rebuilt,
						// i.e. on the first connect or after resetConnection.
						connectOptions.setPassword(prefs.getString("jwt").toCharArray());
						connectOptions.setCleanSession(true);
						connectOptions.setConnectionTimeout(120);
						connectOptions.setKeepAliveInterval(60);
					}

					// Initialize mqtt client
					if (mqttClient == null) {
						String protocol = (useSsl) ? "ssl://" : "tcp://";
						// Picks the MQTT client id. The value from getGcmToken() is used when present, with
						// getChannelId() as the fallback.
						if (UAirship.shared().getPushManager().getGcmToken() != null) {
							mqttClient = new MqttAsyncClient(
									protocol + brokerHost + ":" + brokerPort,
									UAirship.shared().getPushManager().getGcmToken(), null);
						} else {
							mqttClient = new MqttAsyncClient(
									protocol + brokerHost + ":" + brokerPort,
									UAirship.shared().getPushManager().getChannelId(), null);
						}

						// getCallback returns one cached object, so every client built here shares
						// the same handlers.
						mqttClient.setCallback(getCallback());
					}

					// If already connected update register listener and don't
					// reconnect
					if (isConnected()) {
						AppLog.debug(logTag, "already connected ");
						// Already connected: the listener is told true and no new connect is
						// started.
						if (connectionListener != null) {
							connectionListener.onConnectionChanged(true);
						}
					} else {
						// validate network connection before trying to connect
						if (isNetworkAvailable()) {
							AppLog.debug(logTag, "Connecting ......");
							// A 60-second wake lock covers the attempt. The connect listener and
							// the catch blocks release it; otherwise the timeout does.
							acquireWakeLock(60);
							// waitForCompletion blocks this thread for up to 60000 ms. A failed
							// connect throws here and also reaches the listener's onFailure.
							mqttClient.connect(connectOptions, null, getConnectListener()).waitForCompletion(60 * 1000);
						} else {
							AppLog.debug(logTag, "Network not available......");
							Toast.makeText(context,
									"no internet connection",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} 
		catch (MqttSecurityException mse) {
			AppLog.infoWithException(logTag, "Connect exception", mse);
			handleMqttException(mse, false);
			releaseWakeLock();

		} 
		catch (MqttException me) {
			AppLog.infoWithException(logTag, "Connect exception", me);
			handleMqttException(me, true);
			releaseWakeLock();
		} 
		catch (Exception e) {
			AppLog.infoWithException(logTag, "Connect exception", e);
			scheduleReconnect();
			releaseWakeLock();
		}
	}

	/**
	 * Handles the reason code of an MqttException, scheduling a new
	 * connection attempt where needed.
	 * 
	 * @param me
	 *            : exception thrown by the client
	 * @param retryConnect
	 *            : whether a new connection attempt may be scheduled
	 */
	private void handleMqttException(MqttException me, boolean retryConnect) {
		// Sorts failures by reason code: some reconnect at once, some after a delay, some renew
		// the token, and the rest are only logged after the switch.
		switch (me.getReasonCode()) {
		case MqttException.REASON_CODE_CLIENT_EXCEPTION: {
			AppLog.warn(logTag, "Exception : " + me.getCause().getMessage());
			// A DNS failure logs and stops here without scheduling a reconnect, even when
			// retryConnect is true.
			if (me.getCause() instanceof UnknownHostException) {
				AppLog.warn(logTag, "DNS Failure , Connect using ips");
				break;
			}
			if (retryConnect) {
				scheduleConnect();
			}
		}
		break;
		// These codes schedule nothing; they only fall through to the log after the switch.
		case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION:
		case MqttException.REASON_CODE_INVALID_CLIENT_ID:
		case MqttException.REASON_CODE_NO_MESSAGE_IDS_AVAILABLE:
		case MqttException.REASON_CODE_CLIENT_CONNECTED:
		case MqttException.REASON_CODE_SOCKET_FACTORY_MISMATCH:
		case MqttException.REASON_CODE_SSL_CONFIG_ERROR:
		case MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED:
		case MqttException.REASON_CODE_INVALID_MESSAGE:
		case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
		case MqttException.REASON_CODE_CLIENT_CLOSED:
		case MqttException.REASON_CODE_TOKEN_INUSE:
		case MqttException.REASON_CODE_MAX_INFLIGHT:
			break;
		case MqttException.REASON_CODE_BROKER_UNAVAILABLE: {
			AppLog.warn(logTag, "Server Unavailable, try reconnecting later");
			// Try to reconnect after 1-10 minutes
			Random random = new Random();
			// nextInt(10) gives 0..9, so minutes is 1..10; a draw of 4 gives 5 minutes, which is
			// 300 s and then 300000 ms.
			int minutes = random.nextInt(10) + 1;
			scheduleConnectCheck(minutes * 60);
		}
		break;
		case MqttException.REASON_CODE_FAILED_AUTHENTICATION: {
			// disconnect(false) closes the client and cancels any queued connect, so no new
			// attempt starts from this branch.
			getInstance().disconnect(false);
			AppLog.warnFor(this, "REASON_CODE_FAILED_AUTHENTICATION");

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Thread mqttrenew = new Thread(){
						@Override
						public void run() {
							try{
								// The "mqtt_renew_inprogress" flag stops a second renewal from
								// starting while one is running. The connect listener's onSuccess
								// sets it back to false.
								if (!prefs.getBoolean("mqtt_renew_inprogress")) {
									prefs.putBoolean("mqtt_renew_inprogress", true);
									ApiClient apiClient;
									apiClient = new ApiClient(context);
									apiClient.renewToken(context);
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					};
					mqttrenew.start();
				}
			});
			break;
		}
		case MqttException.REASON_CODE_NOT_AUTHORIZED: {
			// Handled the same way as a failed authentication: disconnect without retry, then
			// renew the token on a background thread.
			getInstance().disconnect(false);
			AppLog.warnFor(this, "REASON_CODE_NOT_AUTHORIZED");
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Thread mqttrenew = new Thread(){
						@Override
						public void run() {
							try{
								if (!prefs.getBoolean("mqtt_renew_inprogress")) {
									prefs.putBoolean("mqtt_renew_inprogress", true);
									ApiClient apiClient;
									apiClient = new ApiClient(context);
									apiClient.renewToken(context);
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					};
					mqttrenew.start();
				}
			});
			break;
		}
		case MqttException.REASON_CODE_UNEXPECTED_ERROR: {
			// Reconnects at once, whatever retryConnect says.
			scheduleConnect();
			break;
		}
		case MqttException.REASON_CODE_CLIENT_TIMEOUT: {
			if (retryConnect) {
				scheduleConnect();
			}
		}
		break;
		case MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED: {
			AppLog.warn(logTag, "Client already disconnected.");
			if (retryConnect) {
				scheduleConnect();
			}
		}
		break;
		case MqttException.REASON_CODE_CLIENT_DISCONNECTING: {
			if (retryConnect) {
				// Waits one second so the disconnect in progress can finish before the next
				// connect.
				scheduleConnectCheck(1);
			}
		}
		break;
		case MqttException.REASON_CODE_SERVER_CONNECT_ERROR: {
			// Uses the backoff delay whatever retryConnect says.
			scheduleConnectCheck(getRetryDelay());
			break;
		}
		case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED: {
			/*
			 * On client not connected try retry to establish connection
			 */
			AppLog.warn(logTag, "Client not connected retry connection");
			if (retryConnect) {
				scheduleConnect();
			}
		}
		break;
		case MqttException.REASON_CODE_CONNECTION_LOST: {
			AppLog.warn(logTag, "Client not connected retry connection");
			if (retryConnect) {
				scheduleConnectCheck(getRetryDelay());
			}
			break;
		}
		default:
			// getRetryDelay returns seconds (1 to 120); scheduleConnectCheck converts them.
			scheduleConnectCheck(getRetryDelay());
			break;
		}
		// Every exception handled here is logged after its case has run.
		AppLog.infoWithException(logTag, "Exception", me);
	}

	/*
	 * Returns a random delay between 1 and 10 for the first 20 retries, after
	 * that the previous delay doubled, at most 120
	 */
	private int getRetryDelay() {
		// Always passes false, so the random branch is taken while fewer than 20 random delays
		// have been picked.
		return computeRetryDelay(false);
	}

	/**
	 * Trace: the first 20 calls each pick a random delay of 1..10 s and count it. From then on the
	 * last delay doubles, e.g. 6, 12, 24, 48, 96, then 192 capped to 120, and it stays at 120. The
	 * connect listener's onSuccess resets both counters to 0.
	 */
	private int computeRetryDelay(boolean isReset) {
		if (((retryDelay == 0) || (retryCount < 20)) && !isReset) {
			Random random = new Random();
			retryDelay = random.nextInt(10) + 1;
			retryCount++;
		} else {
			retryDelay = retryDelay * 2;
		}

		if (retryDelay > 120) {
			retryDelay = 120;
		} else if (retryDelay == 0) {
			Random random = new Random();
			retryDelay = random.nextInt(10) + 1;
		}

		return retryDelay;
	}

	/**
	 * @return MQTT call-back for lost connections and arriving messages.
	 */
	private MqttCallback getCallback() {
		// Created once and reused, so clients built after resetConnection get the same handlers.
		if (callback == null) {
			callback = new MqttCallback() {

				@Override
				public void connectionLost(Throwable arg0) {
					AppLog.error(logTag, "Connection Lost : " + arg0.getMessage());
					// Scheduled the connection
					scheduleConnect();
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken arg0) {
				}

				@Override
				public void messageArrived(final String topic, MqttMessage mqttMessage) throws Exception {


					// Runs on a Paho callback thread. The payload is decoded with the platform
					// default charset.
					try {
						byte array[] = mqttMessage.getPayload();
						AppLog.info("Message Arrived topic", " " + topic);
						final String str = new String(array);
						AppLog.info("Message Arrived", " " + str);

						// Segment index 5 is used as the device id for every channel, so each
						// branch below needs at least six segments.
						final String[] splitTopic = topic.split("/");

						// AsyncTask.execute uses the default serial executor, so these runnables
						// run one at a time in arrival order while this callback returns quickly.
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {


								try {
									// Broadcasts the raw payload first, then stores it. A payload
									// with no "light" object makes jsonLightObject null, and the
									// exception ends the runnable through the catch below.
									if (topic.contains("nightLightChannel") && splitTopic.length > 5) {

										AppLog.debug("splitTopic[5] alert channel",
												splitTopic[5]);
										Intent intent = new Intent(
												"intent_action_nightlight_data_received");
										intent.putExtra("deviceId", splitTopic[5]);
										intent.putExtra("sensorData", str);
										context.sendBroadcast(intent);

										JSONObject jsonLightObject = new JSONObject(str).optJSONObject("light");
										AppLog.info("light data", jsonLightObject.optString("nightlightColor") + "status "+jsonLightObject.optString("nightlightStatus")+" brightness "+jsonLightObject.optString("nightlightBrightness"));

										List<HomeInfo2> testHomeData = new ArrayList<HomeInfo2>(
												deviceStore.parseDeviceList("device_list_pref", context));

										if (deviceStore.isValidJson(str)) {
											AppLog.info("light data", jsonLightObject.optString("nightlightColor") + "status "+jsonLightObject.optString("nightlightStatus")+" brightness "+jsonLightObject.optString("nightlightBrightness"));

											// If no stored entry matches the device, this fresh
											// AppInfo becomes a new record for it.
											AppInfo storedLight = new AppInfo();

											List<AppInfo> storedNightLights = new ArrayList<AppInfo>(
													deviceStore.parseRecordList("night_light_list",
															context));


											// a stored entry of this device is taken out and updated
											for (int k = 0; k < storedNightLights.size(); k++) {

												AppInfo nightLightBean = storedNightLights.get(k);
												if (nightLightBean.getUrl().equalsIgnoreCase(splitTopic[5])) {
													storedNightLights.remove(k);
													storedLight = nightLightBean;
												}

											}


											// optString returns "" for a missing key, so absent
											// fields keep their stored values. Mapping: color to
											// icon, brightness to language, status to color, timer
											// (as int) to version.
											if (!jsonLightObject.optString("nightlightColor").equalsIgnoreCase("")) {

												storedLight.setIcon(jsonLightObject.optString("nightlightColor"));
											}
											if (!jsonLightObject.optString("nightlightBrightness").equalsIgnoreCase("")) {

												storedLight.setLanguage(jsonLightObject.optString("nightlightBrightness"));
											}

											if (!jsonLightObject.optString("nightlightStatus").equalsIgnoreCase("")) {

												storedLight.setColor(jsonLightObject.optString("nightlightStatus"));
											}

											if (!jsonLightObject.optString("nightlightTimer").equalsIgnoreCase("")) {

												storedLight.setVersion(jsonLightObject.optInt("nightlightTimer"));
											}


											// The device id is kept in the url field, which is how
											// the loop above finds the entry next time.
											storedLight.setUrl(splitTopic[5]);

											for (int i = 0; i < testHomeData.size(); i++) {

												HomeInfo2 deviceBean = testHomeData.get(i);

												// A stored device whose serial matches gives the
												// record a room name from getFirmware, and the room
												// entry with that name supplies the owner name used
												// as description.
												if (deviceBean.getSerial().equalsIgnoreCase(splitTopic[5])){
													storedLight.setName(deviceBean.getFirmware());
													AppLog.info("deviceBean.getOrganizationId() mqtt manager", deviceBean.getFirmware());

													List<DeviceDetails> homeRoomData = new ArrayList<DeviceDetails>(
															deviceStore.parseHomeList("room_list_pref", context));

													for (int j = 0; j < homeRoomData.size(); j++) {

														DeviceDetails roomBean = homeRoomData.get(j);

														if (roomBean.getRoomName().equalsIgnoreCase(deviceBean.getFirmware())) {

															storedLight.setDescription(roomBean.getOwnerName());
															AppLog.info("deviceBean.getOrganizationId() mqtt manager", deviceBean.getFirmware() + " home id: "+roomBean.getOwnerName());

														}
													}
												}


											}


											// The updated entry goes to the end of the list, and
											// the whole list is written back to
											// "night_light_list".
											storedNightLights.add(storedLight);

											if (storedNightLights != null) {
												String jsonRes = new Gson()
														.toJson(storedNightLights);
												prefs.putString("night_light_list",
														jsonRes);
											}

										}

									}

									if (topic.contains("controlChannel") && splitTopic.length > 5) {


										AppLog.debug("splitTopic[5]",
												splitTopic[5]);



										// Only payloads containing "weatherRadio" change the
										// device list; other control messages are only logged.
										if (str.contains("weatherRadio")) {

											List<HomeInfo2>
													storedDevices = new ArrayList<HomeInfo2>(
													deviceStore.parseDeviceList("device_list_pref", context));


											for (int i = 0; i < storedDevices.size(); i++) {

												HomeInfo2 device = storedDevices.get(i);


												if (device.getSerial().equalsIgnoreCase(splitTopic[5])) {


													if (deviceStore.isValidJson(str)) {


														JSONObject jsonWeatherObject = new JSONObject(str).optJSONObject("weatherRadio");
														AppLog.info("jsonWeatherRadio", jsonWeatherObject.optString("weatherRadioEvent01")+" 02: "+jsonWeatherObject.optString("weatherRadioEvent02"));
														// Non-blank fields overwrite the device: event 01 as
														// status, event 02 as alarm, the station as mode.
														if (!jsonWeatherObject.optString("weatherRadioEvent01").equalsIgnoreCase("")) {
															AppLog.info("weatherRadioEvent01 not blank", "weatherRadioEvent01 not blank");
															device.setStatus(jsonWeatherObject.optString("weatherRadioEvent01"));
														}

														if (!jsonWeatherObject.optString("weatherRadioEvent02").equalsIgnoreCase("")) {
															AppLog.info("weatherRadioEvent02 not blank", "weatherRadioEvent02 not blank");
															device.setAlarm(jsonWeatherObject.optString("weatherRadioEvent02"));
														}

														if (!jsonWeatherObject.optString("radioStation").equalsIgnoreCase("")) {
															AppLog.info("radioStation not blank", "radioStation not blank");
															device.setMode(jsonWeatherObject.optString("radioStation"));
														}

													}



													// Puts the device back at the same index, keeping
													// list order, then stops at the first serial match.
													storedDevices.remove(i);
													storedDevices.add(i, device);
													break;
												}


											}


											// The list is written back even when no device
											// matched, in which case it is unchanged.
											String jsonRes = gson.toJson(storedDevices);
											prefs.putString("device_list_pref", jsonRes);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									// An error in the night-light or control branch ends the
									// runnable, so the alert and sensor steps do not run for this
									// message.
									return;
								}

								// The payload is split on commas: field 1 is the alert code and,
								// for codes 5 and 20, field 2 is an extension code. For "x,5,3"
								// the code is 5, the extension 3 and the text comes from
								// getWeatherAlertText(3).
								if (topic.contains("alertChannel") && splitTopic.length > 5) {

									List<HomeInfo2> storedDevices;
									List<TreeNode> tree = null;
									String[] arrayMsg;
									TreeNode tmp;

									try {
										AppLog.debug("splitTopic[5] alert channel",
												splitTopic[5]);

										storedDevices = new ArrayList<HomeInfo2>(
												deviceStore.parseDeviceList("device_list_pref", context));

										AppLog.debugFor(MQTTManager.this,
												str + " " + str.split(",").length);
										arrayMsg = str.split(",");
										tmp = new TreeNode();
										tmp.setDescription(splitTopic[5]);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}


									// With no second field no alert is built, tree stays null, and
									// only the broadcast below is sent.
									if (arrayMsg.length > 1) {

										try {

											if (!arrayMsg[1].equalsIgnoreCase("") && !arrayMsg[1].equalsIgnoreCase(" ")) {
												// A non-numeric code throws NumberFormatException.
												// The catch below swallows it, leaving tree null so
												// nothing is saved, but the broadcast is still sent.
												final int mCode = Integer.valueOf(arrayMsg[1].trim());

												AppLog.warnFor(MQTTManager.this, "general number " + mCode);

												// Fields of the alert node: width is the code, depth
												// the priority, value the text, height the
												// extension, description the device id, key the
												// room, name the owner.
												tmp.setWidth(mCode);

												HashMap<String, Object> messageCode = deviceStore.getStatusInfo(mCode, context);
												// Priority -1 ends the runnable before anything is
												// stored or broadcast.
												if ((Integer) messageCode.get("priority") == -1) {

													return;
												}

												tmp.setDepth((Integer) messageCode.get("priority"));
												tmp.setValue((String) messageCode.get("status_message"));


												if (mCode == 5) {

													if (arrayMsg.length > 2) {
														if (!arrayMsg[2].equalsIgnoreCase("") && !arrayMsg[2].equalsIgnoreCase(" ")) {
															final int extension = Integer.valueOf(arrayMsg[2].trim());
															// An extension of -1 keeps the generic status
															// message instead of the weather text.
															if (extension != -1) {
																tmp.setHeight(extension);
																AppLog.info("extension", extension + " weather status " + deviceStore.getWeatherAlertText(extension, context) + " ");
																tmp.setValue(deviceStore.getWeatherAlertText(extension, context));
															}else {

																tmp.setValue((String) messageCode.get("status_message"));


															}
														}

													}
												}

												if (mCode == 20) {

													if (arrayMsg.length > 2) {
														if (!arrayMsg[2].equalsIgnoreCase("") && !arrayMsg[2].equalsIgnoreCase(" ")) {
															final int extension = Integer.valueOf(arrayMsg[2].trim());

															if (extension != -1) {
																tmp.setHeight(extension);

																tmp.setValue(deviceStore.getSensorIssueText(extension, false, context));
															}else {

																tmp.setValue((String) messageCode.get("status_message"));



															}
														}

													}
												}


												// Stays null when no stored device has this serial.
												// The room loop below then throws if any room
												// exists, and the catch leaves tree null.
												HomeInfo2 matchedDeviceBean = null;

												for (int i = 0; i < storedDevices.size(); i++) {

													HomeInfo2 deviceBean = storedDevices.get(i);

													if (deviceBean.getSerial().equalsIgnoreCase(splitTopic[5])) {

														matchedDeviceBean = deviceBean;
														tmp.setKey(deviceBean.getFirmware());
														AppLog.info("deviceBean.getOrganizationId() mqtt manager", deviceBean.getFirmware());
														break;
													}


												}



												List<DeviceDetails> homeData = new ArrayList<DeviceDetails>(
														deviceStore.parseHomeList("room_list_pref", context));

												for (int j = 0; j < homeData.size(); j++) {

													DeviceDetails homeInfo = homeData.get(j);

													// The device's getFirmware value is matched against
													// room names to find the owner name.
													if (homeInfo.getRoomName().equalsIgnoreCase(matchedDeviceBean.getFirmware())) {

														tmp.setName(homeInfo.getOwnerName());
														AppLog.info("deviceBean.getOrganizationId() mqtt manager", matchedDeviceBean.getFirmware() + " home id: "+homeInfo.getOwnerName());
														break;
													}
												}


												// Rebuilds the alert list from prefs, then drops or
												// replaces this device's older entries by the rules
												// below.
												tree = new ArrayList<TreeNode>(deviceStore.parseAlertList(
														"alert_list_pref", context));

												for (Iterator<TreeNode> itr = tree.iterator(); itr
														.hasNext(); ) {
													TreeNode tNode = itr.next();
													// A priority-0 alert removes every stored alert of
													// this device; the new alert is then appended below.
													if (tNode.getDescription().equalsIgnoreCase(splitTopic[5]) && tmp.getDepth() == 0) {
														itr.remove();

													} else {

														// A code-20 "good" status (English or Spanish text)
														// replaces only an existing code-20 entry of the
														// same device and leaves its other alerts alone.
														if (tmp.getWidth() == 20 && (tmp.getValue().equalsIgnoreCase("Status: Good") || tmp.getValue().equalsIgnoreCase("Estado: Bueno"))) {

															if (tNode.getDescription().equalsIgnoreCase(splitTopic[5]) && tNode.getWidth() == 20 && tmp.getWidth() == 20) {

																if (tmp.getValue().equalsIgnoreCase("Status: Good") || tmp.getValue().equalsIgnoreCase("Estado: Bueno")) {


																	itr.remove();
																	tree.add(tmp);

																}
															}
														} else {

															// Any other alert removes every stored entry of this
															// device. For code 9, the removed entry is kept as
															// the new node's parent.
															if (tNode.getDescription().equalsIgnoreCase(splitTopic[5])) {
																if (tmp.getWidth() == 9) {
																	tmp.setParent(tNode);

																}
																itr.remove(); // Remove value from list not Iterator
															}

														}


													}
												}


												// A code-20 "good" status is not appended again
												// here, so when no earlier code-20 entry existed it
												// is not stored at all.
												if (tmp.getWidth() == 20) {
													if (!tmp.getValue().equalsIgnoreCase("Status: Good") && !tmp.getValue().equalsIgnoreCase("Estado: Bueno")) {
														tree.add(tmp);
													}
												} else {
													tree.add(tmp);
												}
											}


										} catch (Exception e) {

											e.printStackTrace();
										}
									}

									// Saved only when the list was rebuilt; after an early failure
									// tree is still null.
									if (tree != null) {
										try {
											String jsonRes = gson.toJson(tree);
											prefs.putString(
													"alert_list_pref", jsonRes);
										} catch (Exception e) {
											e.printStackTrace();
											return;
										}
									}

									try {
										AppLog.info("log before send broadcast","log before send broadcast");
										Intent intent = new Intent(
												"intent_action_onmessage_received");
										intent.putExtra("message", "message arrived");
										context.sendBroadcast(intent);

										// alerts with a code from 3 to 7 open the notification screen
										if (tmp.getWidth() >= 3 && tmp.getWidth() <= 7
												&& tmp.getKey() != null
												&& !prefs.getBoolean("is_add_halo_inprogress")) {
											prefs.putBoolean("coming_from_notification", true);
											prefs.putBoolean("coming_from_notification_backpress", true);
											// FLAG_ACTIVITY_SINGLE_TOP reuses the screen if it is
											// already on top. putExtra accepting tmp means
											// TreeNode is Serializable or Parcelable.
											Intent notificationIntent = new Intent(context, NotificationActivity.class);
											notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											notificationIntent.putExtra("data", tmp);
											context.startActivity(notificationIntent);
											return;
										}
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
								}

								try {
									// Keeps the latest reading per device: a map from device id to
									// JSON text stored under "sensor_list_pref", with an older
									// value for the same id overwritten.
									if (topic.contains("sensorChannel") && splitTopic.length > 5) {

										AppLog.debug("splitTopic[5] alert channel",
												splitTopic[5]);
										if(deviceStore.isValidJson(str)) {
											JSONObject jsonSensorObject = new JSONObject(str);
											AppLog.info("sensor response", jsonSensorObject.toString() + " ");

											HashMap<String, String> sensorDataMap = null;
											// An empty preference starts a new map instead of
											// parsing.
											if (!prefs.getString("sensor_list_pref")
													.equalsIgnoreCase("")) {
												sensorDataMap = new HashMap<String, String>(
														HaloUtils.parseStringMap(
																"sensor_list_pref", prefs));
											} else {
												sensorDataMap = new HashMap<String, String>();

											}
											if (sensorDataMap != null) {
												sensorDataMap.put(splitTopic[5], jsonSensorObject.toString());
											}

											String jsonRes = gson.toJson(sensorDataMap);
											prefs.putString(
													"sensor_list_pref", jsonRes);
											AppLog.warn("saved sensor data", prefs.getString(
													"sensor_list_pref"));

											// Broadcast only after the map is saved, so receivers
											// that read the preference see the new value.
											Intent intent1 = new Intent(
													"intent_action_onsensor_data_received");
											intent1.putExtra("deviceId", splitTopic[5]);
											intent1.putExtra("sensorData", jsonSensorObject.toString());
											context.sendBroadcast(intent1);


										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// Called on the Paho thread with the decoded text, before the background
						// processing above has finished.
						if (messageListener != null) {
							messageListener.onMessage(str, topic);
						}
					} catch (Exception e) {
						AppLog.infoWithException(logTag,
								"Exception when msg arrived : ", e);
					}
				}
			};
		}
		return callback;
	}

	/**
	 * Method use to Publish mqtt message to the given topic
	 * @param message : QueuedMessage instance
	 * @param seq : message is stored before publishing when greater than 0
	 * @param IsRetained boolean
	 */
	private void publishMessage(final QueuedMessage message, int seq , boolean IsRetained) {

		// Storing first keeps the message until onSuccess removes it by packet id. MessageHandler
		// passes msg.arg1 and RetryTask passes 1; a request with seq of zero or less is never
		// stored.
		if (seq > 0) {
			/* add the message to the store */
			try {

				messageStore.addMessage(message);
			} catch (Exception e) {
				AppLog.infoWithException(logTag, "Unable to persist message", e);
			}
		}

		// While a disconnect is in progress nothing is sent; a stored message waits in the store.
		if( explicitDisconnect ) {
			// do nothing
		}
		else if (!isConnected()) {
			// Not connected: this call only connects. The message is not sent now; a stored one
			// goes out when the connect listener's onSuccess posts a RetryTask, and an unstored
			// one is dropped.
			connect();
		} else {
			AppLog.warn("retained before publish", "retained before publish "+IsRetained);

			try {

				// QoS 1. The QueuedMessage is passed as user context so onSuccess gets it back
				// through getUserContext.
				mqttClient.publish(message.getTopic(), message.getPayload(), 1,IsRetained ,
						message, new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken token) {

								try {

									// Runs on a Paho callback thread; the preference updates below
									// are moved to the UI thread.
									final QueuedMessage queuedMessage = (QueuedMessage) token
											.getUserContext();

									if (queuedMessage != null) {
										// Publish successful remove it from
										// store
										messageStore.removeMessage(queuedMessage
												.getPacketId());


										AppLog.info("message published success mqttmanager","message published success mqttmanager");


										((Activity) context)
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {

														AppLog.info("message published success mqttmanager","message published success mqttmanager");
														try {

															final String jsonALertResp = new String(queuedMessage.getPayload(), "UTF-8");
															AppLog.warn("publish success store in pref", jsonALertResp+ " ");


															// A confirmed weather-radio command updates the
															// stored device at once, without waiting for the
															// device to report back.
															if (deviceStore.isValidJson(jsonALertResp) && jsonALertResp.contains("weatherRadio")) {

																// The topic the message was published to names the
																// device that is updated here.
																final String[] splitTopic = queuedMessage.getTopic().split("/");

																if (splitTopic.length > 5) {


																	List<HomeInfo2>
																			storedDevices = new ArrayList<HomeInfo2>(
																			deviceStore.parseDeviceList("device_list_pref", context));


																	for (int i = 0; i < storedDevices.size(); i++) {

																		HomeInfo2 device = storedDevices.get(i);


																		if (device.getSerial().equalsIgnoreCase(splitTopic[5])
																				&& deviceStore.isValidJson(jsonALertResp)) {

																			JSONObject jsonWeatherObject = new JSONObject(jsonALertResp).optJSONObject("weatherRadio");
																			AppLog.info("jsonWeatherRadio", jsonWeatherObject.optString("weatherRadioEvent01") + " 02: " + jsonWeatherObject.optString("weatherRadioEvent02")+" station: " +jsonWeatherObject.optString("radioStation"));

																			if (!jsonWeatherObject.optString("weatherRadioEvent01").equalsIgnoreCase("")) {
																				AppLog.info("weatherRadioEvent01 not blank", "weatherRadioEvent01 not blank");
																				device.setStatus(jsonWeatherObject.optString("weatherRadioEvent01"));
																			}

																			if (!jsonWeatherObject.optString("weatherRadioEvent02").equalsIgnoreCase("")) {
																				AppLog.info("weatherRadioEvent02 not blank", "weatherRadioEvent02 not blank");
																				device.setAlarm(jsonWeatherObject.optString("weatherRadioEvent02"));
																			}

																			if (!jsonWeatherObject.optString("radioStation").equalsIgnoreCase("")) {
																				AppLog.info("radioStation not blank", "radioStation not blank");
																				device.setMode(jsonWeatherObject.optString("radioStation"));
																			}

																		}



																		// Puts each device back at its own index, so
																		// non-matching devices stay unchanged and list order
																		// is kept.
																		storedDevices.remove(i);
																		storedDevices.add(i, device);
																	}


																	String devicesJson = gson.toJson(storedDevices);
																	prefs.putString("device_list_pref", devicesJson);

																	AppLog.warnFor(MQTTManager.this, "weather radio data saved");
																}
															}
														}catch (UnsupportedEncodingException e) {
															e.printStackTrace();
														}catch (JSONException e) {
															e.printStackTrace();
														}

														// Reports success with the published payload text,
														// on the UI thread.
														if(publishListenerRef!=null){
															try {
																String publishedPayload = new String(queuedMessage.getPayload(),"UTF-8");
																AppLog.warn("publish success ", publishedPayload+ " ");
																publishListenerRef.onPublishResult(true, publishedPayload);
															} catch (UnsupportedEncodingException e) {
																e.printStackTrace();
															}

														}
													}
												});

										// sentAt is only logged.
										if (queuedMessage.getSentAt() > 0) {
											Long msgid =  queuedMessage.getSentAt();
											AppLog.debug(logTag, "Recieved S status for msg with id : " + msgid);
										}
									}

									// After an earlier failure, the first success triggers a
									// resend of everything still in the store.
									if (retryPending.get()) {
										handler.postAtFrontOfQueue(new RetryTask());
									}
								} catch (Exception exp) {
									AppLog.infoWithException(logTag,
											"Exception in publish success", exp);
									exp.printStackTrace();
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable cause) {
								AppLog.warn(logTag,
										"Message delivery failed for : "
												+ token.getTopics()
												+ ", exception : "
												+ cause.getMessage());

								// Reports failure on the Paho thread, unlike success, which is
								// reported on the UI thread.
								if(publishListenerRef!=null){

										publishListenerRef.onPublishResult(false, "message failed to publish");

								}

								// The reconnect's onSuccess posts a RetryTask anyway, and
								// retryPending also makes the next successful publish post one.
								retryPending.set(true);
								scheduleConnect();
							}
						}
						);

			} catch (MqttPersistenceException e) {
				AppLog.infoWithException(logTag, "Exception", e);
				// Keep this message for retrying
				retryPending.set(true);
			} catch (MqttException me) {
				// Keep this message for retrying
				retryPending.set(true);
				handleMqttException(me, true);
			} catch (Exception exp) {
			}
		}
	}

	/**
	 * Created once. onFailure and onSuccess both release the wake lock taken in connect.
	 */
	private IMqttActionListener getConnectListener() {
		if (connectActionListener == null) {
			connectActionListener = new IMqttActionListener() {
				@Override
				public void onFailure(IMqttToken token, Throwable throwable) {
					try {

						// A Throwable that is not an MqttException fails the cast and is only
						// logged; finally still releases the wake lock.
						MqttException me = (MqttException) throwable;
						handleMqttException(me, true);
					} catch (Exception e) {
						AppLog.infoWithException(logTag,
								"Exception in connect failure callback", e);
					} finally {
						releaseWakeLock();
					}
				}

				@Override
				public void onSuccess(IMqttToken token) {
					// A successful connect ends any token renewal and resets the backoff, so the
					// next failure starts again with random 1..10 s delays.
					prefs.putBoolean("mqtt_renew_inprogress",false);
					retryCount = 0;
					retryDelay = 0;
					AppLog.debug(logTag, "Client Connected ....");


					// call the connection listener if exists
					if (connectionListener != null) {
						connectionListener.onConnectionChanged(true);
					}

					// Because the session is clean, every channel of every stored device is
					// subscribed again at QoS 1; each CardContent's summary is used as the topic.
					if(!prefs.getString("device_list_pref").equalsIgnoreCase("")){
						List<HomeInfo2>
								storedDevices = getStoredDevices("device_list_pref");
						AppLog.info("storedDevices.size() mqtt manager", storedDevices.size()+"  ");


						for (int i = 0; i < storedDevices.size(); i++) {

							HomeInfo2 deviceBean = storedDevices.get(i);

							AppLog.info("deviceBean.getDeviceId()  mqtt manager", deviceBean.getSerial());


							ArrayList<CardContent> deviceList = deviceBean.getDevices();

							for (int j = 0; j < deviceList.size(); j++) {

								CardContent channel = deviceList.get(j);

								AppLog.info("channel  mqtt manager ", channel.getSummary());
								AppLog.info("start subscibing ", "start subscibing");


								try {
									mqttClient.subscribe(channel.getSummary(), 1,null,
											new IMqttActionListener() {

												@Override
												public void onSuccess(IMqttToken token) {

													AppLog.info("subscribed  mqtt manager", "subscribed");

												}

												@Override
												public void onFailure(IMqttToken token, Throwable th) {


												}

											});
								} catch (MqttException e) {
									AppLog.infoWithException(logTag, "Exception  mqtt manager", e);

								}
							}
						}
					}



					// Flushes stored messages on the mqtt thread ahead of queued tasks, then
					// releases the wake lock.
					handler.postAtFrontOfQueue(new RetryTask());
					releaseWakeLock();
				}
			};
		}
		return connectActionListener;
	}

	/**
	 * resubscribes all the registered topics after establishing the connection
	 */
	public void resubscribeAll() {
		// When not connected it only schedules a connect; the connect listener's onSuccess then
		// subscribes the stored channels.
		if(isConnected()) {
			if (!prefs.getString("device_list_pref").equalsIgnoreCase("")) {
				List<HomeInfo2>
						storedDevices = getStoredDevices("device_list_pref");
				AppLog.info("storedDevices.size() mqtt manager", storedDevices.size() + "  ");


				for (int i = 0; i < storedDevices.size(); i++) {

					HomeInfo2 deviceBean = storedDevices.get(i);

					AppLog.info("deviceBean.getDeviceId()  mqtt manager", deviceBean.getSerial());


					ArrayList<CardContent> deviceList = deviceBean.getDevices();

					for (int j = 0; j < deviceList.size(); j++) {

						CardContent channel = deviceList.get(j);

						AppLog.info("channel  mqtt manager ", channel.getSummary());
						AppLog.info("start subscibing ", "start subscibing");


						try {
							// Both calls are asynchronous; the subscribe is sent right after the
							// unsubscribe request for the same topic.
							mqttClient.unsubscribe(channel.getSummary());
							mqttClient.subscribe(channel.getSummary(), 1, null,
									new IMqttActionListener() {

										@Override
										public void onSuccess(IMqttToken token) {

											AppLog.info("subscribed  mqtt manager", "subscribed");

										}

										@Override
										public void onFailure(IMqttToken token, Throwable th) {


										}

									});
						} catch (MqttException e) {
							AppLog.infoWithException(logTag, "Exception  mqtt manager", e);

						}
					}
				}
			}
		}else{
			scheduleConnect();
		}

	}



	/**
	 * Needs mqttClient to exist, i.e. connect has run since the last resetConnection. Only success
	 * reaches subscribeListener; failure is only logged.
	 */
	public void subscribe(String newTopic){
		try {
			mqttClient.subscribe(newTopic, 1, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					AppLog.warn("succesfully subscribed","succesfully subscribed");

					if(subscribeListener!=null){
						subscribeListener.onSubscribeResult(true,"succesfully subscribed");
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					AppLog.warn("failed to subscribe","failed to subscribe");

				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Returns null when there is no client. Both outcomes, and exceptions thrown here, end in
	 * resetConnection, which clears explicitDisconnect again.
	 */
	public IMqttToken disconnect(final boolean retryConnect) {
		IMqttToken token = null;
		try {
			if (mqttClient != null) {
				// Set before disconnecting so connect and publishMessage stay idle until
				// resetConnection runs.
				explicitDisconnect = true;
				// Allows 500 ms for in-flight work to finish before the connection closes.
				token = mqttClient.disconnect(500, null,
						new IMqttActionListener() {
							@Override
							public void onFailure(IMqttToken token,
									Throwable throwable) {
								AppLog.infoWithException(logTag,
										"Explicit Disconnection failed",
										throwable);
								resetConnection(retryConnect);
							}

							@Override
							public void onSuccess(IMqttToken token) {
								AppLog.debug(logTag,
										"Explicit Disconnection success");
								resetConnection(retryConnect);
							}
						});
			}
		} catch (MqttException e) {
			e.printStackTrace();
			resetConnection(retryConnect);
		} catch (Exception ex) {
			ex.printStackTrace();
			resetConnection(retryConnect);
		}
		return token;
	}

	/**
	 * Closes the client and clears it and its options, so the next connect builds both again and
	 * reads the current JWT.
	 */
	private void resetConnection(boolean retryConnect) {
		explicitDisconnect = false;
		try {
			mqttClient.close();
		} catch (Exception e) {
			AppLog.infoWithException(logTag, "Exception", e);
		}
		mqttClient = null;
		connectOptions = null;
		// retryConnect true reconnects at once; otherwise any queued or delayed connect is
		// cancelled.
		if (retryConnect)
			scheduleConnect();
		else {
			try {
				handler.removeCallbacks(connectTask);
			} catch (Exception e) {
				AppLog.infoWithException(logTag, "Exception", e);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean isScreenOn = Intent.ACTION_SCREEN_ON.equals(action);
		boolean isConnectivityChanged = ConnectivityManager.CONNECTIVITY_ACTION
				.equals(action);
		// A network change that leaves no network schedules nothing; a later broadcast does the
		// reconnect.
		if (isScreenOn || isConnectivityChanged) {
			final boolean networkAvailable = isNetworkAvailable();
			AppLog.debug(logTag,
					"Network change event happened. Network connected : "
							+ networkAvailable);
			if (networkAvailable) {
				AppLog.debug(logTag, "netPopupShown false");
				// Try to reconnect
				scheduleConnect();
			}
		}
	}

	/**
	 * The given context must implement ConnectionListener; otherwise the cast throws
	 * ClassCastException.
	 */
	public void setConnectionListener(Context context) {
		connectionListener = (ConnectionListener) context;
	}

	/**
	 * The given context must implement MessageListener. It is called on the Paho thread.
	 */
	public void setMessageListener(Context context) {
		messageListener = (MessageListener) context;
	}

	/**
	 * Returns an empty list when the key is empty or parsing fails, otherwise the parsed devices.
	 * Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
	 */
	public List<HomeInfo2> getStoredDevices(String key) {
		List<HomeInfo2> storedDevices = null;
		try {
			storedDevices = new ArrayList<HomeInfo2>();
			List<String> deviceIds = new ArrayList<String>();
			Gson parser = new Gson();
			String json = prefs.getString(key);
			if (!json.equalsIgnoreCase("")) {
				storedDevices = Arrays.asList(parser.fromJson(json, HomeInfo2[].class));
				for (int i = 0; i < storedDevices.size(); i++) {
					HomeInfo2 device = new HomeInfo2();
					device.getSerial();
					String deviceId = device.getSerial();
					AppLog.warn("device id ", deviceId + " ");
					deviceIds.add(deviceId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storedDevices;
	}

	/**
	 * In this class it is only ever called with true: on a successful connect, or when connect
	 * finds the client already connected.
	 */
	public interface ConnectionListener {
		public void onConnectionChanged(boolean status);
	}
	/**
	 * Called only on a successful subscribe made through subscribe(String).
	 */
	public interface SubscribeListener{
		public void onSubscribeResult(boolean status , String message);
	}
	/**
	 * Interface to get notified when message published result is received
	 */
	public interface PublishListener{
		/**
		 * Receives true with the published text on the UI thread, or false with a fixed text on
		 * the Paho thread.
		 */
		public void onPublishResult(boolean status , String message);
	}
	public interface MessageListener {
		public void onMessage(String message , String topic);
	}
	/**
	 * Resends every stored message with seq 1 and the current retained flag, then clears
	 * retryPending. Messages whose send is still unacknowledged stay in the store until their
	 * onSuccess.
	 */
	private final class RetryTask implements Runnable {
		@Override
		public void run() {
			final List<QueuedMessage> messages = messageStore.getMessages();
			if (messages != null) {
				AppLog.error(logTag, "Retrying to send " + messages.size()
						+ " messages");
				for (final QueuedMessage message : messages) {
					publishMessage(message, 1 , retained);
				}
			}
			retryPending.set(false);
		}

	}

	/**
	 * Runs on the mqtt thread. A request has what 1, arg1 greater than 0 to store the message
	 * first, and a Bundle with "msg" plus optional "topic", "retained" and "msgId".
	 */
	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {

				switch (msg.what) {

				case 1:
					Bundle requestBundel = msg.getData();
					// A bundle without "msg" leaves requestMsg null; the exception from getBytes
					// is caught below and the request is dropped.
					String requestMsg = requestBundel.getString("msg");

					if (requestBundel.containsKey("topic")) {
						// When a request has no "topic", the previous topic is used. Each message
						// keeps the topic it was made for, for its retries.
						topic = requestBundel.getString("topic");
						AppLog.info("topic" , topic+" "+requestBundel.getString("topic"));
					}

					// A missing "retained" key sets the shared flag back to true, so an earlier
					// false does not carry over.
					if (requestBundel.containsKey("retained")) {
						retained = requestBundel.getBoolean("retained");

					}

					else{
						retained = true;
					}
					AppLog.info("retained" , "retained "+retained);

					// A missing "msgId" becomes -1 in the QueuedMessage; the text is encoded with
					// the platform default charset.
					long seq = requestBundel.getLong("msgId", -1);
					publishMessage(new QueuedMessage(topic, requestMsg.getBytes(),
							seq, System.currentTimeMillis()), msg.arg1, retained);


					break;
				default:
					break;

				}

			} catch (Exception exp) {
				AppLog.infoWithException(logTag,
						"Exception in handle message", exp);
			}

		}


	}




	/**
	 * Performs a connect, first sleeping for any delay that connectDelayed set.
	 */
	private class ConnectTask implements Runnable {
		private long delay = 0;
		public void setDelay(long delay){
			this.delay = delay;
		}
		@Override
		public void run() {
			// The delay is in milliseconds and blocks the mqtt thread while it sleeps; it is then
			// reset to 0 so later runs of this shared task connect at once.
			if(this.delay > 0){
				try {
					Thread.sleep(this.delay);
				} catch (InterruptedException e) {
					AppLog.infoWithException(logTag, "Exception", e);
				}
				this.delay = 0;
			}
			connect();
		}

	}

}
