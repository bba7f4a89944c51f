/*
 * Shows the app's preference screen and reacts to every stored change. It renames the two
 * bar-style lists with their chosen style name, enables or disables the notification-icon option,
 * shows a notice on the first lock change, restarts LockServicePro and writes the
 * notification-ring link system setting. A SaveTones change is accepted only when the app may
 * write system settings. On pause, LockServicePro is started or stopped if a lock-related setting
 * changed, and the three widget classes receive a VOLUME_CHANGED broadcast so they redraw.
 */
package it.brivivik.volumeace;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{
  private SharedPreferences prefs;
  /**
   * Set on the first lock_ring, lock_media or keep_widget_updated change. Until then
   * applyLockAndWidgets leaves the service alone, so merely opening and leaving the screen never
   * starts or stops it.
   */
  private boolean lockNoticeShown = false;

  @SuppressWarnings("deprecation")
  private void applyLockAndWidgets() {
    Intent startIntent;
    boolean lockRing = prefs.getBoolean("lock_ring", false);
    boolean lockMedia = prefs.getBoolean("lock_media", false);
    boolean keepWidgetUpdated = prefs.getBoolean("keep_widget_updated", false);
    startIntent = new Intent(this, LockServicePro.class);
    // The service runs while any of the three options is on and is stopped once all are off.
    if (lockNoticeShown) {
      if (lockRing || lockMedia || keepWidgetUpdated) {
        ContextCompat.startForegroundService(this, startIntent);
      } else {
        stopService(startIntent);
      }
    }
    // One intent is reused and only its target class changes, so each widget class gets its own
    // explicit broadcast.
    startIntent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
    startIntent.setClass(this, bWidget.class);
    sendBroadcast(startIntent);
    startIntent.setClass(this, mWidget.class);
    sendBroadcast(startIntent);
    startIntent.setClass(this, sWidget.class);
    sendBroadcast(startIntent);
  }

  /**
   * Returns false when write access is missing, after starting the matching request. The
   * preference listener passes that false on, so the SaveTones change is rejected and the old
   * value is kept.
   */
  private boolean checkWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        // permission needed -> request it
        PermissionHelper.requestPermission(this, Settings.ACTION_MANAGE_WRITE_SETTINGS, R.string.permission_write);
        return false;
      }
    } else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
        // permission needed -> request it
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_SETTINGS}, 631);
        return false;
      }
    }
    return true;
  }

  private boolean onSaveTonesChange(Preference preference, Object newValue) {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return checkWriteSettings();
    return true;
  }


  @SuppressLint("InflateParams")
  public void showLockNotice() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_VolumeAceDialog);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setTitle(R.string.lock_noticetitle);
    builder.setMessage(R.string.lock_noticetext);
    CheckBox dontShowAgainCheckBox = new CheckBox(this);
    LinearLayout.LayoutParams cbLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    dontShowAgainCheckBox.setLayoutParams(cbLayoutParams);
    dontShowAgainCheckBox.setGravity(Gravity.CENTER);
    // The checkbox writes lock_dontshowalert as soon as it is toggled, so the choice is saved even
    // before OK is pressed.
    dontShowAgainCheckBox.setText(R.string.common_dontshowagain);
    dontShowAgainCheckBox.setId(1);
    LinearLayout noticeLayout = new LinearLayout(this);
    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    noticeLayout.setLayoutParams(linearLayoutParams);
    noticeLayout.setOrientation(LinearLayout.VERTICAL);
    noticeLayout.setGravity(Gravity.CENTER);
    noticeLayout.addView(dontShowAgainCheckBox);
    builder.setView(noticeLayout);
    dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          prefs.edit().putBoolean("lock_dontshowalert", true).apply();
        } else
          prefs.edit().putBoolean("lock_dontshowalert", false).apply();
      }
    });
    builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {}
    });
    builder.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    prefs = getPreferenceManager().getSharedPreferences();
    prefs.registerOnSharedPreferenceChangeListener(this);
    // Runs the listener by hand once so both style lists show their current style in the title
    // from the start.
    onSharedPreferenceChanged(prefs, "bigbars_style");
    onSharedPreferenceChanged(prefs, "bars_style");
    PreferenceCategory nlSettings = (PreferenceCategory) findPreference("set_nLink");
    this.getPreferenceScreen().removePreference(nlSettings);
    // Above API 25 the notification-icon option is removed. This is why the listener touches it
    // only on API 25 and below, where findPreference can still find it.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      PreferenceCategory sysSettings = (PreferenceCategory) findPreference("set_lock");
      sysSettings.removePreference(findPreference("lock_notifIcon"));
    } else if (!prefs.getBoolean("lock_ring", false) && !prefs.getBoolean("lock_media", false) && !prefs.getBoolean("keep_widget_updated", false)) {
      // The option starts disabled while no lock or widget update is active, matching the rule the
      // listener keeps.
      findPreference("lock_notifIcon").setEnabled(false);
    }
    CheckBoxPreference saveTonesPref = (CheckBoxPreference) findPreference("SaveTones");
    if(saveTonesPref != null)
      saveTonesPref.setOnPreferenceChangeListener((preference, newValue) -> onSaveTonesChange(preference, newValue));
  }

  @Override
  protected void onPause() {
    // Applying on pause covers every change made while the screen was open, in one pass.
    applyLockAndWidgets();
    super.onPause();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    ListPreference pref;
    TypedArray styles;
    String styleID;
    switch(key) {
      case "bigbars_style":
        pref = (ListPreference) getPreferenceManager().findPreference(key);
        styles = getResources().obtainTypedArray(R.array.ThemeStylesName);
        styleID = prefs.getString(key, "0");
        // The stored value is a string index into ThemeStylesName. For example, "2" gives the
        // array's third name after the title and " : ". A null value falls back to index 0.
        pref.setTitle(getString(R.string.pref_title_mainbars) + " : " + styles.getString(Integer.parseInt(styleID != null ? styleID : "0")));
        styles.recycle();
        break;
      case "bars_style":
        pref = (ListPreference) getPreferenceManager().findPreference(key);
        styles = getResources().obtainTypedArray(R.array.ThemeStylesName);
        styleID = prefs.getString(key, "0");
        pref.setTitle(getString(R.string.pref_title_widgetbars) + " : " + styles.getString(Integer.parseInt(styleID != null ? styleID : "0")));
        styles.recycle();
        break;
      case "lock_ring":
      case "lock_media":
      case "keep_widget_updated":
        // the notification icon option is only available while a lock or widget update is active
        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
          if (prefs.getBoolean("lock_ring", false) || prefs.getBoolean("lock_media", false) || prefs.getBoolean("keep_widget_updated", false)) {
            findPreference("lock_notifIcon").setEnabled(true);
          } else {
            findPreference("lock_notifIcon").setEnabled(false);
          }
        }
        // alert when starting service for the first time
        if (!lockNoticeShown && !this.prefs.getBoolean("lock_dontshowalert", false) && prefs.getBoolean(key, false) && !isFinishing())
          showLockNotice();
        lockNoticeShown = true;
        break;
      case "lock_notifIcon":
          // restart the service when it is running
          if (LockServicePro.running)
            ContextCompat.startForegroundService(this, new Intent(this, LockServicePro.class));
        break;
      case "n_link":
        if(this.prefs.getBoolean("n_link", false)) {
          AudioManager audio = (AudioManager) this.getSystemService(AUDIO_SERVICE);
          // The ring stream is set to its own current level, and the notification stream is set to
          // the same level, before notifications_use_ring_volume is written as 1. Turning the
          // option off only writes 0.
          int ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
          audio.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
          audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, ringVolume, 0);
          Settings.System.putInt(getContentResolver(), "notifications_use_ring_volume", 1);
        } else {
          Settings.System.putInt(getContentResolver(), "notifications_use_ring_volume", 0);
        }
        break;
      case "SaveTones":
        break;
    }
  }

}
