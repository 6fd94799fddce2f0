package com.sysaLor.halo.network;

/**
 * Callback for the request tasks, invoked on the UI thread from onPostExecute.
 */
public interface ResponseListener {
	/**
	 * 
	 * @param result returns the response value fetched from the server
	 * @param path returns the path from which response is fetched
	 * @param resultCode returns the resultcode received in response
	 */
	 void onResult(String result, String path,int resultCode);
}
