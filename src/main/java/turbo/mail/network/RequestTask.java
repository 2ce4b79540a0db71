/*
 * Makes one HTTP call off the UI thread and delivers the body to the callback. When a POST that
 * carried a sessionid gets a ret_code 2 reply, the task also parks that request in the static
 * paramList and starts a new login.
 */
package turbo.mail.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.MyApplication;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Sends one request to the server (form POST, or GET when method is "GET") and hands the
 * response body to the callback on the UI thread. A failure is passed on as "Error:NNNN ...":
 * 9996 connect failed, 9997 server not ready (HTTP status other than 200), 9998 timeout.
 */
public class RequestTask extends AsyncTask<Object, Void, String> {
	private static final String TAG = "RequestTask";
	/**
	 * Connect and read timeouts are 15 s and 30 s; going past either raises
	 * SocketTimeoutException, which is reported as 9998.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** request that met an expired session: [0] url, [1] method, [2] params, [3] callback; replayed after re-login */
	public static List<Object> paramList = new ArrayList<Object>();

	private MyApplication myApplication = null;
	private String url = null;
	private String method = null;
	private Map<String, String> params = null;
	private UIcallback callback = null;

	public RequestTask(MyApplication myApplication, String url, String method,
			Map<String, String> params, UIcallback callback) {
		this.myApplication = myApplication;
		this.url = url;
		this.method = method;
		this.params = params;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Object... args) {
		// Declared outside the try so that finally can disconnect it even when a later step
		// throws.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if ("GET".equals(method)) {
				conn.setRequestMethod("GET");
			} else {
				// The body is turned into bytes first, because fixed-length streaming must know
				// the exact byte count before the output stream opens.
				byte[] body = encodeParams(params).getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// The status is checked before getInputStream, which throws on error statuses; without
			// this check a 404 would be reported as 9996 instead of 9997.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return "Error:9997 HTTP " + status;
			}
			InputStream in = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			return Utils.inputStreamToString(in, conn.getContentType());
		} catch (SocketTimeoutException e) {
			// This catch must stay above the general one, because SocketTimeoutException is also
			// an Exception and would otherwise be reported as 9996.
			Log.e(TAG, "timeout: " + e.getMessage());
			return "Error:9998 " + e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e.getMessage());
			return "Error:9996 " + e.getMessage();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The callback runs first, even for an expired-session reply, so the caller sees the
		// ret_code 2 response.
		if (callback != null) {
			callback.callback(result);
		}
		// ret_code 2 means the session expired: keep the request and log in again,
		// Utils.performRequest replays it with the new session id
		if (!"GET".equals(method) && params != null && params.containsKey("sessionid")
				&& isSessionExpired(result) && paramList.isEmpty() && myApplication != null) {
			// Because of the isEmpty check, only one request is parked, and a second expired
			// request that arrives during the re-login is not kept.
			paramList.add(url);
			paramList.add(method);
			paramList.add(params);
			paramList.add(callback);
			myApplication.commonlogin();
		}
	}

	private static boolean isSessionExpired(String result) {
		// Error strings and other non-JSON text return false without parsing, and a reply with no
		// ret_code reads as -1, so only a reply such as {"ret_code":2} counts as expired.
		if (result == null || !result.trim().startsWith("{")) {
			return false;
		}
		try {
			return new JSONObject(result).optInt("ret_code", -1) == 2;
		} catch (JSONException e) {
			return false;
		}
	}

	private static String encodeParams(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A null value drops the whole pair; for example, {user="a b", note=null} encodes
				// to "user=a+b".
				if (entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
