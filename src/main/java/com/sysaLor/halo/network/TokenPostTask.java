/*
 * Sends parameters and headers plus a token through HttpClient.sendRequestWithMethod off the UI
 * thread, optionally with a progress dialog, and reports to a ResponseListener tagged with the
 * action. handleResponse dismisses the dialog first. Any body is then passed to the listener
 * whatever its status, including 0. When no result or status is available, it reports 0 as the
 * failure code.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request with parameters, headers and a token.
 */
public class TokenPostTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String action;
	private HashMap<String, Object> params;
	private Map<String, String> headers;

	private ProgressDialog progressDialog;

	private ResponseListener listener;
	private boolean showProgress;
	/**
	 * Handed unchanged to sendRequestWithMethod as its last argument.
	 */
	private String token;

	public TokenPostTask(Context context, ResponseListener listener, String url, String action, HashMap<String, Object> params, Map<String, String> headers, boolean showProgress, String token) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.params = params;
		this.headers = headers;
		this.showProgress = showProgress;
		this.token = token;
	}

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		return sendRequest(param);
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);
	}

	@Override
	protected void onPreExecute() {

		if (showProgress) {
			progressDialog = HaloUtils.createProgressDialog(context);
		}
	}

	protected SparseArray<Object> sendRequest(String... param) {

		try {
			HttpClient httpClient = new HttpClient();

			SparseArray<Object> response = httpClient.sendRequestWithMethod(url, params, headers, context, token);

			return response;
		} catch (Exception e) {
		}
		// Reached only when the request throws; handleResponse reports this as a null body with
		// status 0.
		return null;
	}

	protected void handleResponse(SparseArray<Object> result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {
			if (result != null) {
				// A body is reported even when the status is 0; there is no nonzero-status check
				// here.
				if (result.get(353) != null) {
					AppLog.warn("response in post execute", "response " + result.get(353).toString() + " response code " + (Integer) result.get(865));
					listener.onResult(result.get(353).toString(), action,
							(Integer) result.get(865));
				} else if (result.get(865) != null) {
					AppLog.warn("result response null", "result response null");
					listener.onResult(null, action, (Integer) result.get(865));
				} else {
					// With neither body nor status, the failure is reported as 0, the same value
					// used for a null result.
					listener.onResult(null, action, 0);
				}
			} else {
				AppLog.warn("result null", "result null");
				listener.onResult(null, action, 0);
			}
		}
	}
}
