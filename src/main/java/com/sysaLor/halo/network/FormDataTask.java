/*
 * Posts a list of string pairs as form fields off the UI thread, optionally behind a progress
 * dialog, and hands the result to a ResponseListener. onPreExecute creates the dialog when
 * showProgress is set, and sendRequest calls HttpClient.postForm with the fields and auth token.
 * handleResponse then dismisses the dialog and either reports the body with the action tag or
 * shows an error or retry dialog. The action string both tags the callback and selects the last
 * postForm flag.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

/**
 * Posts a list of form fields to the given url.
 */
public class FormDataTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String action;
	/**
	 * Each pair is a field name and value, handed unchanged to postForm.
	 */
	private List<android.support.v4.util.Pair<String, String>> fields;

	/**
	 * Null unless showProgress was true when onPreExecute ran; handleResponse dismisses it only
	 * when it is set.
	 */
	private ProgressDialog progressDialog;

	private ResponseListener listener;
	private HaloUtils httpRequester;
	private boolean showProgress;
	private String authToken;

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		return sendRequest(param);
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);
	}

	public FormDataTask(Context context, ResponseListener listener, String url, String action, List<android.support.v4.util.Pair<String, String>> fields, String authToken, boolean showProgress) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.fields = fields;
		this.showProgress = showProgress;
		httpRequester = new HaloUtils(context);
		this.authToken = authToken;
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
			// Only the action sendFDDetails, matched case-insensitively, passes true as the last
			// postForm argument; every other action passes false.
			if (action.equalsIgnoreCase("sendFDDetails")) {
				response = httpClient.postForm(url, fields, authToken, true);
			} else {
				response = httpClient.postForm(url, fields, authToken, false);
			}
			AppLog.info("jobj doInBackground", "jobj doInBackground");

		} catch (Exception e) {
		}
		// Stays null if postForm throws, since the exception is swallowed; handleResponse treats
		// null as a failure.
		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {
		// The dialog is dismissed before the listener check, so it closes even when no listener
		// was given.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {
			AppLog.info("return listener ", "common async post new");
			// Success needs a non-null result, a body and a nonzero status code.
			if (result != null && result.get(353) != null && (Integer) result.get(865) != 0) {
				AppLog.warn("response in post execute", "response " + result.get(353).toString() + " response code " + (Integer) result.get(865));
				listener.onResult(result.get(353).toString(), action,
						(Integer) result.get(865));
			} else {
				// On failure the listener is not called. The user instead sees an error dialog for
				// the status code, or a try-again alert when there is no status. A result with a
				// body but status 0 reaches neither.
				if (result == null || result.get(353) == null) {
					AppLog.info("result.get(Constants.response)==null ", "result.get(Constants.response)==null");
					if (result != null && result.get(865) != null) {
						httpRequester.showErrorDialog(((Integer) result.get(865)), context);
					} else {
						httpRequester.showAlertDialog(context.getString(R.string.try_again), context);
					}
				}
			}
		}
	}
}
