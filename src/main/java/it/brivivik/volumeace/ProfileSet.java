/*
 * Applies a profile by name without showing a screen, or picks a profile for a new launcher
 * shortcut. When started with the create-shortcut action, it lists the stored profile names in a
 * dialog. It then returns a shortcut intent for the chosen name, or a cancelled result. Otherwise
 * it reads the "Profile" extra, applies that profile, notifies three widget classes, shows a toast
 * and finishes at once. Shortcuts made here and those made by ProfileActivity both return to this
 * activity carrying that extra.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProfileSet extends Activity {
    /**
     * Holds the names shown in the picker. The dialog's item index is used directly as an index
     * into this list.
     */
    private ArrayList profileNames = new ArrayList();

    /**
     * The returned shortcut relaunches this activity with the chosen name in "Profile" and is
     * labelled with that name.
     */
    private void sendShortcutResult(String profileName){
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.putExtra("it.brivivik.volumeace.ProfileSet", "Profile Shortcut");
        shortcutIntent.putExtra("Profile", profileName);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profileName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(this, R.drawable.ico_setprofile));
        setResult(RESULT_OK, intent);
    }

    public void showIconToast(String msg, int imageResource){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup)findViewById(R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(imageResource);

        TextView text=(TextView) layout.findViewById(R.id.text);
        text.setTextSize(18);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            profileNames = new ProfileManager(this).getProfileList();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.timed_setprofile );
            builder.setItems((CharSequence[])profileNames.toArray(new String[profileNames.size()]),new ProfileSelectListener())
                   .setPositiveButton(R.string.common_cancel, new CancelListener())
                   .create();
            builder.show();
        } else {
            if (extras != null) {
                // Get shortcut parameters
                String profname = extras.getString("Profile");

                // An empty name applies nothing, but the activity still finishes.
                if (!profname.equals("")) {
                    // Apply Profile
                    new ProfileManager(this).applyProfile(profname);

                    // Update widgets
                    Intent intent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
                    intent.setClass(this,bWidget.class);
                    sendBroadcast(intent);

                    intent.setClass(this,mWidget.class);
                    sendBroadcast(intent);

                    intent.setClass(this,sWidget.class);
                    sendBroadcast(intent);

                    showIconToast(profname,R.drawable.main_settings);
                }
            }
            finish();
        }
    }

    public class ProfileSelectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int profileIndex){
            // The index comes from the dialog list, which was built from profileNames in the same
            // order.
            ProfileSet.this.sendShortcutResult((String)profileNames.get(profileIndex));
            ProfileSet.this.finish();
        }
    }
    public class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which){
            // The button labelled cancel is the dialog's positive button, and it reports
            // RESULT_CANCELED.
            ProfileSet.this.setResult(RESULT_CANCELED, null);
            ProfileSet.this.finish();
        }
    }
}
