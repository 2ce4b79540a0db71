/*
 * Each start schedules two repeating wake-up broadcasts to AlarmReceiver, and destroying the
 * service cancels them. The keep-alive first fires five minutes after start and then every five
 * minutes; the version check first fires after one minute and then once a day.
 */
package turbo.mail.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import turbo.mail.MyApplication;

/**
 * Keeps the repeating "updatesession" (session keep-alive and new mail) and "checkNewVersion"
 * broadcasts for AlarmReceiver while running. Action BOOTUPSERVICE (session expired) logs in
 * again first. Stopping the service cancels the alarms.
 */
public class PushService extends Service {
	static final String TAG = "PushService";
	private static final long UPDATESESSION_INTERVAL = 5 * 60 * 1000;
	private static final long CHECKVERSION_DELAY = 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check is needed because START_STICKY can restart the service with a null
		// intent.
		if (intent != null && "android.intent.action.BOOTUPSERVICE".equals(intent.getAction())) {
			Log.d(TAG, "session expired, login again");
			((MyApplication) getApplication()).commonlogin();
		}
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long now = SystemClock.elapsedRealtime();
		// Registering again on every start replaces the earlier alarm instead of adding a second
		// one, because getAlarmIntent returns an equal PendingIntent for the same action.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + UPDATESESSION_INTERVAL,
				UPDATESESSION_INTERVAL, getAlarmIntent("updatesession"));
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + CHECKVERSION_DELAY,
				AlarmManager.INTERVAL_DAY, getAlarmIntent("checkNewVersion"));
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "stop alarms");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(getAlarmIntent("updatesession"));
		am.cancel(getAlarmIntent("checkNewVersion"));
		super.onDestroy();
	}

	private PendingIntent getAlarmIntent(String action) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction(action);
		// Both alarms use request code 0 and differ only in their action, which keeps them apart
		// and lets onDestroy cancel each one by building the same intent again.
		return PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
