package ovh.adan.dmr;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class TgChipClickListener implements View.OnClickListener {
    private final RvMainActivity activity;
    private final SharedPreferences preferences;
    private final int index;
    private final Ref.ObjectRef item;

    public TgChipClickListener(int i, Ref.ObjectRef item, SharedPreferences sharedPreferences, RvMainActivity rvMainActivity) {
        this.activity = rvMainActivity;
        this.preferences = sharedPreferences;
        this.index = i;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // index and item are fixed when the listener is built, so a click uses those values rather
        // than ones read at click time.
        RvMainActivity.selectTgClick(this.index, this.preferences, this.item, this.activity, view);
    }
}
