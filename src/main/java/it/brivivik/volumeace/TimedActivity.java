/*
 * Screen for setting a timed profile switch: the user picks a duration in minutes and a profile
 * other than the active one. Confirming saves the active profile, applies the chosen one, stores
 * the timer state and defaults in shared preferences, and has AlarmHelper schedule the restore and
 * post a notification. A timer already running, whether passed in the extras or found in
 * preferences, switches to a cancel layout that shows the remaining minutes. Minutes change
 * through plus/minus buttons or vertical swipes on a digit column, and a handler refreshes the
 * end-time preview every five seconds. The caller gets code 111 and a closeParent flag as the
 * result.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimedActivity extends Activity {

	private AlarmHelper timerScheduler;
	
	/**
	 * Set when minutes or the chosen profile change; onStop then asks the widgets to refresh.
	 */
	private boolean changed = false;
	private int minutes = 0;
	private int minMinutes = 1;
	/**
	 * 5999 minutes is 99:59, the largest value the four digit columns can show.
	 */
	private int maxMinutes = (100*60)-1;
	
	public ArrayList<String> profileList = new ArrayList<>();
	private String currentProfile;
	private String[] profileNames;

	private Spinner profileSpinner;
	private Button profileButton;
	private TextView unitView;
	private TextView decView;
	private TextView centView;
	private TextView millView;
	private TextView endTimeView;
	private TextView lastDateView;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private String toRestore;
	private ArrayAdapter profileAdapter;
	private ProfileManager profileStore;
	/**
	 * Written by updateDisplay as now plus minutes; setTimer rounds it and stores it as the timer
	 * end.
	 */
	private long endTime;
	
	private int lastTouchY = 0;
	/**
	 * Minutes added or removed per swipe step. A press on a digit column sets it, and
	 * dispatchTouchEvent clears it on release, so swipes only count after a press on one of the
	 * columns.
	 */
	private int touchStep = 0;
	private boolean onGoing = false;
	
	private Handler handler = new Handler();
	
	/**
	 * Only seconds are cleared; the milliseconds of etime are kept.
	 */
	private long roundToMinute(long etime){
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(etime);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Gives each digit column its weight in minutes: 1 for minute units, 10 for minute tens, 60
	 * for hour units and 600 for hour tens.
	 */
	private void setupTouchSteps(){
		
		LinearLayout tu = (LinearLayout) findViewById(R.id.layoutUnit);
		LinearLayout td = (LinearLayout) findViewById(R.id.layoutDec);
		LinearLayout tc = (LinearLayout) findViewById(R.id.layoutCent);
		LinearLayout tm = (LinearLayout) findViewById(R.id.layoutMill);
		
		tu.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Claiming ACTION_DOWN lets this column receive the rest of the gesture, while the
				// activity's dispatchTouchEvent applies the steps.
				boolean handled = false;
				
				int eventaction = event.getAction();
				
				switch (eventaction ){
				case MotionEvent.ACTION_DOWN: 
					touchStep = 1;
					v.performClick();
					handled = true;
				  break;
				} 
				
				return handled;
			}});
		
		td.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				
				int eventaction = event.getAction();
				
				switch (eventaction ){
				case MotionEvent.ACTION_DOWN: 
					touchStep = 10;
					v.performClick();
					handled = true;
				  break;
				} 
				
				return handled;
			}});
		
		tc.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				
				int eventaction = event.getAction();
				
				switch (eventaction ){
				case MotionEvent.ACTION_DOWN: 
					touchStep = 60;
					v.performClick();
					handled = true;
				  break;
				} 
				
				return handled;
			}});
		
		tm.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				
				int eventaction = event.getAction();
				
				switch (eventaction ){
				case MotionEvent.ACTION_DOWN: 
					touchStep = 600;
					v.performClick();
					handled = true;
				  break;
				} 
				
				return handled;
			}});
		
	}
	
	private void updateDisplay(){
		
		// Splits minutes into HH:MM digits. Example: 125 gives hour tens 0, hour units 2, minute
		// tens 0 (12 % 6) and minute units 5, which reads 02:05.
		unitView.setText(String.valueOf(minutes%10));
		decView.setText(String.valueOf((minutes/10)%6));
		centView.setText(String.valueOf((minutes/60)%10));
		millView.setText(String.valueOf((minutes/600)%10));
		
		//calcolo le ore
		endTime = System.currentTimeMillis()+(minutes*60000);
		
		endTimeView.setText(timeFormat.format(endTime));
		// The date is shown only when the end falls on a day other than today.
		lastDateView.setText((DateUtils.isToday(endTime)) ? "" : dateFormat.format(endTime));
		
	}

	/**
	 * The result is RESULT_CANCELED. The dialog cannot be dismissed, so the OK button
	 * is the only way out, and it closes the screen.
	 */
	private void showWarning(){
		
		setResult(RESULT_CANCELED, new Intent());
		
		AlertDialog.Builder noDialog = new AlertDialog.Builder(this);
		noDialog.setTitle(R.string.timed_title);
		noDialog.setIcon(R.drawable.ico_w_timed);
		noDialog.setMessage(R.string.prof_warning);
		
		noDialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}});
		
		//Il dialogo non si chiude cliccando fuori
		noDialog.setCancelable(false);
		noDialog.show();
		
	}
	
	public void closeActivity(View v){
		
		finish();
		
	}
	
	//Rilevo lo swipe up/down
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	 
		final int eventaction = event.getAction();
		int valYpos = (int) event.getY();
		
        switch (eventaction) {

        case MotionEvent.ACTION_DOWN: 
            lastTouchY = valYpos;
            break;

        case MotionEvent.ACTION_UP:
            // Releasing the finger clears the step, so a later drag outside a column changes
            // nothing.
            touchStep = 0;
            break;

        case MotionEvent.ACTION_MOVE:

        		int diff = (lastTouchY - valYpos);
        		
        		// Each step needs more than 50 pixels of travel, and the baseline moves after
        		// every step. Example: pressing the minute-tens column and dragging 120 pixels
        		// upward adds two steps, 20 minutes.
        		if (touchStep>0 && (Math.abs(diff) > 50)){
                   
                   // Moving up makes y smaller, so a positive diff means an increase.
                   if (diff>0){
                      //su!
                      minutes += touchStep;
                      if (minutes > maxMinutes) minutes = maxMinutes;
                   } else {
                      //giu!
                      minutes -= touchStep;
                      if (minutes < minMinutes) minutes = minMinutes;
                   }
                   
                   lastTouchY = valYpos;
                   updateDisplay();
                   // Consumed move events are not passed on to the views.
                   return true;
                   
        		}
               
               break;
        }

        return super.dispatchTouchEvent(event);
	}
		
	
  	public void doIncrement(View v){
    	
		//Fuori dai limiti il valore viene portato al limite
		switch(v.getId()){
		case R.id.buttonPlusUnit:
			if (minutes+1 <= maxMinutes){
				minutes++;
			} else {
				minutes = maxMinutes;
			}
			break;
		case R.id.buttonPlusDec:
			if (minutes+10 <= maxMinutes){
				minutes+=10;
			} else {
				minutes = maxMinutes;
			}
			break;
		case R.id.buttonPlusCent:
			if (minutes+60 <= maxMinutes){
				minutes+=60;
			} else {
				minutes = maxMinutes;
			}
			break;
		case R.id.buttonPlusMill:
			if (minutes+600 <= maxMinutes){
				minutes+=600;
			} else {
				minutes = maxMinutes;
			}
			break;
		case R.id.buttonMinusUnit:
			if (minutes-1 >= minMinutes){
				minutes--;
			} else {
				minutes = minMinutes;
			}
			break;
		case R.id.buttonMinusDec:
			if (minutes-10 >= minMinutes){
				minutes-=10;
			} else {
				minutes = minMinutes;
			}
			break;
		case R.id.buttonMinusCent:
			if (minutes-60 >= minMinutes){
				minutes-=60;
			} else {
				minutes = minMinutes;
			}
			break;
		case R.id.buttonMinusMill:
			if (minutes-600 >= minMinutes){
				minutes-=600;
			} else {
				minutes = minMinutes;
			}
			break;
		}
		
		updateDisplay();
    	
    	// Marked as changed even when clamping left the value the same.
    	changed = true;
    	
	}

	public void setDefault(View v){
		changed = true;
	}
	
	public void setProfile(View v){
		
		AlertDialog.Builder pickProfile = new AlertDialog.Builder(this);
		
		pickProfile.setTitle(R.string.profiles_select)
				   .setItems(profileNames, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pick updates only currentProfile and the button label, not the
						// spinner.
						currentProfile = profileNames[which];
						profileButton.setText(currentProfile); 
					}});
		
		pickProfile.show();
		
	}
	
	public void setTimer(View v){
		
		// endTime comes from the last updateDisplay, so it may be up to five seconds old before
		// rounding.
		long roundTime = roundToMinute(endTime);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();	
		
		// Only a new timer swaps profiles and saves defaults. For a running timer only the end
		// time, the alarm and the notification are rewritten, using the profile names loaded in
		// onCreate.
		if (!onGoing){
			
			ProfileManager profileStore = new ProfileManager(this);
			String activeProfile= profileStore.getCurrentProfile();
			
			//Memorizzo l'attuale profilo in ogni caso!
			profileStore.saveTempProfile(activeProfile);
			//Applico il profilo "timed"
			profileStore.applyProfile(currentProfile);
			
			// An empty string means no preselected profile; onCreate and TimerReceiver.startTimer
			// read it back that way.
			editor.putString("timerDefProfile", (((CheckBox)findViewById(R.id.timedcheckBox1)).isChecked()) ? currentProfile : "");
			editor.putInt("timerDefValue", minutes);
			editor.putString("timerProfile", currentProfile);
			// TimerReceiver applies this profile when the restore fires.
			editor.putString("timerPtoRestore", toRestore);
			
		} 
		
		// onCreate treats a stored end above 10000 as a running timer.
		editor.putLong("timedProfileEnd", roundTime);
		editor.apply();
		
		timerScheduler.scheduleTimerRestore(this,roundTime);
		timerScheduler.showTimedNotification(this, roundTime, currentProfile, toRestore);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("code", 111);
		// closeParent is true only when a running timer was edited.
		resultIntent.putExtra("closeParent", onGoing);
		
		setResult(RESULT_OK, resultIntent);
		finish();
		
	}
	
	public void timerRemove(final View v){
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("closeParent", false);
		setResult(RESULT_CANCELED, resultIntent);
		
		// The cancellation is passed to AlarmHelper before the screen closes, and the result tells
		// the caller not to close its parent.
		timerScheduler.cancelTimer(this);
		finish();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		timerScheduler = new AlarmHelper();
		Bundle bundle	= getIntent().getExtras();
		
		//Carico i valori salvati in preferenza
		minutes = prefs.getInt("timerDefValue", 60);
		String selectedProf = prefs.getString("timerDefProfile", "");
		
		// Opened without extras and with fewer than two profiles, there is nothing to switch to.
		// The warning closes the screen, and the rest of onCreate, including any layout, is
		// skipped.
		if (bundle == null && new ProfileManager(this).profiles.size()<2){
			showWarning();
			return;
		}
		
		long timerEnd = 0;
		
		// Extras take precedence over preferences; without them, a stored end time marks a timer
		// as running.
		if (bundle != null){
			onGoing = bundle.getBoolean("onGoing", false);
			timerEnd  = bundle.getLong("profileEnd", 0);
			currentProfile =bundle.getString("ntProfile");
			toRestore = bundle.getString("toRestore");
			selectedProf = bundle.getString("profile");
		} else {
			if (prefs.getLong("timedProfileEnd", 0)>10000){
				onGoing = true;
				timerEnd = prefs.getLong("timedProfileEnd", 0);	
				currentProfile = prefs.getString("timerProfile", "");
				toRestore = prefs.getString("timerPtoRestore", "");
			}
		}
		
		if (onGoing){
			
			if (currentProfile == null) currentProfile="na";
			
			long millis = timerEnd - System.currentTimeMillis();
			// Remaining time is rounded up to whole minutes: 90 seconds left gives 1 + 1 = 2. With
			// a minute or less left, minutes keeps the saved default.
			if (millis > 60000) minutes = ((int) (millis/60000))+1;
			
			setContentView(R.layout.timedcancel);
			
		} else {
			
			setContentView(R.layout.timed);
			CheckBox cBox = (CheckBox) findViewById(R.id.timedcheckBox1);
			
			//Imposto la spunta a seconda se gi' c'e' un profilo in preferenza
			if (selectedProf.equals("")){
				cBox.setChecked(false);
			} else {
				cBox.setChecked(true);
			}
			
			//Spinner
	        profileStore = new ProfileManager(this);
	        profileList = profileStore.getProfileList();
	        toRestore = profileStore.getCurrentProfile();
	        
	        //rimuovo dalla lista il profilo attivo
	        String tmpCurrent = profileStore.getCurrentProfile();
	        // The active profile is removed so the timer cannot switch to the profile already in
	        // use.
	        profileList.remove(tmpCurrent);
	        
	        profileNames =  profileList.toArray(new String[profileList.size()]);
	        
	        // The first remaining profile is the fallback when no stored preselection matches.
	        currentProfile = profileNames[0];
  
			//Se ho un profilo in memoria lo preseleziono
			if (!selectedProf.equals("")){
				for(int i=0; i<profileNames.length; i++){
					if (profileNames[i].equals(selectedProf)){
						currentProfile = profileNames[i];
						break;
					}
				}
			} else {
				
				if (profileNames.length>0 && tmpCurrent.equals(profileNames[0])){
					if (profileNames.length>1){
						currentProfile = profileNames[1];
					} 
				} 
				
			}
			
			profileSpinner = (Spinner) findViewById(R.id.spinner1);
			
			//Assegno il listener di selezione
			profileSpinner.setOnItemSelectedListener(new ProfileSelectionListener());
	
			//con layout standard
			profileAdapter = new ArrayAdapter( this, android.R.layout.simple_spinner_item, profileNames);
	        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        profileSpinner.setAdapter(profileAdapter);
	        
	        int spinnerPosition = profileAdapter.getPosition(currentProfile);
			
	        // currentProfile already matches this position, so if the spinner reports the initial
	        // selection, the listener leaves changed false.
	        profileSpinner.setSelection(spinnerPosition);		
		
		}
		
		unitView = (TextView) findViewById(R.id.valueUnit);
		decView = (TextView) findViewById(R.id.valueDec);
		centView = (TextView) findViewById(R.id.valueCent);
		millView = (TextView) findViewById(R.id.valueMill);
		
		endTimeView = (TextView) findViewById(R.id.timeend);
		lastDateView = (TextView) findViewById(R.id.timelastdate);
		
		TextView lastPview = (TextView) findViewById(R.id.timelastuntil);
		lastPview.setText(getString(R.string.timed_lastdescript, toRestore));
		
		if (!DateFormat.is24HourFormat(this)){
			timeFormat = new SimpleDateFormat("hh:mm a" ,Locale.getDefault());
		} else {
			timeFormat = new SimpleDateFormat("HH:mm" ,Locale.getDefault());
		}
		
		dateFormat = new SimpleDateFormat("(dd MMM yyyy)" ,Locale.getDefault());
		
		updateDisplay();
		
		// A default result lets the back button return code 111 as canceled. closeParent follows
		// whether a timer was running.
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("code", 111);
		
		if (onGoing){
			resultIntent.putExtra("closeParent", true);
		} else {
			resultIntent.putExtra("closeParent", false);
		}
		
		setResult(RESULT_CANCELED, resultIntent);
		
		setupTouchSteps();
		
		//Aggiorno la preview ogni cinque secondi
		handler.post(new Runnable(){
			public void run(){
				updateDisplay();
				handler.postDelayed(this, 5000);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Without this, the self-reposting refresh would keep running after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	
		super.onPause();
		
		//Memorizzo lo stato della checkbox in preferenza
		CheckBox cBox = (CheckBox) findViewById(R.id.timedcheckBox1);
			
		// Skipped when no checkbox is found. Otherwise the checkbox state and minutes are saved on
		// every pause, even without setTimer, so the next visit starts from them.
		if (cBox != null){
		
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();	
			editor.putString("timerDefProfile", (cBox.isChecked()) ? currentProfile : "");
			editor.putInt("timerDefValue", minutes);
			editor.apply();
			
		}
		
	}
	
	@Override
	protected void onStop() {
		
		// The same intent is reused, with setClass pointing it at each of the three widget
		// receivers in turn.
		if (changed){
			Intent intent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
			intent.setClass(this, bWidget.class);
			this.sendBroadcast(intent);
 		
			intent.setClass(this, mWidget.class);
			this.sendBroadcast(intent);
		
			intent.setClass(this, sWidget.class);
			this.sendBroadcast(intent);
		}
		
		super.onStop();
	}

	public class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
		 
	     public void onItemSelected(AdapterView parent, View view, int position, long id) {	
	    	 
	    	 String tmpProfile = parent.getSelectedItem().toString();
	    	 
	    	 // The name is compared with currentProfile, so reselecting the same profile does not
	    	 // mark a change.
	    	 if (tmpProfile!=null && !currentProfile.equals(tmpProfile)){
	    		 currentProfile = tmpProfile;
	    		 changed = true;
	    	 }
	     }
	     
	     public void onNothingSelected(AdapterView parent) {
	     }
	    
	}	
	
}
