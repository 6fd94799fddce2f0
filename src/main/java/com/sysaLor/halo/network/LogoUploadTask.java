/*
 * Uploads a bitmap as a PNG in a multipart request for an organization and reports the server's
 * reply to a ResponseListener. An optional progress dialog opens first. The encoding and upload
 * then run on a worker thread. Back on the main thread, the dialog is dismissed and the reply
 * becomes a listener call. If no usable body came back, an error or retry alert is also shown.
 */
package com.sysaLor.halo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.io.ByteArrayOutputStream;

public class LogoUploadTask extends AsyncTask<String, Integer, SparseArray<Object>> {

	private Context context;

	private String url;

	private String path;

	private ResponseListener listener;

	private ProgressDialog progressDialog;

	private boolean showProgress;

	private HaloUtils sessionManager;

	private String organizationId;

	private Bitmap logo;

	public LogoUploadTask(Context context, String url, String organizationId, Bitmap logo, String path, boolean showProgress, ResponseListener listener) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.path = path;
		this.showProgress = showProgress;
		sessionManager = new HaloUtils(context);
		this.logo = logo;
		this.organizationId = organizationId;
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

		SparseArray<Object> response = null;
		try {

			// Starting from an empty array means that if the upload throws, the task still returns
			// a result. That result has neither key set, and onPostExecute treats it as a failure.
			response = new SparseArray<>();

			AppLog.warn("url"," url :"+url);

			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			// PNG is lossless, so compress ignores the quality argument of 0. The whole encoded
			// image is held in memory before it is sent.
			logo.compress(Bitmap.CompressFormat.PNG, 0, dataStream);

			try {
				MultipartUploader multipartUploader = new MultipartUploader(url);
				// The calls follow multipart order. Fields and the file part are written between
				// connect and writeEnd, and the reply is read only after writeEnd closes the body.
				multipartUploader.connect(context);
				multipartUploader.addField("link", organizationId);
				multipartUploader.addField("organizationId", organizationId);
				multipartUploader.addFile("imageData", "logo.png", dataStream.toByteArray());
				multipartUploader.writeEnd();
				response = multipartUploader.readResponse();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

		} catch (Exception e) {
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
			if (result.get(353) != null && (int) result.get(865) != 0) {
				AppLog.warnFor(context, "response in post execute " + result.get(353).toString()
						+ " response code " + (int) result.get(865));

				listener.onResult(result.get(353).toString(), path,
						(int) result.get(865));

			} else if (result.get(353) == null && result.get(865) != null) {
				AppLog.info("result.get(Constants.response)==null ", "result.get(Constants.response)==null");

				listener.onResult(null, path, (int) result.get(865));
			} else {
				AppLog.info("else common post new ", "else common post new ");

				if (result.get(865) != null) {
					sessionManager.showErrorDialog((int) result.get(865), context);
				} else {
					sessionManager.showAlertDialog(context.getString(R.string.try_again), context);
				}
				listener.onResult(null, path, -1);
			}
		}
		// This is logged on every completion, whether or not a listener was set.
		AppLog.warnFor(context, "returnListener null");


	}

}
