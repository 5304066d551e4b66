package ovh.adan.dmr;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class TgChipLongClickListener implements View.OnLongClickListener {
    private final int tg;
    private final SharedPreferences preferences;
    private final Ref.ObjectRef render;
    private final RvMainActivity activity;

    public TgChipLongClickListener(int tg, Ref.ObjectRef render, SharedPreferences preferences, RvMainActivity activity) {
        this.tg = tg;
        this.preferences = preferences;
        this.render = render;
        this.activity = activity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning true marks the long press as consumed, so no click follows. tg and render are
        // the values captured at construction.
        return RvMainActivity.onTgChipLongClick(this.tg, this.preferences, this.render, this.activity, view);
    }
}
