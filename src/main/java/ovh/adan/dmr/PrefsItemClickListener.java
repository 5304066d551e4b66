package ovh.adan.dmr;

import android.content.SharedPreferences;
import android.view.View;

public final class PrefsItemClickListener implements View.OnClickListener {
    private final int kind;
    private final kotlin.jvm.internal.Ref.BooleanRef owner;
    private final SharedPreferences preferences;
    private final kotlin.jvm.functions.Function0 item;

    public PrefsItemClickListener(kotlin.jvm.internal.Ref.BooleanRef owner, SharedPreferences sharedPreferences, kotlin.jvm.functions.Function0 item, int i) {
        this.kind = i;
        this.owner = owner;
        this.preferences = sharedPreferences;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // kind 0 calls toggleConnCollapsed, 1 calls toggleEchoLink, and any other calls
        // toggleTgCollapsed. owner, preferences and item are passed on unchanged.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleConnCollapsed(this.owner, this.preferences, this.item, view);
                return;
            case 1:
                RvMainActivity.toggleEchoLink(this.owner, this.preferences, this.item, view);
                return;
            default:
                RvMainActivity.toggleTgCollapsed(this.owner, this.preferences, this.item, view);
                return;
        }
    }
}
