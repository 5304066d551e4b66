/*
 * Turns a click into a call to one of three RvMainActivity static handlers picked by kind, passing
 * two objects held since construction plus the clicked view. Both are stored as Object, so their
 * types are checked only by casts at click time, and a mismatch throws ClassCastException then
 * rather than when the listener is built.
 */
package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

public final class MixedClickListener implements View.OnClickListener {
    private final int kind;
    private final Object first;
    private final Object second;

    /**
     * kind sits between the two objects in the argument list.
     */
    public MixedClickListener(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The types of first and second depend on kind: SharedPreferences and Function0 for 0,
        // RvMainActivity and AppState.Heard for 1, RvMainActivity and ImageView otherwise.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleAgc((SharedPreferences) this.first, (Function0) this.second, view);
                return;
            case 1:
                RvMainActivity.selectHeardClick((RvMainActivity) this.first, (AppState.Heard) this.second, view);
                return;
            default:
                RvMainActivity.onBatIconClick((RvMainActivity) this.first, (ImageView) this.second, view);
                return;
        }
    }
}
