/*
 * Shows one month of schedules from the local tables and refreshes them from the server. year and
 * month choose the month that showMonth draws, with day marks from getMonthEvents. selectedDate
 * chooses the day whose schedules showDaySchedules lists by start time. Calendar taps, the month
 * buttons and detail-screen results change these fields and redraw. loadSchedulesFromServer
 * replaces the month's cached schedules with the server's, adds marks for their days and redraws
 * both views. Schedules open in ScheduleDetailActivity with their fields as extras, and its result
 * decides between a server reload and a local redraw.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Schedule;
import turbo.mail.entity.ScheduleEvent;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.CalendarWidget;
import turbo.mail.ui.OnCalendarSelectedListenter;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Schedule month view: the calendar of one month with marks on days that have schedules, and the
 * list of the tapped day's schedules. Schedules are read from the local schedule tables, which a
 * refresh fills from the server one month at a time.
 */
public class ScheduleActivity extends CommonActivity implements OnCalendarSelectedListenter, OnItemClickListener {

	/**
	 * Used for both the add and the show-detail launch; onActivityResult handles both the same
	 * way.
	 */
	private static final int REQUEST_DETAIL = 1;

	private CalendarWidget calendarWidget = null;
	private TextView tvHeaderTitle = null;
	private ListView lvSchedule = null;
	private DBService dbService = null;
	private ArrayList<Schedule> scheduleList = null; // schedules of the selected day
	private ScheduleListAdapter adapter = null;

	private int year; // month shown
	private int month; // 0-based
	private String selectedDate = null; // yyyy-MM-dd of the selected day, null when none

	/**
	 * dateFormat keys schedules by start day and also forms selectedDate. Its first seven
	 * characters match monthFormat, which keys the day marks by month. hourFormat gives the time
	 * shown in each list row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.schedule);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);

		TextView tvTitle = (TextView) findViewById(R.id.left_text);
		if (tvTitle != null) {
			tvTitle.setText(R.string.schedule);
		}
		TextView tvBack = (TextView) findViewById(R.id.returnback);
		if (tvBack != null) {
			tvBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		dbService = new DBService(this);
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		// Opens on the current month with today selected.
		selectedDate = dateFormat.format(today.getTime());

		tvHeaderTitle = (TextView) findViewById(R.id.headertitle);
		calendarWidget = (CalendarWidget) findViewById(R.id.calendarwidget);
		calendarWidget.setCalendarSelectedListenter(this);

		View btnPrev = findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeMonth(-1);
				}
			});
		}
		View btnNext = findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeMonth(1);
				}
			});
		}
		View btnHome = findViewById(R.id.schedule_button_home);
		if (btnHome != null) {
			btnHome.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		View btnRefresh = findViewById(R.id.schedule_button_refresh);
		if (btnRefresh != null) {
			btnRefresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						loadSchedulesFromServer();
					}
				}
			});
		}
		View btnAdd = findViewById(R.id.schedule_button_addEvt);
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addSchedule();
				}
			});
		}

		scheduleList = new ArrayList<Schedule>();
		adapter = new ScheduleListAdapter(scheduleList, this);
		lvSchedule = (ListView) findViewById(R.id.schedulelist);
		lvSchedule.setAdapter(adapter);
		lvSchedule.setOnItemClickListener(this);

		showMonth();
		showDaySchedules();
		if (checkNetwork()) {
			loadSchedulesFromServer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scheduleList != null) {
			scheduleList.clear();
		}
		dbService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DETAIL) {
			// redraw the marks: the detail screen deletes a schedule locally before the server answers
			showMonth();
			if (resultCode == RESULT_OK && checkNetwork()) {
				// the detail screen writes nothing locally on add or edit
				loadSchedulesFromServer();
			} else {
				showDaySchedules();
			}
		}
	}

	private void changeMonth(int amount) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time fields so only year, month and day 1 are set. add then
		// carries over into the year: month 11 plus 1 gives month 0 of the next year, and month 0
		// minus 1 gives month 11 of the year before.
		c.clear();
		c.set(year, month, 1);
		c.add(Calendar.MONTH, amount);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		// No day is selected in the new month, so the list stays empty until a day is tapped.
		selectedDate = null;
		showMonth();
		showDaySchedules();
		if (checkNetwork()) {
			loadSchedulesFromServer();
		}
	}

	/**
	 * Draws the month held in year/month, with marks from scheduleevent_table.
	 */
	private void showMonth() {
		// CalendarWidget.calendar is static, so the widget draws whichever month was set last.
		CalendarWidget.calendar.set(year, month, 1);
		if (tvHeaderTitle != null) {
			tvHeaderTitle.setText(String.format(getResources().getString(R.string.scheduleHeaderTitleStringFormat),
					String.valueOf(year), String.valueOf(month + 1)));
		}
		int day = 0;
		// Characters 8 to 10 of yyyy-MM-dd are the day of the month, so "07" gives 7. Day 0 tells
		// the widget nothing is selected, which is used when the selection lies in another month.
		if (selectedDate != null && selectedDate.startsWith(getMonthKey())) {
			day = Integer.parseInt(selectedDate.substring(8, 10));
		}
		calendarWidget.setCalendar(day, getMonthEvents());
		calendarWidget.invalidate();
	}

