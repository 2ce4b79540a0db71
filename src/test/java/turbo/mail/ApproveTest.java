/*
 * Drives the mail approval screens against the test server, signed in as the admin account. The
 * helper steps build EmailApproveActivity from the grid intent, switch its tabs, open a row in
 * EmailViewActivity, pick approve or reject in the dialog and go back. The shared box field holds
 * the approval screen's controller, so later steps find its current list and pause or resume it.
 * Each test checks both the views and the mail records the server holds, and the last one follows
 * the push poll's alarm through to the approval notification.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import turbo.mail.service.PushService;

/** Mail approvals: the approval box, approving, rejecting and the approval notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ApproveTest.RealTabHost.class, ApproveTest.RealTabSpec.class })
public class ApproveTest extends ServerTestBase {

	/** Robolectric's TabHost and TabSpec shadows keep the tabs to themselves (no indicator views): run the real ones. Native graphics keeps Paint's fake bold (unread rows). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Accounts seeded on the server: the tests sign in as ADMIN with admin123 and look in USER's
	// folders for mail the admin's decisions send.
	private static final String ADMIN = "admin@turbo.example";
	private static final String USER = "user@turbo.example";
	// Controller of the approval box, set by openBox or by the notification test; list() and tab()
	// rely on it, so they work only after one of those has run.
	private ActivityController<EmailApproveActivity> box;

	// ---- steps ----

	/** Signs in as admin and opens the approval box from the grid; waits for the waiting tab's rows. */
	private EmailApproveActivity openBox() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		Intent intent = tapGridItem(main, "approve");
		assertEquals(EmailApproveActivity.class.getName(), intent.getComponent().getClassName());
		box = Robolectric.buildActivity(EmailApproveActivity.class, intent).setup();
		// The box opens on the waiting tab, which holds two seeded mails, so a count of two means
		// the first fetch has filled the list.
		waitFor(() -> subjects(list()).size() == 2);
		return box.get();
	}

	private ListView list() {
		TabHost tabs = (TabHost) box.get().findViewById(android.R.id.tabhost);
		// The TabHost's current view is the list of whichever tab is selected, so this always
		// follows the current tab.
		return (ListView) tabs.getCurrentView();
	}

	/** Clicks the tab indicator at that position; waits for the refetched list. */
	private void tab(int position, String... subjects) throws Exception {
		pauseBeforeClick();
		((TabHost) box.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(position).performClick();
		// The whole subject list is compared in order, so a tab whose fetch has not yet replaced
		// the previous rows keeps the wait going.
		waitFor(() -> subjects(list()).equals(Arrays.asList(subjects)));
	}

	private static List<String> subjects(ListView lv) {
		return rows(lv, R.id.approve_subject);
	}

	private static View row(ListView lv, int position) {
		// Passing no view to recycle asks the adapter for a fresh row, so its fields reflect the
		// adapter's data at this moment rather than what was last drawn.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Clicks the row and starts the viewer with the intent it sends; waits for the mail's subject. */
	private EmailViewActivity open(int position, String subject) throws Exception {
		pauseBeforeClick();
		// The box is paused before the viewer opens over it; back() resumes it again, which keeps
		// the lifecycle in step because the two controllers are driven separately.
		box.pause();
		ListView lv = list();
		// The position is passed as both position and id of the clicked item.
		lv.performItemClick(row(lv, position), position, position);
		Intent intent = shadowOf(box.get()).getNextStartedActivity();
		assertEquals(EmailViewActivity.class.getName(), intent.getComponent().getClassName());
		// The viewer is told through the mbtype extra that it was opened from the approval box.
		assertEquals("approve", intent.getStringExtra("mbtype"));
		EmailViewActivity view = Robolectric.buildActivity(EmailViewActivity.class, intent).setup().get();
		assertEquals(subject, text(view, R.id.email_view_subject));
		return view;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the approve bar's button and picks that item (0 approve, 1 reject) of its dialog. */
	private static void decide(EmailViewActivity view, int item) throws Exception {
		pauseBeforeClick();
		view.findViewById(R.id.approve_more).performClick();
		// The latest alert dialog must be the approve menu; its title is checked before an item is
		// clicked.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(view.getString(R.string.mail_approve), dialog.getTitle().toString());
		dialog.clickOnItem(item);
	}

	/** Closes the viewer and goes back to the box. */
	private void back(EmailViewActivity view) {
		view.findViewById(R.id.returnback).performClick();
		// Returning only finishes the viewer; the box has to be resumed by hand, since Robolectric
		// does not pass control between separately built activities.
		assertTrue(view.isFinishing());
		box.resume();
	}

	// ---- jobs ----

	@Test
	public void approvalBoxListsEachTabAndOpensAMail() throws Exception {
		openBox();
		ListView waiting = list();
		assertEquals(Arrays.asList("Holiday request", "Offer for the partner"), subjects(waiting));
		// Unread rows draw their subject with Paint's fake bold, which is why the class runs with
		// native graphics.
		assertTrue(((TextView) row(waiting, 0).findViewById(R.id.approve_subject)).getPaint().isFakeBoldText());
		// Only the first waiting mail carries an attachment, so only its row shows the icon.
		assertEquals(View.VISIBLE, row(waiting, 0).findViewById(R.id.approve_attachIcon).getVisibility());
		assertEquals(View.GONE, row(waiting, 1).findViewById(R.id.approve_attachIcon).getVisibility());

		// Tab 0 lists all four mails in order: the two waiting ones, then one approved and one
		// rejected.
		tab(0, "Holiday request", "Offer for the partner", "Signed contract", "Price list draft");
		TextView approved = (TextView) row(list(), 2).findViewById(R.id.approve_statu);
		assertEquals("Approved", approved.getText().toString());
		// The approved status is drawn in dark green (0, 102, 0), the rejected one in plain red.
		assertEquals(Color.argb(255, 0, 102, 0), approved.getCurrentTextColor());
		TextView rejected = (TextView) row(list(), 3).findViewById(R.id.approve_statu);
		assertEquals("Rejected", rejected.getText().toString());
		assertEquals(Color.RED, rejected.getCurrentTextColor());
		// Tab 2 holds only the approved mail, tab 3 only the rejected one, and tab 1 is the
		// waiting list again.
		tab(2, "Signed contract");
		tab(3, "Price list draft");
		tab(1, "Holiday request", "Offer for the partner");

		EmailViewActivity view = open(0, "Holiday request");
		// Opening the mail changes its record on the server: its flag becomes "1".
		waitFor(() -> "1".equals(server.mail(ADMIN, "approve", "m1008").optString("flag")));
		// After that, a freshly built first row no longer draws its subject bold.
		assertFalse(((TextView) row(list(), 0).findViewById(R.id.approve_subject)).getPaint().isFakeBoldText());
		assertEquals(View.VISIBLE, view.findViewById(R.id.approve_bottom).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.approve_row).getVisibility());
		// A mail still waiting shows the Pending status in the viewer, with the sender given as a
		// quoted name and address.
		assertEquals("Pending", text(view, R.id.approve_statu));
		assertEquals("\"Normal User\" <user@turbo.example>", text(view, R.id.email_view_from));
	}

	@Test
	public void approvingSendsTheMailOnAndKeepsItInTheAllTab() throws Exception {
		openBox();
		tab(0, "Holiday request", "Offer for the partner", "Signed contract", "Price list draft");
		EmailViewActivity view = open(0, "Holiday request");
		// Item 0 of the dialog approves.
		decide(view, 0);
		waitFor(() -> "Approved".equals(text(view, R.id.approve_statu)));
		assertEquals("The mail has been approved and sent", ShadowToast.getTextOfLatestToast());
		JSONObject mail = server.mail(ADMIN, "approve", "m1008");
		// Approving sets the approval record's flag to "2" and fills in its approval date.
		assertEquals("2", mail.getString("flag"));
		assertFalse(mail.getString("approveDate").isEmpty());
		// The approved mail also reaches the admin's new folder with flag "0" and the original
		// sender kept.
		JSONObject delivered = server.mails(ADMIN, "new").stream()
				.filter(m -> m.optString("subject").equals("Holiday request")).findFirst().get();
		assertEquals("0", delivered.getString("flag"));
		assertEquals("\"Normal User\" <user@turbo.example>", delivered.getString("from"));

		back(view);
		// The all tab still lists four mails after approving; only the first row's status has
		// changed.
		assertEquals(4, subjects(list()).size());
		assertEquals("Approved", ((TextView) row(list(), 0).findViewById(R.id.approve_statu)).getText().toString());
		EmailViewActivity again = open(0, "Holiday request");
		assertEquals("Approved", text(again, R.id.approve_statu));
		pauseBeforeClick();
		again.findViewById(R.id.approve_more).performClick();
		// Pressing the approve button again on an approved mail gives the approvedtip toast.
		assertEquals(again.getString(R.string.approvedtip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rejectingSendsTheReasonAndTheOriginalToTheSender() throws Exception {
		openBox();
		EmailViewActivity view = open(0, "Holiday request");
		decide(view, 1);
		// Picking reject opens a second dialog for the reason, which is now the latest alert
		// dialog.
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reason.findViewById(R.id.etrejectreason)).setText("The team is short that week.");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Rejected".equals(text(view, R.id.approve_statu)));
		// Rejecting sets the approval record's flag to "3".
		assertEquals("3", server.mail(ADMIN, "approve", "m1008").getString("flag"));
		// The rejection goes to the sender's new folder as a mail from the admin, with the subject
		// prefixed by "Reject approval:" and the typed reason as its content.
		JSONObject rejection = server.mails(USER, "new").stream()
				.filter(m -> m.optString("subject").equals("Reject approval:Holiday request")).findFirst().get();
		assertEquals(ADMIN, rejection.getString("from"));
		assertEquals("The team is short that week.", rejection.getString("content"));
		// The original travels as an attachment named after its subject with .eml added, and its
		// text still holds the original body.
		JSONObject original = rejection.getJSONArray("attachments").getJSONObject(0);
		assertEquals("Holiday request.eml", original.getString("FileName"));
		assertTrue(original.getString("text").contains("first week of April"));

		back(view);
		// Back in the box, the waiting tab has lost the rejected mail.
		assertEquals(Arrays.asList("Offer for the partner"), subjects(list()));
	}

	@Test
	public void approvalNotificationOfThePollOpensTheBox() throws Exception {
		signIn(ADMIN, "admin123");
		// Signing in starts PushService, but Robolectric only records started services, so the
		// test builds and starts it itself from the recorded intent.
		Intent push = shadowOf(app()).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
		// Rather than waiting for time to pass, every scheduled alarm whose pending intent has the
		// updatesession action is fired at once.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("updatesession".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The poll's approval notification is expected under id 2; its content intent is taken and
		// replayed to open the box.
		waitFor(() -> shadowOf(nm).getNotification(2) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		// Built from the notification's intent, not from the grid, yet it must land on the same
		// waiting list.
		box = Robolectric.buildActivity(EmailApproveActivity.class, open).setup();
		waitFor(() -> subjects(list()).equals(Arrays.asList("Holiday request", "Offer for the partner")));
	}
}
