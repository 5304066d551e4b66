package ovh.adan.dmr;

import android.media.ToneGenerator;

public final class MixedRunnable implements Runnable {
    private final int kind;
    private final Object payload;

    public MixedRunnable(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // payload must be a kotlin.jvm.functions.Function0 for kind 0 and a ToneGenerator otherwise; a mismatch throws
        // ClassCastException when the task runs.
        switch (this.kind) {
            case 0:
                OdtpClient.runTask((kotlin.jvm.functions.Function0) this.payload);
                return;
            default:
                RvMainActivity.releaseTone((ToneGenerator) this.payload);
                return;
        }
    }
}
