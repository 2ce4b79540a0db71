/*
 * Runs a dialog-style activity where the user picks notification channels with four checkboxes, a
 * before/after remind type, a repeat type and a time offset, and returns them to the caller.
 * onCreate first copies the incoming intent extras into the current-value fields, then builds the
 * widgets from those fields, so that order must hold. The checkbox, spinner and text listeners all
 * write back into the same fields. The submit button packs the fields into the result intent;
 * cancel returns nothing.
 */
package turbo.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import turbo.mail.util.Utils;

/**
 * The activity is itself the checked-change listener for all four channel checkboxes, and
 * onCheckedChanged tells them apart by view id.
 */
public class ScheduleNotifySelectorDialog extends Activity implements CompoundButton.OnCheckedChangeListener {
	private CheckBox smsCb;
	private CheckBox emailCb;
	private CheckBox imCb;
	private CheckBox fyCb;	
	private Spinner remindTypeSpinner;
	private ArrayAdapter<String> remindTypeAdapter;
	private List<String> remindTypeItems;
	private List<String> remindTypeValues;		
	private Spinner repeatTypeSpinner;
	private ArrayAdapter<String> repeatTypeAdapter;
	private List<String> repeatTypeItems;	
	private List<String> repeatTypeValues;	
	private EditText notifyTimeEt;
	/**
	 * Concatenation of the resource strings of the checked channels, appended in the order they
	 * were checked; never null after initValueForIntent.
	 */
	private String notifyTypeCurrentChecked = "";
	/**
	 * Left at this default when the incoming time is zero, because initValueForIntent only
	 * overrides it for a non-zero time.
	 */
	private int remindTypeCurrentSelected = 1; 
	private int repeatTypeCurrentSelected = 0;
	/**
	 * Signed offset: negative for the before remind type and positive for after; the text field
	 * shows only its magnitude.
	 */
	private int notifyTimeCurrentSet = 0;
	
