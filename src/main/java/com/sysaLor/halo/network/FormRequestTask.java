/*
 * Posts form parameters to a URL off the main thread and hands the outcome to a ResponseListener
 * on the main thread. The constructor only stores the request. AsyncTask then runs three stages in
 * order. onPreExecute may open a progress dialog. doInBackground calls HttpClient.postForm with
 * the session token. onPostExecute closes the dialog and maps the SparseArray reply to a body, the
 * caller's path and a result code.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

public class FormRequestTask extends AsyncTask<String, Integer, SparseArray<Object>> {

	private Context context;

	private String url;

	private String path;

	private List<Pair<String, String>> params;

	private ResponseListener listener;

	private ProgressDialog progressDialog;

	private boolean showProgress;

	private HaloUtils sessionManager;

	private String sessionToken;

	/**
	 * The path is never sent; it is only echoed back to the listener so one listener can tell
	 * several requests apart.
	 */
	public FormRequestTask(Context context, ResponseListener listener, String url, String path,
			List<Pair<String, String>> params, String sessionToken, boolean showProgress) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.path = path;
		this.params = params;
		this.showProgress = showProgress;
		sessionManager = new HaloUtils(context);
		this.sessionToken = sessionToken;
	}

	@Override
	protected void onPreExecute() {
		// to show progress dialog
		if (showProgress) {
			progressDialog = HaloUtils.createProgressDialog(context);
		}
	}

	@Override
	protected SparseArray<Object> doInBackground(String... str) {

		// to get JSON object from connection
		SparseArray<Object> response = null;
		try {

			HttpClient client = new HttpClient();
			// Any exception from building the client or posting lands in the catch below, so the
			// task returns null instead of failing.
			response = client.postForm(url, params, sessionToken, false);
			AppLog.info("jobj doInBackground", "jobj doInBackground");
		} catch (Exception e) {
			// A null result here is reported to the listener with a -1 result code.
			response = null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		// This runs on the main thread, so the dialog can be dismissed here. The dialog is null
		// when showProgress was false.
		if (progressDialog != null)
			progressDialog.dismiss();
		if (null != listener) {
			AppLog.info("return listener ", "common async post new");
			// key 353 holds the response body, key 865 the result code
			if (result == null) {
				listener.onResult(null, path, -1);
			} else if (result.get(353) != null && (int) result.get(865) != 0) {
				AppLog.warn("response in post execute",
						"response " + result.get(353).toString() + " response code "
								+ (int) result.get(865));
				listener.onResult(result.get(353).toString(), path,
						(int) result.get(865));

			} else if (result.get(353) == null) {
				AppLog.info("result.get(Constants.response)==null ", "result.get(Constants.response)==null");

				// With no body, the code is passed on if it is present; otherwise the listener
				// gets -1.
				if (result.get(865) != null) {
					listener.onResult(null, path, (int) result.get(865));
				} else {
					listener.onResult(null, path, -1);
				}
			}
		}
	}

}
