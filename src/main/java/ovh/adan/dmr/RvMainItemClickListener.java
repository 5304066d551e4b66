package ovh.adan.dmr;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class RvMainItemClickListener implements View.OnClickListener {
    private final int kind;
    private final RvMainActivity activity;
    private final SharedPreferences preferences;
    private final Object item;

    public RvMainItemClickListener(RvMainActivity rvMainActivity, SharedPreferences sharedPreferences, Object obj, int i) {
        this.kind = i;
        this.activity = rvMainActivity;
        this.preferences = sharedPreferences;
        this.item = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // item must be a kotlin.jvm.functions.Function0 for kind 0 and an Ref.ObjectRef otherwise. The cast happens on each click, so
        // a mismatch throws only then.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleAslCollapsed(this.activity, this.preferences, (kotlin.jvm.functions.Function0) this.item, view);
                return;
            default:
                RvMainActivity.toggleTgScan(this.activity, this.preferences, (Ref.ObjectRef) this.item, view);
                return;
        }
    }
}
