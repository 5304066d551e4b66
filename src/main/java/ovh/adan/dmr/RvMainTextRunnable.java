package ovh.adan.dmr;

import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

/**
 * kind is fixed by the constructor used: the first sets kind 0 with an kotlin.Pair in extra, and the
 * second sets kind 1 with a String.
 */
public final class RvMainTextRunnable implements Runnable {
    private final int kind;
    private final List list;
    private final TextView textView;
    private final Serializable extra;
    private final RvMainActivity activity;

    public RvMainTextRunnable(List list, TextView textView, kotlin.Pair extra, RvMainActivity rvMainActivity) {
        this.kind = 0;
        this.list = list;
        this.textView = textView;
        this.extra = extra;
        this.activity = rvMainActivity;
    }

    public RvMainTextRunnable(RvMainActivity rvMainActivity, String str, List list, TextView textView) {
        this.kind = 1;
        this.activity = rvMainActivity;
        this.extra = str;
        this.list = list;
        this.textView = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // extra is cast back to the type its own constructor stored, so the cast always matches.
        switch (this.kind) {
            case 0:
                kotlin.Pair value = (kotlin.Pair) this.extra;
                RvMainActivity rvMainActivity = this.activity;
                RvMainActivity.showAslReply(this.list, this.textView, value, rvMainActivity);
                return;
            default:
                RvMainActivity.sendAslCommand(this.activity, (String) this.extra, this.list, this.textView);
                return;
        }
    }
}
