/*
 * Shows a full-screen volume controller with the enabled audio streams as bar icons on an upper
 * arc around a central knob and three ringer-mode buttons on a lower arc. onCreate reads
 * preferences and wires the knob. initAnimations then adds the top bar and the popup menu overlay,
 * and buildLayout places every orbiting view. onResume reloads tone titles, preview settings and
 * levels and registers volumeReceiver, which onStop unregisters before pushing a refresh to three
 * widget classes. Knob drags write the selected stream's level, redraw its bar and preview its
 * tone, while the ringer buttons, volume keys and broadcasts resync the icons and the profile
 * button. Profiles are saved as strings built from AudioManager and RingtoneManager.
 */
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
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import display.BarBitmapFactory;
import display.ScreenMetrics;
import util.KnobChangeListener;
import ringer.RingerModeApplier;

/**
 * MainKnobActivity is the main "knob view" activity. It displays the active
 * streams on an arc around a central knob that sets the volume of the selected
 * stream, together with the ringer mode buttons and the profile controls.
 */
public class MainKnobActivity extends Activity {

    // Layout + metrics
    private RelativeLayout root;
    /**
     * Screen width and height plus the scale factors that every margin and size in this class is
     * multiplied by; scaleY is used for most vertical offsets, scale for widths and horizontal
     * offsets.
     */
    private ScreenMetrics metrics;

    // UI elements
    private Button profileButton;
    /**
     * Shown only while the current profile no longer matches the device levels, as decided in
     * refreshProfileButton; pressing it opens the update dialog.
     */
    private ImageButton profileSaveButton;
    /**
     * Opens the tone picker for the selected stream; the stream-icon click handler hides it for
     * every stream other than ring, notification and alarm, the three that pickRingtone maps to a
     * tone type.
     */
    private ImageView toneIcon;
    private KnobView knobView;

    // Effects & animations
    private Animation popAnimation;
    /**
     * Played on the menu container when the overlay opens; fillAfter keeps the container at full
     * size and opacity after it ends.
     */
    private AnimationSet menuShowAnimation;
    /**
     * Fades the menu container out; its listener hides the overlay with id menuId only once the
     * fade has finished, so the overlay keeps catching taps until then.
     */
    private AnimationSet menuHideAnimation;

    // Data & helpers
    private AudioManager audioManager;
    private ProfileManager profiles;
    /**
     * One MediaPlayer serves every tone preview: playPreviewTone resets it before each setup,
     * stopPreviewTone stops it, and onDestroy releases it.
     */
    private MediaPlayer player;
    private Runnable stopPreviewRunnable;
    private Handler handler;
    /**
     * Last mode passed to updateRingerIcons; onStopChange compares this cached value with
     * RINGER_MODE_NORMAL instead of asking AudioManager.
     */
    private int currentRingerMode;

    // State
    private int selectedStream;
    /**
     * While false, playPreviewTone and stopPreviewTone return at once. It is loaded in onResume,
     * flipped by the note button, and written back to preferences in onStop.
     */
    private boolean soundsOn;
    /**
     * Lets a music-stream knob drag preview the default ringtone on the music stream; onResume
     * reads it from preferences only while soundsOn is true and clears it otherwise.
     */
    private boolean ringToMusic;
    /**
     * Title stored for a tone whose default URI is null; playPreviewTone treats this label, like
     * an empty title, as nothing to play.
     */
    private String silentLabel;

    /**
     * View id of the menu overlay created in initAnimations and looked up by the menu handlers;
     * the stream labels use ids 0 to 6, the stream types.
     */
    private static final int menuId = 11;
    private static final double DEG_TO_RAD = 0.017453292519944444;
    /**
     * Side of each stream bar icon in pixels, 70 units times metrics.scale, set in onCreate before
     * any bar is drawn.
     */
    private int iconSize;

    // Stream data
    private String[] streamNames;
    /**
     * Maps a display slot to a stream type: slot 0 is ring (2), slot 1 notification (5), slot 2
     * music (3), slot 3 alarm (4), slot 4 voice call (0), slot 5 Bluetooth SCO (6), slot 6 system
     * (1).
     */
    private int[] streamOrder;
    /**
     * Indexed by slot, not by stream type: streamActive[i] enables stream streamOrder[i]. The
     * stream chooser dialog edits this array and SaveStreamsListener stores it.
     */
    private boolean[] streamActive;
    private ImageView[] streamIcons;
    /**
     * Highlight layers for the ringer buttons, indexed by ringer mode (0 silent, 1 vibrate, 2
     * normal) so updateRingerIcons can match a mode directly to its index.
     */
    private ImageView[] ringerIcons;
    /**
     * One bitmap shared by whichever ringer button is highlighted; rebuilt in onResume when the
     * colors change.
     */
    private Bitmap ringerIconBitmap;
    private BarBitmapFactory renderer;
    /**
     * Color read from widget_colors_theme at the saved bigbars_style index.
     */
    private int colorTheme;
    private int[] streamIconRes;

    private int activeCount;
    /**
     * Tone titles by stream type; onResume fills only ring, notification and alarm, and
     * selectStream shows the entry for the selected stream, so other streams show an empty label.
     */
    private String[] ringtoneTitles;

    public final BroadcastReceiver volumeReceiver;

