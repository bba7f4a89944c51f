package display;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of an activity's window, read once, with the scale factors that map the layouts'
 * 480x800 reference units to pixels. Example: a 1080x1920 screen gives scale 2.25 and
 * verticalScale 2.4.
 */
public class ScreenMetrics {
    public int width;
    public int height;
    public int relWidth;
    public int relHeight;
    public float scale;
    public float relUnitScale;
    public float verticalScale;
    public float scaleY;
    public float relBaseScale;
    public float centerX;

    public ScreenMetrics(Activity activity) {
        DisplayMetrics dm=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width=relWidth=dm.widthPixels;
        height=relHeight=dm.heightPixels;
        scale=relUnitScale=width/480f;
        verticalScale=scaleY=relBaseScale=height/800f;
        centerX=width/2f;
    }
}
