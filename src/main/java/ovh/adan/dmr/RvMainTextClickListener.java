package ovh.adan.dmr;

import android.view.View;
import android.widget.TextView;

public final class RvMainTextClickListener implements View.OnClickListener {
    private final int kind;
    private final RvMainActivity activity;
    private final TextView readout;

    public RvMainTextClickListener(RvMainActivity activity, TextView readout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.readout = readout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // readout is the TextView given at construction, not the clicked view, and both are passed
        // on. kind 0 calls startLearnPtt, and any other kind calls clearHwPttKey.
        switch (this.kind) {
            case 0:
                RvMainActivity.startLearnPtt(this.activity, this.readout, view);
                return;
            default:
                RvMainActivity.clearHwPttKey(this.activity, this.readout, view);
                return;
        }
    }
}
