/*
 * Screen where the user picks a volume profile for headphones, desk docks and car docks. onCreate
 * loads the saved picks from ProfileManager onto three buttons, and each button opens a list
 * dialog whose listener holds the new pick in a field. closeOK shows a progress dialog and runs
 * applyProfiles on a worker thread, which switches components and saves the picks, then signals
 * the handler to dismiss the dialog and finish. closeCancel finishes without saving.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Docking extends Activity implements Runnable {

	/**
	 * Names offered in each dialog. onCreate puts "- None -" at index 0, so a listener's item
	 * index maps straight into this list.
	 */
	public ArrayList<String> profileNames = new ArrayList<String>();
	private Button headphonesButton;
	/**
	 * Dialog ids passed to showDialog and matched as case labels in onCreateDialog.
	 */
	private final int headphonesId = 0;
	private Button deskButton;
	private final int deskId = 1;
	private Button carButton;
	private final int carId = 2;

	/**
	 * The current picks, held in memory until applyProfiles saves them. An empty string and "-
	 * None -" both mean no profile.
	 */
	private String headphonesProfile;
	private String deskProfile;
	private String carProfile;
	private ProfileManager profiles;
	private ProgressDialog progressDialog;
	
	private static boolean isNone(String profile) {
		return profile.equals("- None -") || profile.equals("");
	}

	/**
	 * "- None -", or an empty name (isNone), turns a trigger off: its receiver, boot receiver and
	 * service are disabled and the service is stopped. Any other profile enables all three and
	 * starts the service in the foreground. DONT_KILL_APP keeps this process alive while the
	 * components are toggled.
	 */
	public void applyProfiles() {
        PackageManager pm;

		if (isNone(headphonesProfile)) {
	        pm = getPackageManager();
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, HeadPlugReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, BootPlugReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, HeadPlugService.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			stopService(new Intent(this, HeadPlugService.class));
		} else {
			pm = getPackageManager();
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, HeadPlugReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, BootPlugReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, HeadPlugService.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			ContextCompat.startForegroundService(this, new Intent(this, HeadPlugService.class));
		}
		
		// The dock components stay on while either desk or car has a profile; both must be "- None
		// -" or empty to turn them off.
		if (isNone(deskProfile) && isNone(carProfile)) {
	        pm = getPackageManager();
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, DockingReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, BootDockReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, DockingService.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			stopService(new Intent(this, DockingService.class));
		} else {
			pm = getPackageManager();
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, DockingReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, BootDockReceiver.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        pm.setComponentEnabledSetting(
	          new ComponentName(Docking.this, DockingService.class), 
	          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// A service started this way must call startForeground soon after; DockingService does
			// that in onStartCommand.
			ContextCompat.startForegroundService(this, new Intent(this, DockingService.class));
		}
		
		// The three picks are saved after the components are switched, then committed in one call.
		// A "- None -" pick is stored as that literal text, which DockingService tests for.
		profiles.setHeadphonesPlug(headphonesProfile);
		profiles.setDockPlug(deskProfile);
		profiles.setCarPlug(carProfile);
		profiles.commitEditor();
		
	}
	
	public void closeCancel(View view) {
		finish();
	}
	
	public void closeOK(View view) {
		// Disabling the button keeps a second tap from starting another worker thread.
		view.setEnabled(false);
        // Indeterminate and not cancelable, so the user waits until the handler dismisses it.
        progressDialog = ProgressDialog.show(Docking.this, "", 
                getText(R.string.common_applysettings), true, false);
        
        // The work runs off the UI thread, and run posts back through the handler when it is done.
        Thread thread = new Thread(Docking.this);
        thread.start();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dockprofiles);
		headphonesButton = (Button)findViewById(R.id.dockHeadphones);
		deskButton = (Button)findViewById(R.id.dockDesk);
		carButton = (Button)findViewById(R.id.dockCar);
		profiles = new ProfileManager(this);
		profileNames = profiles.getProfileList();
		profileNames.add(0, "- None -");
		headphonesProfile = profiles.getHeadphonesPlug();
		deskProfile = profiles.getDockPlug();
		carProfile = profiles.getCarPlug();
		// An empty saved value is shown as "- None -" while the field keeps the empty string;
		// isNone treats both the same.
		headphonesButton.setText(headphonesProfile.equals("")?"- None -":headphonesProfile);
		deskButton.setText(deskProfile.equals("")?"- None -":deskProfile);
		carButton.setText(carProfile.equals("")?"- None -":carProfile);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case headphonesId:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.profiles_select)
					.setItems(profileNames.toArray(new String[profileNames.size()]), new HeadphonesListener())
					.create();
		case deskId:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.profiles_select)
					.setItems(profileNames.toArray(new String[profileNames.size()]), new DeskListener())
					.create();
		case carId:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.profiles_select)
					.setItems(profileNames.toArray(new String[profileNames.size()]), new CarListener())
					.create();
		}
		// An unknown id yields no dialog.
		return null;
	}
	
	public void setCar(View view) {
		showDialog(carId);
	}
	
	public void setDesk(View view) {
		showDialog(deskId);
	}
	
	public void setHeadphones(View view) {
		showDialog(headphonesId);
	}
	
	/**
	 * Built in a field initializer on the UI thread, so handleMessage runs there and may dismiss
	 * the dialog and finish the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			finish();
		}
	};
	
	/**
	 * Each listener takes the chosen name by its index and updates its button. Nothing is saved
	 * until applyProfiles runs.
	 */
	public class HeadphonesListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			headphonesProfile = profileNames.get(item);
			headphonesButton.setText(headphonesProfile);
		}
	}
	public class DeskListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			deskProfile = profileNames.get(item);
			deskButton.setText(deskProfile);
		}
	}
	public class CarListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			carProfile = profileNames.get(item);
			carButton.setText(carProfile);
		}
	}

	/**
	 * Runs on the worker thread started by closeOK. Message 0 carries no data; the handler only
	 * needs the signal.
	 */
	public void run() {
		applyProfiles();
		handler.sendEmptyMessage(0);
	}
	
}
