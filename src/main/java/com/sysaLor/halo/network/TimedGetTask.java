/*
 * Fetches a url with headers through HttpClient.getWithTimeout off the UI thread and passes the
 * result to a ResponseListener tagged with the action. The shortTimeout flag, fixed at
 * construction, picks the timeout value: 10000 when set, 60000 otherwise. There is no progress
 * dialog and no error dialog, and onPreExecute does nothing. Both constructors take a Context but
 * neither stores it.
 */
package com.sysaLor.halo.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;

import java.util.Map;

/**
 * Requests the provided url with a short or long timeout
 * and passes the response to the listener.
 */
public class TimedGetTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private String url;
	private String action;
	private Map<String, String> headers;

	private ResponseListener listener;

	/**
	 * Stays false unless the six-argument constructor sets it, so the five-argument constructor
	 * always uses the longer value.
	 */
	private boolean shortTimeout = false;

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		return sendRequest(param);

	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);

	}

	public TimedGetTask(Context context, ResponseListener listener, String url, String action, Map<String, String> headers, boolean shortTimeout) {
		super();
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.headers = headers;
		this.shortTimeout = shortTimeout;
	}

	public TimedGetTask(Context context, ResponseListener listener, String url, String action, Map<String, String> headers) {
		super();
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.headers = headers;
	}

	@Override
	protected void onPreExecute() {

	}

	protected SparseArray<Object> sendRequest(String... param) {

		SparseArray<Object> response = null;
		try {
			AppLog.warn("url", " url :" + url);
			HttpClient httpClient = new HttpClient();
			if (shortTimeout) {
				response = httpClient.getWithTimeout(url, headers, 10000);
			} else {
				response = httpClient.getWithTimeout(url, headers, 60000);
			}

			AppLog.warn("result", "  " + response);


		} catch (Exception e) {
		}
		// Null when the request throws; handleResponse reports that as -1.
		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {

			if (result != null && result.get(353) != null && (Integer) result.get(865) != 0) {

				// An empty body becomes a null body with the real status.
				if (result.get(353).toString().equalsIgnoreCase("")) {
					listener.onResult(null, action, (Integer) result.get(865));
				} else {
					AppLog.warn("response", "response in post execute " + result.get(353).toString() + " response code " + (Integer) result.get(865));
					listener.onResult(result.get(353).toString(), action,
							(Integer) result.get(865));
				}
			} else {
				AppLog.info("else common get new ", "else common get new ");
				// Any failure, including status 0 or a missing body, gives -1, and any status that
				// was received is dropped.
				listener.onResult(null, action, -1);

			}

		}
	}

}
