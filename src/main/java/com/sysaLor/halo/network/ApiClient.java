package com.sysaLor.halo.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.HomeListScreen;
import com.sysaLor.halo.NoHomeActivity;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.NetworkEntry;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's facade for its cloud requests: each method sends one request through the task
 * classes of this package and answers the caller's listener with the service type it waits for.
 */
public class ApiClient {

	private static final String BLUEPRINT = "https://blueprint.xively.com:443/api/v1/";

	private static final String LOGIN_URL = "https://id.xively.com:443/api/v1/auth/login-user";

	private static final String WEATHER = "https://api.weather.com/v1/geocode/";

	/**
	 * Only the first page is requested, so a list gets at most 150 results.
	 */
	private static final String LIST_QUERY = "&meta=true&results=true&page=1&pageSize=150";

	/**
	 * Static so the static keep-alive calls can use it. Only the constructor sets it, so an
	 * ApiClient must exist before any keep-alive call.
	 */
	private static Context appContext;

	public ApiClient(Context context) {
		appContext = context.getApplicationContext();
	}

	// Session

	public void renewSession(Context ctx, ResponseListener listener, boolean showProgress, String serviceType) {
		// Sends the stored login with only a Content-Type header; no JWT goes out, since this
		// request is what obtains a new one.
		new SessionAwareTask(ctx, listener, LOGIN_URL, serviceType, credentials(ctx), jsonHeader(), showProgress).execute();
	}

	/**
	 * Renews the JWT after MQTT refused it, then reconnects MQTT. Called off the UI thread, so the
	 * task is started from the main looper.
	 */
	public void renewToken(final Context ctx) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new SessionRequestTask(ctx, new ResponseListener() {
					@Override
					public void onResult(String result, String path, int resultCode) {
						AppLog.warn("renew token", "response code " + resultCode);
						// Only a 200 with a body stores the new JWT. Any other reply is only
						// logged, and MQTT is left as it is.
						if (result != null && resultCode == 200) {
							try {
								// Stored before MQTT is set up again and connected. headers()
								// reads jwt for each request, so later requests carry it too.
								new PreferenceStore(ctx).putString("jwt", new JSONObject(result).optString("jwt"));
								MQTTManager.getInstance().init(ctx);
								MQTTManager.getInstance().scheduleConnect();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, LOGIN_URL, "renew_session", credentials(ctx), jsonHeader(), false).execute();
			}
		});
	}

	// Lists

	public void fetchHomeList(Context ctx, ResponseListener listener, boolean showProgress) {
		get(ctx, listener, BLUEPRINT + "organizations?accountId=YOUR_XIVELY_ACCOUNT_ID&organizationTemplateId=YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID&meta=true&results=true&page=1&pageSize=150&&sortOrder=asc&",
				"getHomeList", showProgress);
	}

	public void fetchRoomList(Context ctx, ResponseListener listener, boolean showProgress) {
		get(ctx, listener, BLUEPRINT + "organizations?accountId=YOUR_XIVELY_ACCOUNT_ID&organizationTemplateId=YOUR_ORGANIZATION_TEMPLATE_ID"
				+ LIST_QUERY + "&sortOrder=asc", "getRoomList", showProgress);
	}

	/**
	 * The rooms of one home only; forceRefresh is the task's progress flag.
	 */
	public void fetchRoomList(String homeId, Context ctx, ResponseListener listener, boolean forceRefresh) {
		get(ctx, listener, BLUEPRINT + "organizations?accountId=YOUR_XIVELY_ACCOUNT_ID&organizationTemplateId=YOUR_ORGANIZATION_TEMPLATE_ID"
				+ LIST_QUERY + "&sortOrder=asc&parentId=" + homeId, "getRoomList", forceRefresh);
	}

	public void fetchDeviceList(Context ctx, ResponseListener listener, boolean showProgress) {
		get(ctx, listener, BLUEPRINT + "devices?accountId=YOUR_XIVELY_ACCOUNT_ID" + LIST_QUERY + "&sortOrder=asc",
				"getDeviceList", showProgress);
	}

