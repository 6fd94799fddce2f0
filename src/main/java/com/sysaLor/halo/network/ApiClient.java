package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.NetworkEntry;

/**
 * The app's facade for its cloud requests: each method sends one request through the task
 * classes of this package and answers the caller's listener with the service type it waits for.
 */
public class ApiClient {

	private static Context appContext;

	public ApiClient(Context context) {
		appContext = context.getApplicationContext();
	}

	// Session

	public void renewSession(Context ctx, ResponseListener listener, boolean showProgress, String serviceType) {
	}

	public void renewToken(Context ctx) {
	}

	// Lists

	public void fetchHomeList(Context ctx, ResponseListener listener, boolean showProgress) {
	}

	public void fetchRoomList(Context ctx, ResponseListener listener, boolean showProgress) {
	}

	public void fetchRoomList(String homeId, Context ctx, ResponseListener listener, boolean forceRefresh) {
	}

	public void fetchDeviceList(Context ctx, ResponseListener listener, boolean showProgress) {
	}

	public void fetchHomeDetails(Context ctx, ResponseListener listener, boolean forceRefresh, String homeId) {
	}

	public void getOrganizationDetails(String organizationId, Context ctx, ResponseListener listener, boolean showProgress) {
	}

	public void refreshAll(Context ctx) {
	}

	public void fetchWeather(Context ctx, double latitude, double longitude, String homeId) {
	}

	// Homes

	public void updateHome(Context ctx, String version, String homeId, ResponseListener listener, boolean showProgress,
			DeviceDetails home, String serviceType, int mode) {
	}

	public void updateDefaultHome(Context ctx, String homeId, boolean showProgress, ProgressDialog progressDialog,
			ResponseListener listener) {
	}

	public void removeHome(String homeId, String homeName, Context ctx) {
	}

	public void uploadHomeImage(Context ctx, String organizationId, Bitmap bitmap, ResponseListener listener) {
	}

	public void saveFireContact(String fireDepartmentName, String fireDepartmentNumber, Context ctx) {
	}

	// Rooms and devices

	public void updateRoom(String roomId, Context ctx, String name, String roomType) {
	}

	public void deleteRoom(String roomId, Context ctx, String homeName, String homeParentId, boolean showProgress,
			ProgressDialog progressDialog) {
	}

	public void removeDevice(String roomId, Context ctx) {
	}

	public void updateDeviceVersion(Context ctx, String deviceVersion, String version, String deviceId,
			boolean showProgress, ProgressDialog progressDialog) {
	}

	public void getDeviceInfo(Context ctx, String deviceId, boolean showProgress, ResponseListener listener) {
	}

	public void updateHaloLanguage(Context ctx, int haloLanguage, String event01, String event02, int radioStation,
			String version, String deviceId, boolean showProgress, ResponseListener listener) {
	}

	// End user

	public void fetchEndUserDetails(Context ctx, ResponseListener listener, boolean showProgress, String serviceType) {
	}

	public void updateEndUser(Context ctx, String version, String entityId, ResponseListener listener,
			boolean showProgress, NetworkEntry entry, String serviceType, ProgressDialog progressDialog) {
	}

	public void registerEndUser(Context ctx, ResponseListener listener, String serviceType, boolean showProgress,
			ProgressDialog progressDialog) {
	}

	public void associateDevice(String channelId, String email, ResponseListener listener, Context ctx) {
	}

	// Sharing

	public void getInviteRequests(Context ctx, ResponseListener listener, boolean showProgress, String organizationId,
			String kind) {
	}

	public void getEndUsers(Context ctx, String organizationId, boolean showProgress, boolean forceRefresh,
			String serviceType, ResponseListener listener) {
	}

	public void deleteEndUser(String endUserId, String version, Context ctx, boolean showProgress,
			ResponseListener listener) {
	}

	public void removeInvitedUser(Context ctx, String token, ResponseListener listener) {
	}

	// Keep-alive while the phone is on the device's setup network

	public static void startKeepAlive(int mode) {
	}

	public static void setVersion(int version) {
	}

	public static void send(int mode) {
	}

	public static void updateStatus(int status) {
	}
}
