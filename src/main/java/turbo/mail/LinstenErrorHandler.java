package turbo.mail;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception to /sdcard/TMAndroid/crash.log, which MainActivity offers to
 * send on the next start, then hands it on to the default handler.
 */
public class LinstenErrorHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "LinstenErrorHandler";
	private static LinstenErrorHandler instance = null;

	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	private LinstenErrorHandler() {
	}

	public static LinstenErrorHandler getInstance() {
		if (instance == null) {
			instance = new LinstenErrorHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// a second init must not hand exceptions on to this handler itself
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Without mounted external storage nothing is written, but the exception is still handed
		// on.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory() + "/TMAndroid");
				dir.mkdirs();
				// The file is opened in append mode, so each crash adds a block: a line with the
				// timestamp and thread name, then the stack trace.
				PrintWriter pw = new PrintWriter(new FileOutputStream(new File(dir, "crash.log"), true));
				pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + thread.getName());
				ex.printStackTrace(pw);
				pw.close();
			} catch (Exception e) {
				Log.e(TAG, "cannot write crash.log", e);
			}
		}
		// Null when no default handler was set before init; the exception then ends here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
