package ovh.adan.dmr;

public final class DispatchRunnable implements Runnable {
    private final int kind;
    private final Object payload;
    private final RvMainActivity activity;

    public DispatchRunnable(Object obj, int i, RvMainActivity rvMainActivity) {
        this.kind = i;
        this.payload = obj;
        this.activity = rvMainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MaybeCheckUpdateCallback.Companion.dispatch((RvUpdate.Info) this.payload, this.activity);
    }
}
