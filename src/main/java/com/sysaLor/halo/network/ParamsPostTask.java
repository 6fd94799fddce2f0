/*
 * Sends a parameter map and headers through HttpClient.sendRequest off the UI thread, optionally
 * behind a progress dialog, and reports the result to a ResponseListener tagged with the action.
 * handleResponse dismisses the dialog first and then calls onResult in each branch. A success
 * passes the body and status, a status alone passes a null body with that status, and anything
 * else passes a null body with -1. No error dialogs are shown; failures are left to the listener.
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
 * Sends a request with a parameter map and headers.
 */
public class ParamsPostTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String action;
	private HashMap<String, Object> params;
    private Map<String, String> headers;

	/**
	 * Created in onPreExecute only when showProgress is set.
	 */
	private ProgressDialog progressDialog;

	private ResponseListener listener;
	private boolean showProgress;

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		return sendRequest(param);
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);
	}

	public ParamsPostTask(Context context, ResponseListener listener, String url, String action, HashMap<String, Object> params, Map<String, String> headers, boolean showProgress) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.params = params;
        this.headers = headers;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = HaloUtils.createProgressDialog(context);
		}
	}

	protected SparseArray<Object> sendRequest(String... param) {

		SparseArray<Object> response = null;
        try {
            HttpClient httpClient = new HttpClient();
            // Any exception is swallowed, so response stays null.
            response = httpClient.sendRequest(url, params, headers, context);

        } catch (Exception e) {
        }
		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {
			// Needs a non-null result, a body and a nonzero status.
			if (result != null && result.get(353) != null && (Integer) result.get(865) != 0) {
				AppLog.warnFor(context, "response in post execute " + result.get(353).toString() + " response code " + (Integer) result.get(865));
				listener.onResult(result.get(353).toString(), action,
						(Integer) result.get(865));
			} else {
				// A body with status 0 lands in the final branch. For example, a body with status
				// 0 gives onResult(null, action, -1).
				if (result != null && result.get(353) == null && result.get(865) != null) {
					listener.onResult(null, action, (Integer) result.get(865));
				} else {
					listener.onResult(null, action, -1);
				}
			}
		}
	}
}