	/**
	 * The home's organization, delivered as "getOrganizationDetails".
	 */
	public void fetchHomeDetails(Context ctx, ResponseListener listener, boolean forceRefresh, String homeId) {
		// Same request and service type as getOrganizationDetails; forceRefresh is passed on as
		// showProgress.
		getOrganizationDetails(homeId, ctx, listener, forceRefresh);
	}

	public void getOrganizationDetails(String organizationId, Context ctx, ResponseListener listener, boolean showProgress) {
		get(ctx, listener, BLUEPRINT + "organizations/" + organizationId, "getOrganizationDetails", showProgress);
	}

	/**
	 * Asks the open HomeActivity / RoomDetail to fetch their data again.
	 */
	public void refreshAll(Context ctx) {
		// Local broadcast: only receivers registered with LocalBroadcastManager in this process
		// get it.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("action_call_api"));
	}

	/**
	 * The current weather at the home's coordinates, sent to the open screens as the broadcast
	 * intent_action_weather_received (homeId, weatherStatus, temperature, imageIcon).
	 */
	public void fetchWeather(Context ctx, double latitude, double longitude, final String homeId) {
		// Application context, so the reply broadcast does not depend on the calling screen still
		// being alive.
		final Context context = ctx.getApplicationContext();
		new TimedGetTask(ctx, new ResponseListener() {
			@Override
			public void onResult(String result, String path, int resultCode) {
				// Any reply but a 200 with a body sends nothing, so screens keep their last
				// weather.
				if (result == null || resultCode != 200) {
					return;
				}
				try {
					JSONObject observation = new JSONObject(result).getJSONObject("observation");
					Intent intent = new Intent("intent_action_weather_received");
					intent.putExtra("homeId", homeId);
					intent.putExtra("weatherStatus", observation.optString("wx_phrase"));
					// temperature is 0 when temp is missing. imageIcon is only put when wx_icon
					// exists, so receivers must allow for it being absent.
					intent.putExtra("temperature", observation.optInt("temp"));
					if (observation.has("wx_icon")) {
						intent.putExtra("imageIcon", observation.optInt("wx_icon"));
					}
					// A global broadcast through Context, unlike refreshAll's local one, so
					// receivers must be registered with a Context.
					context.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, WEATHER + latitude + "/" + longitude + "/observations.json?language=en-US&units=e&apiKey=YOUR_WEATHER_API_KEY",
				"fetchWeather", new HashMap<String, String>(), true).execute();
	}

	// Homes

	/**
	 * Mode 1 sends the fire department contact, mode 2 the emergency contact, mode 3 the home's
	 * name, address and gallery picture (EditHomeScreen).
	 */
	public void updateHome(Context ctx, String version, String homeId, ResponseListener listener, boolean showProgress,
			DeviceDetails home, String serviceType, int mode) {
		HashMap<String, Object> params = new HashMap<>();
		// Any mode other than 1 and 3 sends the emergency contact.
		if (mode == 1) {
			putIfSet(params, "fireContactName", home.getCreatedDate());
			putIfSet(params, "fireContactNumber", home.getModifiedDate());
			// Always sent in mode 1, even when false, unlike the contact fields.
			params.put("isOwnFireDept", home.isFavorite());
		} else if (mode == 3) {
			putIfSet(params, "organizationName", home.getDisplayName());
			putIfSet(params, "address", home.getProtocol());
			putIfSet(params, "city", home.getCategory());
			putIfSet(params, "state", home.getStatusText());
			putIfSet(params, "postalCode", home.getLocationName());
			putIfSet(params, "countryCode", home.getNotes());
			// An image id of -1 (no picture chosen) is left out, so the stored picture is kept.
			putIfSet(params, "homeImageID", home.getSortOrder());
		} else {
			putIfSet(params, "emergencyContactName", home.getThumbnail());
			putIfSet(params, "emergencyContactNumber", home.getImageUrl());
		}
		sendMethod(ctx, listener, BLUEPRINT + "organizations/" + homeId, serviceType, params, version, showProgress, "PUT");
	}

	/**
	 * Sets the base organization's default home; a null homeId keeps the stored default_home.
	 */
	public void updateDefaultHome(Context ctx, String homeId, boolean showProgress, ProgressDialog progressDialog,
			ResponseListener listener) {
		PreferenceStore prefs = new PreferenceStore(ctx);
		HashMap<String, Object> params = new HashMap<>();
		params.put("defaultHome", homeId != null ? homeId : prefs.getString("default_home"));
		sendMethod(ctx, listener, BLUEPRINT + "organizations/" + prefs.getString("base_organization"), "update_default_home",
				params, prefs.getString("base_organization_version"), showProgress, "PUT");
	}

	/**
	 * Deletes the home, drops it and its rooms from the stored lists and opens the next screen by
	 * the new home count.
	 */
	public void removeHome(final String homeId, String homeName, final Context ctx) {
		AppLog.info("remove home", homeId + " " + homeName);
		sendMethod(ctx, new ResponseListener() {
			@Override
			public void onResult(String result, String path, int resultCode) {
				HaloUtils utils = new HaloUtils(ctx);
				// 200 and 204 both count as success; the reply body is never read.
				if (resultCode != 200 && resultCode != 204) {
					utils.showErrorDialog(resultCode, ctx);
					return;
				}
				PreferenceStore prefs = new PreferenceStore(ctx);
				List<DeviceDetails> homes = new ArrayList<>(utils.parseHomeList("home_list_pref", ctx));
				// Walks backwards so removing by index skips no entry.
				for (int i = homes.size() - 1; i >= 0; i--) {
					if (homes.get(i).getRoomName().equalsIgnoreCase(homeId)) {
						homes.remove(i);
					}
				}
				// The room list is taken once, before the loop. Each dropRoom rereads and rewrites
				// room_list_pref and device_list_pref.
				for (DeviceDetails room : utils.getRoomsForHome(homeId, ctx)) {
					dropRoom(ctx, room.getRoomName());
				}
				prefs.putString("home_list_pref", new Gson().toJson(homes));
				// Keeps count in step with the rewritten home_list_pref.
				prefs.putInt("count", homes.size());
				if (prefs.getString("default_home").equalsIgnoreCase(homeId)) {
					prefs.remove("default_home");
				}
				// 0 homes opens NoHomeActivity, 1 opens HomeActivity, more open HomeListScreen.
				// CLEAR_TASK with NEW_TASK empties the task, so back cannot reach a screen of the
				// deleted home.
				Intent intent = new Intent(ctx, homes.isEmpty() ? NoHomeActivity.class
						: homes.size() == 1 ? HomeActivity.class : HomeListScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				ctx.startActivity(intent);
			}
		}, BLUEPRINT + "organizations/" + homeId, "removeHome", null, null, true, "DELETE");
	}

	public void uploadHomeImage(Context ctx, String organizationId, Bitmap bitmap, ResponseListener listener) {
		new LogoUploadTask(ctx, "https://server.example/api/uploadImage", organizationId, bitmap, "uploadImage", false,
				listener).execute();
	}

	/**
	 * Stores the home's own fire department contact; no reply is read.
	 */
	public void saveFireContact(String fireDepartmentName, String fireDepartmentNumber, Context ctx) {
		List<Pair<String, String>> fields = new ArrayList<>();
		fields.add(new Pair<>("fireDeptName", fireDepartmentName));
		fields.add(new Pair<>("fireDeptNumber", fireDepartmentNumber));
		new FormDataTask(ctx, null, "https://api.vendor.example/app/savefiredept.php", "sendFDDetails", fields, null,
				false).execute();
	}

	// Rooms and devices

	/**
	 * Renames the room (version from the stored room list); on success the open screens refresh
	 * and the edit screen closes.
	 */
	public void updateRoom(String roomId, final Context ctx, String name, String roomType) {
		String version = null;
		// If several stored rooms match, the last one's version is used. If none matches, version
		// stays null and no Etag header is sent.
		for (DeviceDetails room : new HaloUtils(ctx).parseHomeList("room_list_pref", ctx)) {
			if (room.getRoomName().equalsIgnoreCase(roomId)) {
				version = room.getDeviceName();
			}
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("organizationName", name);
		putIfSet(params, "roomType", roomType);
		sendMethod(ctx, new ResponseListener() {
			@Override
			public void onResult(String result, String path, int resultCode) {
				if (resultCode == 200) {
					// The refresh goes out before the finish. ctx must be an Activity, or the cast
					// fails.
					refreshAll(ctx);
					((Activity) ctx).finish();
				} else {
					new HaloUtils(ctx).showErrorDialog(resultCode, ctx);
				}
			}
		}, BLUEPRINT + "organizations/" + roomId, "updateRoom", params, version, true, "PUT");
	}

	/**
	 * Deletes the room of a Halo that could not be added, then leaves the setup: back to the home
	 * when the user cancelled (a progress dialog was passed), else to the failure screen.
	 */
	public void deleteRoom(final String roomId, final Context ctx, String homeName, final String homeParentId,
			boolean showProgress, final ProgressDialog progressDialog) {
		AppLog.info("delete room", roomId + " " + homeName);
		sendMethod(ctx, new ResponseListener() {
			@Override
			public void onResult(String result, String path, int resultCode) {
				// The stored lists are only trimmed on success, but the setup is left whatever the
				// reply was.
				if (resultCode == 200 || resultCode == 204) {
					dropRoom(ctx, roomId);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					Intent intent = new Intent(ctx, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("id", homeParentId);
					ctx.startActivity(intent);
					((Activity) ctx).finish();
				} else {
					new HaloUtils(ctx).startFailedToAddHalo(ctx, homeParentId);
				}
			}
		}, BLUEPRINT + "organizations/" + roomId, "deleteRoom", null, null, showProgress, "DELETE");
	}

	/**
	 * Deletes the room (and with it its Halo), then refreshes the open screens and leaves the room.
	 */
	public void removeDevice(final String roomId, final Context ctx) {
		sendMethod(ctx, new ResponseListener() {
			@Override
			public void onResult(String result, String path, int resultCode) {
				if (resultCode == 200 || resultCode == 204) {
					dropRoom(ctx, roomId);
					// ctx must be an Activity, since it is finished on success.
					refreshAll(ctx);
					((Activity) ctx).finish();
				} else {
					new HaloUtils(ctx).showErrorDialog(resultCode, ctx);
				}
			}
		}, BLUEPRINT + "organizations/" + roomId, "removeDevice", null, null, true, "DELETE");
	}

	public void updateDeviceVersion(Context ctx, String deviceVersion, String version, String deviceId,
			boolean showProgress, ProgressDialog progressDialog) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("deviceVersion", deviceVersion);
		// No listener, so the reply is not read.
		sendMethod(ctx, null, BLUEPRINT + "devices/" + deviceId, "updateDeviceVersion", params, version, showProgress, "PUT");
	}

	public void getDeviceInfo(Context ctx, String deviceId, boolean showProgress, ResponseListener listener) {
		get(ctx, listener, BLUEPRINT + "devices/" + deviceId, "getDeviceInfo", showProgress);
	}

	/**
	 * Sends only the values that are set (-1 / null leave a field unchanged).
	 */
	public void updateHaloLanguage(Context ctx, int haloLanguage, String event01, String event02, int radioStation,
			String version, String deviceId, boolean showProgress, ResponseListener listener) {
		HashMap<String, Object> params = new HashMap<>();
		// An int is boxed as Integer here, so -1 matches in putIfSet and is left out.
		putIfSet(params, "haloLanguage", haloLanguage);
		putIfSet(params, "weatherRadioEvent01", event01);
		putIfSet(params, "weatherRadioEvent02", event02);
		putIfSet(params, "radioStation", radioStation);
		sendMethod(ctx, listener, BLUEPRINT + "devices/" + deviceId, "update_halo_language", params, version, showProgress, "PUT");
	}

	// End user

	public void fetchEndUserDetails(Context ctx, ResponseListener listener, boolean showProgress, String serviceType) {
		get(ctx, listener, BLUEPRINT + "end-users/" + new PreferenceStore(ctx).getString("entity_id"), serviceType, showProgress);
	}

	/**
	 * Sends the entry's set fields (null strings and -1 are left out).
	 */
	public void updateEndUser(Context ctx, String version, String entityId, ResponseListener listener,
			boolean showProgress, NetworkEntry entry, String serviceType, ProgressDialog progressDialog) {
		HashMap<String, Object> params = new HashMap<>();
		putIfSet(params, "name", entry.getMac());
		putIfSet(params, "emailAddress", entry.getTitle());
		putIfSet(params, "phoneNumber", entry.getSecurity());
		putIfSet(params, "appLanguage", entry.getLevel());
		putIfSet(params, "appNotification", entry.getChannel());
		sendMethod(ctx, listener, BLUEPRINT + "end-users/" + entityId, serviceType, params, version, showProgress, "PUT");
	}

	public void registerEndUser(Context ctx, ResponseListener listener, String serviceType, boolean showProgress,
			ProgressDialog progressDialog) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("endUserId", new PreferenceStore(ctx).getString("userid"));
		new SessionAwareTask(ctx, listener, "https://app-backend.example/api/registerEndUser", serviceType, params,
				headers(ctx), showProgress).execute();
	}

	public void associateDevice(String channelId, String email, ResponseListener listener, Context ctx) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("channelId", channelId);
		params.put("email", email);
		params.put("deviceType", "android");
		new ParamsPostTask(ctx, listener, "https://backend.example/api/associate-device", "associate_device", params,
				headers(ctx), false).execute();
	}

	// Sharing

	public void getInviteRequests(Context ctx, ResponseListener listener, boolean showProgress, String organizationId,
			String kind) {
		get(ctx, listener, "https://api.backend.example/api/inviteRequests?organizationId=" + organizationId + "&kind=" + kind,
				"getInviteRequest", showProgress);
	}

	public void getEndUsers(Context ctx, String organizationId, boolean showProgress, boolean forceRefresh,
			String serviceType, ResponseListener listener) {
		get(ctx, listener, BLUEPRINT + "end-users?organizationId=" + organizationId + "&accountId=YOUR_XIVELY_ACCOUNT_ID"
				+ LIST_QUERY, serviceType, showProgress);
	}

	public void deleteEndUser(String endUserId, String version, Context ctx, boolean showProgress,
			ResponseListener listener) {
		sendMethod(ctx, listener, BLUEPRINT + "end-users/" + endUserId, "deleteEndUser", null, version, showProgress, "DELETE");
	}

	public void removeInvitedUser(Context ctx, String token, ResponseListener listener) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("token", token);
		new SessionAwareTask(ctx, listener, "https://api.backend.example/api/cancelInvite", "removeInvitedUser", params,
				headers(ctx), true).execute();
	}

	// Keep-alive while the phone is on the device's setup network: plain GETs to the device's web
	// server, whose replies are not read

	/**
	 * A page of the new device's setup web server, on its own Wi-Fi; the system property
	 * halo.device.url replaces its address.
	 */
	public static String deviceUrl(String page) {
		return System.getProperty("halo.device.url", "http://192.168.1.1:8080") + "/" + page;
	}

	/**
	 * Mode 3: the app started again while the phone is still on the device's network.
	 */
	public static void startKeepAlive(int mode) {
		keepAlive("skk?mode=" + mode);
	}

	/**
	 * Sent once the device's id was read.
	 */
	public static void setVersion(int version) {
		keepAlive("skk?version=" + version);
	}

	/**
	 * Mode 2, every 30 s from CustomApplication's keep-alive timer.
	 */
	public static void send(int mode) {
		keepAlive("skk?mode=" + mode);
	}

	/**
	 * Status 3: adding the device failed.
	 */
	public static void updateStatus(int status) {
		keepAlive("skk?status=" + status);
	}

	private static void keepAlive(String page) {
		// No listener, so replies are dropped. This uses the static appContext set by the
		// constructor.
		new TimedGetTask(appContext, null, deviceUrl(page), "keepAlive", new HashMap<String, String>(), true).execute();
	}

	// Helpers

	private static HashMap<String, String> jsonHeader() {
		// A new map on each call, since callers add their own headers to it.
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Content-Type and the stored JWT, read when the request is built so a retry after a renew
	 * carries the new one.
	 */
	private static HashMap<String, String> headers(Context ctx) {
		HashMap<String, String> headers = jsonHeader();
		headers.put("Authorization", "Bearer " + new PreferenceStore(ctx).getString("jwt"));
		return headers;
	}

	/**
	 * The stored login, as every renew_session call sends it.
	 */
	private static HashMap<String, Object> credentials(Context ctx) {
		PreferenceStore prefs = new PreferenceStore(ctx);
		HashMap<String, Object> params = new HashMap<>();
		params.put("emailAddress", prefs.getString("email"));
		params.put("password", prefs.getString("password"));
		params.put("accountId", "YOUR_ACCOUNT_ID");
		return params;
	}

	private static void putIfSet(HashMap<String, Object> params, String key, Object value) {
		// Only an Integer -1 equals -1 here. A Long -1, the string "-1" and empty strings are all
		// sent.
		if (value != null && !value.equals(-1)) {
			params.put(key, value);
		}
	}

	private void get(Context ctx, ResponseListener listener, String url, String serviceType, boolean showProgress) {
		new GetRequestTask(ctx, listener, url, serviceType, headers(ctx), showProgress).execute();
	}

	/**
	 * PUT or DELETE through TokenPostTask; a version goes out as the Etag header.
	 */
	private void sendMethod(Context ctx, ResponseListener listener, String url, String serviceType,
			HashMap<String, Object> params, String version, boolean showProgress, String method) {
		HashMap<String, String> headers = headers(ctx);
		if (version != null) {
			headers.put("Etag", version);
		}
		new TokenPostTask(ctx, listener, url, serviceType, params, headers, showProgress, method).execute();
	}

	/**
	 * Drops a deleted room and its devices from the stored lists.
	 */
	private static void dropRoom(Context ctx, String roomId) {
		HaloUtils utils = new HaloUtils(ctx);
		List<DeviceDetails> rooms = new ArrayList<>(utils.parseHomeList("room_list_pref", ctx));
		// Backwards, so removal by index skips nothing. Rooms match on getRoomName and devices on
		// getFirmware, both against roomId and ignoring case.
		for (int i = rooms.size() - 1; i >= 0; i--) {
			if (rooms.get(i).getRoomName().equalsIgnoreCase(roomId)) {
				rooms.remove(i);
			}
		}
		List<HomeInfo2> devices = new ArrayList<>(utils.parseDeviceList("device_list_pref", ctx));
		for (int i = devices.size() - 1; i >= 0; i--) {
			if (devices.get(i).getFirmware().equalsIgnoreCase(roomId)) {
				devices.remove(i);
			}
		}
		PreferenceStore prefs = new PreferenceStore(ctx);
		// Both lists are written back even when nothing matched.
		prefs.putString("room_list_pref", new Gson().toJson(rooms));
		prefs.putString("device_list_pref", new Gson().toJson(devices));
	}
}
