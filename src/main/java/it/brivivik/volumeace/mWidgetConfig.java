/*
 * Configuration screen for a newly placed medium widget: it previews the six stream volumes in the
 * chosen bar theme and lets the user step through themes. It then saves a layout and tap action
 * for the widget id. Layout 1 asks for the action in a single-choice dialog before saving, while
 * layout 2 saves at once. Saving stores the per-widget keys and makes the theme global. It then
 * returns RESULT_OK and broadcasts to mWidget so the widget is drawn.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class mWidgetConfig extends Activity {
	int widgetId = 0;
	private int selectedAction;
	private int selectedLayout;
	private int themeIndex;
	/**
	 * sTypes, viewIds and viewVertIds are parallel: index i pairs one stream with its horizontal
	 * and vertical preview image.
	 */
	private int[] sTypes=new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM};
	private int[] viewIds = new int[]{	R.id.bar00, R.id.bar01, R.id.bar02, R.id.bar03, R.id.bar04, R.id.bar05	};
	private int[] viewVertIds = new int[]{	R.id.barv0, R.id.barv1, R.id.barv2, R.id.barv3, R.id.barv4, R.id.barv5	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set first so that leaving without saving reports cancellation, and the host then
		// drops the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.m_widget_config);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without extras widgetId keeps its initial 0, which is the value of INVALID_APPWIDGET_ID.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		themeIndex = Integer.parseInt( settings.getString( "bars_style", "1" ) );
		refreshPreview();
	}

	public void saveWidget(int aLayout) {
		Context context = mWidgetConfig.this;

		SharedPreferences.Editor p = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE).edit();

		p.putInt("layout_" + widgetId, aLayout);
		p.putInt("action_" + widgetId, selectedAction);
		// The providers read the theme from bars_style in default preferences, so writing it there
		// applies the choice to every widget they draw.
		p.putInt("style_" + widgetId, themeIndex);
		p.apply();

		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
		settings.putString("bars_style", ""+themeIndex);
		settings.commit();

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);

		// mWidget treats this custom action as a redraw of all its widgets, so the new widget is
		// drawn at once.
		Intent intent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
		intent.setClass(mWidgetConfig.this, mWidget.class);
		sendBroadcast(intent);

		finish();		
	}

	private void refreshPreview(){

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		TypedArray themes = getResources().obtainTypedArray(R.array.arrOThemes);
		// The index wraps at both ends. With 5 themes, setNext from 4 gives 5, which becomes 0,
		// and setPrev from 0 gives -1, which becomes 4. arrVThemes and ThemeStylesName are indexed
		// the same way, so they need at least as many entries.
		if(themeIndex>=themes.length()){
			themeIndex = 0;
		}
		if(themeIndex<0){
			themeIndex = themes.length()-1;
		}
		int barsArrayId = themes.getResourceId(themeIndex, 0);
		TypedArray drawables = getResources().obtainTypedArray(barsArrayId);

		TypedArray themesV = getResources().obtainTypedArray(R.array.arrVThemes);
		int barsArrayIdV = themesV.getResourceId(themeIndex, 0);
		TypedArray drawablesV = getResources().obtainTypedArray(barsArrayIdV);

		for(int i=0;i<viewVertIds.length;i++){

			ImageView v = (ImageView) findViewById(viewIds[i]);
			
			int level = toBarLevel( audio.getStreamVolume(sTypes[i]) , audio.getStreamMaxVolume(sTypes[i]));
			
			v.setImageResource(drawables.getResourceId(level,0));

			v = (ImageView) findViewById(viewVertIds[i]);
			v.setImageResource(drawablesV.getResourceId(level,0));
		}

		drawables.recycle();
		drawablesV.recycle();
		themesV.recycle();
		themes.recycle();

		String [] description = getResources().getStringArray(R.array.ThemeStylesName);

		TextView tv = (TextView) findViewById(R.id.textViewTheme);
		tv.setText(description[themeIndex]);
	}

	public class SaveListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			saveWidget(selectedLayout);			
		}
	}

	public class CancelListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			return;			
		}
	}

	public class ActionChoiceListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The checked row position becomes the action code. The dialog opens with row 0
			// checked, which matches the field's default of 0.
			selectedAction = which;
		}
	}

	public void setLayoutOne(View v){		
		selectedLayout = 1;
		showDialog(0);
	}

	public void setLayoutTwo(View v){
		// This saves with whatever selectedAction holds: 0 unless the action dialog was used
		// earlier.
		saveWidget(2);
	}

	public void setNext(View v){
		themeIndex++;
		refreshPreview();
	}

	public void setPrev(View v){
		themeIndex--;
		refreshPreview();
	}	

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id){
		case 0:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.common_action)
			.setSingleChoiceItems(R.array.w_vol_only_options, 0, new ActionChoiceListener())
			.setPositiveButton(R.string.common_ok,
					new SaveListener())
					.setNegativeButton(R.string.common_cancel,
							new CancelListener())
							.create();
		}
		return null;
	}
	
	// Scales a stream volume to the 0..7 range of the bar drawables
	private int toBarLevel(int vol, int max){
		int n = 0;
		
		// With more than 7 steps, 0.6 is added before truncation: vol 8 of 15 gives 0.6+3.73,
		// which is 4. Otherwise it truncates: 3 of 5 gives 4.2, which is 4. With max 0 the float
		// division gives NaN or Infinity, which the clamps turn into 0 or 7.
		if(max>7){
			n = (int) (0.6f + vol*(7f/max));
		}else{
			n = (int) (vol*(7f/max));
		}
		if(n<0) n = 0;
		if(n>7) n = 7;
		return n;
	}
}
