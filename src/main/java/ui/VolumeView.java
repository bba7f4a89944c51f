/*
 * Forwards every draw pass and every touch of this layout to the VolumeAce passed in, which keeps
 * all the bar state; the layout itself only positions its children.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import it.brivivik.volumeace.VolumeAce;

/**
 * Content view of the bars screen: holds the buttons VolumeAce adds, and leaves drawing the bars
 * and handling touches on them to VolumeAce.
 */
public class VolumeView extends RelativeLayout {
    private final VolumeAce owner;

    public VolumeView(Context context, VolumeAce owner) {
        super(context);
        this.owner=owner;
        // A layout skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        owner.drawBars(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        owner.handleTouch((int)event.getX(), (int)event.getY(), event.getAction());
        // Returning true claims the gesture, so the move and up events that follow a down keep
        // arriving here.
        return true;
    }
}
