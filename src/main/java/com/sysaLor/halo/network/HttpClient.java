/*
 * Sends HTTP requests with HttpURLConnection and returns the outcome as a SparseArray, or as plain
 * text in fetchText. Each public method clears responseBody, opens and configures a connection,
 * and optionally writes a body: JSON built by buildJson, or URL-encoded form text from encodeForm.
 * It then stores the status and reads the body through readStream, from the input stream for 2xx
 * codes and from the error stream otherwise. readStream appends to the shared responseBody field,
 * so one instance should not run two requests at once. Exceptions are caught and printed, so a
 * failed call returns whatever was stored before the failure.
 */
package com.sysaLor.halo.network;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.sysaLor.halo.util.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response arrays hold the HTTP status code under key 865 and the response
 * body under key 353.
 */
public class HttpClient {

    /**
     * Text read so far for the current request. Each request method clears it first, so a result
     * holds only its own response; within a request each readStream result includes the text read
     * before it.
     */
    String responseBody = "";

    public HttpClient() {

    }

    /**
     * Setting up connection with url and sending request.
     *
     * @param urlStr
     *            url of the server.
     * @param data
     *            map of data which sent to server.
     */
    public SparseArray<Object> sendRequest(String urlStr, Map<String, Object> data, Map<String, String> data1, Context context) {
        // Must be cleared before any read, because readStream appends to this field and would
        // otherwise prefix the previous response.
        responseBody = "";

        String uri = null;
        HttpURLConnection conn = null;

        SparseArray<Object> apiResponseObject = new SparseArray<Object>();
        try {
            try {
                AppLog.verbose("", "Url : " + urlStr);
                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();

                // setDoOutput(true) is set only when data is given, so a GET is not switched to
                // POST by HttpURLConnection.
                conn.setDoOutput(data != null);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // Both timeouts are 60000 ms, that is 60 seconds for connecting and for each
                // blocking read.
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setAllowUserInteraction(false);
                /**
                 * make method type POST when params are given, GET when params is null
                 */
                AppLog.warn("method type", " " + ((data != null) ? "POST" : "GET"));
                conn.setRequestMethod((data != null) ? "POST" : "GET");

                // The header map must not be null: iterating a null map throws inside the try, the
                // generic catch handles it, and the caller gets an empty array.
                for (Map.Entry<String, String> entry : data1.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
                // Set after the caller's headers, so it replaces any Accept-Encoding they passed;
                // "identity" asks the server for an uncompressed body, which readStream reads as
                // plain text.
                conn.setRequestProperty("Accept-Encoding", "identity");

                if ((data != null)) {
                    // With no charset given, OutputStreamWriter encodes the JSON in the platform
                    // default charset.
                    OutputStreamWriter outReq = new OutputStreamWriter(conn.getOutputStream());

                    AppLog.debug("", "Params :: " + buildJson(data));

                    // buildJson runs a second time here; if it hit a JSONException the body
                    // written is an empty string.
                    outReq.write(buildJson(data));
                    outReq.flush();
                    outReq.close();
                }

                // Any 2xx status counts as success here; any other code reads the error stream.
                apiResponseObject.put(865, conn.getResponseCode());
                AppLog.warn("response code", "" + conn.getResponseCode());

                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                    uri = readStream(conn.getInputStream());
                    apiResponseObject.put(353, uri);
                } else {
                    // This logging read consumes the error stream and appends its text to
                    // responseBody, so the value stored as uri is the accumulated text, including
                    // what this read added.
                    AppLog.warn("error stream", "" + readStream(conn.getErrorStream()));
                    uri = readStream(conn.getErrorStream());
                    apiResponseObject.put(353, uri);
                }

                AppLog.debug(" ", "Response :: uri :: " + uri);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
                // Only on API levels below 19 does the IOException path ask again for the status
                // and store the error stream text, replacing both slots; on newer levels the array
                // keeps whatever was stored before the exception.
                if (Build.VERSION.SDK_INT < 19) {
                    try {

                        AppLog.warn("response", "response string IOException:" + uri + " response code: " + conn.getResponseCode() + " response " + readStream(conn.getErrorStream()));
                        apiResponseObject.put(865, conn.getResponseCode());
                        apiResponseObject.put(353, readStream(conn.getErrorStream()));

                    } catch (IOException e1) {

                        e1.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (conn != null) {
                // Runs on every path, including after caught exceptions, so the connection is
                // released before returning.
                conn.disconnect();
            }
        }
        // Either slot may be missing if the failure came before it was stored; SparseArray.get
        // returns null for a missing key, so callers must check.
        return apiResponseObject;
    }

    /**
     * Building JSON from map of data.
     *
     * @param data
     *            map of data which sent to server.
     */
    private String buildJson(Map<String, Object> data) {
        // Stays empty if a JSONException occurs, so callers then get an empty string rather than
        // partial JSON.
        String jsonString = "";
        JSONObject postBody = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // ArrayList values become JSON arrays and other values are stored as they are; for
                // example {"ids": [a, b], "n": 3} gives {"ids":["a","b"],"n":3}.
                if (entry.getValue() instanceof ArrayList<?>) {
                    JSONArray paramsJson = new JSONArray((ArrayList<String>) entry.getValue());
                    AppLog.warn(entry.getKey() + " ", paramsJson.toString() + " ");
                    postBody.put(entry.getKey(), paramsJson);
                } else {
                    AppLog.warn(entry.getKey() + " ", entry.getValue() + " ");
                    postBody.put(entry.getKey(), entry.getValue());
                }

            }
            jsonString = postBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Reading api response. Lines are appended to responseBody, which keeps
     * the text of earlier reads in the same request; the accumulated text is returned.
     */
    private String readStream(InputStream stream) {
        BufferedReader reader;
        reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        try {
            // readLine drops line terminators, so lines are joined with no separator: with
            // responseBody "x" and a stream holding "a\nb", the result is "xab".
            while ((line = reader.readLine()) != null) {
                responseBody = responseBody + line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    /**
     * Setting up connection with url and sending GET request.
     *
     * @param urlStr
     *            url of the server.
     * @param data1
     *            header item key values
     * @param timeout
     *            connect and read timeout in milliseconds
     */
    public SparseArray<Object> getWithTimeout(String urlStr, Map<String, String> data1, int timeout) {
        // Cleared for the same reason as in sendRequest, since readStream accumulates into this
        // field.
        responseBody = "";

        String uri = null;
        HttpURLConnection conn = null;

        SparseArray<Object> apiResponseObject = new SparseArray<Object>();
        try {
            try {

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // This is a JVM-wide system property, so keep-alive stays off for connections
                // opened later by any code in the process, not only this one.
                System.setProperty("http.keepAlive", "false");
                for (Map.Entry<String, String> entry : data1.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);

                // The same value is used for connecting and reading; by HttpURLConnection's rules
                // 0 means wait without limit.
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();

                int status = conn.getResponseCode();

                apiResponseObject.put(865, conn.getResponseCode());
                AppLog.warn("status code", status + " response msg: " + conn.getResponseMessage());
                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                    uri = readStream(conn.getInputStream());
                    apiResponseObject.put(353, uri);
                } else {
                    // Here uri is read first, so it holds only the error text; the logging read
                    // after it returns that text plus anything left on the stream.
                    uri = readStream(conn.getErrorStream());
                    AppLog.warn("error stream", "" + readStream(conn.getErrorStream()));
                    apiResponseObject.put(353, uri);
                }

                AppLog.debug(" ", "Response :: uri :: " + uri);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.warn("response mall formed exception", "response string :" + uri);
                // The same API-level-19 fallback as in sendRequest: below 19, the status and error
                // text are fetched again and overwrite both slots.
                if (Build.VERSION.SDK_INT < 19) {
                    try {

                        AppLog.warn("response", "response string IOException:" + uri + " response code: " + conn.getResponseCode() + " response " + readStream(conn.getErrorStream()));
                        apiResponseObject.put(865, conn.getResponseCode());
                        apiResponseObject.put(353, readStream(conn.getErrorStream()));

                    } catch (IOException e1) {

                        e1.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return apiResponseObject;
    }

    /**
     * Setting up connection with url and sending a request with the given
     * method type.
     *
     * @param urlStr
     *            url of the server.
     * @param data
     *            map of data which sent to server.
     */

    public SparseArray<Object> sendRequestWithMethod(String urlStr, Map<String, Object> data, Map<String, String> data1, Context context, String methodType) {
        // Cleared so this request's body does not carry text from an earlier call.
        responseBody = "";

        String uri = null;

        HttpURLConnection conn = null;
        SparseArray<Object> apiResponseObject = new SparseArray<Object>();
        try {

            try {
                AppLog.verbose("", "Url : " + urlStr);
                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();

                // Output is enabled only when the method is PUT, compared without case, so "put"
                // and "PUT" both turn it on.
                if (methodType.equalsIgnoreCase("PUT")) {
                    conn.setDoOutput(true);
                }

                conn.setDoInput(true);
                conn.setUseCaches(false);

                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setAllowUserInteraction(false);

                AppLog.warn("method type", " " + methodType);
                // Upper-casing lets callers pass "delete" or "put"; a name HttpURLConnection does
                // not accept throws ProtocolException, which the catch below handles.
                conn.setRequestMethod(methodType.toUpperCase());
                // Set before the caller's headers, unlike in sendRequest, so a caller-supplied
                // Accept-Encoding replaces it.
                conn.setRequestProperty("Accept-Encoding", "identity");
                for (Map.Entry<String, String> entry : data1.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                if ((data != null)) {
                    OutputStreamWriter outReq = new OutputStreamWriter(conn.getOutputStream());
                    AppLog.debug("", "Params :: " + buildJson(data));
                    outReq.write(buildJson(data));

                    outReq.flush();
                    outReq.close();
                }

                AppLog.warn("response code", "" + conn.getResponseCode());

                apiResponseObject.put(865, conn.getResponseCode());
                // 204 is left out of the success branch because a No Content reply has no body to
                // read.
                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300 && conn.getResponseCode() != 204) {
                    uri = readStream(conn.getInputStream());
                    apiResponseObject.put(353, uri);
                } else if (conn.getResponseCode() == 204) {
                    // For 204 the body slot is set to null on purpose, so callers can tell "no
                    // content" from a body that was read; uri also stays null for the log below.
                    apiResponseObject.put(353, null);
                } else {
                    AppLog.warn("error stream", "" + readStream(conn.getErrorStream()));
                    uri = readStream(conn.getErrorStream());
                    apiResponseObject.put(353, uri);
                }

                AppLog.debug(" ", "Response :: uri :: " + uri);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The same API-level-19 fallback as the other methods, overwriting the status and
                // body slots when it succeeds.
                AppLog.warn("response mall formed exception", "response string :" + uri);

                if (Build.VERSION.SDK_INT < 19) {
                    try {
                        AppLog.warn("response", "response string IOException:" + uri + " response code: " + conn.getResponseCode() + " response " + readStream(conn.getErrorStream()));
                        apiResponseObject.put(865, conn.getResponseCode());
                        apiResponseObject.put(353, readStream(conn.getErrorStream()));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return apiResponseObject;
    }

    /**
     * Post to server with form data
     */
    public SparseArray<Object> postForm(String urlStr, List<Pair<String, String>> formData, String apiKey, boolean isRequestedClient) {
        // Cleared so this request's body starts from empty text.
        responseBody = "";
        String uri = null;

        HttpURLConnection conn = null;
        SparseArray<Object> apiResponseObject = new SparseArray<Object>();
        try {
            try {
                AppLog.verbose("", "Url : " + urlStr);
                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();

                // Output is always enabled because this method exists to POST a form body, even if
                // formData turns out to be null.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // 30 * 1000 ms, that is 30 seconds, half the timeout used by sendRequest.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setAllowUserInteraction(false);

                conn.setRequestMethod("POST");

                // The Api-Key header is added only when a key is given; PostTask passes null, so
                // it never sends one.
                if (apiKey != null) {
                    conn.setRequestProperty("Api-Key", apiKey);
                }
                // The form Content-Type header is sent only when the flag is true; otherwise
                // HttpURLConnection's default is used.
                if (isRequestedClient) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                // With null formData no body is written and the POST goes out empty.
                if (formData != null) {
                    OutputStream outputStream = conn.getOutputStream();
                    // UTF-8 here matches the charset encodeForm uses for percent-encoding, so the
                    // escaped bytes and the written bytes agree.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(encodeForm(formData));
                    writer.flush();
                    writer.close();
                    outputStream.close();

                }

                // The connection is already open once getOutputStream was called, so this connect
                // only matters when no body was written.
                conn.connect();
                apiResponseObject.put(865, conn.getResponseCode());
                AppLog.warn("response code", "" + conn.getResponseCode());
                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                    uri = readStream(conn.getInputStream());
                    apiResponseObject.put(353, uri);
                } else {
                    AppLog.warn("error stream", "" + readStream(conn.getErrorStream()));
                    uri = readStream(conn.getErrorStream());
                    apiResponseObject.put(353, uri);
                }
                AppLog.debug(" ", "Response :: uri :: " + uri);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.warn("response mall formed exception", "response string :" + uri);
                // Below API level 19 the status and error text are read again and replace both
                // slots.
                if (Build.VERSION.SDK_INT < 19) {
                    try {

                        AppLog.warn("response", "response string IOException:" + uri + " response code: " + conn.getResponseCode() + " response " + readStream(conn.getErrorStream()));
                        apiResponseObject.put(865, conn.getResponseCode());
                        apiResponseObject.put(353, readStream(conn.getErrorStream()));

                    } catch (IOException e1) {

                        e1.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return apiResponseObject;

    }

    /**
     * Builds an application/x-www-form-urlencoded string from the pairs in list order; an empty
     * list gives an empty string.
     */
    private String encodeForm(List<Pair<String, String>> data) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> param : data) {
            // The first flag puts "&" only between pairs, never before the first one.
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            AppLog.warn(param.first + " ", param.second + " ");
            // Key and value are each percent-encoded as UTF-8; for example ("name", "a b") and
            // ("x", "1&2") give "name=a+b&x=1%262".
            builder.append(URLEncoder.encode(param.first, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(param.second, "UTF-8"));
        }
        return builder.toString();

    }

    /**
     * Setting up connection with url and fetching string from the url.
     *
     * @param urlStr
     *            url of the server.
     * @param httpHeaders
     *            request header key values.
     */
    public String fetchText(String urlStr, Map<String, String> httpHeaders) {
        // Cleared because readStream appends to this field and the returned text must start empty.
        responseBody = "";

        String uri = null;
        HttpURLConnection conn = null;

        try {

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The header map is applied after this line, so a caller can replace Content-length
            // with their own value.
            conn.setRequestProperty("Content-length", "0");
            for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // 60-second connect and read timeouts, the same as sendRequest.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            conn.connect();
            AppLog.warn("status code", conn.getResponseCode() + " response msg: " + conn.getResponseMessage());
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                uri = readStream(conn.getInputStream());
            } else {
                // uri holds the error text, and the logging read on the next line appends any
                // remainder to responseBody.
                uri = readStream(conn.getErrorStream());
                AppLog.warn("error stream", "" + readStream(conn.getErrorStream()));
            }
            AppLog.debug(" ", "Response :: uri :: " + uri);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.warn("response mall formed exception", "response string :" + uri);
            if (Build.VERSION.SDK_INT < 19) {
                try {

                    AppLog.warn("response", "response string IOException:" + uri + " response code: " + conn.getResponseCode() + " response " + readStream(conn.getErrorStream()));
                    // On API levels below 19 the error text replaces uri; on newer levels uri
                    // keeps its earlier value, which may be null.
                    uri = readStream(conn.getErrorStream());
                } catch (IOException e1) {

                    e1.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Returns null when the failure came before any read, so callers must check for null and
        // cannot rely on an empty string.
        return uri;

    }
}
