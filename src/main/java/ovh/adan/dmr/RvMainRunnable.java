/*
 * Runnable that runs one RvMainActivity static step chosen by kind, with the activity given at
 * construction. kind is final, so each posting of the same instance repeats the same step.
 */
package ovh.adan.dmr;

public final class RvMainRunnable implements Runnable {
    private final int kind;
    private final RvMainActivity activity;

    public RvMainRunnable(RvMainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RvMainActivity.reconnectAfterSwitch(this.activity);
                return;
            case 1:
                RvMainActivity.notifyApproved(this.activity);
                return;
            case 2:
                RvMainActivity.resetConnState(this.activity);
                return;
            case 3:
                RvMainActivity.fireHoldRunnable(this.activity);
                return;
            default:
                // Kind 4 and any value outside 0 to 3 run pollApproval.
                RvMainActivity.pollApproval(this.activity);
                return;
        }
    }
}
