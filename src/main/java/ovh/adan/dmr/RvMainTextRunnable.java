/*
 * Defers one of two RvMainActivity text actions, showAslReply or sendAslCommand. Both get the
 * stored list, the reply TextView and the activity.
 */
package ovh.adan.dmr;

import kotlin.Pair;

import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

/**
 * kind is fixed by the constructor used: the first sets kind 0 with a Pair in extra, and the
 * second sets kind 1 with a String.
 */
public final class RvMainTextRunnable implements Runnable {
    private final int kind;
    private final List lines;
    private final TextView reply;
    /**
     * Typed Serializable because a Kotlin Pair and a String both implement it, so one field can
     * carry either.
     */
    private final Serializable extra;
    private final RvMainActivity activity;

    public RvMainTextRunnable(List lines, TextView reply, Pair extra, RvMainActivity activity) {
        this.kind = 0;
        this.lines = lines;
        this.reply = reply;
        this.extra = extra;
        this.activity = activity;
    }

    public RvMainTextRunnable(RvMainActivity activity, String command, List lines, TextView reply) {
        this.kind = 1;
        this.activity = activity;
        this.extra = command;
        this.lines = lines;
        this.reply = reply;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // kind is private final and set only by the constructors, so extra is always a
                // Pair here and a String in the default branch.
                RvMainActivity.showAslReply(this.lines, this.reply, (Pair) this.extra, this.activity);
                return;
            default:
                RvMainActivity.sendAslCommand(this.activity, (String) this.extra, this.lines, this.reply);
                return;
        }
    }
}
