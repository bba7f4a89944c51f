/*
 * Redraws the medium home-screen widgets when a broadcast reaches this provider, and clears a
 * widget's saved keys when it is deleted. Each widget's layout and tap action come from the
 * "it.brivivik.volumeace.Widgets" preferences under "layout_<id>" and "action_<id>", which
 * mWidgetConfig writes. Layout 1 is built by updateBarsWidget and layout 2 by updateModeWidget.
 * Both builders read the theme and transparency settings from default preferences, fill
 * RemoteViews, wire tap targets to activities or MyReceiver broadcasts, and push the result
 * through AppWidgetManager.
 */
package it.brivivik.volumeace;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class mWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras;

		SharedPreferences widgetPrefs = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE);

		String action = intent.getAction();

		/// REMOVING SETTINGS OF THE DELETED WIDGET
		if(action.equals("android.appwidget.action.APPWIDGET_DELETED")) {

			extras = intent.getExtras();

			// Without extras or a widget id the intent is ignored, because getInt would otherwise
			// return 0 and remove the keys of id 0.
			if (extras == null) {
				return;
			}

			if (!extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				return;
			}

			SharedPreferences.Editor p = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE).edit();

			int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

			p.remove("layout_"+mAppWidgetId);
			p.remove("action_"+mAppWidgetId);
			p.apply();
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
				||AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
			// NADA
		} else {

			// Any other action redraws widgets, including custom ones such as the VOLUME_CHANGED
			// broadcast that mWidgetConfig sends after saving.
			AppWidgetManager wm = AppWidgetManager.getInstance(context);

			int[] appWidgetIds = new int[0];

			// A system update lists the ids to refresh in its extras, and a missing array stays
			// null and is skipped below. Every other action refreshes all placed widgets of this
			// provider.
			if(action.equals("android.appwidget.action.APPWIDGET_UPDATE")){
				extras = intent.getExtras();
				if (extras != null) {
					appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				}
			}else{
				// Update all widgets of this provider in one step
				ComponentName thisWidget = new ComponentName(context, mWidget.class);
				appWidgetIds = wm.getAppWidgetIds(thisWidget);
			}
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int appWidgetId : appWidgetIds) {
					// A widget with no saved layout reads 0 and matches neither branch, so nothing
					// is pushed for it.
					int myLayout = widgetPrefs.getInt("layout_" + appWidgetId, 0);
					int myAction = widgetPrefs.getInt("action_" + appWidgetId, 0);

					if(myLayout==1) {
						updateBarsWidget(context, wm, appWidgetId, myLayout, myAction);
					}else if(myLayout==2) {
						updateModeWidget(context, wm, appWidgetId, myLayout);
					}
				}
			}
		}
	}

	/**
	 * myAction 1 opens ProfileActivity, 2 sends NEXT_PROFILE to MyReceiver, and any other value, 0
	 * included, opens VolumeAce. These values are the row positions picked in mWidgetConfig's
	 * action dialog.
	 */
	private void updateBarsWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout, int myAction) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// bars_style is stored as a decimal string, which saveWidget writes with ""+themeIndex. A
		// non-numeric value would make parseInt throw NumberFormatException.
		int themeIndex = Integer.parseInt( settings.getString( "bars_style", "1" ) );
		boolean trans = settings.getBoolean("bg_trans",false);

		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.mediumWidgets_Trans) : context.getResources().obtainTypedArray(R.array.mediumWidgets) );

		// myLayout doubles as the index into the layout array, and w_loading is used if that slot
		// holds no resource. The array can be recycled at once because only the copied id is
		// needed.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.w_loading));
		layouts.recycle();

		Intent startActivity;
		PendingIntent actionIntent;
		if(myAction==1) {
			// PROFILE MANAGER
			startActivity = new Intent(context, ProfileActivity.class);
			startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			actionIntent = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		}else if(myAction==2) {
			// SET NEXT PROFILE
			Intent intent = new Intent();
			intent.setAction("it.brivivik.volumeace.NEXT_PROFILE");
			intent.setClass(context, MyReceiver.class);						
			actionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			// OPEN APP
			startActivity = new Intent(context, VolumeAce.class);
			actionIntent = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		}

		// Sets action
		updateViews.setOnClickPendingIntent(R.id.m_openWidget, actionIntent);
		// Sets Theme
		VolumeBarHelper mHelper = new VolumeBarHelper(context);

		// The theme must be applied before updateAppWidget, which sends the RemoteViews as they
		// stand at that call.
		mHelper.applyVerticalBarTheme(updateViews, themeIndex);

		wm.updateAppWidget(myWidgetId, updateViews);
	}

	/**
	 * Builds the layout-2 widget with three tap targets: the body opens VolumeAce, the ringer
	 * button cycles the mode or opens Preferences, and the profile label opens ProfileActivity.
	 */
	private void updateModeWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean trans = settings.getBoolean("bg_trans",false);

		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.mediumWidgets_Trans) : context.getResources().obtainTypedArray(R.array.mediumWidgets) );

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.ws_loading));
		layouts.recycle();

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// defines intent to open app
		Intent startActivity = new Intent(context, VolumeAce.class);
		PendingIntent piStartActivity = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.m_openWidget, piStartActivity);
		
		// Gets the theme to apply
		int themeIndex = Integer.parseInt( settings.getString( "bars_style", "1" ) );

		VolumeBarHelper vh = new VolumeBarHelper(context);
		vh.applyBarTheme(updateViews,themeIndex);		

		// Silent and vibrate get their own icons, while normal and any other mode value fall to
		// the normal icon.
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			updateViews.setImageViewResource(R.id.m_setMode, R.drawable.silent);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			updateViews.setImageViewResource(R.id.m_setMode, R.drawable.vibration);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
		default:
			updateViews.setImageViewResource(R.id.m_setMode, R.drawable.normal);
			break;

		}
		ProfileManager pm = new ProfileManager(context);
		String currentProfile = pm.getCurrentProfile();

		// A profile whose stored volumes still match the device is shown plainly, otherwise with a
		// leading asterisk. For example, "Home" after a manual volume change shows "*Home". An
		// empty name shows "- - -".
		if(currentProfile.length() > 0){
			if(pm.matchesCurrentVolumes(currentProfile))
				updateViews.setTextViewText(R.id.Profiles, currentProfile);
			else
				updateViews.setTextViewText(R.id.Profiles, "*" + currentProfile);
		}else{
			updateViews.setTextViewText(R.id.Profiles, "- - -");
		}
		// When locked, the lock icon overwrites the mode icon set above. The button then opens
		// Preferences instead of sending CICLE_MODE to MyReceiver.
		if(settings.getBoolean("lock_ring",false)){
			// Ringer mode is locked, opens the preferences
			Intent startPref = new Intent(context, Preferences.class);
			startPref.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent piStartPref = PendingIntent.getActivity(context, 0, startPref,PendingIntent.FLAG_IMMUTABLE);
			updateViews.setOnClickPendingIntent(R.id.m_setMode, piStartPref);
			updateViews.setImageViewResource(R.id.m_setMode, R.drawable.ico_lock);
		}else{
			Intent intent = new Intent();
			intent.setAction("it.brivivik.volumeace.CICLE_MODE");
			intent.setClass(context, MyReceiver.class);
			PendingIntent actionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);		
			updateViews.setOnClickPendingIntent(R.id.m_setMode, actionIntent);
		}

		//OPEN PROFILE MANAGER
		Intent startP = new Intent(context, ProfileActivity.class);
		startP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent piP = PendingIntent.getActivity(context, 0, startP,PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.Profiles, piP);

		wm.updateAppWidget(myWidgetId, updateViews);		

	}
}
