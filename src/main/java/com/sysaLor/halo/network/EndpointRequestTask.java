/*
 * Sends one request off the UI thread and reports the outcome to a ResponseListener, tagged with
 * the endpoint string. doInBackground hands the work to sendRequest, which builds an HttpClient
 * and passes it the url, params, headers and context. If anything throws there, the task returns
 * an empty SparseArray instead. onPostExecute then calls handleResponse on the UI thread, which
 * reads the body and status code from the result and calls onResult. No progress dialog is shown.
 */
package com.sysaLor.halo.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send a request to an endpoint
 */
public class EndpointRequestTask extends AsyncTask<String, Void, SparseArray<Object>> {

	private Context context;
	private String url;
	private String endpoint;
	private HashMap<String, Object> params;
	private Map<String, String> headers;

	private ResponseListener listener;
	/**
	 * Built in the constructor from the context; handleResponse uses it only to test whether a
	 * body is valid JSON.
	 */
	private HaloUtils httpRequester;

	@Override
	protected SparseArray<Object> doInBackground(String... param) {

		// The varargs given to execute are forwarded, but sendRequest ignores them; all request
		// data comes from the fields set in the constructor.
		return sendRequest(param);
	}

	@Override
	protected void onPostExecute(SparseArray<Object> result) {
		handleResponse(result);
	}

	public EndpointRequestTask(Context context, ResponseListener listener, String url, String endpoint, HashMap<String, Object> params, Map<String, String> headers) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.endpoint = endpoint;
		this.params = params;
		this.headers = headers;
		httpRequester = new HaloUtils(context);
	}

	protected SparseArray<Object> sendRequest(String... param) {
		SparseArray<Object> response = null;
		try {
			AppLog.warn("url", " url :" + url);
			HttpClient httpClient = new HttpClient();
			response = httpClient.sendRequest(url, params, headers, context);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty array lets handleResponse reach its final branch and report -1, rather than
			// getting a null result.
			response = new SparseArray<Object>();
		}

		return response;
	}

	protected void handleResponse(SparseArray<Object> result) {

		// key 353 holds the response body, key 865 the HTTP status code
		if (listener != null) {
			// A result with a body and a status other than 0 goes to the listener with that body;
			// anything else falls through to the null-body branch below.
			if (result.get(353) != null && (Integer) result.get(865) != 0) {
				// Only a renew_session endpoint with a non-200 status gets the JSON check. For
				// example, status 401 with a JSON body still reaches onResult with that body,
				// while a body that passes isValidJson but then fails to parse reaches no
				// callback.
				if (endpoint.contains("renew_session") && ((Integer) result.get(865) != 200)) {
					if(httpRequester.isValidJson(result.get(353).toString())){

						try {
							JSONObject response= new JSONObject(result.get(353).toString());
							if(response.has("message")){
								listener.onResult(result.get(353).toString(), endpoint,
										(Integer) result.get(865));
							}else{
								listener.onResult(result.get(353).toString(), endpoint,
										(Integer) result.get(865));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}


					}else{
						listener.onResult(result.get(353).toString(), endpoint,
								(Integer) result.get(865));
					}
				}else {
					AppLog.warnFor(context, "response in post execute " + result.get(353).toString() + " response code " + (Integer) result.get(865));
					listener.onResult(result.get(353).toString(), endpoint,
							(Integer) result.get(865));
				}
			} else {
				// A status without a body is passed on with a null body; when neither is usable,
				// -1 marks the failure for the listener.
				if (result.get(353) == null && result.get(865) != null) {
					listener.onResult(null, endpoint, (Integer) result.get(865));
				} else {
					try {
						listener.onResult(null, endpoint, -1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
