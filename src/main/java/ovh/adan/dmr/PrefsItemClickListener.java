/*
 * Routes a click to one of three RvMainActivity toggle handlers picked by kind. Each handler gets
 * the same boolean holder, preferences and render callback captured at construction, together with
 * the clicked view.
 */
package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class PrefsItemClickListener implements View.OnClickListener {
    private final int kind;
    /**
     * Ref.BooleanRef is a mutable box, so a handler can change its value and any other code
     * holding the same box sees the change.
     */
    private final Ref.BooleanRef flag;
    private final SharedPreferences preferences;
    private final Function0 render;

    public PrefsItemClickListener(Ref.BooleanRef flag, SharedPreferences preferences, Function0 render, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.preferences = preferences;
        this.render = render;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // kind 0 calls toggleConnCollapsed, 1 calls toggleEchoLink, and any other calls
        // toggleTgCollapsed. flag, preferences and render are passed on unchanged.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleConnCollapsed(this.flag, this.preferences, this.render, view);
                return;
            case 1:
                RvMainActivity.toggleEchoLink(this.flag, this.preferences, this.render, view);
                return;
            default:
                RvMainActivity.toggleTgCollapsed(this.flag, this.preferences, this.render, view);
                return;
        }
    }
}
