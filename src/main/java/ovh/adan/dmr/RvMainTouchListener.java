/*
 * Forwards each touch event to one of three static handlers by kind and returns their result
 * unchanged. A true result on ACTION_DOWN makes the view receive the rest of that gesture.
 */
package ovh.adan.dmr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public final class RvMainTouchListener implements View.OnTouchListener {
    private final int kind;
    /**
     * Held as Activity because kind 2 needs a MainActivity and the other kinds an RvMainActivity.
     */
    private final Activity target;

    public RvMainTouchListener(Activity activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                return RvMainActivity.handlePttTouch((RvMainActivity) this.target, view, motionEvent);
            case 1:
                return RvMainActivity.handleFloatingTouch((RvMainActivity) this.target, view, motionEvent);
            default:
                return MainActivity.onPttTouch((MainActivity) this.target, view, motionEvent);
        }
    }
}
