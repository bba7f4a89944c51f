/*
 * Configuration screen for a newly placed volume widget: it previews the current stream levels in
 * the selected bar theme and stores the layout chosen for the widget id. The result stays canceled
 * until saveLayout runs. saveLayout writes the per-widget keys and the shared bars_style, reports
 * RESULT_OK with the id, makes bWidget redraw and finishes. themeIndex is the state shared by
 * preview and save; setNext and setPrev only move it, and refreshPreview wraps it into range.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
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

import display.BarBitmapFactory;

public class bWidgetConfig extends Activity{
	/**
	 * Keys the saved preferences and is returned in the result; it becomes INVALID_APPWIDGET_ID
	 * when the launch extra lacks an id.
	 */
	int widgetId = 0;
	private int pendingLayout;
	/**
	 * Item chosen in the action dialog, saved as action_<id>; it stays 0 unless the dialog changes
	 * it.
	 */
	private int selectedAction;
	/**
	 * Index into widget_colors_theme, arrVThemes and ThemeStylesName; only refreshPreview keeps it
	 * in range.
	 */
	private int themeIndex;


	/**
	 * Redraws every preview. For each stream it draws one color bar for layout two (bar1x) and one
	 * for layout three (bar2x), plus a level image from the theme (barv0–barv5, the last for the
	 * system stream). It then shows the theme's name.
	 */
	private void refreshPreview() {
		//dimensione
    	int imgSize = (int)((float)getResources().getDisplayMetrics().widthPixels / 480.0F * 60.0F);
    	int bColor;
    	
    	//colori
		TypedArray arrWC = this.getResources().obtainTypedArray(R.array.widget_colors_theme);
		// Wraparound runs before any array is read at themeIndex, e.g. with 4 themes index 4
		// becomes 0 and −1 becomes 3.
		if(themeIndex>=arrWC.length()){themeIndex=0;}
		if(themeIndex<0) {themeIndex=arrWC.length()-1;}
	    bColor = arrWC.getColor(themeIndex, 0);
	    arrWC.recycle();
		BarBitmapFactory mBBF = new BarBitmapFactory(bColor,themeIndex);

		VolumeBarHelper volumeHelper = new VolumeBarHelper(this);
		TypedArray arrVThemes = this.getResources().obtainTypedArray(R.array.arrVThemes);
		// Each theme entry points to its own array of images, which is indexed by the stream's
		// current level from VolumeBarHelper.getLevel.
		TypedArray arrVolumes = this.getResources().obtainTypedArray(arrVThemes.getResourceId(themeIndex, 0));

		float ringRatio = volumeHelper.getFraction(AudioManager.STREAM_RING);
		((ImageView)findViewById(R.id.bar10)).setImageBitmap(mBBF.createBarBitmap(imgSize, ringRatio));
		((ImageView)findViewById(R.id.bar20)).setImageBitmap(mBBF.createBarBitmap(imgSize, ringRatio));
		((ImageView)findViewById(R.id.barv0)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_RING), 0));

		float notificationRatio = volumeHelper.getFraction(AudioManager.STREAM_NOTIFICATION);
		((ImageView)findViewById(R.id.bar11)).setImageBitmap(mBBF.createBarBitmap(imgSize, notificationRatio));
		((ImageView)findViewById(R.id.bar21)).setImageBitmap(mBBF.createBarBitmap(imgSize, notificationRatio));
		((ImageView)findViewById(R.id.barv1)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_NOTIFICATION), 0));

		float musicRatio = volumeHelper.getFraction(AudioManager.STREAM_MUSIC);
		((ImageView)findViewById(R.id.bar12)).setImageBitmap(mBBF.createBarBitmap(imgSize, musicRatio));
		((ImageView)findViewById(R.id.bar22)).setImageBitmap(mBBF.createBarBitmap(imgSize, musicRatio));
		((ImageView)findViewById(R.id.barv2)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_MUSIC), 0));

		float alarmRatio = volumeHelper.getFraction(AudioManager.STREAM_ALARM);
		((ImageView)findViewById(R.id.bar13)).setImageBitmap(mBBF.createBarBitmap(imgSize, alarmRatio));
		((ImageView)findViewById(R.id.bar23)).setImageBitmap(mBBF.createBarBitmap(imgSize, alarmRatio));
		((ImageView)findViewById(R.id.barv3)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_ALARM), 0));

		float voiceRatio = volumeHelper.getFraction(AudioManager.STREAM_VOICE_CALL);
		((ImageView)findViewById(R.id.bar14)).setImageBitmap(mBBF.createBarBitmap(imgSize, voiceRatio));
		((ImageView)findViewById(R.id.bar24)).setImageBitmap(mBBF.createBarBitmap(imgSize, voiceRatio));
		((ImageView)findViewById(R.id.barv4)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_VOICE_CALL), 0));


		((ImageView)findViewById(R.id.barv5)).setImageResource(arrVolumes.getResourceId(volumeHelper.getLevel(AudioManager.STREAM_SYSTEM), 0));

		String myThemes[] = this.getResources().getStringArray(R.array.ThemeStylesName);
		((TextView)findViewById(R.id.textViewTheme)).setText(myThemes[themeIndex]);
		// Both arrays are recycled only after all level lookups above are done.
		arrVThemes.recycle();
		arrVolumes.recycle();
	}
	
	public void saveLayout(int whichLayout){
		//salva layout e azione associate a questo widget 
		final SharedPreferences.Editor editor =
		        getSharedPreferences("it.brivivik.volumeace.Widgets", MODE_PRIVATE).edit();
		// layout_ is the key bWidget reads to pick a layout; onDeleted removes all three keys.
		editor.putInt("layout_" + widgetId, whichLayout);
		editor.putInt("action_" + widgetId, selectedAction);
		editor.putInt("style_" + widgetId, themeIndex);
		editor.apply();

		android.content.SharedPreferences.Editor mVolumeAceCustomPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        //salva la scelta nelle preferenze
		mVolumeAceCustomPreferencesEditor.putString("bars_style", themeIndex+"");
		mVolumeAceCustomPreferencesEditor.apply();
		
		
		// Push widget update to surface
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// RESULT_OK together with EXTRA_APPWIDGET_ID confirms the placement to the widget host.
		setResult(RESULT_OK, resultValue);

		// ask the widgets to redraw
		Intent updIntent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
		updIntent.setClass(this, bWidget.class);
		// The broadcast reaches bWidget.onReceive, which redraws all widgets, and the direct call
		// below redraws them immediately as well.
		this.sendBroadcast(updIntent);
		bWidget.updateAllWidgets(this);

		finish();
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting RESULT_CANCELED first means that leaving without saving cancels the widget
        // placement.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.b_widget_config);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

		// start from the saved bars style
		SharedPreferences mSharedCustomPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Starts from the global bars_style with default 1, the same default that layout one uses.
		themeIndex=Integer.parseInt(mSharedCustomPreferences.getString("bars_style", "1"));
		refreshPreview();
	}


	// definisco le azioni
    @Override
    protected Dialog onCreateDialog(int id) {
            // Dialog 0 lists the actions with item 0 checked first, matching selectedAction's
            // initial value.
            switch (id) {
                case 0:
                    return new AlertDialog.Builder(bWidgetConfig.this)
                            .setTitle(R.string.common_action)
                            .setSingleChoiceItems(R.array.w_vol_only_options, 0, new VolumeChoiceListener())
                    		.setPositiveButton(R.string.common_ok, new ConfirmClickListener())
                    		.setNegativeButton(R.string.common_cancel, new CancelClickListener())
                            .create();
                    
            }
            return null;
    }
    public class CancelClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which)
        {
        	
        }
    }
    public class VolumeChoiceListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which)
        {
        	// which is the tapped item's position in w_vol_only_options.
        	selectedAction = which;
        }
    }

    public class ConfirmClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which)
        {
        	saveLayout(pendingLayout);
        }
    }
    /**
     * The numbers 1 to 3 are both bWidget's switch cases and the indexes into the bigWidgets
     * arrays.
     */
    public void setLayoutOne(View v){
        saveLayout(1);
    }
    public void setLayoutTwo(View v){
        saveLayout(2);
    }
    public void setLayoutThree(View v){
        saveLayout(3);
    }
    public void setNext(View v){
    	// No bounds check here; refreshPreview wraps the index.
    	themeIndex++;
    	refreshPreview();
    }
    public void setPrev(View v){
    	themeIndex--;
    	refreshPreview();
    }

}
