/*
 * Shows a permission screen whose three status buttons turn green or red for system-settings write
 * access, Do Not Disturb policy access and external storage read access. onCreate requests storage
 * access and, when write or DND access is missing, offers a dialog that opens the matching system
 * settings pages. Each button opens one settings page. The result comes back through
 * onActivityResult or onRequestPermissionsResult, which repaint the buttons and show the continue
 * button once PermissionChecker.needsPermission(this, 0, false) returns false. Finishing the
 * activity lets onDestroy open the screen chosen by the "class" extra.
 */
package it.brivivik.volumeace;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends AppCompatActivity {

  /**
   * Request codes let onActivityResult and onRequestPermissionsResult tell the returning settings
   * pages and permission requests apart.
   */
  private final int storageRequestCode = 1, dndRequestCode = 10, modifySettingsRequestCode = 11, storageSettingsRequestCode = 12;

  private Button continueButton;
  /**
   * Stays 0 when the intent has no extras, which makes onDestroy take its plain finish() branch
   * instead of opening another screen.
   */
  private int targetClass;
  private TextView modifySettingsButton, dndButton, storageButton;

  private void requestSystemPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // On API 23 exactly, the DND check is skipped, matching the hidden DND button in onCreate,
      // so only the write-settings page can open there.
      if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.M && !nManager.isNotificationPolicyAccessGranted())) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, dndRequestCode);
      }
      if (!Settings.System.canWrite(this)) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, modifySettingsRequestCode);
      }
    }
    else {
      // Below API 23, write access goes through a runtime request. Its code is not
      // storageRequestCode, so onRequestPermissionsResult only re-checks the continue button for
      // it.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, 631);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results from the three settings pages repaint the statuses. checkPermissions is called
    // for its side effect of painting the storage button, and its return value is ignored.
    if (requestCode == dndRequestCode || requestCode == modifySettingsRequestCode || requestCode == storageSettingsRequestCode) {
      updatePermissionStatus();
      checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    // Unlike onRequestPermissionsResult, this can also hide the continue button again, for example
    // when access was revoked on the settings page.
    if (!PermissionChecker.needsPermission(this, 0, false))
      continueButton.setVisibility(View.VISIBLE);
    else
      continueButton.setVisibility(View.GONE);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_permission);
    Bundle extras = getIntent().getExtras();
    if (extras != null)
      targetClass = extras.getInt("class");
    modifySettingsButton = findViewById(R.id.buttonModifySystemSettings);
    dndButton = findViewById(R.id.buttonDNDAccess);
    storageButton = findViewById(R.id.buttonStoragePermission);
    continueButton = findViewById(R.id.buttonPermissionContinue);
    // DND access is not checked on API 23, so its button would have no meaning there.
    if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
      dndButton.setVisibility(View.GONE);
    }
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final String[] PERMISSIONS = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
      // checkPermissions returns true when the permission is missing, so the system request is
      // made only in that case. It also paints the storage button either way. Below API 23 that
      // button keeps its layout appearance.
      if (checkPermissions(PERMISSIONS)) {
        ActivityCompat.requestPermissions(this, PERMISSIONS, storageRequestCode);
      }
    }
    // True means write access or DND access is still missing.
    if(updatePermissionStatus())
      showPermissionWarning();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Runs on every destruction of the activity, including the finish() from permissionDone, but
    // not on a recreation for a configuration change.
    if (!isChangingConfigurations() && !PermissionChecker.needsPermission(this, 0, false)) {
      // open the screen selected by the "class" extra
      if (targetClass >= 1 && targetClass <= 3) {
        // The switch sends targetClass 1 to ProfileActivity through the default branch, 2 to
        // VolumeAce and 3 to MainKnobActivity.
        Intent intent = new Intent();
        switch (targetClass) {
          case 2:
            intent.setClass(PermissionActivity.this, VolumeAce.class);
            break;
          case 3:
            intent.setClass(PermissionActivity.this, MainKnobActivity.class);
            break;
          default:
            intent.setClass(PermissionActivity.this, ProfileActivity.class);
            break;
        }
        startActivity(intent);
      } else
        finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == storageRequestCode && grantResults.length > 0) {
      // Each result repaints the same storage button, so the last entry decides its colour. Only
      // one permission is requested under this code.
      for (int grantResult: grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED)
          markStorageDenied();
        else
          markStorageGranted();
      }
    }
    // This path only reveals the button and never hides it.
    if (!PermissionChecker.needsPermission(this, 0, false))
      continueButton.setVisibility(View.VISIBLE);
  }

  /**
   * finish() leads to onDestroy, which performs the navigation to the target screen.
   */
  public void permissionDone(View view) {
    finish();
  }

  public void requestDND(View view) {
    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    startActivityForResult(intent, dndRequestCode);
  }


  public void requestModifySystemSettings(View view) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    intent.setData(Uri.parse("package:" + getPackageName()));
    startActivityForResult(intent, modifySettingsRequestCode);
  }

  /**
   * Opens the app's details page rather than a runtime request, so storage can still be granted
   * after the system dialog has been refused.
   */
  public void requestStorage(View view) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.setData(Uri.fromParts("package", getPackageName(), null));
    startActivityForResult(intent, storageSettingsRequestCode);
  }

  /**
   * Returns true as soon as any listed permission is not granted, painting the storage button red.
   * Null or an empty array paints it green and returns false. The storage button is painted
   * whatever permission is passed.
   */
  private boolean checkPermissions(String... permissions) {
    if (permissions != null) {
      for (String permission: permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
          markStorageDenied();
          return true;
        }
      }
    }
    markStorageGranted();
    return false;
  }

  private boolean updatePermissionStatus() {
    // dndAccessGranted starts true so that below API 24 DND never counts as missing. For example,
    // on API 30 with write access granted and DND denied, the method returns true.
    boolean dndAccessGranted = true, systemWriteEnabled;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        dndAccessGranted = notificationManager.isNotificationPolicyAccessGranted();
        dndButton.setBackgroundResource(dndAccessGranted ? R.drawable.btn_gengreen : R.drawable.btn_genred);
        dndButton.setCompoundDrawablesWithIntrinsicBounds(dndAccessGranted ? R.drawable.btn_check_on : R.drawable.btn_check_off, 0, 0, 0);
      }
      systemWriteEnabled = Settings.System.canWrite(this);
      // On API 23 and above, write access is a special setting read through
      // Settings.System.canWrite, not a runtime permission.
      modifySettingsButton.setBackgroundResource(!systemWriteEnabled ? R.drawable.btn_genred : R.drawable.btn_gengreen);
      modifySettingsButton.setCompoundDrawablesWithIntrinsicBounds(!systemWriteEnabled ? R.drawable.btn_check_off : R.drawable.btn_check_on, 0, 0, 0);
    }
    else {
      systemWriteEnabled = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
      modifySettingsButton.setBackgroundResource(!systemWriteEnabled ? R.drawable.btn_genred : R.drawable.btn_gengreen);
      modifySettingsButton.setCompoundDrawablesWithIntrinsicBounds(!systemWriteEnabled ? R.drawable.btn_check_off : R.drawable.btn_check_on, 0, 0, 0);
    }
    return !systemWriteEnabled || !dndAccessGranted;
  }

  private void markStorageDenied() {
    storageButton.setBackgroundResource(R.drawable.btn_genred);
    storageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_off, 0, 0, 0);
  }

  private void markStorageGranted() {
    storageButton.setBackgroundResource(R.drawable.btn_gengreen);
    storageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_on, 0, 0, 0);
  }

  /**
   * OK starts the settings requests. Cancel and dismissing the dialog leave the screen as it is.
   */
  private void showPermissionWarning() {
    DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          requestSystemPermissions();
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {

      }
    };
    new AlertDialog.Builder(this).setMessage(R.string.permission_warning).setPositiveButton(R.string.common_ok, dialogButtonListener).setNegativeButton(R.string.common_cancel, dialogButtonListener).setOnCancelListener(onCancelListener).create().show();
  }

}
