/*
 * Fetches a url with headers through HttpClient.getWithTimeout off the UI thread, optionally
 * showing a progress dialog, and reports the outcome to a ResponseListener tagged with the action
 * string. onPreExecute opens the dialog, sendRequest makes the call with a timeout value of 60000,
 * and handleResponse dismisses the dialog and decides what the listener receives. On failure it
 * shows a dialog to the user and also calls the listener with -1, so the listener hears back in
 * every path that does not throw.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.Map;

/**
 * Requests the provided url and passes the response
 * to the listener.
 */
public class GetRequestTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String action;
	private Map<String, String> headers;

	/**
	 * Created in onPreExecute only when showProgress is true.
	 */
	private ProgressDialog progressDialog;

	private ResponseListener listener;
	private HaloUtils httpRequester;
	private boolean showProgress;

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		return sendRequest(param);

	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);

	}

	public GetRequestTask(Context context, ResponseListener listener, String url, String action, Map<String, String> headers, boolean showProgress) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.action = action;
		this.headers = headers;
		httpRequester = new HaloUtils(context);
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
			AppLog.warn("url", " url :" + url);
			HttpClient httpClient = new HttpClient();
			// The timeout value is fixed here and cannot be chosen per task.
			response = httpClient.getWithTimeout(url, headers, 60000);
			AppLog.warn("result", "  " + response);


		} catch (Exception e) {
		}
		// Null when the request throws, which handleResponse treats as a failure.
		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {
		// The whole handler is wrapped so a failing dialog is caught instead of
		// crashing the UI thread.
		try {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// key 353 holds the response body, key 865 the HTTP status code
			if (listener != null) {

				if (result != null && result.get(353) != null && (Integer) result.get(865) != 0) {

					// A body that is empty text is reported as null while keeping the real status,
					// so listeners need not test for empty strings.
					if (result.get(353).toString().equalsIgnoreCase("")) {
						listener.onResult(null, action, (Integer) result.get(865));
					} else {
						AppLog.warn("response", "response in post execute " + result.get(353).toString() + " response code " + (Integer) result.get(865));
						listener.onResult(result.get(353).toString(), action,
								(Integer) result.get(865));
					}
				} else {
					AppLog.info("else common get new ", "else common get new ");
					// Shows an error dialog for a known status, otherwise a try-again alert. The
					// listener then still gets -1, without that status.
					if (result != null && result.get(865) != null) {
						httpRequester.showErrorDialog(((Integer) result.get(865)), context);
					} else {
						httpRequester.showAlertDialog(context.getString(R.string.try_again), context);
					}

					listener.onResult(null, action, -1);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
