/*
 * Writes a multipart/form-data POST by hand over an HttpURLConnection. Callers must call connect
 * first: it opens the connection, sets the boundary and a bearer token read from PreferenceStore
 * under jwt, and obtains the output stream. Any number of addField and addFile calls then write
 * parts, writeEnd writes the closing delimiter, and readResponse reads the status and body and
 * disconnects. Every write method uses the shared outputStream, so calling one before connect
 * fails on a null stream.
 */
package com.sysaLor.halo.network;

import android.content.Context;
import android.util.SparseArray;

import com.sysaLor.halo.util.PreferenceStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultipartUploader {
	
	private HttpURLConnection connection;
	private OutputStream outputStream;
	
	private String boundaryPrefix = "--";
	/**
	 * Built once per instance from the current time in milliseconds, wrapped in fixed markers.
	 * Each part starts with -- plus this value, and the body ends with it followed by --.
	 */
	private String boundary = "SwA" + Long.toString(System.currentTimeMillis())+"SwA";
	
	private String url;

	public MultipartUploader(String url) {
		this.url = url;
	}
	
	public void connect(Context context) throws Exception {
		
		connection = (HttpURLConnection) new URL(url).openConnection();
		
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		// The token is read from preferences when connect runs, not when the uploader is
		// constructed.
		connection.setRequestProperty("Authorization", "Bearer "
				+ new PreferenceStore(context).getString("jwt"));

		
		connection.connect();
		
		// Every part method appends to this stream, so the order of addField, addFile and writeEnd
		// calls is the order of parts in the body.
		outputStream = connection.getOutputStream();
	}

	
	public void addField(String key, String value) throws Exception {
		writeTextPart(key, value);
	}


	public void addFile(String key, String fileName, byte[] fileData) throws Exception {
		
		outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
		// A file part has a disposition with name and filename, an octet-stream type and binary
		// transfer encoding, then a blank line, the raw bytes and a closing CRLF.
		String multipartHeaderFirst = "Content-Disposition: form-data; name=\""+key+"\"; filename=\""+fileName+"\""+"\r\n";
		outputStream.write(multipartHeaderFirst.getBytes());
		String multipartHeaderSecond = "Content-Type: application/octet-stream"+"\r\n";
		outputStream.write(multipartHeaderSecond.getBytes());
		String multipartHeaderThird = "Content-Transfer-Encoding: binary"+"\r\n";
		outputStream.write(multipartHeaderThird.getBytes());
		outputStream.write("\r\n".getBytes());
		outputStream.write(fileData);
		outputStream.write("\r\n".getBytes());
	}
	
	public void writeEnd() throws Exception {
		// The final delimiter has -- on both sides of the boundary; parts written after it fall
		// outside the multipart body.
		outputStream.write((boundaryPrefix + boundary + boundaryPrefix + "\r\n").getBytes());
	}
	
	// key 865 holds the HTTP status code, key 353 the response body
	public SparseArray<Object> readResponse() throws Exception {
		SparseArray<Object> result = new SparseArray<>();
		result.put(865, connection.getResponseCode());
		// For 200 the body comes from the input stream, and for any other code from the error
		// stream; both branches store it under 353 and disconnect.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream is = connection.getInputStream();
			byte[] b = new byte[1024];
			StringBuilder builder = new StringBuilder();
			int read;
			while ((read = is.read(b)) != -1) {
				// Appends only the bytes read in this pass, so a short final read adds no stale
				// bytes from an earlier chunk.
				builder.append(new String(b, 0, read));
			}

			connection.disconnect();
			result.put(353, builder.toString());
			return result;
		} else {
			InputStream is = connection.getErrorStream();
			byte[] b = new byte[1024];
			StringBuilder builder = new StringBuilder();
			int read;
			while ((read = is.read(b)) != -1) {
				builder.append(new String(b, 0, read));
			}

			connection.disconnect();
			result.put(353, builder.toString());
			return result;
		}

	}
	
	private void writeTextPart(String key, String value) throws Exception {
		outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
		// Text parts put Content-Type before Content-Disposition; the blank line in the next write
		// separates these headers from the value.
		outputStream.write("Content-Type: text/plain\r\n".getBytes());
		String multipartHeaderFirst = "Content-Disposition: form-data; name=\""+key+"\""+"\r\n";
		outputStream.write(multipartHeaderFirst.getBytes());
		String multipartHeaderSecond = "\r\n"+value+"\r\n";
		outputStream.write(multipartHeaderSecond.getBytes());
	}

}
