/*
 * Shows a knob that sets the volume of one audio stream, picked by the "volumeID" extra (0 when
 * absent), writing each dragged value to AudioManager and, when the finger lifts, telling the
 * three widget providers and closing. The stream number is both the AudioManager stream type and
 * the index into the label and icon arrays. A settings button is added in code, placed from
 * ScreenMetrics, and repositioned when the orientation changes.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import display.ScreenMetrics;
import util.KnobChangeListener;

public class KnobActivity extends Activity {

    private KnobView knobView=null;

    private AudioManager audioManager;

    /**
     * Values 0 to 6 follow the AudioManager stream constants: voice call, system, ring, music,
     * alarm, notification and Bluetooth SCO, which is why the label and icon arrays use that
     * order.
     */
    private int streamId=0;
    private ScreenMetrics screenMetrics;

    private String[] streamLabels=new String[7];
    private int[] streamIcons={R.drawable.ico_w_phone, R.drawable.ico_w_system,
            R.drawable.ico_w_ringer, R.drawable.ico_w_music, R.drawable.ico_w_alarm,
            R.drawable.ico_w_notification, R.drawable.ico_w_bt};
    private RelativeLayout layout;
    private ImageView settingsButton;

    /**
     * Public with a single View parameter, the form a layout android:onClick handler takes; it
     * just closes the activity.
     */
    public void closeCancel(View v) {
        finish();
    }

    public void closeView(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Metrics are rebuilt first because makeLayoutParams reads the new width and height.
        screenMetrics=new ScreenMetrics(this);
        settingsButton.setLayoutParams(makeLayoutParams(newConfig.orientation));
    }

    /**
     * Places a 48-unit square button centred horizontally, 110 units below the screen centre.
     * Landscape scales x and y separately against an 800 by 480 reference; for example 1600 by 960
     * gives both scales 2, top margin 480+220=700, left margin 800-48=752 and a 96 by 96 button.
     * Portrait uses relUnitScale except for the height, which uses relBaseScale.
     */
    private RelativeLayout.LayoutParams makeLayoutParams(int orientation) {
        int width=screenMetrics.relWidth;
        int height=screenMetrics.relHeight;
        float halfW=width/2f;
        float halfH=height/2f;

        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (orientation==Configuration.ORIENTATION_LANDSCAPE) {
            float xscale=screenMetrics.relWidth/800f;
            float yscale=screenMetrics.relHeight/480f;
            params.topMargin=(int)(halfH+110f*yscale);
            params.leftMargin=(int)(halfW-24f*xscale);
            params.width=(int)(48f*xscale);
            params.height=(int)(48f*yscale);
        } else {
            float scale=screenMetrics.relUnitScale;
            params.topMargin=(int)(halfH+110f*scale);
            params.leftMargin=(int)(halfW-24f*scale);
            params.width=(int)(48f*scale);
            params.height=(int)(48f*screenMetrics.relBaseScale);
        }
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenMetrics=new ScreenMetrics(this);
        setContentView(layout=(RelativeLayout)getLayoutInflater().inflate(R.layout.knob, null));
        Bundle extras=getIntent().getExtras();

        if (extras != null) {
            streamId=extras.getInt("volumeID");
        }
        audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);

        streamLabels[0]=getString(R.string.volume_voice);
        streamLabels[1]=getString(R.string.volume_system);
        streamLabels[2]=getString(R.string.volume_ringer);
        streamLabels[3]=getString(R.string.volume_music);
        streamLabels[4]=getString(R.string.volume_alarm);
        streamLabels[5]=getString(R.string.volume_notification);
        streamLabels[6]="Bluetooth";

        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
        // bars_style is stored as a string holding an index into widget_colors_theme; a missing
        // color entry yields 0.
        int theme=Integer.parseInt(settings.getString("bars_style", "0"));
        TypedArray themeColors=this.getResources().obtainTypedArray(R.array.widget_colors_theme);
        int color=themeColors.getColor(theme, 0);
        // A TypedArray must be recycled once its values are read.
        themeColors.recycle();


        ((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(streamIcons[streamId]);
        ((TextView)findViewById(R.id.textViewName)).setText(streamLabels[streamId]);
        knobView=(KnobView)findViewById(R.id.knob1);

        if (knobView!=null) {
            // Seeds the knob with the stream's current and maximum volume before it draws.
            knobView.setVolume(audioManager.getStreamVolume(streamId), audioManager.getStreamMaxVolume(streamId));
            knobView.setColors(color, theme);
            knobView.setOnChangeListener(new KnobChangeListener() {

                @Override
                public void onStopChange(int newValue) {
                    // Flags 0 change the volume without the system volume panel or a sound;
                    // onChange below does the same while dragging, so only the release notifies
                    // widgets and closes.
                    audioManager.setStreamVolume(streamId, newValue, 0);

                    // One intent is re-targeted at each widget provider class, so each gets its
                    // own explicit broadcast.
                    Intent intent=new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
                    intent.setClass(KnobActivity.this, bWidget.class);
                    KnobActivity.this.sendBroadcast(intent);
                    intent.setClass(KnobActivity.this, mWidget.class);
                    KnobActivity.this.sendBroadcast(intent);
                    intent.setClass(KnobActivity.this, sWidget.class);
                    KnobActivity.this.sendBroadcast(intent);
                    finish();
                }

                @Override
                public void onStartChange(int newValue) {
                }

                @Override
                public void onChange(int newValue) {
                    audioManager.setStreamVolume(streamId, newValue, 0);
                }
            });

        }
        knobView.invalidate();

        int orientation=this.getResources().getConfiguration().orientation;
        settingsButton=new ImageView(this);
        settingsButton.setImageResource(R.drawable.main_settings);
        settingsButton.setScaleType(ImageView.ScaleType.FIT_XY);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the full knob screen also closes this one.
                Intent intent=new Intent(KnobActivity.this, MainKnobActivity.class);
                startActivity(intent);
                finish();
            }
        });
        layout.addView(settingsButton, makeLayoutParams(orientation));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void setHeadphones(View v) {

    }


}
