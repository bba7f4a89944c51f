package it.brivivik.volumeace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging their handle (the R.id.icon view). The row's image
 * follows the finger, the list scrolls when the finger nears its top or bottom edge, and the
 * listeners hear drag(from, to) at each new row and drop(from, to) on release.
 */
public class dnd extends ListView {
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private Bitmap dragBitmap;
    private final Paint dragPaint=new Paint();
    private int srcPos;
    private int dragPos;
    private int dragY;
    private int dragOffsetY;

    public dnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public void setDragListener(DragListener l) {
        dragListener=l;
    }

    public void setDropListener(DropListener l) {
        dropListener=l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener=l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction()==MotionEvent.ACTION_DOWN && (dragListener!=null || dropListener!=null)) {
            int x=(int)ev.getX();
            int y=(int)ev.getY();
            int pos=pointToPosition(x, y);
            if (pos!=INVALID_POSITION) {
                View row=getChildAt(pos-getFirstVisiblePosition());
                View handle=row.findViewById(R.id.icon);
                if (handle!=null) {
                    Rect r=new Rect();
                    handle.getDrawingRect(r);
                    offsetDescendantRectToMyCoords(handle, r);
                    if (r.contains(x, y)) {
                        // The row is drawn into a bitmap that floats under the finger.
                        dragBitmap=Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
                        row.draw(new Canvas(dragBitmap));
                        srcPos=dragPos=pos;
                        dragOffsetY=y-row.getTop();
                        dragY=y;
                        invalidate();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap==null)
            return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY=(int)ev.getY();
                int pos=pointToPosition(getWidth()/2, dragY);
                if (pos!=INVALID_POSITION && pos!=dragPos) {
                    if (dragListener!=null)
                        dragListener.drag(dragPos, pos);
                    dragPos=pos;
                }
                // Within a sixth of the height from an edge the list scrolls toward it.
                int step=getHeight()/16;
                if (dragY<getHeight()/6)
                    smoothScrollBy(-step, 50);
                else if (dragY>getHeight()*5/6)
                    smoothScrollBy(step, 50);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragBitmap=null;
                invalidate();
                if (ev.getAction()==MotionEvent.ACTION_UP && dropListener!=null)
                    dropListener.drop(srcPos, dragPos);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap!=null)
            canvas.drawBitmap(dragBitmap, 0, dragY-dragOffsetY, dragPaint);
    }
}
