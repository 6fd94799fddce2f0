/*
 * Runs HttpClient.postForm on a background thread through AsyncTask and passes the result to
 * onResult on the main thread, for subclasses to override. The URL and form pairs come from the
 * constructor.
 */
package com.sysaLor.halo.network;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import java.util.List;

public class PostTask extends AsyncTask<String, Void, SparseArray<Object>> {

    private String url;
    private List<Pair<String, String>> params;

    @Override
    protected SparseArray<Object> doInBackground(String... urls) {
        return request(urls);
    }

    @Override
    protected void onPostExecute(SparseArray<Object> result) {
        onResult(result);
    }

    public PostTask(String url, List<Pair<String, String>> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * The urls given to execute are ignored; if postForm throws, onResult receives null.
     */
    protected SparseArray<Object> request(String... urls) {
        SparseArray<Object> apiResponseObject = null;
        try {
            HttpClient client = new HttpClient();
            apiResponseObject = client.postForm(url, params, null, false);
        } catch (Exception e) {
        }

        return apiResponseObject;
    }

    protected void onResult(SparseArray<Object> result) {}
}
