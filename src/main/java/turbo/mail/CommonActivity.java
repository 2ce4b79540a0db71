/*
 * Shared base for the app's screens. onCreate loads the application object, its private
 * preferences, one reusable toast and the slide-out animation, so subclasses must call
 * super.onCreate before using them. fileDownload picks the target file and opens it at once when
 * it is already on disk; otherwise it starts DownloadTask on a background thread. The task's
 * result, delivered on the UI thread, either opens the file through openFile or deletes the
 * partial file.
 */
package turbo.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import turbo.mail.entity.Attachment;
import turbo.mail.util.Utils;

/**
 * Base of the app's screens: application, preferences, the shared toast (its default text is
 * the "no network" hint), the folder-up animation, attachment download and upload.
 */
public class CommonActivity extends Activity {
	public MyApplication myApplication = null;
	public SharedPreferences settings = null;
	/**
	 * One toast serves every notice here and in subclasses; fileDownload and DownloadTask set its
	 * text before each show.
	 */
	public Toast mtoast = null;
	public Animation animation = null;
	public CommonActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApplication = (MyApplication) getApplication();
		settings = getSharedPreferences(myApplication.PREFERENCES, Context.MODE_PRIVATE);
		mtoast = Toast.makeText(this, R.string.tm_no_network, Toast.LENGTH_SHORT);
		animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	}

	public boolean checkNetwork() {
		return myApplication.checkNetwork();
	}

	/**
	 * Downloads url to fileName and opens it. Mail attachments (msgid set) go to
	 * /TMAndroid/<user>/<msgid>/, which is deleted with the mail; others go to the tmp folder.
	 */
	public void fileDownload(String url, String fileName, String msgid) {
		String dir;
		if (msgid != null) {
			String user = myApplication.currentLoginAccount;
			// The folder is named from the part of the login account before "@" plus the message
			// id, so the same attachment always maps to the same path, and the exists check below
			// finds it again.
			dir = Environment.getExternalStorageDirectory() + "/TMAndroid/" + user.substring(0, user.indexOf("@")) + "/" + msgid + "/";
		} else {
			Utils.init(myApplication, this);
			dir = Utils.getTmpDirectory();
		}
		File file = new File(dir, fileName);
		// A failed download deletes its file, so a file found here is taken as complete and opened
		// without a request.
		if (file.exists()) {
			mtoast.setText(R.string.fileexist);
			mtoast.show();
			openFile(file);
			return;
		}
		mtoast.setText(R.string.downloading);
		mtoast.show();
		new DownloadTask(file).execute(url);
	}

	private void openFile(File file) {
		String name = file.getName();
		String type = null;
		if (name.lastIndexOf(".") >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
		}
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without a viewer for the type, the file stays on disk and only a log line is
			// written.
			Log.e(getClass().getName(), "no app to open " + name);
		}
	}

	public void uploadfile(List<Attachment> files, UploadfileCallback callback) {
		new UploadTask(this, files, callback).execute();
	}

	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		private File file = null;

		DownloadTask(File file) {
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(String... url) {
			HttpURLConnection conn = null;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				// The parent folder is created first, because FileOutputStream fails when it is
				// missing.
				file.getParentFile().mkdirs();
				conn = (HttpURLConnection) new URL(url[0]).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(60000);
				// Any status other than 200 fails before the file is created.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				in = conn.getInputStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return true;
			} catch (Exception e) {
				Log.e(getClass().getName(), "download failed: " + e.getMessage());
				return false;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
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

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mtoast.setText(R.string.downloadsuccess);
				mtoast.show();
				openFile(file);
			} else {
				// Removes a partly written file so that fileDownload's exists check never opens it
				// later as complete.
				file.delete();
				mtoast.setText(R.string.downloadfail);
				mtoast.show();
			}
		}
	}
}
