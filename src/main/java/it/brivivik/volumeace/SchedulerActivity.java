package it.brivivik.volumeace;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Lists the schedule entries. A tap enables or disables an entry, a long press edits or deletes
 * it, and "add" creates one through RepeatActivity. After each change the next alarm is armed.
 */
public class SchedulerActivity extends ListActivity {

	/**
	 * Told by Scheduler how many entries there are after each save.
	 */
	public interface SchedulerListener {
		void onEntriesChanged(int count);
	}

	private Scheduler schedules;
	/**
	 * Position of the entry being edited (request 2).
	 */
	private int editIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler);
		schedules = new Scheduler(this);
		schedules.setListener(new SchedulerListener() {
			@Override
			public void onEntriesChanged(int count) {
				showCount(count);
			}
		});
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());
		showCount(schedules.size());
		refreshList();
	}

	private void showCount(int count) {
		((TextView) findViewById(R.id.schedulerTitle)).setText(getString(R.string.Scheduler) + " (" + count + ")");
	}

	/**
	 * Rows show "start - end profile" and the days; the check mark is the enabled flag.
	 */
	private void refreshList() {
		schedules.parseEntries();
		int n = schedules.size();
		String[] rows = new String[n];
		for (int i = 0; i < n; i++) {
			String end = (schedules.noEnd[i] != 0) ? getString(R.string.sched_noend)
					: String.format("%02d:%02d", schedules.endHours[i], schedules.endMinutes[i]);
			rows[i] = String.format("%02d:%02d", schedules.startHours[i], schedules.startMinutes[i]) + " - " + end
					+ "  " + schedules.names[i] + "\n" + new DaysOfWeek(schedules.days[i]).describe(this, true);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		for (int i = 0; i < n; i++) {
			getListView().setItemChecked(i, schedules.enabled[i] == 1);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int active = l.isItemChecked(position) ? 1 : 0;
		if (active == 1)
			warnOverlap(position, schedules.startHours[position], schedules.startMinutes[position], schedules.endHours[position],
					schedules.endMinutes[position], schedules.days[position], schedules.noEnd[position]);
		schedules.updateEntry(position, active, schedules.noEnd[position], schedules.startHours[position], schedules.startMinutes[position],
				schedules.endHours[position], schedules.endMinutes[position], schedules.days[position], schedules.names[position]);
		schedules.reschedule(true);
		refreshList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.common_action);
		menu.add(0, 0, 0, R.string.sched_edit);
		menu.add(0, 1, 0, R.string.common_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
			case 0:
				editIndex = position;
				openEditor(2, R.string.sched_edit, schedules.enabled[position], schedules.noEnd[position],
						schedules.startHours[position], schedules.startMinutes[position], schedules.endHours[position],
						schedules.endMinutes[position], schedules.days[position], schedules.names[position]);
				return true;
			case 1:
				schedules.removeAt(position);
				schedules.reschedule(true);
				refreshList();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	public void addEntry(View v) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
		openEditor(1, R.string.Scheduler_Add, 1, 1, hour, minute, hour, minute, 127, new ProfileManager(this).getCurrentProfile());
	}

	/**
	 * Opens RepeatActivity on one entry's values; request 1 adds the result, request 2 replaces
	 * the entry at editIndex.
	 */
	private void openEditor(int request, int title, int active, int noEnd, int hour, int minute, int endHour,
			int endMinute, int days, String profile) {
		Intent editor = new Intent(this, RepeatActivity.class);
		editor.putExtra("Title", getString(title));
		editor.putExtra("Active", active);
		editor.putExtra("UseEnd", noEnd);
		editor.putExtra("Hour", hour);
		editor.putExtra("Minute", minute);
		editor.putExtra("endHour", endHour);
		editor.putExtra("endMinute", endMinute);
		editor.putExtra("Repeat", days);
		editor.putExtra("Profile", profile);
		startActivityForResult(editor, request);
	}

	public void closeActivity(View v) {
		finish();
	}

	/**
	 * Request 1 adds an entry, request 2 replaces the one at editIndex; the list is then sorted by
	 * time and the next alarm armed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;
		int active = data.getIntExtra("Active", 1);
		int noEnd = data.getIntExtra("UseEnd", 1);
		int hour = data.getIntExtra("Hour", 0);
		int minute = data.getIntExtra("Minute", 0);
		int endHour = data.getIntExtra("endHour", 0);
		int endMinute = data.getIntExtra("endMinute", 0);
		int repeat = data.getIntExtra("Repeat", 0);
		String profile = data.getStringExtra("Profile");
		int skip = (requestCode == 2) ? editIndex : -1;

		if (active == 1)
			warnOverlap(skip, hour, minute, endHour, endMinute, repeat, noEnd);
		if (requestCode == 2 && editIndex >= 0)
			schedules.updateEntry(editIndex, active, noEnd, hour, minute, endHour, endMinute, repeat, profile);
		else if (requestCode == 1)
			schedules.addEntry(active, noEnd, hour, minute, endHour, endMinute, repeat, profile);
		schedules.sortEntries();
		schedules.reschedule(true);
		refreshList();
	}

	/**
	 * Warns when the entry (skip = its own index, -1 for a new one) comes within ten minutes of, or
	 * runs into, another enabled entry. An entry with no days has no times to compare.
	 */
	private void warnOverlap(int skip, int hour, int minute, int endHour, int endMinute, int days, int noEnd) {
		if (days == 0) return;
		if (!schedules.overlaps(skip, hour, minute, endHour, endMinute, days, noEnd)) return;
		String other = schedules.describeNext(skip, hour * 60 + minute, endHour * 60 + endMinute, days, noEnd);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Scheduler);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(getString(R.string.sched_overlap) + "\n" + other);
		builder.setPositiveButton(R.string.common_ok, null);
		builder.show();
	}
}
