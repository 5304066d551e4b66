package ovh.adan.dmr;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;

public final class TgChipClickListener implements View.OnClickListener {
    private final RvMainActivity activity;
    private final SharedPreferences preferences;
    private final int tg;
    private final Ref.ObjectRef render;

    public TgChipClickListener(int tg, Ref.ObjectRef render, SharedPreferences preferences, RvMainActivity activity) {
        this.activity = activity;
        this.preferences = preferences;
        this.tg = tg;
        this.render = render;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // tg and render are fixed when the listener is built, so a click uses those values rather
        // than ones read at click time.
        RvMainActivity.selectTgClick(this.tg, this.preferences, this.render, this.activity, view);
    }
}
