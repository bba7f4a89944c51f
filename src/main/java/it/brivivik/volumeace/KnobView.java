/*
 * Draws a volume arc over a knob background and turns touches into a volume value. The arc starts
 * at canvas angle -224 and sweeps clockwise up to 268 degrees in proportion to value over maximum;
 * a touch's angle around the centre is mapped back to a sweep, clamped, converted to a value and
 * reported to the KnobChangeListener as start, change and stop. All sizes are in a 360-unit
 * reference square multiplied by scale.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import display.BarBitmapFactory;
import display.ScreenMetrics;
import util.KnobChangeListener;

public class KnobView extends View {
    private int value=0;
    private int maxValue=0;
    private String label="";
    private Paint arcPaint;
    private Paint textPaint;
    private BarBitmapFactory gradient;
    /**
     * Degrees of arc drawn, from 0 to 268, where 268 stands for the maximum value.
     */
    private int sweepAngle=0;
    /**
     * 45 normally, 405 in the lower-right quadrant so its negative atan2 angles land at 225 or
     * more instead of below 0.
     */
    private int startAngle=45;
    private float scale;
    private RectF arcRect;
    private KnobChangeListener listener=null;
    private ScreenMetrics metrics;
    private int theme;
    private int color;
    private float radius;

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx=Math.abs(x2-x1);
        float dy=Math.abs(y2-y1);
        return (float)Math.sqrt(Math.pow(dx, 2)+Math.pow(dy, 2));
    }

    public void init(Context context) {
        // The context must be an Activity because ScreenMetrics is built from one; in landscape
        // the scale follows height against 480 units.
        metrics=new ScreenMetrics((Activity)context);
        int orientation=this.getResources().getConfiguration().orientation;
        scale=metrics.relUnitScale;

        if (orientation==Configuration.ORIENTATION_LANDSCAPE)
            scale=metrics.relHeight/480f;

        radius=180f*scale;

        // A 256-unit square centred on the 180-unit centre that radius describes.
        arcRect=new RectF(52*scale, 52*scale, 308*scale, 308*scale);
        setFocusable(true);
        setBackgroundResource(R.drawable.knob);

        textPaint=new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(metrics.relUnitScale*16f);
        textPaint.setAntiAlias(true);

        arcPaint=new Paint();
        arcPaint.setStrokeWidth(metrics.relUnitScale*20f);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setAntiAlias(true);
    }

    public void setColors(int color, int theme) {
        this.color=color;
        this.theme=theme;
        // Must run before the first draw, since onDraw builds its shader from gradient.
        gradient=new BarBitmapFactory(color, theme);
        arcPaint.setColor(this.color);
        arcPaint.setShadowLayer(10f, 0, 0, this.color);
    }

    /**
     * Sweep is proportional to volume: 7 of 15 gives 268/15*7=125.07, drawn as 125 degrees.
     */
    public void setVolume(int volume, int maxVolume) {
        //determine angles
        this.sweepAngle=(int)(268f/maxVolume*volume);
        value=volume;
        this.maxValue=maxVolume;
        label=value+" / "+this.maxValue;
    }

    public void setValue(int volume) {

        //determine angles
        this.sweepAngle=(int)(268f/maxValue*volume);
        value=volume;
        label=value+" / "+maxValue;
    }

    public void setOnChangeListener(KnobChangeListener listener) {
        this.listener=listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawText(label, radius, 280*scale, textPaint);
        // The shader is rebuilt from the measured size on every draw.
        arcPaint.setShader(gradient.createShader(this.getMeasuredWidth(), this.getMeasuredHeight()));
        canvas.drawArc(arcRect, -224, sweepAngle, false, arcPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always square, twice the radius, whatever size the parent offers.
        int d=(int)(radius*2f);

        setMeasuredDimension(d, d);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched=false;
        float x;
        float y;
        int eventaction=event.getAction();

        // determina la posizione del tocco per calcolare l'angolo del settore
        x=event.getX();
        y=event.getY();

        // a press below the knob outside its circle is not handled
        if(eventaction==MotionEvent.ACTION_DOWN && y>290f*scale){
            // Returning false for ACTION_DOWN leaves the whole gesture unhandled, so its moves and
            // release never arrive here.
            if(this.distance(radius, radius, x, y)>radius*0.92f)
                return false;
        }

        // Angle of the touch seen from the centre: 0 to the left, 90 above, 180 to the right,
        // negative below. With scale 1 a touch at (180, 0) gives 90, so the sweep is 135 and a
        // maximum of 15 yields value (int)(15/268*135)=7.
        double angle=Math.atan2(-(y-radius), radius-x);

        if(y>radius && x>radius)
            startAngle=405;
        else
            startAngle=45;

        sweepAngle=(int)(Math.toDegrees(angle)+startAngle);


        if(sweepAngle<0)
            sweepAngle=0;

        if(sweepAngle>268)
            sweepAngle=268;

        value=(int)(maxValue/268f*sweepAngle);
        label=value+" / "+maxValue;

        touched=false;
        //notifica l'operazione ad eventuali listeners
        switch(eventaction){
            case MotionEvent.ACTION_DOWN:
                if(this.listener!=null)
                    listener.onStartChange(value);
                invalidate();
                touched=true;
                break;
            case MotionEvent.ACTION_MOVE:
                if(this.listener!=null)
                    listener.onChange(value);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if(this.listener!=null){
                    listener.onStopChange(value);
                }
                break;
        }
        return touched;
    }
}
