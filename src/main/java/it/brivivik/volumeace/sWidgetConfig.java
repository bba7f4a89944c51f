package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Configure activity for sWidget: one button per layout 1..6 of smallWidgets. Layouts 1 and 2 also
 * take the tap action 0..2 of w_vol_only_options.
 */
public class sWidgetConfig extends Activity {
	int widgetId = 0;
	private int selectedAction;
	private int selectedLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Until saveWidget sets RESULT_OK, leaving this screen cancels the new widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.s_widget_config);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}

	/**
	 * The button's tag holds the layout number.
	 */
	public void setLayout(View v) {
		selectedLayout = Integer.parseInt((String) v.getTag());
		// Only the bar layouts (1, 2) use the tap action.
		if (selectedLayout <= 2)
			showDialog(0);
		else
			saveWidget(selectedLayout);
	}

	public void saveWidget(int aLayout) {
		SharedPreferences.Editor p = getSharedPreferences("it.brivivik.volumeace.Widgets", MODE_PRIVATE).edit();
		p.putInt("layout_" + widgetId, aLayout);
		p.putInt("action_" + widgetId, selectedAction);
		p.apply();

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);

		// sWidget redraws all its instances, this new one included.
		Intent intent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
		intent.setClass(sWidgetConfig.this, sWidget.class);
		sendBroadcast(intent);

		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.common_action)
					.setSingleChoiceItems(R.array.w_vol_only_options, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedAction = which;
						}
					})
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveWidget(selectedLayout);
						}
					})
					.setNegativeButton(R.string.common_cancel, null)
					.create();
		}
		return null;
	}
}
