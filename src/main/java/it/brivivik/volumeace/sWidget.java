/*
 * Redraws the small home-screen widgets and removes a deleted widget's layout and action keys. For
 * any action other than delete, enabled, disabled or options-changed, it takes the ids from an
 * update broadcast, or otherwise all ids of this provider. It then reads each id's stored layout
 * and action and dispatches to one builder per layout kind. Each builder picks a layout from the
 * normal or transparent small-widget array and fills images, texts and tap targets from audio
 * state, profile and timer settings. It then pushes the RemoteViews through AppWidgetManager.
 * setOpenIntent is shared by the theme and mini builders, which honour the stored action.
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

/**
 * Small-widget provider that shares the "it.brivivik.volumeace.Widgets" preferences and key
 * scheme with mWidget. Each widget stores a layout from 1 to 6.
 */
public class sWidget extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras;
		SharedPreferences sWidgetPrefs = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE);
		String action = intent.getAction();
		/// REMOVING SETTINGS OF THE DELETED WIDGET
		if(action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
			extras = intent.getExtras();
			// Without extras or a widget id the intent is ignored, because getInt would otherwise
			// return 0 and remove the keys of id 0.
			if (extras == null) 
				return;

			if (!extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) 
				return;

			SharedPreferences.Editor p = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE).edit();

			int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

			p.remove("layout_"+mAppWidgetId);
			p.remove("action_"+mAppWidgetId);

			// commit writes synchronously, so the keys are gone from storage before onReceive
			// returns.
			p.commit();
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
				||AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
			// NADA
		} else {
			AppWidgetManager wm = AppWidgetManager.getInstance(context);

			int[] appWidgetIds = new int[0];

			// An update broadcast names its ids in extras, and a missing array stays null and is
			// skipped below. Any other action refreshes every widget of this provider.
			if(action.equals("android.appwidget.action.APPWIDGET_UPDATE")){
				extras = intent.getExtras();
				if (extras != null) {
					appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				}
			}else{
				// Update all widgets of this provider in one step
				ComponentName thisWidget = new ComponentName(context, sWidget.class);
				appWidgetIds = wm.getAppWidgetIds(thisWidget);
			}

			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int i=0;i<appWidgetIds.length;i++) {
					// Coded into preferences
					int myLayout = sWidgetPrefs.getInt("layout_"+appWidgetIds[i], R.layout.ws_loading);
					int myAction = sWidgetPrefs.getInt("action_"+appWidgetIds[i], 0);

					// Layouts 3, 4 and 5 share one builder and differ only in the layout resource
					// picked by that index.
					switch (myLayout) {
					case 1:
						updateThemeWidget(context, wm, appWidgetIds[i], myLayout, myAction);				
						break;
					case 2:
						updateMiniWidget(context, wm, appWidgetIds[i], myLayout, myAction);
						break;
					case 3:
					case 4:
					case 5:
						updateProfileWidget(context, wm, appWidgetIds[i], myLayout, myAction);
						break;
					case 6:
						updateTimerWidget(context, wm, appWidgetIds[i], myLayout, myAction);
						break;

					default:
						break;
					}

				}
			}	
		}
	}


	private void updateProfileWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout, int myAction) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean trans = settings.getBoolean("bg_trans",false);
		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.smallWidgets_Trans) : context.getResources().obtainTypedArray(R.array.smallWidgets) );

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.ws_loading));
		layouts.recycle();

		// Open the main app on click
		Intent startActivity = new Intent(context, VolumeAce.class);
		PendingIntent piStartActivity = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.s_openWidget, piStartActivity);

		// PROFILES
		ProfileManager pm = new ProfileManager(context);
		String currentProfile = pm.getCurrentProfile();

		// A plain name means the profile's volumes still match the device, a leading "*" means
		// they differ, and "- - -" means no profile is current.
		if(currentProfile.length() > 0){
			if(pm.matchesCurrentVolumes(currentProfile))
				updateViews.setTextViewText(R.id.Profiles, currentProfile);
			else
				updateViews.setTextViewText(R.id.Profiles, "*" + currentProfile);
		}else{
			updateViews.setTextViewText(R.id.Profiles, "- - -");
		}

		//OPEN PROFILE MANAGER
		Intent startP = new Intent(context, ProfileActivity.class);
		startP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent piP = PendingIntent.getActivity(context, 0, startP,PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.Profiles, piP);

		// RINGER MODE
		if(settings.getBoolean("lock_ring",false)){
			// Ringer mode is locked, opens the preferences
			Intent startPref = new Intent(context, Preferences.class);
			startPref.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent piStartPref = PendingIntent.getActivity(context, 0, startPref,PendingIntent.FLAG_IMMUTABLE);
			updateViews.setOnClickPendingIntent(R.id.s_setMode, piStartPref);
			updateViews.setImageViewResource(R.id.s_setMode, R.drawable.ico_lock);
		}else{
			switch (audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				updateViews.setImageViewResource(R.id.s_setMode, R.drawable.silent);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				updateViews.setImageViewResource(R.id.s_setMode, R.drawable.vibration);

				break;
			case AudioManager.RINGER_MODE_NORMAL:
			default:
				updateViews.setImageViewResource(R.id.s_setMode, R.drawable.normal);
				break;
			}		
			// When unlocked, tapping the ringer button sends CICLE_MODE to MyReceiver.
			Intent intent = new Intent();
			intent.setAction("it.brivivik.volumeace.CICLE_MODE");
			intent.setClass(context, MyReceiver.class);
			PendingIntent actionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);		
			updateViews.setOnClickPendingIntent(R.id.s_setMode, actionIntent);
		}		

		wm.updateAppWidget(myWidgetId, updateViews);		
	}

	/**
	 * Builds six bar images, one per stream, from the drawable array of the selected theme. A
	 * missing bars_style defaults to theme 0 here, not 1 as in mWidget.
	 */
	private void updateThemeWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout, int myAction) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int themeIndex = Integer.parseInt( settings.getString( "bars_style", "0" ) );

		boolean trans = settings.getBoolean("bg_trans",false);
		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.smallWidgets_Trans) : context.getResources().obtainTypedArray(R.array.smallWidgets) );
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.ws_loading));
		layouts.recycle();
		setOpenIntent(context, updateViews, myAction);

		int id=0;

		// layouts is reused for the theme list, and each arrOThemes entry is itself an array of
		// bar drawables indexed by level.
		layouts = context.getResources().obtainTypedArray(R.array.arrOThemes);
		int barsArrayId = layouts.getResourceId(themeIndex, 0);
		TypedArray drawables = context.getResources().obtainTypedArray(barsArrayId);
		VolumeBarHelper vh = new VolumeBarHelper(context);

		// VolumeBarHelper.getLevel supplies the index into the theme's drawables, and a slot
		// without a resource gives 0. The order bar10 to bar15 follows ring, notification, music,
		// alarm, voice call and system, the same stream order as mWidgetConfig's preview.
		id = drawables.getResourceId(vh.getLevel(AudioManager.STREAM_RING),0);
		updateViews.setImageViewResource(R.id.bar10, id);

		id = drawables.getResourceId(vh.getLevel(AudioManager.STREAM_NOTIFICATION),0);
		updateViews.setImageViewResource(R.id.bar11, id);

		id=drawables.getResourceId(vh.getLevel(AudioManager.STREAM_MUSIC),0);
		updateViews.setImageViewResource(R.id.bar12, id);

		id = drawables.getResourceId(vh.getLevel(AudioManager.STREAM_ALARM),0);
		updateViews.setImageViewResource(R.id.bar13, id);

		id = drawables.getResourceId(vh.getLevel(AudioManager.STREAM_VOICE_CALL),0);
		updateViews.setImageViewResource(R.id.bar14, id);

		id = drawables.getResourceId(vh.getLevel(AudioManager.STREAM_SYSTEM),0);
		updateViews.setImageViewResource(R.id.bar15, id);

		// Both arrays are recycled only after all six ids have been read from drawables.
		layouts.recycle();

		drawables.recycle();

		wm.updateAppWidget(myWidgetId, updateViews);		
	}

	/**
	 * Builds the mini widget from its layout, the stored tap action, a text label and the bar
	 * theme.
	 */
	private void updateMiniWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout, int myAction) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		int themeIndex = Integer.parseInt( settings.getString( "bars_style", "0" ) );

		boolean trans = settings.getBoolean("bg_trans",false);

		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.smallWidgets_Trans) : context.getResources().obtainTypedArray(R.array.smallWidgets) );

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.ws_loading));
		layouts.recycle();

		setOpenIntent(context, updateViews, myAction);

		String currentProfile = new ProfileManager(context).getCurrentProfile();

		// The label is the current profile name, or the literal "Volumes" when none is set.
		updateViews.setTextViewText(R.id.miniWText, (currentProfile.equals("") ? "Volumes" : currentProfile) );

		VolumeBarHelper vh = new VolumeBarHelper(context);
		// The theme is applied before the push, since updateAppWidget sends the views as built at
		// that call.
		vh.applyBarTheme(updateViews,themeIndex);
		wm.updateAppWidget(myWidgetId, updateViews);	
	}

	/**
	 * The timer widget has a single tap target, s_openWidget. With no default profile it opens
	 * TimedActivity, otherwise it sends TIMED_START or TIMED_STOP to TimerReceiver.
	 */
	private void updateTimerWidget(Context context, AppWidgetManager wm, int myWidgetId, int myLayout, int myAction) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		boolean trans = settings.getBoolean("bg_trans",false);

		TypedArray layouts = (trans ? context.getResources().obtainTypedArray(R.array.smallWidgets_Trans) : context.getResources().obtainTypedArray(R.array.smallWidgets) );

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layouts.getResourceId(myLayout, R.layout.ws_loading));
		layouts.recycle();

		Intent ti;
		PendingIntent pi;

		String defProfile = settings.getString("timerDefProfile", "");
		// With no default timer profile, both texts are cleared and a tap opens TimedActivity with
		// action "Timed". The icon still shows stop or start depending on whether timedProfileEnd
		// exceeds 10000.
		if("".equals(defProfile)){
			// if no profile start configuration panel activity
			ti = new Intent(context, TimedActivity.class);
			ti.setAction("Timed");
			pi = PendingIntent.getActivity(context, 0, ti,PendingIntent.FLAG_IMMUTABLE);		

			updateViews.setTextViewText(R.id.timedTText, "");
			updateViews.setTextViewText(R.id.timedBText, "");

			if(settings.getLong("timedProfileEnd",0) > 10000)
				updateViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_stoptimed);
			else
				updateViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_timed);

		}else{
			// The timer length in minutes, or 60 when unset.
			int timerValue = settings.getInt("timerDefValue", 60);
			// if profile start the timer
			ti = new Intent(context, TimerReceiver.class);
			String timeLeft = "";
			// The same 10000 threshold on timedProfileEnd decides whether a tap sends the stop or
			// the start broadcast. When stopping, the bottom text shows the cancel string.
			if( settings.getLong("timedProfileEnd",0) > 10000){
				// stop the timer	
				ti.setAction("it.brivivik.volumeace.TIMED_STOP");
				updateViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_stoptimed);
				timeLeft = context.getString(R.string.common_cancel);
			}else{
				// start the timer
				ti.setAction("it.brivivik.volumeace.TIMED_START");
				updateViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_timed);

				// Under an hour shows minutes: 45 gives "45 min". Longer shows hours plus
				// two-digit minutes: 60 gives "1h 00m" and 125 gives "2h 05m".
				if(timerValue < 60){
					timeLeft = timerValue + " min";
				}else{
					timeLeft = (timerValue/60) + "h ";
					timeLeft = timeLeft  + (timerValue%60 < 10 ? "0" : "" ) + (timerValue%60) + "m";
				}
			}
			updateViews.setTextViewText(R.id.timedBText, timeLeft);	

			pi = PendingIntent.getBroadcast(context, 0, ti,PendingIntent.FLAG_IMMUTABLE);

			// The top text shows the default profile name.
			updateViews.setTextViewText(R.id.timedTText, defProfile);
		}
		updateViews.setOnClickPendingIntent(R.id.s_openWidget, pi);

		// REFRESH WIDGET ALL FIELDS
		wm.updateAppWidget(myWidgetId, updateViews);
	}

	/**
	 * Sets the s_openWidget tap from the stored action, using the same mapping as mWidget's bars
	 * widget. 1 opens ProfileActivity with CLEAR_TOP, 2 sends NEXT_PROFILE to MyReceiver, and any
	 * other value opens VolumeAce.
	 */
	private void setOpenIntent(Context context, RemoteViews updateViews, int myAction) {
		// defines intent to open app
		Intent startActivity; 
		PendingIntent piStartActivity;

		if(myAction==1) {
			// PROFILE MANAGER
			startActivity = new Intent(context, ProfileActivity.class);
			startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			piStartActivity = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		}else if(myAction==2) {
			// SET NEXT PROFILE
			Intent intent = new Intent();
			intent.setAction("it.brivivik.volumeace.NEXT_PROFILE");
			intent.setClass(context, MyReceiver.class);						
			piStartActivity = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			// OPEN APP
			startActivity = new Intent(context, VolumeAce.class);
			piStartActivity = PendingIntent.getActivity(context, 0, startActivity,PendingIntent.FLAG_IMMUTABLE);
		}

		updateViews.setOnClickPendingIntent(R.id.s_openWidget, piStartActivity);
	}
}