    /**
     * Sizes the per-stream arrays for the seven stream types and creates the preview player before
     * onCreate runs. The streamActive array set here is replaced in onCreate by the saved or
     * fallback selection.
     */
    public MainKnobActivity() {
        this.player = new MediaPlayer();
        this.knobView = null;
        this.selectedStream = 0;
        this.streamNames = new String[7];
        this.streamOrder = new int [] {2,5,3,4,0,6,1};
        this.streamActive = new boolean [] {true,true,true,true,true,false,false};
        this.streamIcons = new ImageView[7];
        this.ringerIcons = new ImageView[3];
        this.streamIconRes = new int[] {
                R.drawable.ico_w_phone ,
                R.drawable.ico_w_system,
                R.drawable.ico_w_ringer,
                R.drawable.ico_w_music ,
                R.drawable.ico_w_alarm,
                R.drawable.ico_w_notification,
                R.drawable.ico_w_bt
        };
        this.activeCount = 0;
        this.ringtoneTitles = new String[] {"", "", "", "", "", "", ""};
        this.stopPreviewRunnable = new Runnable() {
            @Override
            public void run() {
                stopPreviewTone();
            }
        };
        this.handler = new Handler();
        // Registered in onResume for the app's VOLUME_CHANGED action and unregistered in onStop,
        // so it only resyncs bars, ringer highlight and profile button between those two
        // callbacks.
        this.volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshVolumeIcons();
                // Animation is off here, so a change made elsewhere moves the highlight without
                // the pop effect.
                updateRingerIcons(audioManager.getRingerMode(), false);
                refreshProfileButton();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metrics = new ScreenMetrics(this);
        // A 70-unit icon; with scale 2.0 this is 140 pixels.
        iconSize = (int) (70 * metrics.scale);

        root = (RelativeLayout)getLayoutInflater().inflate(R.layout.knobactivity, null);
        setContentView(root);

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Ring is the first selection; layoutStreamIcons switches to the first enabled stream if
        // ring is not enabled.
        selectedStream = AudioManager.STREAM_RING;
        streamNames[0] = getString(R.string.volume_voice);
        streamNames[1] = getString(R.string.volume_system);
        streamNames[2] = getString(R.string.volume_ringer);
        streamNames[3] = getString(R.string.volume_music);
        streamNames[4] = getString(R.string.volume_alarm);
        streamNames[5] = getString(R.string.volume_notification);
        streamNames[6] = "Bluetooth";

        SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "0" splits into a single entry, fewer than seven, so a first run takes the
        // fallback below.
        String streamActiveString = globalPreferences.getString("streamActive", "0");
        String[] streamActiveArray = streamActiveString.split(",");
        if (streamActiveArray.length < 7) {
            // Fallback by slot: ring, music, alarm and voice call on; notification, Bluetooth and
            // system off. Saved as "1,0,1,1,1,0,0" by SaveStreamsListener.
            streamActive = new boolean[] { true, false, true, true, true, false, false };
        } else {
            streamActive = new boolean[streamActiveArray.length];
            for (int i = 0; i < streamActiveArray.length; i++) {
                // Any nonzero entry enables its slot. An entry that is not an integer makes
                // parseInt throw out of onCreate.
                streamActive[i] = Integer.parseInt(streamActiveArray[i]) != 0;
            }
        }

        // The saved style is both the index into the color array and the style passed to the
        // renderer and knob.
        int theme = Integer.parseInt(globalPreferences.getString("bigbars_style", "1"));
        TypedArray colorsMat = getResources().obtainTypedArray(R.array.widget_colors_theme);
        // getColor falls back to 0 when the array has no color at that index; the TypedArray is
        // recycled right after, as the API requires.
        colorTheme = colorsMat.getColor(theme, 0);
        colorsMat.recycle();
        renderer = new BarBitmapFactory(colorTheme, theme);

        knobView = (KnobView)findViewById(R.id.knob1);
        if (knobView != null) {
            // On Android P and later alarm and voice call use a knob range shorter by the
            // stream's minimum. selectedStream is still STREAM_RING at this point.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (selectedStream == AudioManager.STREAM_ALARM ||
                    selectedStream == AudioManager.STREAM_VOICE_CALL)) {
                knobView.setVolume(audioManager.getStreamVolume(selectedStream),
                        audioManager.getStreamMaxVolume(selectedStream) - audioManager.getStreamMinVolume(selectedStream));
            } else {
                knobView.setVolume(audioManager.getStreamVolume(selectedStream),
                        audioManager.getStreamMaxVolume(selectedStream));
            }
            knobView.setColors(colorTheme, theme);
            // The knob reports three phases: a drag start plays a looping preview, each move
            // writes the level, and the release stops the preview and syncs the rest of the
            // screen.
            knobView.setOnChangeListener(new KnobChangeListener() {
                @Override
                public void onStopChange(int vol) {
                    stopPreviewTone();
                    // For ring, notification and system, releasing the knob while the ringer is
                    // silent or vibrate switches it to normal and highlights the normal button,
                    // then every bar is redrawn rather than only the selected one.
                    if (selectedStream == AudioManager.STREAM_RING || selectedStream == AudioManager.STREAM_NOTIFICATION
                            || selectedStream == AudioManager.STREAM_SYSTEM) {
                        if (currentRingerMode != AudioManager.RINGER_MODE_NORMAL) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            updateRingerIcons(AudioManager.RINGER_MODE_NORMAL, true);
                        }
                        refreshVolumeIcons();
                    }
                    // The levels have changed, so the profile button may now show the unsaved
                    // marker.
                    refreshProfileButton();
                }

                @Override
                public void onStartChange(int vol) {
                    // Plays nothing unless soundsOn is set and the stream has a tone; see
                    // playPreviewTone.
                    playPreviewTone(selectedStream);
                }

                @Override
                public void onChange(int vol) {
                    // On Android P and later the knob runs 0..max-min for alarm and voice call and
                    // writes vol + min. For example, with a minimum of 1 knob 0 sets level 1, and
                    // knob 6 sets level 7 of 7. Flags 0 keep the system volume panel hidden.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (selectedStream == AudioManager.STREAM_ALARM ||
                            selectedStream == AudioManager.STREAM_VOICE_CALL)) {
                        audioManager.setStreamVolume(selectedStream, vol + audioManager.getStreamMinVolume(selectedStream), 0);
                    } else {
                        audioManager.setStreamVolume(selectedStream, vol, 0);
                    }
                    // vol is on the knob scale, so offset 0 is passed; bars drawn from raw levels
                    // pass -1 instead.
                    streamIcons[selectedStream].setImageBitmap(renderer.createBarBitmap(iconSize, normalizedVolume(vol, selectedStream, 0)));
                }
            });
        }

        // Same 90-unit size as the ringer buttons laid out in buildLayout.
        ringerIconBitmap = renderer.createRingerBitmap((int)(45 * 2 * metrics.scale));
        // initAnimations must come first: it creates popAnimation, which layoutStreamIcons starts
        // on every new icon, and it adds the overlay that the menu handlers look up by menuId.
        initAnimations();
        buildLayout();

        // Timed activity trigger
        long timedProfileEnd = globalPreferences.getLong("timedProfileEnd", 0L);
        // A stored end time above 10000 reopens TimedActivity with request 111; a result with data
        // from it finishes this activity in onActivityResult.
        if (timedProfileEnd > 10000) {
            startActivityForResult(new Intent(this, TimedActivity.class), 111);
        }
    }

    /**
     * Places the stream arc, the stream chooser icon at the top right, the settings icon at the
     * bottom right, the tone icon under the knob and the three ringer buttons, and wires the top
     * bar buttons. It ends by syncing the ringer highlight and the bars.
     */
    private void buildLayout() {
        // Root geometry used to position all orbiting elements
        float centerX = metrics.width / 2f;
        float centerY = metrics.height / 2f;
        float dpScale = metrics.scale;

        layoutStreamIcons();

        RelativeLayout.LayoutParams menuLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        menuLp.topMargin = (int) (65 * metrics.scaleY);
        // A 70-unit square whose left edge sits 85 units in from the right edge of the screen, 65
        // units below the top.
        menuLp.leftMargin = (int) (metrics.width - 17 * 5 * metrics.scale);
        menuLp.width = (int) (14 * 5 * metrics.scale);
        menuLp.height = (int) (14 * 5 * metrics.scale);
        ImageView menu = new ImageView(this);
        menu.setImageResource(R.drawable.ic_menu_view);
        menu.setScaleType(ScaleType.CENTER);
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialog rows follow slot order, so row i shows stream streamOrder[i] and is
                // checked by streamActive[i].
                String[] names = new String[7];
                for (int i = 0; i < 7; i++) {
                    names[i] = streamNames[streamOrder[i]];
                }
                AlertDialog.Builder streamChoices = new AlertDialog.Builder(MainKnobActivity.this);
                // The dialog is handed streamActive itself as its checked items.
                // StreamChoiceListener does nothing, and SaveStreamsListener writes out that same
                // array when OK is pressed.
                streamChoices.setMultiChoiceItems(names, streamActive, new StreamChoiceListener())
                        .setPositiveButton(R.string.common_ok, new SaveStreamsListener()).create();
                streamChoices.show();
            }
        });
        root.addView(menu, menuLp);

        RelativeLayout.LayoutParams settingsLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // centerY * 2 and centerX * 2 are the screen height and width, so the icon sits 120 units
        // above the bottom and 80 units in from the right.
        settingsLp.topMargin = (int) (centerY * 2 - 24 * 5 * metrics.scaleY);
        settingsLp.leftMargin = (int) (centerX * 2 - 16 * 5 * metrics.scale);
        settingsLp.width = (int) (14 * 5 * metrics.scale);
        settingsLp.height = (int) (14 * 5 * metrics.scale);
        ImageView settings = new ImageView(this);
        settings.setImageResource(R.drawable.main_settings);
        settings.setScaleType(ScaleType.CENTER);
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainKnobActivity.this).edit();
                // Stores layoutView 0 before handing over to VolumeAce and closing this activity.
                editor.putInt("layoutView", 0);
                editor.apply();
                Intent i = new Intent(MainKnobActivity.this, VolumeAce.class);
                startActivity(i);
                finish();
            }
        });
        root.addView(settings, settingsLp);

        RelativeLayout.LayoutParams toneLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A 48-unit square centered horizontally on the screen and starting 96 units below its
        // center, under the knob.
        toneLp.topMargin = (int) (centerY + 96 * dpScale);
        toneLp.leftMargin = (int) (centerX - 24 * dpScale);
        toneLp.width = (int) (48 * dpScale);
        toneLp.height = (int) (48 * dpScale);

        toneIcon = new ImageView(this);
        toneIcon.setImageResource(R.drawable.ico_w_settone);
        toneIcon.setScaleType(ScaleType.FIT_XY);
        toneIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickRingtone(selectedStream);
            }
        });
        root.addView(toneIcon, toneLp);

        ImageButton openmenu = (ImageButton)findViewById(R.id.openmenu);
        openmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The overlay is shown before the container animates; the hide animation's
                // listener hides it again.
                RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
                pMenu.setVisibility(View.VISIBLE);
                LinearLayout menuContainer = (LinearLayout)findViewById(R.id.menucontainer);
                menuContainer.startAnimation(menuShowAnimation);
            }
        });

        profileButton = (Button)findViewById(R.id.profilebutton);
        profileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_w_profiles, 0, 0, 0);
        // Placeholder until refreshProfileButton runs in onResume.
        profileButton.setText("-");
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openProfileMenu();
            }
        });

        profileSaveButton = (ImageButton)findViewById(R.id.profilesave);
        profileSaveButton.setImageResource(R.drawable.save_on);
        profileSaveButton.setVisibility(View.GONE);
        profileSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUpdateProfileDialog();
            }
        });

        ImageButton audibleFlag = (ImageButton)findViewById(R.id.audibleFlag);
        audibleFlag.setImageResource(R.drawable.ico_w_note_on);// default state before onResume
        audibleFlag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips soundsOn and the note icon; the new value only reaches preferences in
                // onStop.
                if (!soundsOn) {
                    ((ImageButton)v).setImageResource(R.drawable.ico_w_note_on);
                    soundsOn = true;
                    showToast(getString(R.string.toast_feedback_on), Toast.LENGTH_SHORT, R.drawable.ico_note_on);
                } else {
                    ((ImageButton)v).setImageResource(R.drawable.ico_w_note_off);
                    soundsOn = false;
                    showToast(getString(R.string.toast_feedback_off), Toast.LENGTH_SHORT, R.drawable.ico_note_off);
                }
            }
        });

        // Ringer buttons use a radius of 230 units, 10 more than the stream arc.
        double rRing = 230 * dpScale;
        // Build fingerprints containing "generic" are counted as having a vibrator whatever the
        // Vibrator service reports.
        boolean hasVibrator = Build.FINGERPRINT.contains("generic") ||
                ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
        // Start angle in degrees, clockwise from the positive x axis since screen y grows
        // downwards. Buttons go at rotation, rotation-30 and rotation-60: with 120 that is 120, 90
        // (straight below center) and 60. Lollipop with a vibrator uses 135 but places no silent
        // button, leaving normal at 105 and vibrate at 75; without a vibrator 105 leaves silent at
        // 105 and normal at 75.
        int rotation = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && hasVibrator ? 135 : (!hasVibrator ? 105 : 120);

        RelativeLayout.LayoutParams silentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Subtracting 45 centers the 90-unit button horizontally on the arc point: at 90 degrees
        // cos is 0 and the left edge is centerX minus 45 units.
        silentLp.topMargin = (int) (centerY + rRing * Math.sin(rotation * DEG_TO_RAD) - 61 * metrics.scaleY);
        silentLp.leftMargin = (int) (centerX + rRing * Math.cos(rotation * DEG_TO_RAD) - 45 * metrics.scale);
        silentLp.width = (int) (45 * 2 * dpScale);
        silentLp.height = (int) (45 * 2 * dpScale);
        ringerIcons[0] = new ImageView(this);
        ringerIcons[0].setScaleType(ScaleType.CENTER);

        // On Lollipop the silent highlight view still exists, so updateRingerIcons can set its
        // bitmap, but it is neither added to the layout nor given a click handler.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            ringerIcons[0].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Silent goes through RingerModeApplier, whose result decides whether the UI
                    // updates; the normal and vibrate buttons call setRingerMode directly.
                    applyRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            });
            // The highlight layer is added first and the icon after it with the same params, so
            // the icon draws on top of the highlight.
            root.addView(ringerIcons[0], silentLp);
            ImageView silent = new ImageView(this);
            silent.setImageResource(R.drawable.ico_w_silent);
            silent.setScaleType(ScaleType.CENTER);
            root.addView(silent, silentLp);
        }

        rotation -= 30;
        RelativeLayout.LayoutParams normalLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        normalLp.topMargin = (int) (centerY + rRing * Math.sin(rotation * DEG_TO_RAD) - 61 * metrics.scaleY);
        normalLp.leftMargin = (int) (centerX + rRing * Math.cos(rotation * DEG_TO_RAD) - 45 * metrics.scale);
        normalLp.width = (int) (45 * 2 * dpScale);
        normalLp.height = (int) (45 * 2 * dpScale);
        ringerIcons[2] = new ImageView(this);
        ringerIcons[2].setScaleType(ScaleType.CENTER);
        ringerIcons[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mode, highlight, bars and profile button are updated in that order so the
                // redrawn bars reflect levels after the mode change.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                updateRingerIcons(AudioManager.RINGER_MODE_NORMAL, true);
                refreshVolumeIcons();
                refreshProfileButton();
            }
        });
        root.addView(ringerIcons[2], normalLp);
        ImageView normal = new ImageView(this);
        normal.setImageResource(R.drawable.ico_w_normal);
        normal.setScaleType(ScaleType.CENTER);
        root.addView(normal, normalLp);

        RelativeLayout.LayoutParams vibrateLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rotation -= 30;
        vibrateLp.topMargin = (int) (centerY + rRing * Math.sin(rotation * DEG_TO_RAD) - 61 * metrics.scaleY);
        vibrateLp.leftMargin = (int) (centerX + rRing * Math.cos(rotation * DEG_TO_RAD) - 45 * metrics.scale);
        vibrateLp.width = (int) (45 * 2 * dpScale);
        vibrateLp.height = (int) (45 * 2 * dpScale);
        ringerIcons[1] = new ImageView(this);
        ringerIcons[1].setScaleType(ScaleType.CENTER);
        ringerIcons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                updateRingerIcons(AudioManager.RINGER_MODE_VIBRATE, true);
                refreshVolumeIcons();
                refreshProfileButton();
            }
        });
        // Without a vibrator neither the vibrate highlight nor its icon is added, though
        // ringerIcons[1] still exists for updateRingerIcons to write to.
        if (hasVibrator) {
            root.addView(ringerIcons[1], vibrateLp);
        }
        ImageView vibrate = new ImageView(this);
        vibrate.setImageResource(R.drawable.ico_w_vibrate);
        vibrate.setScaleType(ScaleType.CENTER);
        if (hasVibrator) {
            root.addView(vibrate, vibrateLp);
        }

        // Animation on: the pop plays on the initial highlight.
        updateRingerIcons(audioManager.getRingerMode(), true);
        refreshVolumeIcons();
    }

    /**
     * Lays out the enabled streams in slot order on an arc of radius 220 units over the top half
     * of the screen, creating each bar and label on first use and only moving them on later calls;
     * disabled streams that already have views are hidden. Called from buildLayout and after the
     * stream chooser is saved.
     */
    private void layoutStreamIcons() {
        int activeStreams = countActive(streamActive);
        activeCount = activeStreams;
        float cx = metrics.width / 2f;
        float cy = metrics.height / 2f;
        double r = 220 * metrics.scale;
        // Fewer streams spread wider: 5 enabled gives (6-5)*2+22 = 24 degrees between icons, 7
        // gives 20, 1 gives 32.
        double arcDegrees = (6 - activeStreams) * 2 + 22;
        double stride = arcDegrees * DEG_TO_RAD;
        // Centers the fan on 270 degrees, straight above the screen center. With 5 streams the
        // span is 4 * 24 = 96 degrees, so offset = (180 - 96) / 2 + 180 = 222 and the slots sit at
        // 222, 246, 270, 294 and 318. One stream lands at exactly 270.
        double offset = (3.14159265359 - stride * (activeStreams - 1)) * 0.5 + 3.14159265359;
        int slot = 0;
        int firstActiveStream = -1;
        boolean selectedVisible = false;

        for (int i = 0; i < streamActive.length; i++) {
            int streamIndex = streamOrder[i];
            boolean isActive = streamActive[i];
            if (isActive) {
                if (firstActiveStream == -1) {
                    firstActiveStream = streamIndex;
                }
                if (selectedStream == streamIndex) {
                    selectedVisible = true;
                }
                double angle = offset + slot * stride;
                // Existing views are only moved and shown again; the label is found by its view
                // id, which equals the stream type.
                if (streamIcons[streamIndex] != null) {
                    RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    sp.topMargin = (int) (cy + r * Math.sin(angle) - 51 * metrics.scaleY);
                    sp.leftMargin = (int) (cx + r * Math.cos(angle) - 35 * metrics.scale);
                    // Subtracting 35, half of 70, centers the bar horizontally on the arc point;
                    // the label below is centered by 15, half of its 30 units, and its top sits 20
                    // units lower than the bar's.
                    sp.width = sp.height = iconSize;

                    streamIcons[streamIndex].setLayoutParams(sp);
                    streamIcons[streamIndex].setVisibility(View.VISIBLE);

                    // move label beneath the icon
                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    l.topMargin = (int) (cy + r * Math.sin(angle) - 31 * metrics.scaleY);
                    l.leftMargin = (int) (cx + r * Math.cos(angle) - 15 * metrics.scale);
                    l.width = (int) (30 * metrics.scale);
                    l.height = (int) (30 * metrics.scale);
                    ImageView streamLabel = (ImageView)findViewById(streamIndex);
                    streamLabel.setLayoutParams(l);
                    streamLabel.setVisibility(View.VISIBLE);
                } else {
                    streamIcons[streamIndex] = new ImageView(this);
                    // New bars are drawn from the raw AudioManager level, hence offset -1.
                    streamIcons[streamIndex].setImageBitmap(renderer.createBarBitmap(
                            iconSize,
                            normalizedVolume(audioManager.getStreamVolume(streamIndex), streamIndex, -1)));
                    streamIcons[streamIndex].setScaleType(ScaleType.FIT_XY);

                    RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    sp.topMargin = (int) (cy + r * Math.sin(angle) - 51 * metrics.scaleY);
                    sp.leftMargin = (int) (cx + r * Math.cos(angle) - 35 * metrics.scale);
                    sp.width = sp.height = iconSize;

                    // The tag carries the stream type so the shared click handler knows which
                    // stream was tapped.
                    streamIcons[streamIndex].setTag(Integer.valueOf(streamIndex));
                    streamIcons[streamIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clears the glow on the old selection before selectStream puts it on
                            // the new one.
                            if (streamIcons[selectedStream] != null) {
                                streamIcons[selectedStream].setBackgroundResource(0);
                            }
                            selectStream(((Integer)v.getTag()).intValue());
                            // The tone icon is shown only for the three streams pickRingtone can
                            // map to a tone type.
                            if (selectedStream == AudioManager.STREAM_RING
                                    || selectedStream == AudioManager.STREAM_NOTIFICATION
                                    || selectedStream == AudioManager.STREAM_ALARM) {
                                if (toneIcon.getVisibility() != View.VISIBLE) {
                                    toneIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                toneIcon.setVisibility(View.GONE);
                            }
                        }
                    });

                    root.addView(streamIcons[streamIndex], sp);
                    streamIcons[streamIndex].startAnimation(popAnimation);

                    // stream label icon drawn over the volume bar
                    ImageView streamLabel = new ImageView(this);
                    // The label's view id is the stream type, which is how the reuse and hide
                    // branches find it later.
                    streamLabel.setId(streamIndex);
                    streamLabel.setImageResource(streamIconRes[streamIndex]);
                    streamLabel.setScaleType(ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    l.topMargin = (int) (cy + r * Math.sin(angle) - 31 * metrics.scaleY);
                    l.leftMargin = (int) (cx + r * Math.cos(angle) - 15 * metrics.scale);
                    l.width = l.height = (int) (30 * metrics.scale);
                    root.addView(streamLabel, l);
                    streamLabel.startAnimation(popAnimation);
                }
                // The slot counter advances only for enabled streams, so they are packed on the
                // arc without gaps.
                slot++;
            } else {
                if (streamIcons[streamIndex] != null) {
                    streamIcons[streamIndex].setVisibility(View.GONE);
                    ((ImageView)findViewById(streamIndex)).setVisibility(View.GONE);
                }
            }
        }
        // If the selected stream was disabled, the first enabled one in slot order takes over;
        // with none enabled, ring is selected.
        if (!selectedVisible) {
            selectStream(firstActiveStream == -1 ? AudioManager.STREAM_RING : firstActiveStream);
        }
    }

    /**
     * Makes selected the current stream: updates the header icon, name and tone title, puts the
     * glow on its bar, and loads its level and range into the knob.
     */
    private void selectStream(int selected) {
        this.selectedStream = selected;
        ((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(streamIconRes[selectedStream]);
        ((TextView)findViewById(R.id.textViewName)).setText(streamNames[selectedStream]);
        TextView toneTextLabel = (TextView)findViewById(R.id.textViewTone);
        toneTextLabel.setText(ringtoneTitles[selected]);
        toneTextLabel.setSelected(true);
        if (streamIcons[selectedStream] != null) {
            streamIcons[selectedStream].setBackgroundResource(R.drawable.glow_white_dot);
        }
        // On Android P and later alarm and voice call show less the stream's minimum on a range
        // shorter by it. For example, with a minimum of 1 level 5 of 7 becomes knob 4 of 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (selectedStream == AudioManager.STREAM_ALARM ||
                selectedStream == AudioManager.STREAM_VOICE_CALL)) {
            int min = this.audioManager.getStreamMinVolume(selectedStream);
            knobView.setVolume(this.audioManager.getStreamVolume(selectedStream) - min,
                    this.audioManager.getStreamMaxVolume(selectedStream) - min);
        } else {
            knobView.setVolume(this.audioManager.getStreamVolume(selectedStream),
                    this.audioManager.getStreamMaxVolume(selectedStream));
        }
        // Forces the knob to redraw with the new range and value.
        knobView.invalidate();
    }

    /**
     * Redraws only when RingerModeApplier reports that it applied the mode; a false result leaves
     * highlight, bars and profile button as they were.
     */
    private void applyRingerMode(int mode) {
        RingerModeApplier applier = new RingerModeApplier();
        if (applier.apply(this, mode, audioManager)) {
            updateRingerIcons(mode, true);
            refreshVolumeIcons();
            refreshProfileButton();
        }
    }

    /**
     * Highlights the button whose index equals mode and clears the others. Also records mode,
     * which onStopChange checks.
     */
    private void updateRingerIcons(int mode, boolean animation) {
        currentRingerMode = mode;
        for (int i = 0; i < ringerIcons.length; i++) {
            if (mode == i) {
                ringerIcons[i].setImageBitmap(ringerIconBitmap);
                if (animation) {
                    ringerIcons[i].startAnimation(popAnimation);
                }
            } else {
                ringerIcons[i].setImageBitmap(null);
            }
        }
    }

    /**
     * Redraws the bar of every enabled stream from its raw level and puts the glow back on the
     * selected one, then redraws the selected bar and knob value on the knob scale.
     */
    private void refreshVolumeIcons() {
        for (int i = 0; i < streamActive.length; i++) {
            if (streamActive[i]) {
                int streamType = streamOrder[i];
                if (streamIcons[streamType] != null) {
                    streamIcons[streamType].setImageBitmap(renderer.createBarBitmap(
                            iconSize,
                            normalizedVolume(audioManager.getStreamVolume(streamType), streamType, -1)));
                    if (streamType == selectedStream) {
                        streamIcons[streamType].setBackgroundResource(R.drawable.glow_white_dot);
                    }
                }
            }
        }
        // Runs last so the selected stream's bar and knob value use the knob scale rather than the
        // raw level drawn in the loop.
        refreshStreamIcon(selectedStream);
        knobView.invalidate();
    }

    /**
     * The knob and the bar receive the level on the knob's scale, as in selectStream.
     */
    private void refreshStreamIcon(int stream) {
        // Does nothing for a stream whose bar has not been created yet.
        if (streamIcons[stream] != null) {
            int currentVol = audioManager.getStreamVolume(stream);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (stream == AudioManager.STREAM_ALARM ||
                    stream == AudioManager.STREAM_VOICE_CALL)) {
                currentVol -= audioManager.getStreamMinVolume(stream);
            }
            streamIcons[stream].setImageBitmap(renderer.createBarBitmap(iconSize, normalizedVolume(currentVol, stream, 0)));
            // Only the knob value changes here; the range set by selectStream is kept.
            knobView.setValue(currentVol);
            knobView.invalidate();
        }
    }

    /**
     * Creates the pop and menu animations, then adds the top bar and a full-screen overlay that
     * holds the popup menu, hidden until opened.
     */
    private void initAnimations() {
        // Grows a view from nothing to full size around its own center in 250 ms.
        popAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        popAnimation.setDuration(250);
        popAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));

        // Grows from a pivot at 80% of the width along the top edge, so the menu unfolds from its
        // upper right.
        Animation slideup = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideup.setDuration(250);
        // true makes the set apply its single interpolator to both the scale and the fade.
        menuShowAnimation = new AnimationSet(true);
        menuShowAnimation.addAnimation(slideup);
        Animation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(250);
        menuShowAnimation.addAnimation(fade);
        menuShowAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));
        menuShowAnimation.setFillAfter(true);

        menuHideAnimation = new AnimationSet(true);
        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setDuration(250);
        menuHideAnimation.addAnimation(fadeout);
        menuHideAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));
        menuHideAnimation.setFillAfter(true);
        // The overlay is hidden only when the fade ends, so it goes away after the menu has faded
        // out.
        menuHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
                pMenu.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        // The top bar is 65 units high and spans the full width.
        LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.topbar, null);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        llp.height = (int) (65 * metrics.scale);
        addContentView(ll, llp);
        // Starts hidden and gets menuId so every handler can find it again with findViewById.
        RelativeLayout menuOverlay = new RelativeLayout(this);
        menuOverlay.setId(menuId);
        menuOverlay.setGravity(Gravity.RIGHT);
        menuOverlay.setVisibility(View.GONE);
        // A tap that reaches the overlay itself closes the menu with the fade.
        menuOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout menuContainer = (LinearLayout)findViewById(R.id.menucontainer);
                menuContainer.startAnimation(menuHideAnimation);
            }
        });
        addContentView(menuOverlay, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        LinearLayout menucontainer = (LinearLayout)getLayoutInflater().inflate(R.layout.smallmenu, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The menu sits 60 units from the top, just below the top bar, and 10 units from the
        // right.
        p.topMargin = (int) (60 * metrics.scale);
        p.rightMargin = (int) (10 * metrics.scale);
        menuOverlay.addView(menucontainer, p);
    }

    /**
     * Resyncs everything that may have changed while the activity was away: colors, tone titles,
     * preview settings, selection, levels, ringer highlight and profile button, then starts
     * listening for VOLUME_CHANGED.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared LockServicePro.paused flag while this screen is shown; onStop clears it
        // again.
        if (LockServicePro.running) {
            LockServicePro.paused = true;
        }

        if (profiles == null) {
            profiles = new ProfileManager(this);
        }

        SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int colorsIndex = Integer.parseInt(globalPreferences.getString("bigbars_style", "1"));
        // Recolors the renderer and knob and rebuilds the shared ringer bitmap; updateRingerIcons
        // below puts the new bitmap on the highlighted button.
        if (colorTheme != colorsIndex) {
            TypedArray colorsMat = getResources().obtainTypedArray(R.array.widget_colors_theme);
            colorTheme = colorsMat.getColor(colorsIndex, 0);
            colorsMat.recycle();
            renderer.setColors(colorTheme, colorsIndex);
            ringerIconBitmap = renderer.createRingerBitmap((int) (45 * 2 * metrics.scale));
            knobView.setColors(colorTheme, colorsIndex);
        }

        silentLabel = getString(R.string.ringtone_silent);
        // A null default URI is shown as silentLabel. One try covers all three tones, so if an
        // earlier lookup throws, the later titles keep their previous values.
        try {
            Uri toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            ringtoneTitles[AudioManager.STREAM_RING] = toneUri != null
                    ? RingtoneManager.getRingtone(this, toneUri).getTitle(this)
                    : silentLabel;
            toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            ringtoneTitles[AudioManager.STREAM_NOTIFICATION] = toneUri != null
                    ? RingtoneManager.getRingtone(this, toneUri).getTitle(this)
                    : silentLabel;
            toneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            ringtoneTitles[AudioManager.STREAM_ALARM] = toneUri != null
                    ? RingtoneManager.getRingtone(this, toneUri).getTitle(this)
                    : silentLabel;
        } catch (Exception ignored) {
        }
        // A null title becomes "", which playPreviewTone treats the same as silent.
        if (ringtoneTitles[AudioManager.STREAM_RING] == null) {
            ringtoneTitles[AudioManager.STREAM_RING] = "";
        }
        if (ringtoneTitles[AudioManager.STREAM_NOTIFICATION] == null) {
            ringtoneTitles[AudioManager.STREAM_NOTIFICATION] = "";
        }
        if (ringtoneTitles[AudioManager.STREAM_ALARM] == null) {
            ringtoneTitles[AudioManager.STREAM_ALARM] = "";
        }

        ImageButton audibleFlag = (ImageButton)findViewById(R.id.audibleFlag);
        // While music is playing, previews are off and the note button is hidden; onStop then
        // leaves the saved sounds_on preference untouched.
        if (audioManager.isMusicActive()) {
            soundsOn = false;
            ringToMusic = false;
            audibleFlag.setVisibility(View.GONE);
        } else {
            soundsOn = globalPreferences.getBoolean("sounds_on", true);
            if (soundsOn) {
                ringToMusic = globalPreferences.getBoolean("ring_to_music", false);
                audibleFlag.setImageResource(R.drawable.ico_w_note_on);
            } else {
                ringToMusic = false;
                audibleFlag.setImageResource(R.drawable.ico_w_note_off);
            }
            audibleFlag.setVisibility(View.VISIBLE);
        }

        // Reselecting the current stream reloads its level and knob range, which may have changed
        // while away.
        selectStream(selectedStream);
        knobView.invalidate();
        refreshVolumeIcons();
        updateRingerIcons(audioManager.getRingerMode(), false);
        refreshProfileButton();

        // Paired with the unregister in onStop.
        registerReceiver(volumeReceiver, new IntentFilter("it.brivivik.volumeace.VOLUME_CHANGED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the preview preference, stops listening for volume changes, hands the current levels
     * to LockServicePro, and asks three widget classes to refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while music plays, because onResume forced soundsOn to false for that case.
        if (!audioManager.isMusicActive()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putBoolean("sounds_on", soundsOn);
            editor.commit();
        }
        if (volumeReceiver != null) {
            // An unregister that throws, as when the receiver is not registered, is ignored.
            try {
                unregisterReceiver(volumeReceiver);
            } catch (Exception ignored) {
            }
        }

        // Records the ring and media levels and ringer mode on LockServicePro and clears the
        // paused flag set in onResume.
        if (LockServicePro.running) {
            LockServicePro.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            LockServicePro.mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LockServicePro.ringerMode = audioManager.getRingerMode();
            LockServicePro.paused = false;
        }

        // One explicit intent is retargeted with setClass for each widget class, so each receives
        // the same VOLUME_CHANGED action.
        Intent updateIntent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
        updateIntent.setClass(this, bWidget.class);
        sendBroadcast(updateIntent);
        updateIntent.setClass(this, mWidget.class);
        sendBroadcast(updateIntent);
        updateIntent.setClass(this, sWidget.class);
        sendBroadcast(updateIntent);
    }

    /**
     * The View argument is unused; the menu is closed after the dialog opens.
     */
    public void startAddprofile(View v) {
        showAddProfileDialog("");
        RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
        pMenu.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The D-pad and volume keys step the selected stream rather than the default one,
            // without the system panel.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(selectedStream, AudioManager.ADJUST_RAISE, 0);
                refreshStreamIcon(selectedStream);
                refreshProfileButton();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(selectedStream, AudioManager.ADJUST_LOWER, 0);
                refreshStreamIcon(selectedStream);
                refreshProfileButton();
                return true;
            // Back closes the activity only when the menu is hidden; otherwise it just starts the
            // menu's fade out.
            case KeyEvent.KEYCODE_BACK: {
                RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
                if (pMenu.getVisibility() == View.GONE) {
                    finish();
                    return true;
                }
                LinearLayout menucontainer = (LinearLayout)findViewById(R.id.menucontainer);
                menucontainer.startAnimation(menuHideAnimation);
                return true;
            }
            // Menu toggles the overlay: show and animate in when hidden, fade out when visible.
            case KeyEvent.KEYCODE_MENU: {
                RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
                if (pMenu.getVisibility() != View.VISIBLE) {
                    pMenu.setVisibility(View.VISIBLE);
                    LinearLayout menucontainer = (LinearLayout)findViewById(R.id.menucontainer);
                    menucontainer.startAnimation(menuShowAnimation);
                } else {
                    LinearLayout menucontainer = (LinearLayout)findViewById(R.id.menucontainer);
                    menucontainer.startAnimation(menuHideAnimation);
                }
                return true;
            }
        }
        // Every other key press is consumed too, so none reaches the default handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the menu key's key-up reaches the default handling; every other key-up is
        // consumed.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Counts the true entries; an empty array gives 0.
     */
    private int countActive(boolean[] a) {
        int num = 0;
        for (boolean el : a) {
            if (el) num++;
        }
        return num;
    }

    /**
     * Opens the scheduler only with the exact-alarm permission and at least one profile. When the
     * permission is missing it returns before closing the menu.
     */
    public void startScheduler(View v) {
        if (!ensureExactAlarmPermission()) {
            return;
        }
        if (profiles.profiles.size() == 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(MainKnobActivity.this);
            adb.setTitle(R.string.Scheduler);
            adb.setIcon(R.drawable.ico_w_scheduler);
            adb.setMessage(R.string.prof_empty);
            adb.setPositiveButton(R.string.common_ok, null);
            adb.show();
        } else {
            Intent i = new Intent(MainKnobActivity.this, SchedulerActivity.class);
            startActivity(i);
        }
        RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
        pMenu.setVisibility(View.GONE);
    }

    /**
     * True below Android 12 (S) or when exact alarms are allowed; otherwise asks PermissionHelper
     * to send the user to the settings screen for that permission and returns false.
     */
    private boolean ensureExactAlarmPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager.canScheduleExactAlarms()) {
            return true;
        }
        PermissionHelper.requestPermission(this,
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                R.string.permission_alarm_notification);
        return false;
    }

    /**
     * Opens the docking automations when a profile exists, otherwise explains that one is needed;
     * the menu is closed either way.
     */
    public void startPlugs(View v) {
        if (profiles.profiles.size() == 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(MainKnobActivity.this);
            adb.setTitle(R.string.dock_automations);
            adb.setIcon(R.drawable.ico_w_plug);
            adb.setMessage(R.string.prof_empty);
            adb.setPositiveButton(R.string.common_ok, null);
            adb.show();
        } else {
            Intent i = new Intent(MainKnobActivity.this, Docking.class);
            startActivity(i);
        }
        RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
        pMenu.setVisibility(View.GONE);
    }

    /**
     * Unlike the scheduler, the timer checks profiles first and needs at least two; the permission
     * check only runs when enough profiles exist. Request 111 is handled in onActivityResult.
     */
    public void startTimer(View v) {
        if (profiles.profiles.size() < 2) {
            AlertDialog.Builder adb = new AlertDialog.Builder(MainKnobActivity.this);
            adb.setTitle(R.string.timed_title);
            adb.setIcon(R.drawable.ico_w_timed);
            adb.setMessage(R.string.prof_warning);
            adb.setPositiveButton(R.string.common_ok, null);
            adb.show();
        } else if (ensureExactAlarmPermission()) {
            startActivityForResult(new Intent(this, TimedActivity.class), 111);
        }
        RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
        pMenu.setVisibility(View.GONE);
    }

    /**
     * Opens the preferences screen and closes the menu; changed styles are picked up in onResume.
     */
    public void startPreferences(View v) {
        Intent i = new Intent(this, Preferences.class);
        startActivity(i);
        RelativeLayout pMenu = (RelativeLayout)findViewById(menuId);
        pMenu.setVisibility(View.GONE);
    }

    /**
     * Opens the profile list, or the 'add profile' dialog when no profile exists yet.
     */
    private void openProfileMenu() {
        if (profiles.profiles.size() < 1) {
            // automatically open 'add profile' dialog, user has no existing profiles
            showAddProfileDialog("");
        } else {
            Intent i = new Intent(this, ProfileActivity.class);
            // Request 222 lets ProfileActivity close this activity too through the closeParent
            // extra.
            startActivityForResult(i, 222);
        }
    }

    /**
     * Builds a string representing the current volume levels (including ringer mode and vibrate settings)
     * in the format required by ProfileManager
     */
    public String buildProfileString() {
        // A missing vibrate_when_ringing setting leaves 0.
        int vibrateWhenRinging = 0;
        try {
            vibrateWhenRinging = Settings.System.getInt(getContentResolver(), "vibrate_when_ringing");
        } catch (Settings.SettingNotFoundException ignored) {
        }
        int vibrateNotifications = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        StringBuilder profileData = new StringBuilder();
        // Layout: "0;" then ring, notification, music, alarm, voice call, system and Bluetooth SCO
        // levels, vibrate when ringing, notification vibrate setting, 0, ringer mode, 0, 0, then
        // ";0;". Ring 5, notification 5, music 10, alarm 6 and voice 4 (each with minimum 1 on
        // Android P), system 7, Bluetooth 10, flags 1 and 1, normal mode 2 give
        // "0;5,5,10,5,3,7,10,1,1,0,2,0,0;0;".
        profileData.append("0;");
        profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_RING)).append(",");
        profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).append(",");
        profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).append(",");
        // Alarm and voice call are stored less the stream's minimum on Android P and later,
        // matching the knob scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) - audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM)).append(",");
            profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL)).append(",");
        } else {
            profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM)).append(",");
            profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)).append(",");
        }
        profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)).append(",");
        profileData.append(audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO)).append(",");
        profileData.append(vibrateWhenRinging).append(",");
        profileData.append(vibrateNotifications).append(",");
        profileData.append(0).append(",");
        profileData.append(audioManager.getRingerMode()).append(",0,0;0;");
        return profileData.toString();
    }

    /**
     * Returns a string containing the ringtone URIs currently in use (according to RingtoneManager),
     * represented in the format required by ProfileManager.
     */
    public String buildRingtoneUriString() {
        // Joins the ringtone, notification and alarm URIs with ">". A null URI throws on toString
        // and is written as empty, so a silent notification tone leaves two adjacent ">" between
        // the other two URIs.
        StringBuilder toneUris = new StringBuilder();
        try {
            toneUris.append(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE).toString())
                    .append(">");
        } catch (Exception ignored) {
            // tone is '(silent)'
            toneUris.append("").append(">"); //$NON-NLS-1$
        }
        try {
            toneUris.append(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION).toString())
                    .append(">");
        } catch (Exception ignored) {
            // tone is '(silent)'
            toneUris.append("").append(">"); //$NON-NLS-1$
        }
        try {
            toneUris.append(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM).toString());
        } catch (Exception ignored) {
            // tone is '(silent)'
            toneUris.append("");
        }
        return toneUris.toString();
    }

    /**
     * Enables the 'save profile' button if the currently named profile does not match the actual
     * device volume levels.
     */
    public void refreshProfileButton() {
        // Creates the ProfileManager on demand because volumeReceiver or a knob release may call
        // this before onResume has.
        if (profiles == null) {
            profiles = new ProfileManager(this);
        }
        String name = profiles.getCurrentProfile();
        // No current profile: the button invites adding one and the save button is hidden.
        if (name.equals("")) {
            profileButton.setText(getString(R.string.prof_add));
        } else if (!profiles.matchesCurrentVolumes(name)) {
            // A mismatch prefixes "*" and shows the save button, returning early so the hide below
            // does not run.
            profileButton.setText("*" + name); //$NON-NLS-1$
            profileSaveButton.setVisibility(View.VISIBLE);
            return;
        } else {
            profileButton.setText(name);
        }
        profileSaveButton.setVisibility(View.GONE);
    }

    /**
     * Asks for the name of a new profile.
     */
    private void showAddProfileDialog(final String oldName) {
        // Asks for a profile name prefilled with oldName; saveNewProfile reopens this dialog with
        // the rejected name when it already exists.
        AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
        addAlert.setTitle(getString(R.string.prof_add));
        addAlert.setMessage(getString(R.string.prof_request_name));
        final EditText name = new EditText(MainKnobActivity.this);

        name.setText(oldName);
        name.setSelection(oldName.length());
        addAlert.setView(name);
        InputFilter[] filterArray = new InputFilter[2];
        // Names are capped at 12 characters.
        filterArray[0] = new InputFilter.LengthFilter(12);
        // Rejects any edit whose resulting text would contain a comma, semicolon or line break,
        // the characters that separate fields in the profile strings. Typing "," into "ab" builds
        // "ab,", fails the match and the insertion is replaced by nothing.
        filterArray[1] = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    if (!resultingTxt.matches("[^,;\n\r]*")) { //$NON-NLS-1$
                        if (source instanceof Spanned) {
                            return new SpannableString("");
                        } else {
                            return "";
                        }
                    }
                }
                // null accepts the edit unchanged; deletions, where end equals start, always reach
                // here.
                return null;
            }
        };
        name.setLines(1);
        name.setFilters(filterArray);

        addAlert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String nameValue = name.getText().toString();
                // The name is trimmed before saving.
                saveNewProfile(nameValue.trim());
            }
        });
        addAlert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        addAlert.show();

        // Show keyboard
        Handler keyboardTimer = new Handler();
        // 200 ms after the dialog opens, a synthetic tap on the field focuses it so the keyboard
        // comes up.
        keyboardTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * Checks the name and creates a profile entry
     */
    public void saveNewProfile(String nameValue) {
        // Blank names are refused with a toast. Names already in the list, or equal to "- None -",
        // are refused and the dialog reopens with the typed text.
        if (nameValue.trim().length() > 0) {
            if (profiles.profiles.contains(nameValue.trim()) || nameValue.equals("- None -")) {
                showToast(getString(R.string.prof_name_exists), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
                showAddProfileDialog(nameValue);
            } else {
                nameValue = nameValue.trim();
                // The list is reloaded before adding, then the new profile becomes current and the
                // save button is hidden since it matches the device by construction.
                profiles.loadList();
                profiles.addProfile(nameValue, buildProfileString(), buildRingtoneUriString());
                profileSaveButton.setVisibility(View.GONE);
                profileButton.setText(nameValue);
                profiles.setCurrentProfile(nameValue);
                showToast(getString(R.string.prof_added, nameValue), Toast.LENGTH_SHORT, R.drawable.ico_w_profiles);
            }
        } else {
            showToast(getString(R.string.prof_name_empty), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * Opens the native Android Tone Picker to set the desired tone.
     * @param type audio stream whose tone is picked (ring, alarm or notification)
     */
    public void pickRingtone(int type) {
        // Returns without opening the picker when PermissionHelper's check fails.
        if (!PermissionHelper.checkPermission(this)) {
            return;
        }
        int toneType;
        String title;
        switch (type) {
            case AudioManager.STREAM_RING:
                toneType = RingtoneManager.TYPE_RINGTONE;
                title = getString(R.string.tonepicker_ringtone);
                break;
            case AudioManager.STREAM_ALARM:
                toneType = RingtoneManager.TYPE_ALARM;
                title = getString(R.string.tonepicker_alarm);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                toneType = RingtoneManager.TYPE_NOTIFICATION;
                title = getString(R.string.tonepicker_notification);
                break;
            default:
                return;
        }
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        // pass in current tone
        Uri currentTone;
        try {
            currentTone = RingtoneManager.getActualDefaultRingtoneUri(this, toneType);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
        } catch (Exception ignored) {
            // current tone is '(silent)'
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "");
        }
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, toneType);
        // The request code is the tone type (ringtone 1, notification 2, alarm 4), which
        // onActivityResult uses to know which default to set; these never clash with 111 or 222.
        startActivityForResult(i, toneType);
    }

    /**
     * Show 'save changes to profile?' alert
     */
    private void showUpdateProfileDialog() {
        AlertDialog.Builder updateAlert = new AlertDialog.Builder(this);
        // The name is read now for the message and again when OK is pressed.
        String pname = profiles.getCurrentProfile();
        updateAlert.setTitle(R.string.alert_update_title);
        updateAlert.setMessage(getString(R.string.alert_update_text, pname));
        updateAlert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                profileSaveButton.setVisibility(View.GONE);
                // Overwrites the current profile with the present levels and tone URIs.
                String name = profiles.getCurrentProfile();
                profiles.updateProfile(name, buildProfileString(), buildRingtoneUriString());
                profileButton.setText(name);
                showToast(getString(R.string.prof_updated, name), Toast.LENGTH_SHORT, R.drawable.ico_save);
            }
        });
        updateAlert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        updateAlert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with data are dispatched by request code; a cancelled or empty result only
        // matters for the timed activity.
        if (resultCode != RESULT_CANCELED && data != null) {
            // A null URI (the picker's Silent entry) is stored as is, which sets the tone silent.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            switch (requestCode) {
                case RingtoneManager.TYPE_RINGTONE:
                    try {
                        // Any failure to write the default tone is swallowed; the profile button
                        // is refreshed either way.
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                    } catch (Throwable th) {}
                    refreshProfileButton();
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
                    } catch (Throwable th) {}
                    refreshProfileButton();
                    break;
                case RingtoneManager.TYPE_ALARM:
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
                    } catch (Throwable th) {}
                    refreshProfileButton();
                    break;
                // ProfileActivity may ask this activity to close with it through closeParent.
                case 222:
                    if (data.getBooleanExtra("closeParent", false)) {
                        finish();
                    }
                    break;
                // Any non-cancelled TimedActivity result with data closes this activity.
                case 111:
                    finish();
                    break;
            }
        } else if (requestCode == 111) { // timed activity
            // A cancelled TimedActivity result still closes this activity when it carries
            // closeParent.
            if (data != null && data.getBooleanExtra("closeParent", false)) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bar fill from 0 to 1. On Android P and later alarm and voice call use (val + offset * min) /
     * (max - min), min being the stream's minimum: with a minimum of 1, raw level 4 of 7 with
     * offset -1 gives 3/6 = 0.5, and knob value 3 with offset 0 gives the same. Other streams
     * ignore offset: 5 of 15 ≈ 0.33.
     */
    float normalizedVolume(float val, int stream, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switch (stream) {
                case AudioManager.STREAM_ALARM:
                case AudioManager.STREAM_VOICE_CALL:
                    int min = audioManager.getStreamMinVolume(stream);
                    return (val + offset * min) / (audioManager.getStreamMaxVolume(stream) - (float) min);
            }
        }
        // Other streams and older Android versions divide the raw value by the full maximum;
        // offset plays no part here.
        return val / audioManager.getStreamMaxVolume(stream);
    }

    /**
     * Starts a looping preview of the selected stream's tone on that stream's own audio type. Ring
     * and music use the default ringtone, notification the default notification tone, alarm the
     * current alarm URI; any failure is ignored and leaves nothing playing.
     */
    private void playPreviewTone(int stream) {
        if (!soundsOn) {
            return;
        }
        try {
            // reset returns the player to its idle state, which setDataSource requires after an
            // earlier preview.
            player.reset();
            switch (stream) {
                case AudioManager.STREAM_MUSIC:
                    // Music only previews when ringToMusic is set and a ringtone exists, playing
                    // that ringtone on the music stream.
                    if (ringToMusic) {
                        if (!ringtoneTitles[AudioManager.STREAM_RING].equals(silentLabel)
                                && !ringtoneTitles[AudioManager.STREAM_RING].equals("")) {
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(MainKnobActivity.this,
                                    Settings.System.DEFAULT_RINGTONE_URI);
                            player.setLooping(true);
                            player.prepare();
                            player.start();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case AudioManager.STREAM_RING:
                    if (!ringtoneTitles[AudioManager.STREAM_RING].equals(silentLabel)
                            && !ringtoneTitles[AudioManager.STREAM_RING].equals("")) {
                        player.setAudioStreamType(AudioManager.STREAM_RING);
                        player.setDataSource(MainKnobActivity.this,
                                Settings.System.DEFAULT_RINGTONE_URI);
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    } else {
                        return;
                    }
                    break;
                case AudioManager.STREAM_ALARM:
                    if (!ringtoneTitles[AudioManager.STREAM_ALARM].equals(silentLabel)
                            && !ringtoneTitles[AudioManager.STREAM_ALARM].equals("")) {
                        player.setAudioStreamType(AudioManager.STREAM_ALARM);
                        player.setDataSource(MainKnobActivity.this,
                                RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM));
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    } else {
                        return;
                    }
                    break;
                case AudioManager.STREAM_NOTIFICATION:
                    if (!ringtoneTitles[AudioManager.STREAM_NOTIFICATION].equals(silentLabel)
                            && !ringtoneTitles[AudioManager.STREAM_NOTIFICATION].equals("")) {
                        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        player.setDataSource(MainKnobActivity.this,
                                Settings.System.DEFAULT_NOTIFICATION_URI);
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    } else {
                        return;
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops a playing preview; it does nothing when soundsOn is false or nothing is playing.
     */
    private void stopPreviewTone() {
        if (!soundsOn) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing on each tick; the checked state lives in the array given to the dialog.
     */
    static class StreamChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        }
    }

    /**
     * Shows message with the icon iconid in the custom toast layout, centered vertically, for the
     * given Toast length.
     */
    public void showToast(String message, int length, int iconid) {
        View layout = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        image.setImageResource(iconid);
        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    /**
     * On OK, saves streamActive as "1" and "0" entries joined by commas in slot order, for example
     * "1,0,1,1,1,0,0", the form onCreate parses, then lays the arc out again with the new choice.
     */
    public class SaveStreamsListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(MainKnobActivity.this).edit();
                StringBuilder streamList = new StringBuilder();
                for (int i = 0; i < streamActive.length; i++) {
                    if (i > 0) streamList = streamList.append(","); //$NON-NLS-1$
                    streamList = streamList.append(streamActive[i] ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                preferenceEditor.putString("streamActive", streamList.toString()); //$NON-NLS-1$
                preferenceEditor.apply();
                // Relaying out hides newly disabled streams, creates or shows enabled ones and
                // moves the selection if it was disabled.
                layoutStreamIcons();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the preview player created in the constructor.
        player.release();
        super.onDestroy();
    }
}
