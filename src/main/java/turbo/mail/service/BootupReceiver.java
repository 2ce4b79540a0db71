package turbo.mail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import turbo.mail.MyApplication;

/**
 * Stops PushService at shutdown and starts it, logging in again, 30 seconds after boot.
 */
public class BootupReceiver extends BroadcastReceiver {
	static final String TAG = "BootupReceiver";

	private MyApplication myApplication = null;
	private Context context = null;

	/**
	 * The handler belongs to the thread that creates the receiver, so PushService starts on that
	 * thread rather than on the Timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// PushService logs in again on BOOTUPSERVICE and keeps the push alarms
				Intent service = new Intent(myApplication, PushService.class);
				service.setAction("android.intent.action.BOOTUPSERVICE");
				myApplication.startService(service);
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.myApplication = (MyApplication) this.context.getApplicationContext();

		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			Log.d(TAG, "stop pushService");
			Intent bootupService = new Intent(context, PushService.class);
			bootupService.setAction("android.intent.action.PUSHSERVICE");
			context.stopService(bootupService);
		} else if (intent.getAction().equals(
				Intent.ACTION_BOOT_COMPLETED)) {

			// 30秒后执行
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					timer.cancel();
				}
			};
			// 30 * 1000 = 30000 ms, the delay before the login is posted to the handler.
			timer.schedule(task, 30 * 1000);
		}
	}

}
