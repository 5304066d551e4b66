/*
 * Dispatches a click to one of three RvMainActivity toggle handlers by kind. Each handler gets the
 * activity, the preferences captured at construction and the clicked view. The preferences object
 * is fixed per listener and is not looked up on click.
 */
package ovh.adan.dmr;

import android.content.SharedPreferences;
import android.view.View;

public final class RvMainPrefsClickListener implements View.OnClickListener {
    private final int kind;
    private final RvMainActivity activity;
    private final SharedPreferences preferences;

    public RvMainPrefsClickListener(RvMainActivity activity, SharedPreferences preferences, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleMicCollapsed(this.activity, this.preferences, view);
                return;
            case 1:
                RvMainActivity.togglePrivCollapsed(this.activity, this.preferences, view);
                return;
            // Kind 2 and every value other than 0 or 1 land here.
            default:
                RvMainActivity.toggleDmoCollapsed(this.activity, this.preferences, view);
                return;
        }
    }
}
