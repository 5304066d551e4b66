package ovh.adan.dmr;

import a0.i_2;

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
        // item must be a Z.a_2 for kind 0 and an i_2 otherwise. The cast happens on each click, so
        // a mismatch throws only then.
        switch (this.kind) {
            case 0:
                RvMainActivity.toggleAslCollapsed(this.activity, this.preferences, (Z.a_2) this.item, view);
                return;
            default:
                RvMainActivity.toggleTgScan(this.activity, this.preferences, (i_2) this.item, view);
                return;
        }
    }
}
