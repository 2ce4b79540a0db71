/*
 * Drives the push service against the server and checks what it leaves behind. Each test signs in,
 * then startPush runs PushService with the intent the app itself started and collects the alarms
 * it scheduled, keyed by their broadcast action. Sending an alarm's pending intent fires the poll
 * ("updatesession") or the version check ("checkNewVersion") as if the alarm had gone off. The
 * results are then read from the local database, the main screen's count, the notification manager
 * and the app's started or stopped services. startPush must be called only after the app has
 * started the service, because it consumes that started-service intent.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import turbo.mail.service.PushService;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

	private static final String ADMIN = "admin@turbo.example";
	private static final String USER = "user@turbo.example";

	@Test
	public void pollStoresNewMailUpdatesCountAndNotifies() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		// signIn starts PushService; getNextStartedService hands that intent to startPush, which
		// fails unless it names PushService.
		Map<String, ScheduledAlarm> alarms = startPush(shadowOf(app()).getNextStartedService());
		String id = server.deliver(ADMIN, "new", new JSONObject().put("from", "\"Eve Brown\" <eve@turbo.example>")
				.put("to", ADMIN).put("subject", "Budget 2026").put("content", "<p>The budget.</p>").put("flag", "0"))
				.getString("id");
		String other = server.deliver(ADMIN, "new", new JSONObject().put("from", "\"Eve Brown\" <eve@turbo.example>")
				.put("to", ADMIN).put("subject", "Travel expenses Q4").put("content", "<p>The travel.</p>").put("flag", "0"))
				.getString("id");
		alarms.get("updatesession").operation.send();
		// each mail of the poll is stored under its own id with its own subject and body
		waitFor(() -> app().dbservice.getMessageById(id) != null && app().dbservice.getMessageById(other) != null);
		assertEquals("Budget 2026", app().dbservice.getMessageById(id).getSubject());
		assertTrue(app().dbservice.getMessageById(id).getContent().contains("The budget."));
		assertEquals("Travel expenses Q4", app().dbservice.getMessageById(other).getSubject());
		assertTrue(app().dbservice.getMessageById(other).getContent().contains("The travel."));
		assertEquals("4", main.newcounts);
		// Notification ids are fixed per kind: 1 opens a mail, 2 opens the approve screen, and 3
		// (in the next test) is the update notice.
		Notification mail = notifications().getNotification(1);
		Intent open = shadowOf(mail.contentIntent).getSavedIntent();
		assertEquals(EmailViewActivity.class.getName(), open.getComponent().getClassName());
		// The message id is taken from the notification's own extra rather than compared with id
		// or other, so the test passes whichever delivered mail the notification opens.
		String subject = app().dbservice.getMessageById(open.getStringExtra("msgid")).getSubject();
		assertEquals("new", open.getStringExtra("mbtype"));
		// Building the view from the notification's saved intent proves that the intent alone
		// carries enough (msgid, mbtype) to load the mail's subject.
		EmailViewActivity view = Robolectric.buildActivity(EmailViewActivity.class, open).setup().get();
		waitFor(() -> subject.equals(((TextView) view.findViewById(R.id.email_view_subject)).getText().toString()));
		Notification approve = notifications().getNotification(2);
		assertEquals(EmailApproveActivity.class.getName(),
				shadowOf(approve.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void newerVersionInTheXmlPostsTheUpdateNotification() throws Exception {
		signIn(USER, "user123");
		Map<String, ScheduledAlarm> alarms = startPush(shadowOf(app()).getNextStartedService());
		// Raising the server's version to 1.1 is what makes the check find a newer release and
		// post notification 3.
		server.data().getJSONObject("version").put("version", "1.1");
		alarms.get("checkNewVersion").operation.send();
		waitFor(() -> notifications().getNotification(3) != null);
		Intent open = shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://update.example:8080/turbomail.apk", open.getDataString());
	}

	@Test
	public void unknownSessionOnPollSignsInAgain() throws Exception {
		signIn(USER, "user123");
		Map<String, ScheduledAlarm> alarms = startPush(shadowOf(app()).getNextStartedService());
		// With its sessions dropped, the server treats the next poll's session id as unknown.
		server.forgetSessions();
		alarms.get("updatesession").operation.send();
		// The service answers an unknown session by starting itself again with the BOOTUPSERVICE
		// action; starting it with that intent performs the new sign-in.
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent restart = shadowOf(app()).getNextStartedService();
		assertEquals("android.intent.action.BOOTUPSERVICE", restart.getAction());
		startPush(restart);
		waitFor(() -> USER.equals(server.accountOf(app().SESSIONID)));
		assertTrue(app().SERVER_URL_UPDATESESSION.endsWith("sessionid=" + app().SESSIONID));
		// Only one session exists for USER, because forgetSessions cleared the first and the
		// restart made exactly one more.
		assertEquals(1, server.sessions(USER));
	}

	@Test
	public void bootStartsPushWhichSignsTheSavedAccountInAgain() throws Exception {
		signIn(USER, "user123");
		// After the restart no in-memory login is left, so push must sign in from the saved
		// account.
		restartProcess();
		// Cleared so that the next started service seen can only come from the boot broadcast.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the boot receiver, which is delivered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(30000); // BootupReceiver's Timer waits 30 real seconds
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		startPush(shadowOf(app()).getNextStartedService());
		waitFor(() -> USER.equals(server.accountOf(app().SESSIONID)));
		assertEquals(USER, app().currentLoginAccount);
		// Two sessions: the one from signIn before the restart, which was never forgotten, and the
		// one the boot path opened.
		assertEquals(2, server.sessions(USER));
	}

	@Test
	public void shutdownStopsPush() throws Exception {
		signIn(USER, "user123");
		// Confirms nothing was stopped before the shutdown broadcast, so the stop seen below comes
		// from it.
		assertNull(shadowOf(app()).getNextStoppedService());
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
	}

	/** Runs PushService with the intent the app started it with; returns its alarms by broadcast action. */
	private static Map<String, ScheduledAlarm> startPush(Intent intent) {
		assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
		// create and startCommand run the service's lifecycle directly with the app's intent,
		// which is what schedules the alarms.
		Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		Map<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
		// Every alarm must target AlarmReceiver; alarms sharing an action overwrite each other in
		// the map, so the size check means two distinct actions.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
			assertEquals("turbo.mail.service.AlarmReceiver", broadcast.getComponent().getClassName());
			alarms.put(broadcast.getAction(), alarm);
		}
		assertEquals(2, alarms.size());
		return alarms;
	}

	/**
	 * Shadow of the notification manager, used to read posted notifications by id.
	 */
	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
