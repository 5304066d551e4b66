package ovh.adan.dmr;

public final class DispatchRunnable implements Runnable {
    private final int kind;
    private final Object payload;
    private final RvMainActivity activity;

    public DispatchRunnable(Object payload, int kind, RvMainActivity activity) {
        this.kind = kind;
        this.payload = payload;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MaybeCheckUpdateCallback.Companion.dispatch((RvUpdate.Info) this.payload, this.activity);
    }
}
