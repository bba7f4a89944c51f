package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import display.ScreenMetrics;
import ringer.RingerModeApplier;
import ui.VolumeView;

public class VolumeAce extends AppCompatActivity {

    /**
     * Holds the scale factors; every position and size below is a design coordinate multiplied by
     * screen.scale or screen.verticalScale.
     */
    private ScreenMetrics screen;

    /**
     * View id given to the menu overlay layout in onCreate; the menu handlers and onKeyDown find
     * the overlay through it.
     */
    private final int menuLayoutId = 11;
    private ImageButton silentButton;
    private ImageButton normalModeButton;
    private ImageButton vibrateModeButton;
    /**
     * Both toggles are created in buildMenu; refreshVolumes sets vibrateToggleButton's background,
     * so refreshVolumes must not run before buildMenu.
     */
    private ImageButton ringerToggleButton;
    private ImageButton vibrateToggleButton;
    private int buttonSize;
    private float buttonSizeFloat;
    /**
     * Gates every preview start and stop; loaded from "sounds_on" in onResume, flipped by the note
     * button and written back in onStop.
     */
    private boolean soundsOn;
    private boolean ringToMusic;
    /**
     * Maps each on-screen row to an index in the per-stream arrays; only slot 4 is ever changed,
     * switching between 4 (voice call) and 6 (Bluetooth).
     */
    private final int[] barOrder = {0, 1, 2, 3, 4, 5};

