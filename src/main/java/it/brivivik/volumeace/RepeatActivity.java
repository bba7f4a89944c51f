package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;

/**
 * Edits one schedule entry. Takes and returns the extras "Active", "UseEnd" (1 = no end time),
 * "Hour", "Minute", "endHour", "endMinute", "Repeat" (DaysOfWeek mask) and "Profile"; "Title" is
 * only shown.
 */
public class RepeatActivity extends Activity {

	private CheckBox activeBox;
	private CheckBox noEndBox;
	private TimePicker startPicker;
	private TimePicker endPicker;
	private Button daysButton;
	private Spinner profileSpinner;
	private DaysOfWeek daysOfWeek;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeat);
		Intent in = getIntent();

		String title = in.getStringExtra("Title");
		if (title != null)
			((TextView) findViewById(R.id.repeatTitle)).setText(title);

		activeBox = (CheckBox) findViewById(R.id.repeatActive);
		activeBox.setChecked(in.getIntExtra("Active", 1) == 1);

		startPicker = (TimePicker) findViewById(R.id.repeatStart);
		startPicker.setIs24HourView(true);
		startPicker.setCurrentHour(in.getIntExtra("Hour", 0));
		startPicker.setCurrentMinute(in.getIntExtra("Minute", 0));

		endPicker = (TimePicker) findViewById(R.id.repeatEnd);
		endPicker.setIs24HourView(true);
		endPicker.setCurrentHour(in.getIntExtra("endHour", 0));
		endPicker.setCurrentMinute(in.getIntExtra("endMinute", 0));

		noEndBox = (CheckBox) findViewById(R.id.repeatNoEnd);
		noEndBox.setChecked(in.getIntExtra("UseEnd", 1) == 1);
		endPicker.setEnabled(!noEndBox.isChecked());
		noEndBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				endPicker.setEnabled(!isChecked);
			}
		});

		daysOfWeek = new DaysOfWeek(in.getIntExtra("Repeat", 127));
		daysButton = (Button) findViewById(R.id.repeatDays);
		daysButton.setText(daysOfWeek.describe(this, true));

		ProfileManager pm = new ProfileManager(this);
		ArrayAdapter profileAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pm.getProfileNamesArray());
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner = (Spinner) findViewById(R.id.repeatProfile);
		profileSpinner.setAdapter(profileAdapter);
		profileSpinner.setSelection(Math.max(0, profileAdapter.getPosition(in.getStringExtra("Profile"))));
	}

	/**
	 * Weekday picker: row i is bit i of the mask (0 = Monday ... 6 = Sunday).
	 */
	public void chooseDays(View v) {
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		String[] dayNames = new String[7];
		for (int i = 0; i < 7; i++) {
			// Calendar numbers days from SUNDAY = 1, so Monday (bit 0) is 2 and Sunday (bit 6) is 1.
			dayNames[i] = weekdays[(i + 1) % 7 + 1];
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.sched_days)
				.setMultiChoiceItems(dayNames, daysOfWeek.toBooleanArray(), new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						daysOfWeek.setDay(which, isChecked);
					}
				})
				.setPositiveButton(R.string.common_ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						daysButton.setText(daysOfWeek.describe(RepeatActivity.this, true));
					}
				})
				.show();
	}

	public void closeOK(View v) {
		// clearFocus commits a time typed into a picker.
		startPicker.clearFocus();
		endPicker.clearFocus();
		Intent result = new Intent();
		result.putExtra("Active", activeBox.isChecked() ? 1 : 0);
		result.putExtra("UseEnd", noEndBox.isChecked() ? 1 : 0);
		result.putExtra("Hour", startPicker.getCurrentHour().intValue());
		result.putExtra("Minute", startPicker.getCurrentMinute().intValue());
		result.putExtra("endHour", endPicker.getCurrentHour().intValue());
		result.putExtra("endMinute", endPicker.getCurrentMinute().intValue());
		result.putExtra("Repeat", daysOfWeek.getMask());
		result.putExtra("Profile", (String) profileSpinner.getSelectedItem());
		setResult(RESULT_OK, result);
		finish();
	}

	public void closeCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
