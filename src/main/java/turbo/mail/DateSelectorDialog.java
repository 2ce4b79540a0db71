/*
 * Activity shown as a dialog that picks a date, or a date and time, and hands it back to the
 * caller through setResult. The selectType extra chooses the mode. "time" seeds both pickers from
 * a millisecond timestamp and shows the 24-hour time picker. "date" seeds only the date from year,
 * month and day extras and hides the time picker. The set button returns the picked fields; cancel
 * finishes without a result, so the caller receives RESULT_CANCELED.
 */
package turbo.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSelectorDialog extends Activity {
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;

    /**
     * Starting values used when no extras replace them, for instance when selectType is neither
     * "time" nor "date", or when the timestamp is 0 or negative.
     */
    private int year = 1990;
    private int month = 1;
    private int day = 1;
    private int hour = 0;
    private int minute = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dateselector);
        setTitle(R.string.settime);
        datePicker = (DatePicker) findViewById(R.id.datestart);
        timePicker = (TimePicker) findViewById(R.id.timestart);
        Intent intent = getIntent();
        final String type = intent.getStringExtra("selectType");
        if ("time".equals(type)) {
            long time = intent.getLongExtra("time", 0);
            if (time > 0) {
                // A calendar of its own: CalendarWidget.calendar holds the month the calendar shows.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, as DatePicker does, so a timestamp in March gives
                // month 2 and the picker shows March.
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DATE);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            if (timePicker != null) {
                timePicker.setIs24HourView(true);
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                timePicker.setVisibility(View.VISIBLE);
            }
        } else if ("date".equals(type)) {
            year = intent.getIntExtra("year", 1900);
            // The month extra goes to DatePicker.init unchanged, so callers send it zero-based;
            // with the default of 1 the picker opens on February.
            month = intent.getIntExtra("month", 1);
            day = intent.getIntExtra("day", 1);
            if (timePicker != null)
                timePicker.setVisibility(View.GONE);
        }
        datePicker.init(year, // 初始化年
                month,// 初始化月
                day,// 初始化日
                null);
        Button btnSetDate = (Button) findViewById(R.id.setdate);
        if (btnSetDate != null) {
            btnSetDate.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    if (datePicker != null) {
                        // clearFocus commits a value still being typed into the picker's text
                        // field, so the getters below return it.
                        datePicker.clearFocus();
                        data.putExtra("year", datePicker.getYear());
                        data.putExtra("month", datePicker.getMonth());
                        data.putExtra("day", datePicker.getDayOfMonth());
                    }
                    // Hour and minute are added only in time mode, so a date-mode result carries
                    // just year, month and day.
                    if ("time".equals(type)) {
                        if (timePicker != null) {
                            timePicker.clearFocus();
                            data.putExtra("hour", timePicker
                                    .getCurrentHour());
                            data.putExtra("minute", timePicker
                                    .getCurrentMinute());
                        }
                    }
                    DateSelectorDialog.this.setResult(Activity.RESULT_OK, data);
                    DateSelectorDialog.this.finish();
                }
            });
        }
        Button btnCancel = (Button) findViewById(R.id.cancelsetdate);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DateSelectorDialog.this.finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The set-button listener checks datePicker for null before reading it.
        datePicker = null;
    }
}
