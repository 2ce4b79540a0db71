/*
 * Signs in against the test server, opens the settings screen from the main screen's settings
 * button, and checks what it shows and does: the keep time, sending a day's log or a crash report,
 * clearing the cached enterprise book, and exiting. Each openSettings call builds a new
 * SettingActivity, so a value read from a second one must have been stored rather than held in the
 * first one's views.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import turbo.mail.entity.EnterpriseAddressFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.service.PushService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

	private static final String USER = "user@turbo.example";

	@Test
	public void settingsShowAccountAndVersionAndStoreKeepTime() throws Exception {
		MainActivity main = signIn(USER, "user123");
		SettingActivity settings = openSettings(main);
		assertEquals(USER, text(settings, R.id.username));
		assertEquals(app().getString(R.string.app_name) + "1.0(201502031000)", text(settings, R.id.version));
		assertEquals(app().getString(R.string.crashsendreport), text(settings, R.id.isalwayssendreport));
		// Seven days is shown before any choice; item 2 of the list the keep-time row opens is 90
		// days.
		assertEquals("7 days", text(settings, R.id.keeptime));
		settings.findViewById(R.id.thetimekeepon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("90 days", text(settings, R.id.keeptime));
		settings.finish();
		// A fresh SettingActivity still shows 90 days, so the choice was saved.
		assertEquals("90 days", text(openSettings(main), R.id.keeptime));
	}

	@Test
	public void sendTodaysLogToTheReportReceiver() throws Exception {
		MainActivity main = signIn(USER, "user123");
		SettingActivity settings = openSettings(main);
		// Log files are named by day in yyyy-MM-dd.log form, and today's is expected as the list's
		// last item.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		settings.findViewById(R.id.btnsendlog).performClick();
		AlertDialog logs = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(logs).getItems();
		assertEquals(today, items[items.length - 1].toString());
		shadowOf(logs).clickOnItem(items.length - 1);
		waitFor(() -> app().getString(R.string.sendsuccess).equals(ShadowToast.getTextOfLatestToast()));
		// The first recorded report is the one this click sent; its crashdesc carries the log's
		// text, which holds the sign-in's own "Login success" line.
		Map<String, String> report = server.reports().get(0);
		assertEquals("bugreport.example:8080", report.get("host"));
		assertEquals("log", report.get("crashtype"));
		assertEquals(USER, report.get("reportor"));
		assertTrue(report.get("crashdesc").contains("Login success"));

		server.stop(); // the receiver can't be reached
		settings.findViewById(R.id.btnsendlog).performClick();
		// The position from the first list is reused, so the list must keep its order between
		// openings.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.length - 1);
		waitFor(() -> app().getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));

		// With no active network the send stops before any request, so the toast is checked
		// straight after the click with no waiting.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.btnsendlog).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.length - 1);
		assertEquals(app().getString(R.string.tm_no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateEnterpriseBookClearsTheCachedOne() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		// the book as the enterprise address screen caches it
		EnterpriseAddressFolder folder = new EnterpriseAddressFolder();
		folder.setFullid("1");
		folder.setParentfullid("0");
		folder.setName("Sales");
		// The folder goes into both the enterprise table and the enterprise address folder table,
		// so the update has something to clear from each.
		app().dbservice.insertEnterprise(folder);
		app().dbservice.insertEnterpriseAddressFolder(folder);
		SettingActivity settings = openSettings(main);
		settings.findViewById(R.id.updateorgaddressbook).performClick();
		assertEquals(app().getString(R.string.email_list_operate_success), ShadowToast.getTextOfLatestToast());
		assertTrue(app().dbservice.getEnterprise().isEmpty());
		assertNull(app().dbservice.getEnterpriseAddressFolderByFullId("1"));
	}

	@Test
	public void exitSignsOutStopsPushAndDeletesOldMails() throws Exception {
		MainActivity main = signIn(USER, "user123");
		// cached mails: one past the 7-day keep time with a downloaded attachment, one from now
		cacheMail("m2001", "2025-03-05 14:00:00");
		// The current time keeps this mail inside the 7-day keep time, while the other date is
		// past it.
		cacheMail("m2003", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		File oldAttachments = new File(Environment.getExternalStorageDirectory(), "TMAndroid/user/m2001");
		oldAttachments.mkdirs();
		new FileWriter(new File(oldAttachments, "report.txt")).append("Quarter 1").close();
		SettingActivity settings = openSettings(main);
		// System.exit would end the test JVM, so this manager turns the exit into a
		// SecurityException carrying the status; checkPermission is left empty so no other check
		// is refused.
		SecurityManager blockExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(blockExit);
		try {
			settings.findViewById(R.id.btnexit).performClick();
			fail("exit did not end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed in every case, so later tests can exit and run normally.
			System.setSecurityManager(null);
		}
		// Exit leaves an empty saved password and stops the push service; only the mail past the
		// keep time is deleted, together with its attachment folder.
		assertEquals("", app().settings.getString("password", null));
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
		assertNull(app().dbservice.getMessageById("m2001"));
		assertFalse(oldAttachments.exists());
		assertNotNull(app().dbservice.getMessageById("m2003"));
	}

	@Test
	public void crashIsOfferedAtNextStartAndSentToTheReceiver() throws Exception {
		// The crash file goes to external storage, so that storage must read as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The worker's uncaught exception goes to the default uncaught-exception handler, which is
		// expected to write crash.log; join waits for that before the file is checked.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker failed");
		});
		worker.start();
		worker.join();
		File crash = new File(Environment.getExternalStorageDirectory(), "TMAndroid/crash.log");
		assertTrue(crash.exists());

		MainActivity main = (MainActivity) AppLauncher.launch();
		Dialog login = ShadowDialog.getLatestDialog();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.crashdatafounddescription), shadowOf(offer).getMessage());
		// The neutral button sends the report and also sets reports to be sent always, as the
		// settings label checked at the end shows.
		offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The crash file is deleted once sent, so its absence marks the end of the send.
		waitFor(() -> !crash.exists());
		Map<String, String> report = server.reports().get(0);
		assertEquals("bugreport.crashcollector.example:8080", report.get("host"));
		assertTrue(report.get("crashdesc").contains("IllegalStateException: worker failed"));

		enterLogin(login, USER, "user123");
		waitFor(() -> !login.isShowing());
		assertEquals(app().getString(R.string.crashsendreportalways), text(openSettings(main), R.id.isalwayssendreport));
	}

	/**
	 * Clicks the settings button, takes the intent it started and builds a SettingActivity from it
	 * through create, start and resume.
	 */
	private static SettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.main_button_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static String text(SettingActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Stores a message of type "new" with the given id and a date in yyyy-MM-dd HH:mm:ss form, as
	 * a cached mail that exit may keep or delete.
	 */
	private static void cacheMail(String id, String date) {
		TMessage m = new TMessage();
		m.setId(id);
		m.setMbtype("new");
		m.setSubject("Mail " + id);
		m.setMessagedate(date);
		app().dbservice.insertMessage(m);
	}
}