	private void initWidget() {
		smsCb = (CheckBox) findViewById(R.id.schedule_notify_type_sms_cb);
		emailCb = (CheckBox) findViewById(R.id.schedule_notify_type_email_cb);
		imCb = (CheckBox) findViewById(R.id.schedule_notify_type_im_cb);
		fyCb = (CheckBox) findViewById(R.id.schedule_notify_type_fy_cb);
		
		// Each box is reset before its listener is attached, so the reset fires no callback and
		// cannot strip notifyTypeCurrentChecked.
		if (smsCb != null) {
			smsCb.setChecked(false);
			smsCb.setOnCheckedChangeListener(this);
		}
		if (emailCb != null) {
			emailCb.setChecked(false);
			emailCb.setOnCheckedChangeListener(this);
		}
		if (imCb != null) {
			imCb.setChecked(false);
			imCb.setOnCheckedChangeListener(this);
		}
		if (fyCb != null) {
			fyCb.setChecked(false);
			fyCb.setOnCheckedChangeListener(this);
		}
		// Re-checking boxes now fires onCheckedChanged, but the type is already in the string, so
		// its contains check prevents a duplicate append.
		if (!"".equals(notifyTypeCurrentChecked)) {			
			if (notifyTypeCurrentChecked.indexOf(getResources().getString(R.string.schedule_notify_type_sms)) >= 0 && smsCb != null) {
				smsCb.setChecked(true);
			}
			if (notifyTypeCurrentChecked.indexOf(getResources().getString(R.string.schedule_notify_type_email)) >= 0 && emailCb != null) {
				emailCb.setChecked(true);
			}
			if (notifyTypeCurrentChecked.indexOf(getResources().getString(R.string.schedule_notify_type_im)) >= 0 && imCb != null) {
				imCb.setChecked(true);
			}
			if (notifyTypeCurrentChecked.indexOf(getResources().getString(R.string.schedule_notify_type_fy)) >= 0 && fyCb != null) {
				fyCb.setChecked(true);
			}
		}
		
		remindTypeSpinner = (Spinner) findViewById(R.id.schedule_notify_remind_type_spinner);
		if (remindTypeSpinner != null) {
			// Display labels; remindTypeValues below is the parallel list of stored values, so
			// both lists must keep the same order.
			remindTypeItems = new ArrayList<String>();
			remindTypeItems.add(getResources().getString(R.string.schedule_remind_type_before_hint));
			remindTypeItems.add(getResources().getString(R.string.schedule_remind_type_after_hint));
			
			remindTypeValues = new ArrayList<String>();
			remindTypeValues.add(getResources().getString(R.string.schedule_remind_type_before));
			remindTypeValues.add(getResources().getString(R.string.schedule_remind_type_after));
			
		    remindTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, remindTypeItems);
		    remindTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    remindTypeSpinner.setAdapter(remindTypeAdapter);
		    // the values are kept as strings, so look up the string form of the selection
		    int positionCurr = remindTypeValues.indexOf(String.valueOf(remindTypeCurrentSelected));
		    remindTypeSpinner.setSelection(positionCurr, true);
		    remindTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					remindTypeCurrentSelected = Integer.parseInt(remindTypeValues.get(position));
					// Re-signs the stored offset to match the new remind type, e.g. -15 becomes 15
					// when after is picked, and 15 becomes -15 for any other choice.
					notifyTimeCurrentSet = remindTypeCurrentSelected == Integer.parseInt(getResources().getString(R.string.schedule_remind_type_after)) ? Math.abs(notifyTimeCurrentSet) : Math.abs(notifyTimeCurrentSet) * -1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}    	
		    });
		}
		
		repeatTypeSpinner = (Spinner) findViewById(R.id.schedule_notify_repeat_type_spinner);
		if (repeatTypeSpinner != null) {
			repeatTypeItems = new ArrayList<String>();
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_norepeat_hint));
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_everyday_hint));
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_everyWorkingDay_hint));
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_everyWeek_hint));
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_everyMonth_hint));
			repeatTypeItems.add(getResources().getString(R.string.schedule_repeat_type_everyYear_hint));
			
			// Parallel to repeatTypeItems by index; the spinner position maps to the value that is
			// parsed as an int and returned.
			repeatTypeValues = new ArrayList<String>();
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_norepeat));
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_everyday));
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_everyWorkingDay));
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_everyWeek));
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_everyMonth));
			repeatTypeValues.add(getResources().getString(R.string.schedule_repeat_type_everyYear));
			
		    repeatTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, repeatTypeItems);
		    repeatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    repeatTypeSpinner.setAdapter(repeatTypeAdapter);
		    // The preselection comes from the repeatType extra, which defaults to 0.
		    int positionCurr = repeatTypeValues.indexOf(String.valueOf(repeatTypeCurrentSelected));
		    repeatTypeSpinner.setSelection(positionCurr, true);
		    repeatTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					repeatTypeCurrentSelected = Integer.parseInt(repeatTypeValues.get(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}    	
		    });
		}
		
		notifyTimeEt = (EditText) findViewById(R.id.schedule_notify_time_et);
		if (notifyTimeEt != null) {
			// Only the magnitude is shown, since the sign is carried by the remind type spinner.
			notifyTimeEt.setText("" + Math.abs(notifyTimeCurrentSet));
			Utils.setCursorToLast(notifyTimeEt);
			notifyTimeEt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					int notifyTimeFromText = 0;
					// Empty text counts as 0, so clearing the field stores a zero offset.
					if (s != null && !"".equals(s.toString())) {
						notifyTimeFromText = Integer.parseInt(s.toString());
					} 
					// The stored time is signed by the remind type. For example, typing 15 with
					// before selected stores -15, and with after selected stores 15; changing the
					// spinner re-signs it.
					if (remindTypeCurrentSelected == Integer.parseInt(getResources().getString(R.string.schedule_remind_type_after))) {
						notifyTimeCurrentSet = Math.abs(notifyTimeFromText);
					} else if (remindTypeCurrentSelected == Integer.parseInt(getResources().getString(R.string.schedule_remind_type_before))) {
						notifyTimeCurrentSet = Math.abs(notifyTimeFromText) * -1;
					}
				}	
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_notify_selector);
		setTitle(R.string.schedule_notify_type_prompt);
		
		// Must run before initWidget, which seeds the checkboxes, spinners and text field from the
		// fields this sets.
		initValueForIntent();
		initWidget();
		
		Button submitBtn = (Button) findViewById(R.id.scheule_notify_selector_submit);
		if (submitBtn != null) {	
			submitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// The result uses the same extra keys that initValueForIntent reads, so a
					// caller can pass the result straight back in to reopen the dialog with the
					// same choices.
					Intent data = new Intent();
					data.putExtra("repeatType", repeatTypeCurrentSelected);
					data.putExtra("notifyTime", notifyTimeCurrentSet);
					data.putExtra("notifyType", notifyTypeCurrentChecked);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
		
		// Cancel finishes without setResult, so the caller receives RESULT_CANCELED and no data.
		Button cancleBtn = (Button) findViewById(R.id.scheule_notify_selector_cancle);
		if (cancleBtn != null) {	
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	private void initValueForIntent() {
		Intent intent = getIntent();
		repeatTypeCurrentSelected = intent.getIntExtra("repeatType", 0);
		notifyTimeCurrentSet = intent.getIntExtra("notifyTime", 0);
		// The sign of the incoming time picks the remind type, e.g. -30 selects before and 30
		// selects after.
		if (notifyTimeCurrentSet > 0) {
			remindTypeCurrentSelected = Integer.parseInt(getResources().getString(R.string.schedule_remind_type_after));
		} else if (notifyTimeCurrentSet < 0) {
			remindTypeCurrentSelected = Integer.parseInt(getResources().getString(R.string.schedule_remind_type_before));
		}
		notifyTypeCurrentChecked = intent.getStringExtra("notifyType");
		// Normalising null to an empty string lets later contains, indexOf and replace calls run
		// without a null check.
		notifyTypeCurrentChecked = (notifyTypeCurrentChecked == null ? "" : notifyTypeCurrentChecked);
	}

	@Override
	protected void onDestroy() {
		// Only delegates to the superclass; the activity holds no extra resources to release.
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// An unrecognised id leaves type empty. contains("") is true, so checking appends nothing
		// and unchecking replaces "" with "", which leaves the string unchanged.
		String type = "";
		switch (buttonView.getId()) {
			case R.id.schedule_notify_type_sms_cb:
				type = getResources().getString(R.string.schedule_notify_type_sms);
				break;
			case R.id.schedule_notify_type_email_cb:					
				type = getResources().getString(R.string.schedule_notify_type_email);
				break;
			case R.id.schedule_notify_type_im_cb:
				type = getResources().getString(R.string.schedule_notify_type_im);
				break;
			case R.id.schedule_notify_type_fy_cb:
				type = getResources().getString(R.string.schedule_notify_type_fy);
				break;
		}
		// Appends only when the type is absent and removes every occurrence when it is unchecked.
		// Trace: "" plus sms checked gives sms, then email checked gives sms+email, then sms
		// unchecked gives email.
		if (!notifyTypeCurrentChecked.contains(type) && isChecked) {
			notifyTypeCurrentChecked = notifyTypeCurrentChecked + type;
		} else if (notifyTypeCurrentChecked.contains(type) && !isChecked) {
			notifyTypeCurrentChecked = notifyTypeCurrentChecked.replace(type, "");
		}
	}
}
