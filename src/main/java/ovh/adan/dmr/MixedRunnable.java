package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;

import android.media.ToneGenerator;

public final class MixedRunnable implements Runnable {
    private final int kind;
    private final Object payload;

    public MixedRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // payload must be a Function0 for kind 0 and a ToneGenerator otherwise; a mismatch throws
        // ClassCastException when the task runs.
        switch (this.kind) {
            case 0:
                OdtpClient.runTask((Function0) this.payload);
                return;
            default:
                RvMainActivity.releaseTone((ToneGenerator) this.payload);
                return;
        }
    }
}
