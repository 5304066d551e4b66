/*
 * Forwards a click to one of two static handlers chosen by kind. Kind 0 goes to
 * MainActivity.onConnectClick and any other value to RvMainActivity.hideLayoutOnClick, each with
 * the stored callback and the clicked view.
 */
package ovh.adan.dmr;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class ActivityClickListener implements View.OnClickListener {
    private final int kind;
    private final KeyEvent.Callback callback;

    public ActivityClickListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // callback is cast on each click, so a callback of the wrong type throws
        // ClassCastException only then.
        switch (this.kind) {
            case 0:
                MainActivity.onConnectClick((MainActivity) this.callback, view);
                return;
            default:
                RvMainActivity.hideLayoutOnClick((LinearLayout) this.callback, view);
                return;
        }
    }
}
