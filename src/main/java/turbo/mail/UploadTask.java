/*
 * Uploads a list of attachments on a background thread, one HTTP multipart POST per file, while a
 * cancellable progress dialog blocks the screen. onPreExecute shows the dialog, doInBackground
 * walks the files in order and stops at the first failure or cancel, and onPostExecute or
 * onCancelled dismisses the dialog and shows a toast. Only when every file succeeds does the
 * caller's callback run.
 */
package turbo.mail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import turbo.mail.entity.Attachment;
import turbo.mail.util.Utils;

/**
 * Posts each attachment as multipart/form-data to the upload address of the session,
 * then calls the callback when all of them went through.
 */
public class UploadTask extends AsyncTask<Object, Integer, String> {
	private static final String TAG = "UploadTask";
	/**
	 * Each form part begins with "--" plus this text, and the body ends with "--", this text, then
	 * "--".
	 */
	private static final String BOUNDARY = "----TMAndroidUploadBoundary";

	private CommonActivity activity = null;
	private List<Attachment> files = null;
	private UploadfileCallback callback = null;
	/**
	 * Created in onPreExecute and dismissed in both onPostExecute and onCancelled, whichever runs.
	 */
	private ProgressDialog pd = null;

	public UploadTask(CommonActivity activity, List<Attachment> files, UploadfileCallback callback) {
		this.activity = activity;
		this.files = files;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(activity);
		pd.setMessage(activity.getString(R.string.uploadfile));
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) also interrupts the worker thread; once cancelled, the task runs
				// onCancelled instead of onPostExecute.
				UploadTask.this.cancel(true);
			}
		});
		pd.show();
	}

	@Override
	protected String doInBackground(Object... args) {
		// The target is the request server URL with the upload path appended; the session id is
		// read from the same application object.
		MyApplication myApplication = activity.myApplication;
		String url = myApplication.getRequestServerUrl() + myApplication.SERVER_URL_UPLOAD;
		for (Attachment attachment : files) {
			// Cancellation is checked only between files, so a file already being sent may still
			// finish or fail on the interrupt.
			if (isCancelled()) {
				return null;
			}
			// The first failed file aborts the rest, and a null result makes onPostExecute show
			// the failure toast.
			if (!upload(url, myApplication.SESSIONID, attachment)) {
				return null;
			}
		}
		// Any non-null result counts as success; an empty file list reaches this line at once and
		// still triggers the callback.
		return "success";
	}

	private boolean upload(String url, String sessionid, Attachment attachment) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Fifteen seconds to connect and sixty seconds between reads before the attempt fails
			// with an exception.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Chunked mode sends the body in 8192-byte chunks instead of buffering the whole file
			// to find its length first.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Parts are written in a fixed order: type, sessionid, then the file part.
			writeField(out, "type", "upload");
			writeField(out, "sessionid", sessionid);
			String fieldname = attachment.getFieldname();
			// A null or empty field name falls back to "file".
			if (fieldname == null || fieldname.equals("")) {
				fieldname = "file";
			}
			// File name and content type go into the part header unchanged, followed by a blank
			// line and then the raw file bytes.
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + fieldname + "\"; filename=\"" + attachment.getFileName() + "\"\r\n"
					+ "Content-Type: " + attachment.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
			in = new FileInputStream(attachment.getFileInLocalUrl());
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The leading CRLF ends the file bytes; the boundary with a trailing "--" closes the
			// multipart body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			// Closing the stream finishes the request body before getResponseCode waits for the
			// reply.
			out.close();
			int status = conn.getResponseCode();
			Log.i(TAG, attachment.getFileName() + " upload status " + status);
			// Any status other than 200, including other 2xx codes, counts as a failure.
			if (status != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// the server answers {"success":"true"} once it keeps the file (an expired session gets ret_code 2)
			Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return "true".equals(new JSONObject(reply.hasNext() ? reply.next() : "{}").optString("success"));
		} catch (Exception e) {
			// Any exception, from the network, the file or the JSON parsing, is written to the
			// device log with the session id and counts as a failed upload.
			Utils.init().writeLogToDevice(activity.myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 41101, e);
			return false;
		} finally {
			// Runs on success and on failure; an error while closing the file is ignored so that
			// disconnect still happens.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes one plain text part; for example "type" and "upload" give
	 * "------TMAndroidUploadBoundary", CRLF, the Content-Disposition line, a blank line, "upload",
	 * CRLF.
	 */
	private void writeField(DataOutputStream out, String name, String value) throws Exception {
		out.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Runs on the UI thread after doInBackground and only when the task was not cancelled.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (pd != null) {
			pd.dismiss();
		}
		if (result != null) {
			Toast.makeText(activity, R.string.uploadsuccess, Toast.LENGTH_SHORT).show();
			if (callback != null) {
				callback.callback();
			}
		} else {
			Toast.makeText(activity, R.string.uploadfail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCancelled() {
		if (pd != null) {
			pd.dismiss();
		}
		Toast.makeText(activity, R.string.cancelupload, Toast.LENGTH_SHORT).show();
	}
}
