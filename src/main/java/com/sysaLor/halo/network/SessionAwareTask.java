/*
 * Sends a parameter map and headers through HttpClient.sendRequest off the UI thread. For
 * renew_session actions, it logs the user out instead of calling the listener when a non-200 JSON
 * response has a message about invalid or missing credentials. onPreExecute can open a progress
 * dialog. handleResponse swaps a null result for an empty array and dismisses the dialog. It then
 * passes on the body and status, or the status alone, or shows an error or try-again dialog and
 * reports -1. The action string both tags each callback and triggers the session check.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request and logs out when session renewal
 * reports invalid or missing credentials.
 */
public class SessionAwareTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String action;
	private HashMap<String, Object> params;
	private Map<String, String> headers;
	/**
	 * Used for JSON validation, logout and the error dialogs in handleResponse.
	 */
	private HaloUtils httpRequester;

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

	public SessionAwareTask(Context context, ResponseListener listener, String url, String action, HashMap<String, Object> params, Map<String, String> headers, boolean showProgress) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.params = params;
		this.headers = headers;
		this.showProgress = showProgress;
		httpRequester = new HaloUtils(context);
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
			AppLog.warn("url", " url :" + url);
			HttpClient httpClient = new HttpClient();

			response = httpClient.sendRequest(url, params, headers, context);
			AppLog.info("jobj doInBackground", "jobj doInBackground");

		} catch (Exception e) {
		}
		// Null if the request throws; handleResponse turns that into an empty array.
		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {
		if (result == null) {
			// With an empty array, the checks below need no null tests, and a failed request falls
			// to the dialog-and-minus-one branch.
			result = new SparseArray<Object>();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {
			AppLog.warn("return listener ", "common async post new");
			if (result.get(353) != null && (Integer) result.get(865) != 0) {
				// Session handling applies only when the action contains renew_session and the
				// status is not 200.
				if (action.contains("renew_session") && ((Integer) result.get(865) != 200)) {
					if(httpRequester.isValidJson(result.get(353).toString())){

						try {
							JSONObject response= new JSONObject(result.get(353).toString());
							if(response.has("message")){
								// This is a substring match on the message text. For example, a
								// 401 body whose message contains Invalid credentials triggers
								// logout, and the listener gets no callback; other messages are
								// passed on with their status.
								if(response.optString("message").contains("Invalid credentials") || response.optString("message").contains("Missing required credentials")) {
									httpRequester.logout(context);
								}else{
									listener.onResult(result.get(353).toString(), action,
											(Integer) result.get(865));
								}
							}else{
								listener.onResult(result.get(353).toString(), action,
										(Integer) result.get(865));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}


					}else{
						listener.onResult(result.get(353).toString(), action,
								(Integer) result.get(865));
					}
				}else {
					AppLog.warnFor(context, "response in post execute " + result.get(353).toString() + " response code " + (Integer) result.get(865));
					listener.onResult(result.get(353).toString(), action,
							(Integer) result.get(865));
				}
			} else {
				// A status without a body goes to the listener with a null body and no dialog.
				if (result.get(353) == null && result.get(865) != null) {
					AppLog.info("result.get(Constants.response)==null ", "result.get(Constants.response)==null");
					listener.onResult(null, action, (Integer) result.get(865));
				} else {
					try {
						AppLog.info("else common post new ", "else common post new ");
						// A status here means a body came with status 0, so the error dialog is
						// shown for 0. With no status a try-again alert appears instead, and
						// either way the listener receives -1.
						if (result.get(865) != null) {
							httpRequester.showErrorDialog(((Integer) result.get(865)), context);
						} else {
							httpRequester.showAlertDialog(context.getString(R.string.try_again), context);
						}
						listener.onResult(null, action, -1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