	private String getMonthKey() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return monthFormat.format(c.getTime());
	}

	private ArrayList<ScheduleEvent> getMonthEvents() {
		ArrayList<ScheduleEvent> events = new ArrayList<ScheduleEvent>();
		if (dbService != null) {
			for (ScheduleEvent se : dbService.getScheduleeventListByMonth(getMonthKey())) {
				// a mark stays only while its day still has schedules: the detail screen deletes a
				// schedule but not the mark
				if (se.getDate() != null && dbService.getScheduleListByCreatedate(se.getDate()).size() > 0) {
					events.add(se);
				}
			}
		}
		return events;
	}

	/**
	 * Lists the cached schedules of the selected day by start time.
	 */
	private void showDaySchedules() {
		if (dbService != null && scheduleList != null) {
			scheduleList.clear();
			if (selectedDate != null) {
				scheduleList.addAll(dbService.getScheduleListByCreatedate(selectedDate));
				Collections.sort(scheduleList, new Comparator<Schedule>() {
					@Override
					public int compare(Schedule lhs, Schedule rhs) {
						// Compares the long start times directly rather than subtracting them, so
						// large differences cannot overflow an int result.
						return lhs.getStartTime() < rhs.getStartTime() ? -1 : (lhs.getStartTime() == rhs.getStartTime() ? 0 : 1);
					}
				});
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onSelected(int year, long timeInMillis) {
		selectedDate = dateFormat.format(new Date(timeInMillis));
		showDaySchedules();
	}

	/**
	 * Fetches the shown month's schedules and stores them in schedule_table, with a mark per day in
	 * scheduleevent_table; cached schedules of the month the server no longer has are deleted.
	 * Request: type=getSchedule, startTime / endTime ("yyyy-MM-dd HH:mm:ss", first and last second
	 * of the month), sessionid. Reply: ret_code (0 = ok) and items[] of schedules starting in that
	 * range, one item per schedule, with the fields addSchedule sends: id, subject, startTime,
	 * endTime (required; times as "yyyy-MM-dd HH:mm:ss"), location, content, eventId, notifyType,
	 * remindType, time, repeatType (int), share, shareName, and isCreator, isOwner (booleans),
	 * rightDetail (absent or null = full rights), creator, owner.
	 */
	private void loadSchedulesFromServer() {
		if (!checkNetwork()) {
			if (mtoast != null) {
				mtoast.show();
			}
			return;
		}
		final Calendar first = Calendar.getInstance();
		first.clear();
		// first is midnight on day 1. last is one month later minus one second, the final second
		// of the month, so a schedule that starts at 23:59:59 on the last day still falls inside
		// the range.
		first.set(year, month, 1, 0, 0, 0);
		Calendar last = (Calendar) first.clone();
		last.add(Calendar.MONTH, 1);
		last.add(Calendar.SECOND, -1);

		Utils.init(myApplication, this).showCustomDialog(R.string.loading);
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getSchedule");
		params.put("startTime", Utils.getDateLong(first.getTimeInMillis()));
		params.put("endTime", Utils.getDateLong(last.getTimeInMillis()));
		if (myApplication.SESSIONID != null) {
			params.put("sessionid", myApplication.SESSIONID);
		}
		new RequestTask(myApplication, url, null, params, new UIcallback() {
			@Override
			public void callback(String result) {
				// The loading dialog is hidden first, on every outcome, including a null result.
				Utils.init(myApplication, ScheduleActivity.this).hideCustomDialog();
				if (dbService == null || result == null) {
					return;
				}
				if (result.startsWith("Error")) {
					if (mtoast != null) {
						mtoast.setText(R.string.connect_error);
						mtoast.show();
					}
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					Log.v("schedulelist jsonObject", jsonObject.toString());
					if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("items");
						// ids collects every id in the reply for the deletion pass below. dates is
						// a set, so a day with several schedules gets one mark, in reply order.
						HashSet<String> ids = new HashSet<String>();
						LinkedHashSet<String> dates = new LinkedHashSet<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							// parseSchedule throws on a missing required field, which ends the
							// whole pass in the catch below. Items stored before that one stay
							// stored, and nothing is redrawn.
							Schedule schedule = parseSchedule(jsonArray.getJSONObject(i));
							ids.add(schedule.getId());
							dates.add(schedule.getCreatetime());
							if (dbService.getScheduleById(schedule.getId()) == null) {
								dbService.insertschedule(schedule);
							} else {
								dbService.updateschedule(schedule);
							}
						}
						// drop the month's cached schedules the server no longer has
						Calendar day = (Calendar) first.clone();
						int shownMonth = day.get(Calendar.MONTH);
						while (day.get(Calendar.MONTH) == shownMonth) {
							for (Schedule old : dbService.getScheduleListByCreatedate(dateFormat.format(day.getTime()))) {
								if (!ids.contains(old.getId())) {
									dbService.deleteScheduleById(old.getId());
								}
							}
							day.add(Calendar.DATE, 1);
						}
						for (String date : dates) {
							// A mark is added only for a day that has none. Marks for days that
							// lost all their schedules stay in the table, and getMonthEvents hides
							// them.
							if (dbService.getScheduleEventByDate(date) == null) {
								ScheduleEvent se = new ScheduleEvent();
								se.setMonth(date.substring(0, 7));
								se.setDate(date);
								dbService.insertscheduleEvent(se);
							}
						}
						showMonth();
						showDaySchedules();
					}
				} catch (JSONException e) {
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 58510, e.getMessage());
					e.printStackTrace();
				}
			}
		}).execute();
	}

	/**
	 * Builds a Schedule from one reply item; it is filed under its start day (createdate) and shown
	 * with its start time (starthour).
	 */
	private Schedule parseSchedule(JSONObject jso) throws JSONException {
		Schedule schedule = new Schedule();
		schedule.setId(jso.getString("id"));
		schedule.setSubject(jso.getString("subject"));
		long startTime = Utils.getDateTimeMillis(jso.getString("startTime"));
		schedule.setStartTime(startTime);
		schedule.setEndTime(Utils.getDateTimeMillis(jso.getString("endTime")));
		// createdate and starthour both come from the start time in the device's time zone, so a
		// schedule that runs past midnight is filed only under its start day.
		schedule.setCreatetime(dateFormat.format(new Date(startTime)));
		schedule.setStartHour(hourFormat.format(new Date(startTime)));
		schedule.setPlace(jso.has("location") ? jso.getString("location") : "");
		schedule.setContent(jso.has("content") ? jso.getString("content") : "");
		schedule.setEventId(jso.has("eventId") ? jso.getString("eventId") : "");
		schedule.setNotifyType(jso.has("notifyType") ? jso.getString("notifyType") : "");
		if (jso.has("repeatType")) {
			schedule.setRepeatType(jso.getInt("repeatType"));
		}
		// notifyTime is signed: below zero reminds before the start, above zero after it
		if (jso.has("time")) {
			// The server's value is made positive and then signed by remindType: the after-type
			// turns 15 into +15, and any other type turns it into -15.
			int time = Math.abs(jso.getInt("time"));
			String remindType = jso.has("remindType") ? jso.getString("remindType") : "";
			if (remindType.equals(getResources().getString(R.string.schedule_remind_type_after))) {
				schedule.setNotifyTime(time);
			} else {
				schedule.setNotifyTime(-time);
			}
		}
		schedule.setShare(jso.has("share") ? jso.getString("share") : "");
		schedule.setShareUserName(jso.has("shareName") ? jso.getString("shareName") : "");
		if (jso.has("isCreator")) {
			schedule.setIsCreator(jso.getBoolean("isCreator"));
		}
		if (jso.has("isOwner")) {
			schedule.setIsOwner(jso.getBoolean("isOwner"));
		}
		// isNull is true both for an absent key and for a JSON null, so rightDetail stays unset in
		// both cases.
		if (!jso.isNull("rightDetail")) {
			schedule.setRightDetail(jso.getString("rightDetail"));
		}
		schedule.setCreator(jso.has("creator") ? jso.getString("creator") : "");
		schedule.setOwner(jso.has("owner") ? jso.getString("owner") : "");
		return schedule;
	}

	/**
	 * Opens the detail screen to add a schedule, starting on the selected day when there is one.
	 */
	private void addSchedule() {
		Intent intent = new Intent(ScheduleActivity.this, ScheduleDetailActivity.class);
		intent.putExtra("openType", ScheduleDetailActivity.OPEN_TYPE_ADD);
		if (selectedDate != null) {
			try {
				Calendar start = Calendar.getInstance();
				// start keeps the current hour and minute but takes the selected day's date, with
				// seconds and milliseconds zeroed. A selection made at 9:41 therefore proposes
				// 9:41 to 10:41 on that day, since 60*60*1000 ms is one hour.
				Calendar day = Calendar.getInstance();
				day.setTime(dateFormat.parse(selectedDate));
				start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				intent.putExtra("startTime", start.getTimeInMillis());
				intent.putExtra("endTime", start.getTimeInMillis() + 60 * 60 * 1000);
			} catch (ParseException e) {
				// An unparseable selectedDate leaves out both times, and the detail screen opens
				// without them.
				e.printStackTrace();
			}
		}
		startActivityForResult(intent, REQUEST_DETAIL);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header or footer, so position indexes scheduleList directly; fast double
		// taps are dropped.
		if (scheduleList == null || position >= scheduleList.size() || Utils.isFastDoubleClick()) {
			return;
		}
		Schedule schedule = scheduleList.get(position);
		Intent intent = new Intent(ScheduleActivity.this, ScheduleDetailActivity.class);
		intent.putExtra("openType", ScheduleDetailActivity.OPEN_TYPE_SHOWDETAIL);
		intent.putExtra("id", schedule.getId());
		intent.putExtra("subject", schedule.getSubject());
		intent.putExtra("location", schedule.getPlace());
		intent.putExtra("content", schedule.getContent());
		intent.putExtra("startTime", schedule.getStartTime());
		intent.putExtra("endTime", schedule.getEndTime());
		intent.putExtra("share", schedule.getShare());
		intent.putExtra("shareName", schedule.getShareUserName());
		intent.putExtra("eventId", schedule.getEventId());
		intent.putExtra("repeatType", schedule.getRepeatType());
		intent.putExtra("notifyTime", schedule.getNotifyTime());
		intent.putExtra("notifyType", schedule.getNotifyType());
		intent.putExtra("isCreator", schedule.isCreator());
		intent.putExtra("isOwner", schedule.isOwner());
		intent.putExtra("rightDetail", schedule.getRightDetail());
		startActivityForResult(intent, REQUEST_DETAIL);
	}

	class ScheduleListAdapter extends ArrayAdapter<Schedule> {

		private LayoutInflater mInflater = null;

		public ScheduleListAdapter(List<Schedule> list, Context context) {
			super(context, R.layout.schedule_item, R.id.schedule_subject, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.schedule_item, null);
				holder = new ViewHolder();
				holder.starthour = (TextView) convertView.findViewById(R.id.starthour);
				holder.subject = (TextView) convertView.findViewById(R.id.schedule_subject);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Schedule schedule = getItem(position);
			if (schedule != null) {
				convertView.setBackgroundResource(R.drawable.item_selector);
				holder.starthour.setText(schedule.getStartHour());
				holder.subject.setText(schedule.getSubject());
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView starthour = null;
		TextView subject = null;
	}
}
