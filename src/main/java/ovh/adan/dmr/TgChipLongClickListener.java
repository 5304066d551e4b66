package ovh.adan.dmr;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class TgChipLongClickListener implements View.OnLongClickListener {
    private final int index;
    private final SharedPreferences preferences;
    private final Ref.ObjectRef item;
    private final RvMainActivity activity;

    public TgChipLongClickListener(int i, Ref.ObjectRef item, SharedPreferences sharedPreferences, RvMainActivity rvMainActivity) {
        this.index = i;
        this.preferences = sharedPreferences;
        this.item = item;
        this.activity = rvMainActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning true marks the long press as consumed, so no click follows. index and item are
        // the values captured at construction.
        return RvMainActivity.onTgChipLongClick(this.index, this.preferences, this.item, this.activity, view);
    }
}
