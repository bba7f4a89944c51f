package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helpers: a dialog that leads to a system settings screen for this app, and the check
 * that opens PermissionActivity when a permission is missing.
 */
abstract class PermissionHelper {

    /**
     * Shows msgRes; OK opens settingsAction with data "package:<this app>", Cancel only closes.
     */
    static void requestPermission(final Activity activity, final String settingsAction, int msgRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_activity_permission);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msgRes);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(settingsAction);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    /**
     * True when nothing is missing. Otherwise PermissionActivity opens and, once done, returns to
     * the caller's screen (class 3 = MainKnobActivity, 2 = VolumeAce).
     */
    static boolean checkPermission(Activity activity) {
        int permissionClass = (activity instanceof MainKnobActivity) ? 3 : 2;
        return !PermissionChecker.needsPermission(activity, permissionClass, true);
    }
}
