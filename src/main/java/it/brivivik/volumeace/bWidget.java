/*
 * Draws the home-screen volume widgets as RemoteViews in one of three layouts, looked up per
 * widget id from a private preferences file that bWidgetConfig writes. Both onUpdate and
 * updateAllWidgets read each widget's layout number and hand it to updateLayoutOne, Two or Three.
 * These read style, background and lock options from the default shared preferences, query
 * AudioManager for ringer mode and stream levels, and wire taps to the app's activities or to a
 * CICLE_MODE broadcast. ringerModeBackground, ringerModeIcon and computeLevelRatio turn audio
 * state into drawables and bar fill fractions, and onDeleted clears the per-widget keys.
 */
package it.brivivik.volumeace;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import display.BarBitmapFactory;

/**
 * App widget provider that redraws every placed widget from the layout number stored per widget id
 * in the "it.brivivik.volumeace.Widgets" preferences file.
 */
public class bWidget extends AppWidgetProvider {
	
	/**
	 * Redraws every widget of this provider, not only ids named by a broadcast: it asks
	 * AppWidgetManager for all ids registered to bWidget and dispatches each by its saved layout
	 * number.
	 */
	public static void updateAllWidgets(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisWidget = new ComponentName(context, bWidget.class);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            // A widget with no saved layout gets R.layout.w_loading as its default, a resource id
            // that matches none of the cases 1 to 3, so that widget is not redrawn here.
            final int layoutId = myPrefs.getInt("layout_" + appWidgetId, R.layout.w_loading);
			switch (layoutId) {
				case 1:
	                updateLayoutOne(context, appWidgetManager, appWidgetId, layoutId);
	                break;
				case 2:
	                updateLayoutTwo(context, appWidgetManager, appWidgetId, layoutId);
	                break;
				case 3:
	                updateLayoutThree(context, appWidgetManager, appWidgetId, layoutId);
	                break;
			}
        }
	}
	

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        final SharedPreferences.Editor editor =
            context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE).edit();
        // All three keys per id are queued on one editor and written once with apply, which writes
        // asynchronously. super.onDeleted runs after the removals are queued.
        for (int appWidgetId : appWidgetIds) {
            editor.remove("layout_" + appWidgetId);
            editor.remove("action_" + appWidgetId);
            editor.remove("style_" + appWidgetId);

        }
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Counterpart of onEnabled; DONT_KILL_APP keeps the app process running while the component
     * state changes.
     */
    @Override
    public void onDisabled(Context context) {
        // Disable the provider component when the last widget is removed
        context.getPackageManager().setComponentEnabledSetting(
            new ComponentName(context, bWidget.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onEnabled(Context context) {
        // Enable the provider component when the first widget is created
        context.getPackageManager().setComponentEnabledSetting(
            new ComponentName(context, bWidget.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    }

  
	/**
	 * Every broadcast sent to this provider is answered with a full redraw of all widgets. Only a
	 * deletion also goes through super.onReceive, so that onDeleted drops the widget's settings.
	 */
	@Override
    public void onReceive(Context context, Intent intent){
		// Other broadcasts, including VOLUME_CHANGED from bWidgetConfig and the standard update
		// action, do not pass through super.onReceive. As a result, onUpdate, onEnabled and
		// onDisabled are not reached from this override, and the redraw below handles every case.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) super.onReceive(context, intent);
		updateAllWidgets(context);
    }

    /**
     * Same dispatch as updateAllWidgets, but limited to the ids the system passes in, using the
     * given appWidgetManager directly.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences myPrefs = context.getSharedPreferences("it.brivivik.volumeace.Widgets", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            final int layoutId = myPrefs.getInt("layout_" + appWidgetId, R.layout.w_loading);
            switch (layoutId) {
                case 1:
                    updateLayoutOne(context, appWidgetManager, appWidgetId, layoutId);
                    break;
                case 2:
                    updateLayoutTwo(context, appWidgetManager, appWidgetId, layoutId);
                    break;
                case 3:
                    updateLayoutThree(context, appWidgetManager, appWidgetId, layoutId);
                    break;
            }
        }
    }

    /**
     * Full background image for layouts one and two. Silent and vibrate have their own drawables;
     * any other mode, normal included, gets the default one.
     */
    static int ringerModeBackground(int ringerMode) {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                return R.drawable.silent;
            case AudioManager.RINGER_MODE_VIBRATE:
                return R.drawable.vibration;
            default:
                return R.drawable.normal;
        }
    }

    /**
     * Same mapping for the small icon set used by layout three.
     */
    static int ringerModeIcon(int ringerMode) {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                return R.drawable.ico_w_silent;
            case AudioManager.RINGER_MODE_VIBRATE:
                return R.drawable.ico_w_vibrate;
            default:
                return R.drawable.ico_w_normal;
        }
    }

    /**
     * Bar fill fraction for a stream. On Android 9 and later, alarm and voice call are shifted by
     * payload and divided by max − 1. Callers pass −1, so with max 7 a level of 1 gives (1 − 1) /
     * 6 = 0 and a level of 7 gives 6 / 6 = 1. Other streams and older versions use volume / max,
     * e.g. 3 / 7 ≈ 0.43.
     */
    static float computeLevelRatio(float volume, int max, int stream, int payload) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_VOICE_CALL)) {
            return (volume + payload) / (max - 1.0F);
        }
        return volume / (float) max;
    }


    /**
     * Builds layout one: a themed bar view, the ringer-mode button and the profile label, with no
     * per-stream bitmaps. Each call creates a fresh RemoteViews and pushes it whole, so every
     * image and click target must be set again on every redraw.
     */
    static void updateLayoutOne(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId){
		// Get the layout for the App Widget and attach an on-click listener to the button
		SharedPreferences mySharedCustomPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		RemoteViews views;
		
		// bars_style is stored as a string. Here it defaults to "1", while layouts two and three
		// default to "0". A non-numeric value makes Integer.parseInt throw NumberFormatException.
		int myStyle = Integer.parseInt(mySharedCustomPreferences.getString("bars_style", "1"));

		TypedArray arrViews;
		// bg_trans picks the transparent or the opaque layout array, and both are indexed by the
		// same layout number.
		if(mySharedCustomPreferences.getBoolean("bg_trans", false)){			
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets_Trans);
		}
        else{
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets);
        }

		// The widget's layout number (1 to 3) is the index into the array, so the array order must
		// stay aligned with the numbers saved by bWidgetConfig. ws_loading is used when the entry
		// is not a resource.
		views = new RemoteViews(context.getPackageName(), arrViews.getResourceId(layoutId, R.layout.ws_loading));
        arrViews.recycle();

        // This layout's bar coloring is delegated to VolumeBarHelper with the parsed style index.
        new VolumeBarHelper(context).applyVerticalBarTheme(views, myStyle);
        // The ringer image is set before the lock branch below, which may overwrite it with the
        // lock icon, so this order matters.
        views.setImageViewResource(R.id.b_setMode, ringerModeBackground(mAudioManager.getRingerMode()));

		ProfileManager manager = new ProfileManager(context);
		String profileName = manager.getCurrentProfile();
		// The label shows the current profile name, or "*" plus the name when
		// matchesCurrentVolumes reports that the live volumes differ, or "- - -" for an empty
		// name. Example: profile Work after a ring volume change shows "*Work".
		if( profileName.length() > 0 ){
			if( manager.matchesCurrentVolumes(profileName) ){
				views.setTextViewText(R.id.Profiles,profileName);
			}
			else
			{
				views.setTextViewText(R.id.Profiles, "*" + profileName);
			}
		} else {
			views.setTextViewText(R.id.Profiles, "- - -");
		}
			
		
		//VolumeAce
        Intent myIntent = new Intent(context,VolumeAce.class);
        // Request code 0 is reused for every PendingIntent in this method; they stay distinct
        // because each targets a different component.
        PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.openWidget, myPendingIntent);

        // With lock_ring set, the mode button opens Preferences and shows a lock instead of
        // cycling the ringer. Otherwise the button sends the CICLE_MODE broadcast explicitly to
        // MyReceiver.
        boolean locked = mySharedCustomPreferences.getBoolean("lock_ring", false);
        if (locked) {
            Intent myInt = new Intent(context, Preferences.class);
            myInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent myPendingInt = PendingIntent.getActivity(context, 0, myInt, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, myPendingInt);
            views.setImageViewResource(R.id.b_setMode, R.drawable.ico_lock);
        } else {
            Intent modeIntent = new Intent();
            modeIntent.setAction("it.brivivik.volumeace.CICLE_MODE");
            modeIntent.setClass(context, MyReceiver.class);
            PendingIntent modePendingIntent = PendingIntent.getBroadcast(context, 0, modeIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, modePendingIntent);
        }
		
		//Profiles
		myIntent = new Intent(context, ProfileActivity.class);
		// CLEAR_TOP closes activities above an existing ProfileActivity in its task instead of
		// stacking another copy.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.Profiles, myPendingIntent);

        
		// Tell the AppWidgetManager to perform an update on the current App Widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
        
    }

	/**
	 * Builds layout two: the ringer-mode button, the profile label and five horizontal bar bitmaps
	 * for ring, notification, music, alarm and voice call. Tapping a bar opens an activity for
	 * that stream.
	 */
	static void updateLayoutTwo(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId){
		// Get the layout for the App Widget and attach an on-click listener to the button
		SharedPreferences mySharedCustomPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		RemoteViews views;
		
		// Same bars_style parsing as layout one, but with default "0".
		int myStyle = Integer.parseInt(mySharedCustomPreferences.getString("bars_style", "0"));

		TypedArray arrViews;
		if(mySharedCustomPreferences.getBoolean("bg_trans", false)){			
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets_Trans);
		}
        else{
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets);
        }

		views = new RemoteViews(context.getPackageName(), arrViews.getResourceId(layoutId, R.layout.ws_loading));
        arrViews.recycle();

        // Set before the lock branch for the same reason as in layout one: the lock icon must win.
        views.setImageViewResource(R.id.b_setMode, ringerModeBackground(mAudioManager.getRingerMode()));

        boolean locked = mySharedCustomPreferences.getBoolean("lock_ring", false);
        if (locked) {
            Intent myInt = new Intent(context, Preferences.class);
            myInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent myPendingInt = PendingIntent.getActivity(context, 0, myInt, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, myPendingInt);
            views.setImageViewResource(R.id.b_setMode, R.drawable.ico_lock);
        } else {
            Intent modeIntent = new Intent();
            modeIntent.setAction("it.brivivik.volumeace.CICLE_MODE");
            modeIntent.setClass(context, MyReceiver.class);
            PendingIntent modePendingIntent = PendingIntent.getBroadcast(context, 0, modeIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, modePendingIntent);
        }
		
		ProfileManager manager = new ProfileManager(context);
		String profileName = manager.getCurrentProfile();
		if( profileName.length() > 0 ){
			if( manager.matchesCurrentVolumes(profileName) ){
				views.setTextViewText(R.id.Profiles,profileName);
			}
			else{
				views.setTextViewText(R.id.Profiles, "*" + profileName);
			}
		} else {
			views.setTextViewText(R.id.Profiles, "- - -");
		}
		//Profiles
		Intent myIntent = new Intent(context, ProfileActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.Profiles, myPendingIntent);
        
        // Size 60, scaled to a 480px wide screen
        int imgSize = (int)((float)context.getResources().getDisplayMetrics().widthPixels / 480.0F * 60.0F);
    	Bitmap myBitmap;
        // The theme color is picked by the bars_style index; getColor yields 0 when that entry is
        // not defined.
        TypedArray arrWC = context.getResources().obtainTypedArray(R.array.widget_colors_theme);
    	int bColor = arrWC.getColor(myStyle, 0);
    	arrWC.recycle();
    	BarBitmapFactory mBBF = new BarBitmapFactory(bColor,myStyle);
    	
        // Ring, notification and music use plain level / max, e.g. level 5 of 7 gives about 0.71.
        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_RING)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        views.setImageViewBitmap(R.id.bar10, myBitmap);

        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        views.setImageViewBitmap(R.id.bar11, myBitmap);
        
        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        views.setImageViewBitmap(R.id.bar12, myBitmap);

		// Alarm and voice call go through computeLevelRatio with payload −1, so on Android 9 and
		// later their bars follow the shifted range.
		myBitmap = mBBF.createBarBitmap(imgSize, computeLevelRatio(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.STREAM_ALARM, -1));
        views.setImageViewBitmap(R.id.bar13, myBitmap);
         
		myBitmap = mBBF.createBarBitmap(imgSize, computeLevelRatio(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.STREAM_VOICE_CALL, -1));
        views.setImageViewBitmap(R.id.bar14, myBitmap);
		
        //SINGLE BAR
		long timedProfileEnd = mySharedCustomPreferences.getLong("timedProfileEnd", 0);
		Intent barIntent;
        if (timedProfileEnd > (10 * 1000))
        	barIntent = new Intent(context, VolumeAce.class);
        else
        	barIntent = new Intent(context, KnobActivity.class);
    	// One Intent is set up for all five bars; each getActivity call gets its own copy, so a
    	// later change can't reach an earlier bar. The actions must stay distinct: two
    	// PendingIntents that differ only in the volumeID extra would match, and the second call
    	// would return the first with its old extra.
    	barIntent.setAction("ring");
    	barIntent.putExtra("volumeID", AudioManager.STREAM_RING);
        PendingIntent pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_10, pendingIntentTS);

		barIntent.setAction("notif");
		barIntent.putExtra("volumeID", AudioManager.STREAM_NOTIFICATION);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_11, pendingIntentTS);
    	
		barIntent.setAction("music");
		barIntent.putExtra("volumeID", AudioManager.STREAM_MUSIC);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_12, pendingIntentTS);
    	
		barIntent.setAction("alarm");
		barIntent.putExtra("volumeID", AudioManager.STREAM_ALARM);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_13, pendingIntentTS);

		barIntent.setAction("voice");
		barIntent.putExtra("volumeID", AudioManager.STREAM_VOICE_CALL);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_14, pendingIntentTS);
        
        
        
		// Tell the AppWidgetManager to perform an update on the current App Widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
        
    }

	/**
	 * Same bars and bar taps as layout two under the view ids bar20–bar24 and RelW_20–RelW_24. It
	 * uses ringerModeIcon's small icons and has no profile label or profile tap target.
	 */
	static void updateLayoutThree(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId){
		// Get the layout for the App Widget and attach an on-click listener to the button
		SharedPreferences mySharedCustomPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		RemoteViews views;
		
		int myStyle = Integer.parseInt(mySharedCustomPreferences.getString("bars_style", "0"));

		TypedArray arrViews;
		if(mySharedCustomPreferences.getBoolean("bg_trans", false)){			
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets_Trans);
		}
        else{
			arrViews = context.getResources().obtainTypedArray(R.array.bigWidgets);
        }

		views = new RemoteViews(context.getPackageName(), arrViews.getResourceId(layoutId, R.layout.ws_loading));
        arrViews.recycle();

        // Small-icon variant of the ringer image; the lock branch below may still replace it.
        views.setImageViewResource(R.id.b_setMode, ringerModeIcon(mAudioManager.getRingerMode()));

        boolean locked = mySharedCustomPreferences.getBoolean("lock_ring", false);
        if (locked) {
            Intent myInt = new Intent(context, Preferences.class);
            myInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent myPendingInt = PendingIntent.getActivity(context, 0, myInt, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, myPendingInt);
            // The lock icon comes from the same small icon set as ringerModeIcon.
            views.setImageViewResource(R.id.b_setMode, R.drawable.ico_w_lock);
        } else {
            Intent modeIntent = new Intent();
            modeIntent.setAction("it.brivivik.volumeace.CICLE_MODE");
            modeIntent.setClass(context, MyReceiver.class);
            PendingIntent modePendingIntent = PendingIntent.getBroadcast(context, 0, modeIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.b_setMode, modePendingIntent);
        }
		
        //COLORI
    	int bColor;
    	TypedArray arrWC = context.getResources().obtainTypedArray(R.array.widget_colors_theme);
    	// Indexed by the parsed bars_style; 0 is returned when the entry is not defined.
    	bColor = arrWC.getColor(myStyle, 0);
    	arrWC.recycle();
        
    	BarBitmapFactory mBBF = new BarBitmapFactory(bColor,myStyle);
    	Bitmap myBitmap;
    	// Size 60, scaled to a 480px wide screen
    	int imgSize = (int)((float)context.getResources().getDisplayMetrics().widthPixels / 480.0F * 60.0F);

        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_RING)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        views.setImageViewBitmap(R.id.bar20, myBitmap);

        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        views.setImageViewBitmap(R.id.bar21, myBitmap);
        
        myBitmap = mBBF.createBarBitmap(imgSize, (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        views.setImageViewBitmap(R.id.bar22, myBitmap);

		myBitmap = mBBF.createBarBitmap(imgSize, computeLevelRatio(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.STREAM_ALARM, -1));
        views.setImageViewBitmap(R.id.bar23, myBitmap);
         
		myBitmap = mBBF.createBarBitmap(imgSize, computeLevelRatio(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.STREAM_VOICE_CALL, -1));
        views.setImageViewBitmap(R.id.bar24, myBitmap);
		
        //SINGLE BAR
		long timedProfileEnd = mySharedCustomPreferences.getLong("timedProfileEnd", 0);
		Intent barIntent;
        // Same routing rule as layout two: above 10 000 opens VolumeAce, otherwise KnobActivity.
        if (timedProfileEnd > (10 * 1000))
        	barIntent = new Intent(context, VolumeAce.class);
        else
        	barIntent = new Intent(context, KnobActivity.class);
    	// As in layout two, each bar gets a copied Intent with its own action, so the five
    	// PendingIntents stay separate and keep their own volumeID.
    	barIntent.setAction("ring");
    	barIntent.putExtra("volumeID", AudioManager.STREAM_RING);
        PendingIntent pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_20, pendingIntentTS);
    	
		barIntent.setAction("notif");
		barIntent.putExtra("volumeID", AudioManager.STREAM_NOTIFICATION);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_21, pendingIntentTS);
        
		barIntent.setAction("music");
		barIntent.putExtra("volumeID", AudioManager.STREAM_MUSIC);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_22, pendingIntentTS);
    	
		barIntent.setAction("alarm");
		barIntent.putExtra("volumeID", AudioManager.STREAM_ALARM);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_23, pendingIntentTS);
        
		barIntent.setAction("voice");
		barIntent.putExtra("volumeID", AudioManager.STREAM_VOICE_CALL);
		pendingIntentTS = PendingIntent.getActivity(context, 0, new Intent(barIntent), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.RelW_24, pendingIntentTS);
        
        
		// Tell the AppWidgetManager to perform an update on the current App Widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
        
    }

}
