/*
 * Exercises the schedule screens against the server's organizer data for the admin account.
 * Schedules are written straight into that data, the schedule screen is opened from the main grid,
 * and the tests check the month header, the day list rows, the local schedule tables, and the
 * calendar drawn into a bitmap. Day cells are found through the widget's dayCells field and
 * checked by scanning their pixels for a colour resource. Taps are real touch events at a cell's
 * centre, so the widget must be laid out by drawCalendar first. Started screens (detail, date and
 * reminder selectors, address book) are built from their intents, and their results are handed
 * back with receiveResult.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import turbo.mail.entity.Schedule;
import turbo.mail.entity.ScheduleEvent;
import turbo.mail.service.DBService;
import turbo.mail.ui.CalendarWidget;
import turbo.mail.ui.DayCell;
import turbo.mail.util.Utils;

/** The schedule: the month calendar, a day's list, and adding, editing and deleting through the detail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleTest extends ServerTestBase {

	private static final String ADMIN = "admin@turbo.example";
	/**
	 * Read once per test instance, so every date the test builds refers to the same month.
	 */
	private final Calendar now = Calendar.getInstance();
	/**
	 * Day of the month the test runs on; it decides which cell must look like today.
	 */
	private final int today = now.get(Calendar.DATE);
	/** A day of this month other than today. */
	private final int other = today == 10 ? 11 : 10;

	/** "yyyy-MM-dd HH:mm:00" of that day of this month (plus months). */
	private String at(int months, int day, int hour, int minute) {
		// clear zeroes seconds and milliseconds. Starting from day 1 before adding months avoids
		// end-of-month clamping: from the 31st, at(1, 5, 8, 0) goes to the 1st of the next month
		// and then to the 5th at 08:00.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return Utils.getDateLong(c.getTimeInMillis());
	}

	private JSONArray serverSchedules() throws Exception {
		// Schedules live under organizer, then the account, then schedules in the server's data;
		// the tests both write and read through this array.
		return server.data().getJSONObject("organizer").getJSONObject(ADMIN).getJSONArray("schedules");
	}

	/** Puts a schedule of admin's on the stand-in, as if made elsewhere. */
	private JSONObject putSchedule(String id, String subject, String start, String end) throws Exception {
		// Fills every field with neutral values (no sharing, repeatType 0), so callers change only
		// what a test needs.
		JSONObject s = new JSONObject().put("id", id).put("subject", subject).put("location", "").put("content", "")
				.put("startTime", start).put("endTime", end).put("eventId", "").put("notifyType", "").put("remindType", "1")
				.put("time", 0).put("repeatType", 0).put("share", "").put("shareName", "").put("creator", ADMIN);
		serverSchedules().put(s);
		return s;
	}

	private JSONObject serverSchedule(String id) throws Exception {
		// Linear search by id that returns null when the schedule is gone, which is what the
		// delete check relies on.
		for (int i = 0; i < serverSchedules().length(); i++) {
			if (serverSchedules().getJSONObject(i).getString("id").equals(id)) {
				return serverSchedules().getJSONObject(i);
			}
		}
		return null;
	}

	/** Signs in as admin, opens the schedule from the grid and waits for the month's load. */
	private ScheduleActivity openSchedule() throws Exception {
		// tapGridItem returns the intent the main grid started for the "schedule" item; the
		// activity is then built from it.
		Intent intent = tapGridItem(signIn(ADMIN, "admin123"), "schedule");
		ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
		// The shared loading dialog closing is the signal that the month's data has been fetched.
		waitFor(() -> !Utils.customDialog.isShowing());
		return s;
	}

	private static List<String> dayRows(ScheduleActivity s) {
		// Each row reads as start hour and subject, for example "09:00 | Standup".
		return rows((ListView) s.findViewById(R.id.schedulelist), R.id.starthour, R.id.schedule_subject);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Draws the calendar as the screen does and returns the picture. */
	private static Bitmap drawCalendar(ScheduleActivity s) {
		CalendarWidget w = (CalendarWidget) s.findViewById(R.id.calendarwidget);
		// A fixed 480x600 layout gives stable cell rectangles; tapDay draws through this method so
		// its touch coordinates match.
		w.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		w.layout(0, 0, 480, 600);
		Bitmap b = Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// A white background keeps unpainted pixels from matching any colour resource.
		canvas.drawColor(Color.WHITE);
		w.draw(canvas);
		return b;
	}

	private static Rect cellRect(ScheduleActivity s, int day) {
		// Reads the widget's private cells and takes the first whose text is the day number.
		DayCell[] cells = ReflectionHelpers.getField(s.findViewById(R.id.calendarwidget), "dayCells");
		for (DayCell cell : cells) {
			if (String.valueOf(day).equals(cell.getText())) {
				return cell.getRect();
			}
		}
		throw new AssertionError("no cell for day " + day);
	}

	/** Whether the day's cell in the picture has pixels of that colour resource. */
	private static boolean shows(ScheduleActivity s, Bitmap b, int day, int colorRes) {
		int color = s.getResources().getColor(colorRes);
		Rect r = cellRect(s, day);
		for (int x = r.left; x < r.right; x++) {
			for (int y = r.top; y < r.bottom; y++) {
				int p = b.getPixel(x, y);
				// Counts as a match when the summed red, green and blue differences are under 40,
				// so blended edges still match; for example, differences of 10, 10 and 5 sum to 25
				// and match. Alpha is not compared.
				if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the day's cell with a finger. */
	private static void tapDay(ScheduleActivity s, int day) {
		// Drawing first lays the widget out, so the cell rectangles used for the touch are
		// current.
		drawCalendar(s);
		View w = s.findViewById(R.id.calendarwidget);
		Rect r = cellRect(s, day);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a single tap.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	private static List<String> dates(List<ScheduleEvent> events) {
		List<String> out = new ArrayList<String>();
		for (ScheduleEvent e : events) {
			out.add(e.getDate());
		}
		// Sorted so the comparison does not depend on the order the database returns events in.
		Collections.sort(out);
		return out;
	}

	@Test
	public void monthShowsTodaySelectionEventsAndTappedDaysSchedules() throws Exception {
		// Three schedules: today, another day of this month, and the 5th of next month, which must
		// not count for this month.
		putSchedule("t1", "Standup", at(0, today, 9, 0), at(0, today, 9, 15));
		putSchedule("t2", "Planning", at(0, other, 10, 30), at(0, other, 12, 0));
		putSchedule("t3", "Next month review", at(1, 5, 8, 0), at(1, 5, 9, 0));
		ScheduleActivity s = openSchedule();
		// The first seven characters of at() give the month key "yyyy-MM" the database query
		// takes.
		String month = at(0, 1, 0, 0).substring(0, 7);
		// The header's month is not zero-padded: the third month shows as 3, not 03.
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1), text(s, R.id.headertitle));
		// Right after loading, today is the selected day, so only its schedule is listed.
		assertEquals(Arrays.asList("09:00 | Standup"), dayRows(s));

		// the month is in the schedule tables
		DBService db = new DBService(s);
		// Only today and the other day should be marked; the next-month schedule must not appear
		// in this month's events.
		List<String> marked = new ArrayList<String>(Arrays.asList(at(0, today, 0, 0).substring(0, 10), at(0, other, 0, 0).substring(0, 10)));
		Collections.sort(marked);
		assertEquals(marked, dates(db.getScheduleeventListByMonth(month)));
		Schedule planning = db.getScheduleListByCreatedate(at(0, other, 0, 0).substring(0, 10)).get(0);
		assertEquals("Planning", planning.getSubject());
		assertEquals("10:30", planning.getStartHour());

		// today: ringed and selected, with an event; the other day: an event only
		int empty = other == 11 ? 12 : 11;
		if (empty == today) {
			empty = 13;
		}
		Bitmap b = drawCalendar(s);
		assertTrue(shows(s, b, today, R.color.istoday_color) && shows(s, b, today, R.color.selected_color));
		assertTrue(shows(s, b, today, R.color.color_green));
		assertTrue(shows(s, b, other, R.color.color_green));
		assertFalse(shows(s, b, other, R.color.istoday_color) || shows(s, b, other, R.color.selected_color));
		assertFalse(shows(s, b, empty, R.color.color_green));

		// refresh brings a schedule added on the server since
		putSchedule("t4", "Budget", at(0, other, 16, 0), at(0, other, 17, 0));
		Thread.sleep(900);
		s.findViewById(R.id.schedule_button_refresh).performClick();
		// The refresh finishes in the background, so the test waits until the database holds both
		// schedules for that day.
		waitFor(() -> new DBService(s).getScheduleListByCreatedate(at(0, other, 0, 0).substring(0, 10)).size() == 2);
		tapDay(s, other);
		assertEquals(Arrays.asList("10:30 | Planning", "16:00 | Budget"), dayRows(s));
		// on Robolectric's small default screen (320x470 dp) the day's rows show below the calendar
		ListView list = (ListView) s.findViewById(R.id.schedulelist);
		list.getRootView().requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		// A first row whose bottom lies within the list's height proves the rows are actually
		// visible under the calendar.
		assertTrue(list.getChildCount() > 0 && list.getChildAt(0).getBottom() <= list.getHeight());
		b = drawCalendar(s);
		// Tapping a day moves the selection off today.
		assertTrue(shows(s, b, other, R.color.selected_color));
		assertFalse(shows(s, b, today, R.color.selected_color));

		// next and previous months
		s.findViewById(R.id.next).performClick();
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		assertEquals(next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1), text(s, R.id.headertitle));
		// Moving to a month fetches it again; the day list is empty there until a day is tapped.
		waitFor(() -> !Utils.customDialog.isShowing());
		assertTrue(dayRows(s).isEmpty());
		assertTrue(shows(s, drawCalendar(s), 5, R.color.color_green));
		tapDay(s, 5);
		assertEquals(Arrays.asList("08:00 | Next month review"), dayRows(s));
		// Two steps back from next month reach the previous month, waiting for each load so the
		// clicks don't overlap.
		s.findViewById(R.id.prev).performClick();
		waitFor(() -> !Utils.customDialog.isShowing());
		s.findViewById(R.id.prev).performClick();
		waitFor(() -> !Utils.customDialog.isShowing());
		Calendar prev = Calendar.getInstance();
		prev.add(Calendar.MONTH, -1);
		assertEquals(prev.get(Calendar.YEAR) + "-" + (prev.get(Calendar.MONTH) + 1), text(s, R.id.headertitle));
	}

	/** Opens the date selector from that row and picks the day of this month at that time. */
	private void pickTime(ScheduleDetailActivity d, int rowId, int day, int hour, int minute) {
		d.findViewById(rowId).performClick();
		// The time row starts the date selector for a result, and its selectType must be "time".
		IntentForResult picker = shadowOf(d).getNextStartedActivityForResult();
		assertEquals("time", picker.intent.getStringExtra("selectType"));
		DateSelectorDialog p = Robolectric.buildActivity(DateSelectorDialog.class, picker.intent).setup().get();
		((DatePicker) p.findViewById(R.id.datestart)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), day);
		((TimePicker) p.findViewById(R.id.timestart)).setHour(hour);
		((TimePicker) p.findViewById(R.id.timestart)).setMinute(minute);
		p.findViewById(R.id.setdate).performClick();
		// Passing the selector's result back is what writes the picked time into the detail
		// screen's field.
		shadowOf(d).receiveResult(picker.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/** The share list's row, as laid out on screen. */
	private static View shareRow(ScheduleDetailActivity d, int position) {
		ListView list = (ListView) d.findViewById(R.id.schedule_share_list);
		// Only laid-out rows exist as children, so the list is measured before getChildAt is used.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 400);
		return list.getChildAt(position);
	}

	/** Presses submit (or delete) and confirms, then waits for the screen to close with the server's answer. */
	private static void confirm(ScheduleDetailActivity d, int buttonId) {
		d.findViewById(buttonId).performClick();
		// The latest alert dialog is the confirmation the button opened; its positive button sends
		// the request.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen finishes only once the server has answered, and RESULT_OK shows the request
		// succeeded.
		waitFor(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}

	@Test
	public void addScheduleWithTimesReminderRepeatAndShare() throws Exception {
		ScheduleActivity s = openSchedule();
		s.findViewById(R.id.schedule_button_addEvt).performClick();
		IntentForResult add = shadowOf(s).getNextStartedActivityForResult();
		// The add button opens the detail screen in add mode.
		assertEquals(ScheduleDetailActivity.OPEN_TYPE_ADD, add.intent.getIntExtra("openType", -1));
		ScheduleDetailActivity d = Robolectric.buildActivity(ScheduleDetailActivity.class, add.intent).setup().get();
		((EditText) d.findViewById(R.id.schedule_title)).setText("Budget meeting");
		((EditText) d.findViewById(R.id.schedule_place)).setText("Room 5");
		((EditText) d.findViewById(R.id.schedule_content)).setText("Plan for next year");
		pickTime(d, R.id.schedule_starttime_ll, other, 14, 30);
		pickTime(d, R.id.schedule_endtime_ll, other, 15, 45);
		assertEquals(at(0, other, 14, 30), text(d, R.id.schedule_starttime));
		assertEquals(at(0, other, 15, 45), text(d, R.id.schedule_endtime));

		// reminder: SMS and email, 15 minutes typed, then "after" chosen; every week
		d.findViewById(R.id.schedule_tip_ll).performClick();
		IntentForResult tip = shadowOf(d).getNextStartedActivityForResult();
		ScheduleNotifySelectorDialog n = Robolectric.buildActivity(ScheduleNotifySelectorDialog.class, tip.intent).setup().get();
		n.findViewById(R.id.schedule_notify_type_sms_cb).performClick();
		n.findViewById(R.id.schedule_notify_type_email_cb).performClick();
		((EditText) n.findViewById(R.id.schedule_notify_time_et)).setText("15");
		((Spinner) n.findViewById(R.id.schedule_notify_remind_type_spinner)).setSelection(1);
		((Spinner) n.findViewById(R.id.schedule_notify_repeat_type_spinner)).setSelection(3);
		// Lets the spinners' selection callbacks run before submit reads them.
		shadowOf(Looper.getMainLooper()).idle();
		n.findViewById(R.id.scheule_notify_selector_submit).performClick();
		shadowOf(d).receiveResult(tip.intent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
		assertEquals("Every week Remind after 15 min Notify by SMS,Email.", text(d, R.id.schedule_tip));

		// share with a person picked in the enterprise address book, who may read and edit
		d.findViewById(R.id.schedule_share_list_add_btn).performClick();
		IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(EnterpriseAddressListActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(EnterpriseAddressListActivity.OPEN_FOR_OTHER_COMPONENT, pick.intent.getIntExtra("openType", -1));
		Intent picked = new Intent().putExtra("name", "Normal User").putExtra("email", "user@turbo.example")
				.putExtra("firstname", "Normal").putExtra("lastname", "User").putExtra("department", "Sales");
		// Carol White arrives first and takes row 0; Normal User, whose intent was built above,
		// comes second at row 1.
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Carol White").putExtra("email", "carol@turbo.example"));
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		View row = shareRow(d, 1);
		assertEquals("Normal User", ((TextView) row.findViewById(R.id.schedule_share_list_item_name_tv)).getText().toString());
		row.findViewById(R.id.schedule_share_list_item_r_cb).performClick();
		row.findViewById(R.id.schedule_share_list_item_w_cb).performClick();
		// a third, then the first taken out: the rows move up, each keeps its own permissions
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Dan Green").putExtra("email", "dan@turbo.example"));
		// Selecting Carol's row and deleting it moves Normal User up to row 0 with write still
		// ticked, and Dan Green to row 1 with nothing ticked.
		shareRow(d, 0).findViewById(R.id.schedule_share_list_item_cb).performClick();
		d.findViewById(R.id.schedule_share_list_del_btn).performClick();
		assertTrue(((CheckBox) shareRow(d, 0).findViewById(R.id.schedule_share_list_item_w_cb)).isChecked());
		assertFalse(((CheckBox) shareRow(d, 1).findViewById(R.id.schedule_share_list_item_w_cb)).isChecked());

		confirm(d, R.id.schedule_detail_submit_btn);
		// A newly added schedule is appended, so it is the last entry in the server's array.
		JSONObject saved = serverSchedules().getJSONObject(serverSchedules().length() - 1);
		assertEquals("Budget meeting", saved.getString("subject"));
		assertEquals("Room 5", saved.getString("location"));
		assertEquals("Plan for next year", saved.getString("content"));
		assertEquals(at(0, other, 14, 30), saved.getString("startTime"));
		assertEquals(at(0, other, 15, 45), saved.getString("endTime"));
		// The two ticked boxes, SMS and email, are stored together as "12".
		assertEquals("12", saved.getString("notifyType"));
		// remindType holds the app's string for "after", not a number, so it is compared with that
		// resource.
		assertEquals(d.getString(R.string.schedule_remind_type_after), saved.getString("remindType"));
		assertEquals(15, saved.getInt("time"));
		assertEquals(3, saved.getInt("repeatType"));
		// Each person is stored as email, a bar, then permissions joined by commas, with entries
		// separated by semicolons; a person with no permission keeps an empty part after the bar.
		// shareName uses the same layout with names in place of emails.
		assertEquals("user@turbo.example|r,w;dan@turbo.example|", saved.getString("share"));
		assertEquals("Normal User|r,w;Dan Green|", saved.getString("shareName"));

		// back on the month: it shows on its day
		shadowOf(s).receiveResult(add.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		waitFor(() -> !Utils.customDialog.isShowing());
		assertTrue(shows(s, drawCalendar(s), other, R.color.color_green));
		tapDay(s, other);
		assertEquals(Arrays.asList("14:30 | Budget meeting"), dayRows(s));
	}

	/** Taps the day list's row and opens the detail screen it starts. */
	private static ScheduleDetailActivity openRow(ScheduleActivity s, int position, List<IntentForResult> started) throws Exception {
		Thread.sleep(900);
		ListView list = (ListView) s.findViewById(R.id.schedulelist);
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 400);
		// The position doubles as the row id, the same value the list would report for a real tap.
		list.performItemClick(list.getChildAt(position), position, position);
		IntentForResult open = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(ScheduleDetailActivity.OPEN_TYPE_SHOWDETAIL, open.intent.getIntExtra("openType", -1));
		// Each opened detail intent is kept in order, so later results are returned against the
		// request that started them.
		started.add(open);
		return Robolectric.buildActivity(ScheduleDetailActivity.class, open.intent).setup().get();
	}

	@Test
	public void openEditAndDeleteScheduleFromDayList() throws Exception {
		// Shared with two people so the edit can take a permission away from one and leave the
		// other unchanged.
		putSchedule("t5", "Supplier visit", at(0, other, 11, 0), at(0, other, 12, 0)).put("location", "Gate 2")
				.put("share", "user@turbo.example|r,w;carol@turbo.example|").put("shareName", "Normal User|r,w;Carol White|");
		ScheduleActivity s = openSchedule();
		tapDay(s, other);
		assertEquals(Arrays.asList("11:00 | Supplier visit"), dayRows(s));
		List<IntentForResult> started = new ArrayList<IntentForResult>();

		// open: read-only, with its edit and delete buttons
		ScheduleDetailActivity d = openRow(s, 0, started);
		assertEquals("Supplier visit", text(d, R.id.schedule_title));
		assertEquals("Gate 2", text(d, R.id.schedule_place));
		assertEquals(at(0, other, 11, 0), text(d, R.id.schedule_starttime));
		// In show-detail mode the fields are disabled until the edit button is pressed.
		assertFalse(d.findViewById(R.id.schedule_title).isEnabled());
		assertEquals(View.VISIBLE, d.findViewById(R.id.schedule_detail_edit_composebar).getVisibility());

		// edit: a new subject, and the write permission taken back from Normal User
		d.findViewById(R.id.schedule_detail_edit_btn).performClick();
		((EditText) d.findViewById(R.id.schedule_title)).setText("Supplier visit (moved)");
		// Row 0 is Normal User, who starts with read and write; unticking write should leave only
		// read.
		View row = shareRow(d, 0);
		CheckBox write = (CheckBox) row.findViewById(R.id.schedule_share_list_item_w_cb);
		assertTrue(write.isChecked());
		write.performClick();
		confirm(d, R.id.schedule_detail_submit_btn);
		JSONObject saved = serverSchedule("t5");
		assertEquals("Supplier visit (moved)", saved.getString("subject"));
		assertEquals("user@turbo.example|r;carol@turbo.example|", saved.getString("share"));
		assertEquals("Normal User|r;Carol White|", saved.getString("shareName"));
		// Returned against the first opened detail's intent so the day list reloads with the new
		// subject.
		shadowOf(s).receiveResult(started.get(0).intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		waitFor(() -> dayRows(s).equals(Arrays.asList("11:00 | Supplier visit (moved)")));

		// delete: confirmed, gone from the server and the day, no loading dialog left
		ScheduleDetailActivity del = openRow(s, 0, started);
		confirm(del, R.id.schedule_detail_del_btn);
		assertNull(serverSchedule("t5"));
		// No dialog may still be showing after the delete, including the loading dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		shadowOf(s).receiveResult(started.get(1).intent, shadowOf(del).getResultCode(), shadowOf(del).getResultIntent());
		waitFor(() -> !Utils.customDialog.isShowing() && dayRows(s).isEmpty());
		// Once its only schedule is deleted, the day loses its event mark.
		assertFalse(shows(s, drawCalendar(s), other, R.color.color_green));
	}
}
