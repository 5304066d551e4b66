package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class RvMainItemClickListener implements View.OnClickListener {
    private final int kind;
    private final RvMainActivity activity;
    private final SharedPreferences preferences;
    private final Object render;

    public RvMainItemClickListener(RvMainActivity activity, SharedPreferences preferences, Object render, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.preferences = preferences;
        this.render = render;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // render must be a Function0 for kind 0 and a Ref.ObjectRef otherwise. The cast happens on each click, so
        // a mismatch throws only then.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleAslCollapsed(this.activity, this.preferences, (Function0) this.render, view);
                return;
            default:
                RvMainActivity.toggleTgScan(this.activity, this.preferences, (Ref.ObjectRef) this.render, view);
                return;
        }
    }
}
