/*
 * On each ACTION_DOWN it checks whether the touch lies within tol of the thumb's x position. Only
 * then does dragging turn true, parent interception get blocked and SeekBar take the gesture. Up
 * or cancel clears both.
 */
package ovh.adan.dmr;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

/** SeekBar activable UNIQUEMENT au tap sur le thumb.
 *  Glisser ailleurs fait défiler la liste/page parente. Une fois le drag démarré
 *  sur le thumb, le défilement parent est bloqué jusqu'au relâchement. */
public final class ThumbOnlySeekBar extends SeekBar {
    private final float tol;
    private boolean dragging = false;

    public ThumbOnlySeekBar(Context c) {
        super(c);
        // The tolerance is 40 dp in pixels, for example 110 px at density 2.75.
        tol = 40 * getResources().getDisplayMetrics().density;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int w = getWidth() - getPaddingLeft() - getPaddingRight();
                // Example: width 1000 with padding 20 on each side and progress 25 of 100 gives w
                // 960 and x = 20 + 240 = 260. Max 0 is treated as 1 to avoid division by zero.
                float x = getPaddingLeft() + (w * (float) getProgress() / (getMax() == 0 ? 1 : getMax()));
                if (Math.abs(e.getX() - x) <= tol) {
                    dragging = true;
                    ViewParent p = getParent();
                    if (p != null) p.requestDisallowInterceptTouchEvent(true);
                    return super.onTouchEvent(e);
                }
                // Returning false on down means this view gets no more events from that gesture.
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                return dragging ? super.onTouchEvent(e) : false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean consumed = dragging ? super.onTouchEvent(e) : false;
                dragging = false;
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(false);
                return consumed;
            }
        }
        return super.onTouchEvent(e);
    }
}
