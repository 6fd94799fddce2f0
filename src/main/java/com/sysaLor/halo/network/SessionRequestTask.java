/*
 * Sends a request with parameters and headers through HttpClient.sendRequest on a worker thread
 * and delivers the reply to a ResponseListener on the main thread. A progress dialog can be shown
 * around the call. Replies to a path containing renew_session get extra handling: a non-200 reply
 * whose JSON message mentions invalid credentials logs the user out instead of notifying the
 * listener. Whenever a listener is set, onPostExecute clears the mqtt_renew_inprogress preference
 * in each of its three branches, so that flag is reset once the request finishes.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRequestTask extends AsyncTask<String, Integer, SparseArray<Object>> {

	private Context context;

	private String url;

	private String path;

	private HashMap<String, Object> params;

	private Map<String, String> headers;

	private ResponseListener listener;

	private ProgressDialog progressDialog;

	private PreferenceStore prefs;

	private boolean showProgress;

	private HaloUtils sessionManager;

	public SessionRequestTask(Context context, ResponseListener listener, String url, String path,
							  HashMap<String, Object> params, Map<String, String> headers, boolean showProgress) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.path = path;
		this.params = params;
		this.headers = headers;
		this.showProgress = showProgress;
		prefs = new PreferenceStore(context);
		sessionManager = new HaloUtils(context);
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
			response = client.sendRequest(url, params, headers, context);
			AppLog.info("jobj doInBackground", "jobj doInBackground");
		} catch (Exception e) {
			// Any failure becomes a null result, which onPostExecute reports to the listener
			// as -1.
			response = null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {

		if (progressDialog != null)
			progressDialog.dismiss();
		if (null != listener) {
			AppLog.warn("return listener ", "common async post new");
			// key 353 holds the response body, key 865 the result code
			if (result != null && result.get(353) != null && (int) result.get(865) != 0) {
				// The flag is cleared before any listener call or logout in this branch.
				prefs.putBoolean("mqtt_renew_inprogress", false);
				// Only failed renewals are inspected. A 200 renewal, or any other path, goes
				// straight to the listener through the else below.
				if (path.contains("renew_session") && (int) result.get(865) != 200) {

					// A body that is not valid JSON skips parsing and is passed to the listener
					// unchanged.
					if (sessionManager.isValidJson(result.get(353).toString())) {
						try {

							JSONObject jsonObj = new JSONObject(result.get(353).toString());
							if (jsonObj.has("message")) {
								// Matching is by substring, so a message such as "Invalid
								// credentials for user" also triggers logout. In that case the
								// listener receives nothing.
								if (jsonObj.optString("message").contains("Invalid credentials")) {

									sessionManager.logout(context);
								} else {

									listener.onResult(result.get(353).toString(), path,
											(int) result.get(865));
								}
							} else {

								listener.onResult(result.get(353).toString(), path,
										(int) result.get(865));
							}
						} catch (JSONException e) {

							// On a parse error only the stack trace is printed, and the listener
							// is not called.
							e.printStackTrace();
						}
					} else {

						listener.onResult(result.get(353).toString(), path,
								(int) result.get(865));
					}
				} else {
					AppLog.warnFor(context, "response in post execute " + result.get(353).toString()
							+ " response code " + result.get(865));

					listener.onResult(result.get(353).toString(), path,
							(int) result.get(865));
				}

			} else if (result != null && result.get(353) == null && result.get(865) != null) {
				AppLog.info("result.get(Constants.response)==null ", "result.get(Constants.response)==null");
				prefs.putBoolean("mqtt_renew_inprogress", false);

				// A code that arrives without a body is forwarded unchanged.
				listener.onResult(null, path, (int) result.get(865));
			} else {
				AppLog.info("else common post new ", "else common post new ");
				prefs.putBoolean("mqtt_renew_inprogress", false);
				// -1 marks that no result, or neither body nor code, came back, or that the code was 0.
				listener.onResult(null, path, -1);
			}
		}
		AppLog.warnFor(context, "returnListener null");
	}

}