    /**
     * Top y of each of the six rows, filled in onCreate and used for drawing, button placement and
     * touch hit tests.
     */
    private float[] barTops = new float[6];
    /**
     * Seven slots per stream: indices 0 to 5 follow the constants below and 6 is Bluetooth; on API
     * 28+ the alarm and voice entries hold values relative to the stream's minimum volume.
     */
    private int[] maxVolumes = new int[7];
    private int[] volumes = new int[7];
    private int[] streamTypes = new int[7];
    private String[] streamLabels = new String[7];
    /**
     * Slot 0 holds vibrate-when-ringing as 0 or 1 and slot 1 the notification vibrate setting; the
     * code also indexes these with RINGER and NOTIFICATION.
     */
    private int[] vibrateSettings = new int[2];
    /**
     * Cached ringer mode; refreshed from AudioManager in refreshVolumes and set directly when
     * applyRingerMode succeeds.
     */
    private int ringerMode;
    /**
     * Tone titles drawn above rows and checked by playPreview; they hold silentLabel when no tone
     * is set and "" when the lookup failed.
     */
    private String ringtoneTitle;
    private String notificationTitle;
    private String alarmTitle;
    private ImageButton profileSaveButton;
    private String silentLabel;
    private Bitmap barBitmap;
    private Handler handler = new Handler();
    /**
     * Created in onCreate and only posted through schedulePreviewStop, so at most one pending stop
     * exists.
     */
    private Runnable stopPreviewRunnable; 
    /**
     * barStartX is already in pixels, while barLength stays in design units and is multiplied by
     * screen.scale where it is used.
     */
    private float barStartX;
    private float barLength;
    /**
     * Index into the per-stream arrays for touch input; the DPAD keys step it through 0 to 5
     * directly.
     */
    private int selectedBar;
    private boolean bluetoothScoOn = false;
    private boolean barSelected = false;
    private Paint shadowPaint = new Paint();
    private Paint textPaint = new Paint();
    private int ringerState;
    private Bitmap handleBitmap;
    private Bitmap dividerBitmap;
    /**
     * Drawable id for a highlighted button, picked from the btn_theme array by the style
     * preference in onResume.
     */
    private int selectedButtonBackground;
    private Button profileButton;
    private VolumeView volumeView;
    private ProfileManager profiles;
    private AudioManager audioManager;
    /**
     * Shared decode options; onResume turns off density scaling so loadScaledBitmap does all
     * resizing itself.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private AnimationSet menuShowAnimation;
    private AnimationSet menuHideAnimation;

    /**
     * Registered in onResume for the VOLUME_CHANGED action and unregistered in onStop; each
     * broadcast re-reads every volume and re-checks the profile label.
     */
    public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            refreshVolumes();
            refreshProfileButton();
        }
    };
    /**
     * One player reused for all previews: playPreview resets it before each use and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();



    /**
     * Asks for a new profile name, prefilled with profileName so saveProfile can reopen the dialog
     * with a rejected name; OK passes the trimmed text to saveProfile and Cancel does nothing.
     */
    private void showAddProfileDialog(String profileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prof_add));
        builder.setMessage(getString(R.string.prof_request_name));

        final EditText input = new EditText(this);
        input.setText(profileName);
        // Puts the cursor after any prefilled text.
        input.setSelection(profileName.length());
        builder.setView(input);

        // Add filters to limit name length and forbidden characters
        InputFilter[] filters = new InputFilter[]{
            new InputFilter.LengthFilter(12),
            new InputFilter() {
                // Rejects the whole insertion when the resulting text would contain a comma,
                // semicolon, newline or carriage return, the same characters that separate fields
                // in encodeVolumeState; returning null accepts the edit, and deletions (end equal
                // to start) always pass. Example: pasting "a,b" into "Home" would give "Homea,b",
                // so nothing is inserted.
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (end > start) {
                        String destTxt = dest.toString();
                        String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                        if (!resultingTxt.matches("[^,;\n\r]*")) {
                            // An empty value of the same kind as the source drops the inserted
                            // text.
                            return source instanceof Spanned ? new SpannableString("") : "";
                        }
                    }
                    return null;
                }
            }
        };

        // Keeps the name field to a single line.
        input.setLines(1);
        input.setFilters(filters);

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                saveProfile(value.trim());
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();

        // After 200 ms, sends a synthetic down and up at (0,0) to the field so it is treated as
        // tapped once the dialog is on screen.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * Confirms overwriting the current profile with the live volumes, modes and tones; the message
     * names the profile at open time and OK reads the name again before saving.
     */
    private void showUpdateProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String currentProfile = profiles.getCurrentProfile();
        builder.setTitle(R.string.alert_update_title);
        builder.setMessage(getString(R.string.alert_update_text, currentProfile));

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The profile now matches the live state, so the save button is no longer needed.
                profileSaveButton.setVisibility(View.GONE);
                String updatedProfile = profiles.getCurrentProfile();
                profiles.updateProfile(updatedProfile, encodeVolumeState(), encodeRingtoneUris());
                profileButton.setText(updatedProfile);
                showToast(getString(R.string.prof_updated, updatedProfile), 0, R.drawable.ico_save);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        builder.show();
    }





    /**
     * Delegates the mode change to RingerModeApplier; only when it reports success are ringerMode
     * and the screen refreshed, otherwise the cached mode stays unchanged.
     */
    private void applyRingerMode(int mode) {
        RingerModeApplier applier = new RingerModeApplier();
        if (applier.apply(this, mode, audioManager)) {
            ringerMode = mode;
            refreshVolumes();
        }
    }

    /**
     * Highlights exactly one of the three mode buttons; in silent mode the two vibrate toggles
     * stop taking clicks. A mode value other than these three leaves the buttons as they are.
     */
    private void updateModeButtons() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                silentButton.setBackgroundResource(selectedButtonBackground);
                normalModeButton.setBackgroundResource(R.drawable.np_bl_normal);
                vibrateModeButton.setBackgroundResource(R.drawable.np_bl_normal);
                ringerToggleButton.setClickable(false);
                vibrateToggleButton.setClickable(false);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                silentButton.setBackgroundResource(R.drawable.np_bl_normal);
                normalModeButton.setBackgroundResource(R.drawable.np_bl_normal);
                vibrateModeButton.setBackgroundResource(selectedButtonBackground);
                ringerToggleButton.setClickable(true);
                vibrateToggleButton.setClickable(true);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                silentButton.setBackgroundResource(R.drawable.np_bl_normal);
                normalModeButton.setBackgroundResource(selectedButtonBackground);
                vibrateModeButton.setBackgroundResource(R.drawable.np_bl_normal);
                ringerToggleButton.setClickable(true);
                vibrateToggleButton.setClickable(true);
                break;
        }
    }

    /**
     * Writes one bar's value to its stream and then keeps the ringer mode in step with the ringer
     * volumes. Values outside 0..max are dropped without effect, so with a maximum of 7 a request
     * for 8 writes nothing while 7 is accepted.
     */
    private void setBarVolume(int bar, int value) {
        if (value < 0 || value > maxVolumes[bar]) return;
        // The array is updated before the write so the mode checks below see the new value.
        volumes[bar] = value; int adjusted = value;
        // On API 28+ the alarm and voice call bars are shown relative to the stream's minimum volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (bar == ALARM || bar == VOICE)) {
            // The bar value is shifted up by the stream's minimum before it is written. For
            // example, with a minimum of 1 an alarm bar at 0 sets stream volume 1, and 5 sets 6.
            adjusted = value + audioManager.getStreamMinVolume(streamTypes[bar]);
        }
        // Flags 0 means no system volume UI or sound accompanies the change.
        audioManager.setStreamVolume(streamTypes[bar], adjusted, 0);
        // Any audible ringer, notification or system volume switches to normal ringer mode.
        if (volumes[RINGER] + volumes[NOTIFICATION] + volumes[SYSTEM] > 0 && ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            // Raising the ring stream to 1 first means refreshVolumes, run by applyRingerMode,
            // reads 1 for the ringer, so the next check does not send it straight back to vibrate
            // or silent. Example: in silent mode, setting notification to 3 raises the ringer to 1
            // and switches to normal.
            if (volumes[RINGER] < 1) audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
            applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        // A ringer at 0 in normal mode switches to vibrate or silent, depending on the vibrate-when-ringing setting.
        if (volumes[RINGER] == 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Which of the two modes is chosen depends only on the cached vibrate-when-ringing
            // value.
            if (vibrateSettings[0] == 1) applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            else applyRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        // Mode changes can move these three streams, so they are read back after the writes.
        volumes[RINGER] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumes[NOTIFICATION] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        volumes[SYSTEM] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        volumeView.invalidate();
    }

    /**
     * With no profiles it goes straight to the add dialog; otherwise ProfileActivity starts
     * through the shared launcher, so its result is handled by onRingtonePicked.
     */
    private void openProfiles() {
        if (profiles.profiles.size() < 1) {
            showAddProfileDialog("");
        } else {
            Intent intent = new Intent(this, ProfileActivity.class);
            pickerLauncher.launch(intent);
        }
    }





    /**
     * Indices into the per-stream arrays; they also double as default row positions, as in
     * barTops[ALARM].
     */
    private static final int RINGER = 0;
    private static final int NOTIFICATION = 1;
    private static final int MEDIA = 2;
    private static final int ALARM = 3;
    private static final int VOICE = 4;
    private static final int SYSTEM = 5;

    /**
     * Does nothing when feedback sounds are off; errors from the player's state are swallowed.
     */
    private void stopPreviewSound() {
        if (!soundsOn) return;
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (Exception e) {}
    }

    /**
     * Gives a 36 ms buzz; a missing vibrator service or any error is ignored.
     */
    private void vibratePreview(int duration) {
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(36); }
        catch (Exception e) {}
    }

    /**
     * Removing the pending stop first means only the latest call's delay counts: three key presses
     * 300 ms apart stop playback 1000 ms after the third.
     */
    private void schedulePreviewStop(long delay) {
        handler.removeCallbacks(stopPreviewRunnable);
        handler.postDelayed(stopPreviewRunnable, delay);
    }







    /**
     * Re-reads the ringer mode, both vibrate settings and all seven volumes, updates the mode and
     * toggle buttons, then redraws. It touches buttons made in buildMenu, so it must run after
     * that.
     */
    private void refreshVolumes() {
        ringerMode = audioManager.getRingerMode();
        try {
            // Read from the system settings table; a missing entry counts as 0, meaning no vibrate
            // while ringing.
            vibrateSettings[0] = android.provider.Settings.System.getInt(getContentResolver(), "vibrate_when_ringing");
        } catch (android.provider.Settings.SettingNotFoundException e) {
            vibrateSettings[0] = 0;
        }
        // Stored as returned; the toggle is highlighted only when the value equals 1.
        vibrateSettings[1] = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        vibrateToggleButton.setBackgroundResource(pickButtonBackground(vibrateSettings[1]));
        volumes[RINGER] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // When ringerState is 1 the notification bar mirrors the ring stream.
        if (ringerState == 1) {
            volumes[NOTIFICATION] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        } else {
            volumes[NOTIFICATION] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }
        volumes[MEDIA] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The minimum is subtracted to match the ranges stored in maxVolumes: alarm volume 5
            // with minimum 1 shows as 4.
            volumes[ALARM] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM) - audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
            volumes[VOICE] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
        } else {
            volumes[ALARM] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            volumes[VOICE] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        volumes[SYSTEM] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // Stream 6 matches streamTypes[6] set in onCreate.
        volumes[6] = audioManager.getStreamVolume(6);
        updateModeButtons();
        bluetoothScoOn = audioManager.isBluetoothScoOn();
        // With SCO on, row 4 switches to the Bluetooth stream and the button with id 6 gets the
        // Bluetooth icon; with SCO off the row is left as it is, so a choice made with the rotate
        // button stays.
        if (bluetoothScoOn) {
            barOrder[4] = 6;
            ((ImageButton)findViewById(6)).setImageResource(R.drawable.ico_w_bt);
        }
        volumeView.invalidate();
    }

    /**
     * Wires the top-bar buttons from the layout and adds to volumeView the left-hand row icons,
     * the bottom ringer-mode panel, the right-hand toggles, the rotate button and the knob-view
     * switch. It relies on barTops, buttonSize, screen and volumeView being set first in onCreate.
     */
    private void buildMenu() {
        // A build fingerprint containing "generic" is counted as having a vibrator even if the
        // service says otherwise.
        boolean hasVibrator = Build.FINGERPRINT.contains("generic") || ((Vibrator)getSystemService(VIBRATOR_SERVICE)).hasVibrator();
        // Design units: left icons start 9 from the left, right icons 61 from the right edge, and
        // the mode panel sits at 677 scaled vertically.
        float buttonLeftEdge = 9f * screen.scale;
        float buttonRightEdge = 61f * screen.scale;
        int modePanelTop = (int)(677f * screen.verticalScale);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Button profileButton = (Button) findViewById(R.id.profilebutton);
        this.profileButton = profileButton;
        profileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_w_profiles, 0, 0, 0);
        // Placeholder text until refreshProfileButton sets the real label in onResume.
        profileButton.setText("-");
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openProfiles();
            }
        });
        profileSaveButton = (ImageButton) findViewById(R.id.profilesave);
        profileSaveButton.setImageResource(R.drawable.save_on);
        // Hidden by default; only refreshProfileButton shows it, when the live state differs from
        // the current profile.
        profileSaveButton.setVisibility(View.GONE);
        profileSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUpdateProfileDialog();
            }
        });
        final ImageButton audibleFlag = (ImageButton) findViewById(R.id.audibleFlag);
        audibleFlag.setImageResource(R.drawable.ico_w_note_on);
        // Flips soundsOn and its icon; the new value is persisted in onStop.
        audibleFlag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!soundsOn) {
                    audibleFlag.setImageResource(R.drawable.ico_w_note_on);
                    soundsOn = true;
                    showToast(getString(R.string.toast_feedback_on), 0, R.drawable.ico_note_on);
                } else {
                    audibleFlag.setImageResource(R.drawable.ico_w_note_off);
                    soundsOn = false;
                    showToast(getString(R.string.toast_feedback_off), 0, R.drawable.ico_note_off);
                }
            }
        });
        ImageButton openmenuBtn = (ImageButton) findViewById(R.id.openmenu);
        // The overlay is made visible before the container animates in; menuHideAnimation's
        // listener hides it again.
        openmenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuShowAnimation);
            }
        });

        RelativeLayout.LayoutParams p;

        ImageButton ringerButton = new ImageButton(this);
        // Ids 1, 2, 3 and 6 are set on row buttons; id 6 is looked up again by refreshVolumes and
        // the rotate handler to swap its icon.
        ringerButton.setId(1);
        ringerButton.setBackgroundResource(R.drawable.np_btn_black);
        ringerButton.setImageResource(R.drawable.ico_w_ringer);
        ringerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ringerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the tone picker for the default ringtone; the picked tone is applied in
                // onRingtonePicked.
                pickRingtone(RingtoneManager.TYPE_RINGTONE, getString(R.string.tonepicker_ringtone));
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each row button sits at the top of its row as a buttonSize square.
        p.topMargin = (int)barTops[RINGER];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(ringerButton, p);

        ImageButton notificationButton = new ImageButton(this);
        notificationButton.setId(2);
        notificationButton.setBackgroundResource(R.drawable.np_btn_black);
        notificationButton.setImageResource(R.drawable.ico_w_notification);
        notificationButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickRingtone(RingtoneManager.TYPE_NOTIFICATION, getString(R.string.tonepicker_notification));
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[NOTIFICATION];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(notificationButton, p);

        ImageButton musicButton = new ImageButton(this);
        // The music, voice/Bluetooth and system icons get no click listener and a blank
        // background.
        musicButton.setBackgroundResource(R.drawable.np_blank);
        musicButton.setImageResource(R.drawable.ico_w_music);
        musicButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[MEDIA];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(musicButton, p);

        ImageButton alarmButton = new ImageButton(this);
        alarmButton.setId(3);
        alarmButton.setBackgroundResource(R.drawable.np_btn_black);
        alarmButton.setImageResource(R.drawable.ico_w_alarm);
        alarmButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickRingtone(RingtoneManager.TYPE_ALARM, getString(R.string.tonepicker_alarm));
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[ALARM];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(alarmButton, p);

        ImageButton bluetoothButton = new ImageButton(this);
        bluetoothButton.setId(6);
        bluetoothButton.setBackgroundResource(R.drawable.np_blank);
        // The icon follows whichever stream row 4 shows at build time.
        if (barOrder[VOICE] == 6)
            bluetoothButton.setImageResource(R.drawable.ico_w_bt);
        else
            bluetoothButton.setImageResource(R.drawable.ico_w_phone);
        bluetoothButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[VOICE];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(bluetoothButton, p);

        ImageButton systemButton = new ImageButton(this);
        systemButton.setBackgroundResource(R.drawable.np_blank);
        systemButton.setImageResource(R.drawable.ico_w_system);
        systemButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[SYSTEM];
        p.leftMargin = (int)buttonLeftEdge;
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(systemButton, p);

        silentButton = new ImageButton(this);
        // Initial highlight uses ringerMode at build time; updateModeButtons, run from
        // refreshVolumes in onResume, resets it once the real mode is read.
        silentButton.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_SILENT ? selectedButtonBackground : R.drawable.np_bl_normal);
        silentButton.setImageResource(R.drawable.silent);
        silentButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        silentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    applyRingerMode(AudioManager.RINGER_MODE_SILENT);
                    refreshProfileButton();
                }
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = modePanelTop;
        // Mode buttons are 80 by 70 design units, placed relative to the horizontal centre.
        p.leftMargin = (int)(screen.centerX - 130f*screen.scale);
        p.width = (int)(80f*screen.scale);
        p.height = (int)(70f*screen.scale);
        // On API 21 the silent button is not added at all.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP)
            volumeView.addView(silentButton, p);

        normalModeButton = new ImageButton(this);
        normalModeButton.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_NORMAL ? selectedButtonBackground : R.drawable.np_bl_normal);
        normalModeButton.setImageResource(R.drawable.normal);
        normalModeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        normalModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                    applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    refreshProfileButton();
                }
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = modePanelTop;
        // Example positions: with a vibrator and not API 21, silent at centre-130, normal at
        // centre-40, vibrate at centre+50; without a vibrator, normal moves to centre+50; on API
        // 21 normal is at centre-85 and vibrate at centre+5.
        if (hasVibrator && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP)
            p.leftMargin = (int)(screen.centerX - 40f*screen.scale);
        else
            p.leftMargin = (int)(screen.centerX + (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP ? 50f*screen.scale : -85f*screen.scale));
        p.width = (int)(80f*screen.scale);
        p.height = (int)(70f*screen.scale);
        volumeView.addView(normalModeButton, p);

        vibrateModeButton = new ImageButton(this);
        vibrateModeButton.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_VIBRATE ? selectedButtonBackground : R.drawable.np_bl_normal);
        vibrateModeButton.setImageResource(R.drawable.vibration);
        vibrateModeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        vibrateModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    // A short buzz confirms the switch to vibrate mode.
                    vibratePreview(36);
                    refreshProfileButton();
                }
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = modePanelTop;
        p.leftMargin = (int)(screen.centerX + (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP ? 50f*screen.scale : 5f*screen.scale));
        p.width = (int)(80f*screen.scale);
        p.height = (int)(70f*screen.scale);
        if (hasVibrator)
            volumeView.addView(vibrateModeButton, p);

        ringerToggleButton = new ImageButton(this);
        ringerToggleButton.setBackgroundResource(pickButtonBackground(vibrateSettings[0]));
        ringerToggleButton.setImageResource(R.drawable.vibration);
        ringerToggleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ringerToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles the local value 0 to 1 to 0 and sets vibrate or normal ringer mode to
                // match; refreshVolumes then overwrites the value from the system setting.
                vibrateSettings[RINGER]++;
                if (vibrateSettings[RINGER] > 1) vibrateSettings[RINGER] = 0;
                if (vibrateSettings[RINGER] == 1) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                refreshVolumes();
                refreshProfileButton();
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.topMargin = (int)barTops[RINGER];
        p.leftMargin = (int)(screen.width - buttonRightEdge);
        p.height = buttonSize;
        p.width = buttonSize;
        // The ringer toggle is shown only with a vibrator on API 23 or lower; the notification
        // toggle only below API 24.
        if (hasVibrator && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            volumeView.addView(ringerToggleButton, p);

        vibrateToggleButton = new ImageButton(this);
        vibrateToggleButton.setBackgroundResource(pickButtonBackground(vibrateSettings[NOTIFICATION]));
        vibrateToggleButton.setImageResource(R.drawable.vibration);
        vibrateToggleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        vibrateToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrateSettings[NOTIFICATION]++;
                if (vibrateSettings[NOTIFICATION] > 1) vibrateSettings[NOTIFICATION] = 0;
                // Writes the new notification vibrate setting, then refreshVolumes reads it back
                // and rehighlights the button.
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateSettings[NOTIFICATION]);
                refreshVolumes();
                refreshProfileButton();
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[NOTIFICATION];
        p.leftMargin = (int)(screen.width - buttonRightEdge);
        p.height = buttonSize;
        p.width = buttonSize;
        if (hasVibrator && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            volumeView.addView(vibrateToggleButton, p);

        ImageButton rotateButton = new ImageButton(this);
        rotateButton.setBackgroundResource(R.drawable.btn_menu);
        rotateButton.setImageResource(R.drawable.ic_rotate);
        rotateButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches row 4 between the voice call and Bluetooth streams and swaps the icon
                // to match.
                if (barOrder[VOICE] == 6) {
                    barOrder[VOICE] = VOICE;
                    ((ImageButton)findViewById(6)).setImageResource(R.drawable.ico_w_phone);
                } else {
                    barOrder[VOICE] = 6;
                    ((ImageButton)findViewById(6)).setImageResource(R.drawable.ico_w_bt);
                }
                volumeView.invalidate();
            }
        });
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)barTops[VOICE];
        p.leftMargin = (int)(screen.width - buttonRightEdge);
        p.height = buttonSize;
        p.width = buttonSize;
        volumeView.addView(rotateButton, p);

        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Knob-view switch sits near the bottom-right corner.
        p.topMargin = (int)(screen.height - 120f*screen.verticalScale);
        p.leftMargin = (int)(screen.width - 80f*screen.scale);
        p.width = (int)(70f*screen.scale);
        p.height = (int)(70f*screen.scale);
        ImageView swapView = new ImageView(this);
        swapView.setImageResource(R.drawable.ico_w_knobview);
        swapView.setScaleType(ImageView.ScaleType.CENTER);
        swapView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit writes synchronously, so layoutView is stored before finish; onCreate
                // then redirects to MainKnobActivity on later launches.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolumeAce.this);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("layoutView", 1);
                prefsEditor.commit();
                Intent intent = new Intent(VolumeAce.this, MainKnobActivity.class);
                startActivity(intent);
                finish();
            }
        });
        volumeView.addView(swapView, p);
    }

    /**
     * On API 31+ without exact-alarm permission it sends the user to grant it and returns false,
     * so the caller does nothing and the user must try again after granting.
     */
    private boolean checkExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                PermissionHelper.requestPermission(this, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, R.string.permission_alarm_notification);
                return false;
            }
        }
        return true;
    }

    /**
     * Silent mode always gives the plain background; otherwise a state of 1 gives the highlight.
     */
    private int pickButtonBackground(int state) {
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return R.drawable.np_bl_normal;
        if (state == 1) return selectedButtonBackground;
        return R.drawable.np_bl_normal;
    }

    /**
     * Shared launcher for the tone picker, the write-settings screen, ProfileActivity and
     * TimedActivity; all results reach onRingtonePicked, which tells them apart by their extras.
     * It is registered as a field initializer because registration has to happen before the
     * activity starts.
     */
    ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), this::onRingtonePicked
    );

    /**
     * Applies a picked tone or, for the other launched screens, decides whether this activity
     * should close; a missing result or missing data does nothing.
     */
    private void onRingtonePicked(ActivityResult result) {
        if (result == null) return;

        Intent data = result.getData();
        if (data == null) return;

        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // The picker's Silent entry returns the extra with a null URI, which sets the tone silent.
        if (uri != null || data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
            // pickTone was stored by pickRingtone before launch and says which default tone to
            // replace; any failure to write it is ignored.
            int pickTone = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE).getInt("pickTone", RingtoneManager.TYPE_RINGTONE);
            try { RingtoneManager.setActualDefaultRingtoneUri(this, pickTone, uri); } catch (Throwable t) { }
        } else {
            // Without the picked URI extra, the activity finishes only for code 111, for code 222 with
            // closeParent set, or for a non-OK result with closeParent set.
            if (result.getResultCode() == Activity.RESULT_OK) {
                int errorCode = data.getIntExtra("code", -1);
                // Example: code 222 without closeParent returns here and the activity stays open.
                if (errorCode != 111 && !(errorCode == 222 && data.getBooleanExtra("closeParent", false))) return;
            } else {
                if (!data.getBooleanExtra("closeParent", false)) return;
            }
            finish();
        }
    }

    /**
     * Plays the tone linked to a stream as feedback; forever makes it loop until stopped. Any
     * player error is swallowed.
     */
    private void playPreview(int streamType, boolean forever) {
        if (!soundsOn) return;
        try {
            mediaPlayer.reset();
            Uri defaultUri;
            switch (streamType) {
                case AudioManager.STREAM_RING:
                    // No preview when the tone is silent or its title could not be read.
                    if (ringtoneTitle.equals(silentLabel) || ringtoneTitle.equals("")) return;
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    defaultUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
                    break;
                case AudioManager.STREAM_NOTIFICATION:
                    if (notificationTitle.equals(silentLabel) || notificationTitle.equals("")) return;
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    defaultUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
                    break;
                case AudioManager.STREAM_MUSIC:
                    // The media bar previews the ringtone only when the ring_to_music preference
                    // is set.
                    if (!ringToMusic || ringtoneTitle.equals(silentLabel) || ringtoneTitle.equals("")) return;
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    defaultUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
                    break;
                case AudioManager.STREAM_ALARM:
                    if (alarmTitle.equals(silentLabel) || alarmTitle.equals("")) return;
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    // The alarm uses the actual tone URI rather than a default alias.
                    defaultUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
                    break;
                // Voice, system and Bluetooth streams have no preview.
                default:
                    return;
            }
            mediaPlayer.setDataSource(this, defaultUri);
            mediaPlayer.setLooping(forever);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // One-shot previews stop after one second; looping ones run until stopPreviewSound on
            // touch release or focus loss.
            if (!forever) schedulePreviewStop(1000);
        } catch (Exception e) {}
    }

    /**
     * Opens the system tone picker for one tone type after the permission checks, remembering the
     * type so onRingtonePicked knows which default to set.
     */
    public void pickRingtone(int ringerType, String title) {
        if (!PermissionHelper.checkPermission(this)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ without permission to write system settings it opens that settings screen
            // and returns, so the user has to tap again after granting.
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                pickerLauncher.launch(intent);
                return;
            }
        }
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        // The picker offers a Silent entry and hides the Default entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        try {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, ringerType));
        } catch (Exception e) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "");
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringerType);
        SharedPreferences settings = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply updates the in-memory preferences at once, so onRingtonePicked reads this value
        // even if the disk write is still pending.
        editor.putInt("pickTone", ringerType);
        editor.apply();
        pickerLauncher.launch(intent);
    }







    /**
     * Shows msg with an icon in the custom toast layout; length goes straight to setDuration,
     * where 0 is the short duration.
     */
    public void showToast(String msg, int length, int icon) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        image.setImageResource(icon);
        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        // Centred vertically only below API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds "0;", the seven volumes each followed by a comma, the two vibrate settings,
     * ringerState, the live ringer mode, "0,0;" and "0;". Example: volumes 5,4,10,6,3,7,8, vibrate
     * 1 and 0, state 0, mode 2 give "0;5,4,10,6,3,7,8,1,0,0,2,0,0;0;".
     */
    public String encodeVolumeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("0;");
        for (int i = 0; i < 7; i++) {
            sb.append(volumes[i]);
            sb.append(",");
        }
        sb.append(vibrateSettings[RINGER]).append(",");
        sb.append(vibrateSettings[NOTIFICATION]).append(",");
        sb.append(ringerState).append(",");
        // Reads the live ringer mode rather than the cached field.
        sb.append(audioManager.getRingerMode()).append(",");
        sb.append("0").append(",").append("0;");
        sb.append("0;");
        return sb.toString();
    }




    /**
     * Joins the default ringtone, notification and alarm URIs with ">"; a null URI throws on
     * toString, is caught and leaves that field empty. Example: no alarm tone gives "uriA>uriB>".
     */
    public String encodeRingtoneUris() {
        StringBuilder sb = new StringBuilder();
        try {
            Uri id = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            sb.append(id.toString());
            sb.append(">");
        } catch (Exception e) {
            sb.append("");
            sb.append(">");
        }
        try {
            Uri id = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            sb.append(id.toString());
            sb.append(">");
        } catch (Exception e) {
            sb.append("");
            sb.append(">");
        }
        try {
            Uri id = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            sb.append(id.toString());
        } catch (Exception e) {
            sb.append("");
        }
        return sb.toString();
    }

    /**
     * Shows the current profile name, starred with the save button visible when the live state no
     * longer matches it, or the add-profile text when no profile is current; it creates the
     * ProfileManager if none exists yet.
     */
    public void refreshProfileButton() {
        if (profiles == null) profiles = new ProfileManager(this);
        String currentProfile = profiles.getCurrentProfile();
        if (!currentProfile.equals("")) {
            if (!profiles.matchesCurrentVolumes(currentProfile)) {
                profileButton.setText("*" + currentProfile);
                profileSaveButton.setVisibility(View.VISIBLE);
            } else {
                profileButton.setText(currentProfile);
                profileSaveButton.setVisibility(View.GONE);
            }
        } else {
            profileButton.setText(getString(R.string.prof_add));
            profileSaveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns touch coordinates into bar values: down picks a row and starts a looping preview, down
     * and move snap x to the nearest step, and up ends the drag.
     */
    public void handleTouch(int x, int y, int action) {
        float hitThreshold;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < 6; i++) {
                    // A row is hit only when y is strictly inside its top edge plus buttonSize;
                    // the first matching row wins.
                    if (y > barTops[i] && y < barTops[i] + buttonSize) {
                            selectedBar = barOrder[i];
                            barSelected = true;
                            playPreview(streamTypes[i], true);
                        break;
                    }
                }
                if (barSelected) {
                    // Half a step either side of each step counts. Example: barLength 318, max 7
                    // and scale 2 give steps of about 90.9 px and a threshold of about 45.4 px;
                    // from barStartX 160, step 3 sits near 432.6 px and takes x from about 387 to
                    // 478.
                    hitThreshold = ((barLength / (float)maxVolumes[selectedBar]) / 2f) * screen.scale;
                    for (int v = 0; v <= maxVolumes[selectedBar]; v++) {
                        float stepX = barStartX + ((barLength / (float)maxVolumes[selectedBar]) * (float)v) * screen.scale;
                        if (x > stepX - hitThreshold && x < stepX + hitThreshold) {
                            setBarVolume(selectedBar, v);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (barSelected) {
                    hitThreshold = ((barLength / (float)maxVolumes[selectedBar]) / 2f) * screen.scale;
                    for (int v = 0; v <= maxVolumes[selectedBar]; v++) {
                        float stepX = barStartX + ((barLength / (float)maxVolumes[selectedBar]) * (float)v) * screen.scale;
                        if (x > stepX - hitThreshold && x < stepX + hitThreshold) {
                            // Only a changed value is written, so holding the finger inside one
                            // step does not repeat writes.
                            if (volumes[selectedBar] != v) {
                                setBarVolume(selectedBar, v);
                            }
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (barSelected) {
                    barSelected = false;
                    // The last dragged stream becomes the activity's volume control stream and the
                    // looping preview stops.
                    setVolumeControlStream(streamTypes[selectedBar]);
                    stopPreviewSound();
                }
                // Runs on every release, even when no bar was touched.
                refreshProfileButton();
                break;
        }
    }

    /**
     * Draws each row: the bar image, a translucent black cover over the unfilled part, the handle
     * at the fill end, a divider, the stream label on the left and "value/max" on the right, then
     * the tone titles centred above rows 0, 1 and 3.
     */
    public void drawBars(Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        for (int i = 0; i < 6; i++) {
            int barIndex = barOrder[i];
            // Fill length in design units. Example: max 7, volume 3 gives 309/7*3 ≈ 132.4; at
            // scale 1 the cover runs from x 212 to 400.
            float currentBarLength = (309f / (float)maxVolumes[barIndex]) * (float)volumes[barIndex];
            canvas.drawBitmap(barBitmap, 69f * screen.scale, barTops[i], null);
            // The cover starts where the fill ends and reaches the bar's right end at 400 design
            // units.
            canvas.drawRect(80f * screen.scale + (int)(currentBarLength * screen.scale), 11f * screen.scale + barTops[i], 400f * screen.scale, barTops[i] + 40f * screen.scale, shadowPaint);
            canvas.drawBitmap(handleBitmap, 60f * screen.scale + (int)(currentBarLength * screen.scale), barTops[i], null);
            canvas.drawBitmap(dividerBitmap, 0f, barTops[i] + 66f * screen.verticalScale, null);
            float labelY = barTops[i] - 5f * screen.verticalScale;
            textPaint.setTextSize(17f * screen.scale);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(streamLabels[barIndex], barStartX, labelY, textPaint);
            textPaint.setTextSize(15f * screen.scale);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(volumes[barIndex] + "/" + maxVolumes[barIndex], 400f * screen.scale, labelY, textPaint);
        }
        textPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ringtoneTitle, screen.centerX, barTops[RINGER] - 5f * screen.verticalScale, textPaint);
        canvas.drawText(notificationTitle, screen.centerX, barTops[NOTIFICATION] - 5f * screen.verticalScale, textPaint);
        canvas.drawText(alarmTitle, screen.centerX, barTops[ALARM] - 5f * screen.verticalScale, textPaint);
    }

    /**
     * Decodes a drawable and resizes it to its design size times screen.scale, never below 1 pixel
     * per side. Example: 480 by 2 at scale 0.4 becomes 192 by 1 instead of 192 by 0.
     */
    public Bitmap loadScaledBitmap(Resources resources, int resource, BitmapFactory.Options options, int width, int height) {
        int w = (int)((float)width * screen.scale);
        int h = (int)((float)height * screen.scale);
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        Bitmap tmp = BitmapFactory.decodeResource(resources, resource, options);
        return Bitmap.createScaledBitmap(tmp, w, h, true);
    }

    /**
     * Adds a profile from the live state and makes it current; empty names and names already in
     * use are refused with a toast.
     */
    public void saveProfile(String name) {
        if (name.trim().length() > 0) {
            // "- None -" is reserved; a duplicate reopens the dialog with the rejected name so it
            // can be edited.
            if (profiles.profiles.contains(name.trim()) || name.equals("- None -")) {
                showToast(getString(R.string.prof_name_exists), 0, android.R.drawable.ic_dialog_alert);
                showAddProfileDialog(name);
                return;
            }
            String trimmedName = name.trim();
            // The list is reloaded before the new profile is added.
            profiles.loadList();
            profiles.addProfile(trimmedName, encodeVolumeState(), encodeRingtoneUris());
            profileSaveButton.setVisibility(View.GONE);
            profileButton.setText(trimmedName);
            profiles.setCurrentProfile(trimmedName);
            showToast(getString(R.string.prof_added, trimmedName), 0, R.drawable.ico_w_profiles);
        } else {
            showToast(getString(R.string.prof_name_empty), 0, android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * Sets up per-stream ranges and labels, layout metrics, the volume view, the top bar, the
     * animated menu overlay and the row buttons; values that change while paused are loaded in
     * onResume instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With the knob layout chosen it hands over to MainKnobActivity and skips all setup.
        if (prefs.getInt("layoutView", 0) == 1) {
            Intent intent = new Intent(this, MainKnobActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        stopPreviewRunnable = new Runnable() { public void run() { stopPreviewSound(); } };
        profiles = new ProfileManager(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamLabels[RINGER] = getString(R.string.volume_ringer);
        streamTypes[RINGER] = AudioManager.STREAM_RING;
        // Each bar gets its label, stream type and maximum in the same slot.
        maxVolumes[RINGER] = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        streamLabels[NOTIFICATION] = getString(R.string.volume_notification);
        streamTypes[NOTIFICATION] = AudioManager.STREAM_NOTIFICATION;
        maxVolumes[NOTIFICATION] = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        streamLabels[MEDIA] = getString(R.string.volume_music);
        streamTypes[MEDIA] = AudioManager.STREAM_MUSIC;
        maxVolumes[MEDIA] = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamLabels[ALARM] = getString(R.string.volume_alarm);
        streamTypes[ALARM] = AudioManager.STREAM_ALARM;
        maxVolumes[ALARM] = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        streamLabels[VOICE] = getString(R.string.volume_voice);
        streamTypes[VOICE] = AudioManager.STREAM_VOICE_CALL;
        maxVolumes[VOICE] = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        streamLabels[SYSTEM] = getString(R.string.volume_system);
        streamTypes[SYSTEM] = AudioManager.STREAM_SYSTEM;
        maxVolumes[SYSTEM] = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        streamLabels[6] = "Bluetooth";
        // Stream 6 is the Bluetooth SCO stream
        streamTypes[6] = 6;
        // Slot 6 uses raw stream 6, matching the comment above.
        maxVolumes[6] = audioManager.getStreamMaxVolume(6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the ranges shrink by the stream minimum: alarm max 7 with minimum 1 gives
            // a bar of 6 steps.
            maxVolumes[ALARM] = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) - audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
            maxVolumes[VOICE] = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
        }
        screen = new ScreenMetrics(this);
        // The float size is kept and the int copy is truncated for layout params.
        buttonSize = (int)(buttonSizeFloat = 52f * screen.scale);
        barStartX = 80f * screen.scale;
        barLength = 318f;
        // Rows are 98 design units apart starting at 102: at vertical scale 1 they sit at 102,
        // 200, 298, 396, 494 and 592.
        for (int i = 0; i < 6; i++) barTops[i] = (102f + 98f * (float)i) * screen.verticalScale;
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(200);
        textPaint.setAntiAlias(true);
        volumeView = new VolumeView(this, this);
        setContentView(volumeView);
        Bundle extras = getIntent().getExtras();
        // The showRingerModeWarning extra sets silent mode at start-up.
        if (extras != null && extras.getBoolean("showRingerModeWarning", false)) {
            RingerModeApplier applier = new RingerModeApplier();
            applier.apply(this, AudioManager.RINGER_MODE_SILENT, audioManager);
        }
        // Top bar spans the screen width and 70 scaled units high.
        LinearLayout topBar = (LinearLayout) getLayoutInflater().inflate(R.layout.topbar, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.width = screen.width;
        p.height = (int)(70f * screen.verticalScale);
        addContentView(topBar, p);
        menuShowAnimation = new AnimationSet(true);
        // Grows from nothing, pivoting at 80 percent of the width and the top edge, while fading
        // in.
        Animation slideUp = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideUp.setDuration(250);
        menuShowAnimation.addAnimation(slideUp);
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(250);
        menuShowAnimation.addAnimation(fadeIn);
        menuShowAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));
        // fillAfter keeps the end state after each animation finishes.
        menuShowAnimation.setFillAfter(true);
        menuHideAnimation = new AnimationSet(true);
        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(250);
        menuHideAnimation.addAnimation(fadeOut);
        menuHideAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));
        menuHideAnimation.setFillAfter(true);
        // When the fade-out ends, the overlay is hidden so touches pass to the bars again.
        menuHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }
        });
        RelativeLayout menuLayout = new RelativeLayout(this);
        menuLayout.setId(menuLayoutId);
        menuLayout.setGravity(Gravity.RIGHT);
        menuLayout.setVisibility(View.GONE);
        // Tapping the overlay outside the menu starts the close animation.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuHideAnimation);
            }
        });
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addContentView(menuLayout, menuParams);
        LinearLayout smallMenu  = (LinearLayout) getLayoutInflater().inflate(R.layout.smallmenu, null);
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int)(60f * screen.verticalScale);
        p.rightMargin = (int)(10f * screen.scale);
        menuLayout.addView(smallMenu, p);
        // Needs volumeView and the overlay to exist, since the menu handlers look both up.
        buildMenu();
        setVolumeControlStream(AudioManager.STREAM_RING);
        long timedProfileEnd = prefs.getLong("timedProfileEnd", 0);
        // A stored timed-profile end above 10000 opens TimedActivity through the shared launcher.
        if (timedProfileEnd > 10000) {
            Intent intent = new Intent(this, TimedActivity.class);
            pickerLauncher.launch(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the preview player before the activity goes.
        mediaPlayer.release();
        super.onDestroy();
    }




    /**
     * Starts the fade-out; the overlay is hidden when it ends, through the listener set in
     * onCreate.
     */
    public void closeanimation(View v) {
        ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuHideAnimation);
    }



    /**
     * Handles back, DPAD, volume and menu keys and returns true for every key, so no key reaches
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                View menu = findViewById(menuLayoutId);
                // Back closes the menu when it is open and otherwise finishes the activity.
                if (menu.getVisibility() == View.GONE) {
                    finish();
                    return true;
                }
                ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuHideAnimation);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down cycle selectedBar through 0 to 5 with wrap-around.
                if (selectedBar > 0) {
                    selectedBar--;
                } else {
                    selectedBar = 5;
                }
                volumeView.invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedBar < 5) {
                    selectedBar++;
                } else {
                    selectedBar = 0;
                }
                volumeView.invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Example: at volume 0, a press asks for -1, which setBarVolume ignores, but the
                // preview still plays.
                setBarVolume(selectedBar, volumes[selectedBar] - 1);
                playPreview(streamTypes[selectedBar], false);
                refreshProfileButton();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_VOLUME_UP:
                setBarVolume(selectedBar, volumes[selectedBar] + 1);
                playPreview(streamTypes[selectedBar], false);
                refreshProfileButton();
                return true;
            case KeyEvent.KEYCODE_MENU:
                View menu2 = findViewById(menuLayoutId);
                if (menu2.getVisibility() != View.VISIBLE) {
                    menu2.setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuShowAnimation);
                } else {
                    ((LinearLayout) findViewById(R.id.menucontainer)).startAnimation(menuHideAnimation);
                }
                return true;
        }
        return true;
    }




    /**
     * Only the menu key reaches the default handling; all other key releases are consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }


    /**
     * Loads tone titles, the feedback setting, theme bitmaps and colours, then refreshes the
     * volumes and profile label and starts listening for volume broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // LockServicePro is paused while this screen is in front; onStop resumes it.
        if (LockServicePro.running) LockServicePro.paused = true;
        int noteIcon;
        silentLabel = getString(R.string.ringtone_silent);
        try {
            Uri toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // A null URI means no tone, shown as the silent label; any lookup error leaves the
            // earlier values.
            ringtoneTitle = toneUri != null ? RingtoneManager.getRingtone(this, toneUri).getTitle(this) : silentLabel;
            toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            notificationTitle = toneUri != null ? RingtoneManager.getRingtone(this, toneUri).getTitle(this) : silentLabel;
            toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            alarmTitle = toneUri != null ? RingtoneManager.getRingtone(this, toneUri).getTitle(this) : silentLabel;
        } catch (Exception e) {
        }
        // Titles are never null after this, as playPreview and drawBars need.
        if (ringtoneTitle == null) ringtoneTitle = "";
        if (notificationTitle == null) notificationTitle = "";
        if (alarmTitle == null) alarmTitle = "";
        profiles = new ProfileManager(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final ImageButton audibleFlag = (ImageButton) findViewById(R.id.audibleFlag);
        // While music is playing, previews are off and the feedback toggle is hidden.
        if (audioManager.isMusicActive()) {
            soundsOn = false;
            ringToMusic = false;
            audibleFlag.setVisibility(View.GONE);
        } else {
            soundsOn = settings.getBoolean("sounds_on", true);
            if (soundsOn) {
                ringToMusic = settings.getBoolean("ring_to_music", false);
                noteIcon = R.drawable.ico_w_note_on;
            } else {
                ringToMusic = false;
                noteIcon = R.drawable.ico_w_note_off;
            }
            audibleFlag.setImageResource(noteIcon);
            audibleFlag.setVisibility(View.VISIBLE);
        }
        Resources resources = getResources();
        // The style index chooses both the bar image and the highlight background.
        int style = Integer.parseInt(settings.getString("bigbars_style", "1"));
        // No density scaling while decoding; loadScaledBitmap resizes by screen.scale instead.
        decodeOptions.inScaled = false;
        decodeOptions.inDensity = 0;
        TypedArray imgs = resources.obtainTypedArray(R.array.BigBars_theme);
        // Bar image is 342 by 52 design units.
        barBitmap = loadScaledBitmap(resources, imgs.getResourceId(style, 0), decodeOptions, 342, 52);
        imgs.recycle();
        handleBitmap = loadScaledBitmap(resources, R.drawable.handle, decodeOptions, 52, 52);
        dividerBitmap = loadScaledBitmap(resources, R.drawable.divider, decodeOptions, 480, 2);
        TypedArray colors = resources.obtainTypedArray(R.array.btn_theme);
        selectedButtonBackground = colors.getResourceId(style, 0);
        refreshVolumes();
        refreshProfileButton();
        // Paired with the unregister in onStop.
        registerReceiver(volumeReceiver, new IntentFilter("it.brivivik.volumeace.VOLUME_CHANGED"));
        colors.recycle();
    }

    @Override
    protected void onStop() {
        // The setting is saved only when music is not playing, since onResume forces soundsOn off
        // in that case.
        if (!audioManager.isMusicActive()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("sounds_on", soundsOn);
            edit.apply();
        }
        super.onStop();
        if (volumeReceiver != null) {
            try {
                // Unregistering is guarded because it throws when the receiver is not registered.
                unregisterReceiver(volumeReceiver);
            } catch (Exception e){
            }
        }
        // Hands LockServicePro the current ring and media volumes and ringer mode, then lets it
        // run again.
        if (LockServicePro.running) {
            LockServicePro.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            LockServicePro.mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LockServicePro.ringerMode = audioManager.getRingerMode();
            LockServicePro.paused = false;
        }
        // The same update action is sent explicitly to each of the three widget classes.
        Intent updater = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
        updater.setClass(this, bWidget.class);
        sendBroadcast(updater);
        updater.setClass(this, mWidget.class);
        sendBroadcast(updater);
        updater.setClass(this, sWidget.class);
        sendBroadcast(updater);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The foreground service starts when ring lock, media lock or widget updates are enabled;
        // start failures are ignored.
        if (settings.getBoolean("lock_ring", false) || settings.getBoolean("lock_media", false) || settings.getBoolean("keep_widget_updated", false)) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, LockServicePro.class));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Losing focus, for example to a dialog, stops any preview.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) stopPreviewSound();
    }

    /**
     * The menu actions hide the overlay at once, without the fade-out.
     */
    public void startAddprofile(View v) {
        showAddProfileDialog("");
        ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
    }

    public void startPlugs(View v) {
        // Automations need at least one profile; otherwise a dialog explains why nothing opens.
        if (profiles.profiles.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dock_automations);
            builder.setIcon(R.drawable.ico_w_plug);
            builder.setMessage(R.string.prof_empty);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
        } else {
            Intent intent = new Intent(this, Docking.class);
            startActivity(intent);
        }
        ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
    }

    public void startPreferences(View v) {
        Intent intent = new Intent(this, Preferences.class);
        startActivity(intent);
        ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
    }

    public void startScheduler(View v) {
        // The scheduler first needs exact-alarm permission and then at least one profile; without
        // permission the overlay stays open.
        if (checkExactAlarmPermission()) {
            if (profiles.profiles.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Scheduler);
                builder.setIcon(R.drawable.ico_w_scheduler);
                builder.setMessage(R.string.prof_empty);
                builder.setPositiveButton(R.string.common_ok, null);
                builder.show();
            } else {
                Intent intent = new Intent(this, SchedulerActivity.class);
                startActivity(intent);
            }
            ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
        }
    }

    public void startTimer(View v) {
        // Timed profiles need at least two profiles and, after that, exact-alarm permission.
        if (profiles.profiles.size() < 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.timed_title);
            builder.setIcon(R.drawable.ico_w_timed);
            builder.setMessage(R.string.prof_warning);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
        } else {
            if (checkExactAlarmPermission()) {
                Intent intent = new Intent(this, TimedActivity.class);
                pickerLauncher.launch(intent);
            }
        }
        ((RelativeLayout) findViewById(menuLayoutId)).setVisibility(View.GONE);
    }
}
