/*
 * Maps a click to one of ten RvMainActivity static handlers, chosen by the kind set at
 * construction, and passes the stored activity and the clicked view. kind is final, so each
 * instance always reaches the same handler.
 */
package ovh.adan.dmr;

import android.view.View;

public final class RvMainClickListener implements View.OnClickListener {
    private final int kind;
    private final RvMainActivity activity;

    public RvMainClickListener(RvMainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kinds 0 to 8 each have their own case, and every other value, including negative ones,
        // falls to the default.
        switch (this.kind) {
            case 0:
                RvMainActivity.closeSettingsClick(this.activity, view);
                return;
            case 1:
                RvMainActivity.openSettingsClick(this.activity, view);
                return;
            case 2:
                RvMainActivity.minimizeAppClick(this.activity, view);
                return;
            case 3:
                RvMainActivity.exitAppClick(this.activity, view);
                return;
            case 4:
                RvMainActivity.onMainButtonClick(this.activity, view);
                return;
            case 5:
                RvMainActivity.onOtgButtonClick(this.activity, view);
                return;
            case 6:
                RvMainActivity.openUpdateLink(this.activity, view);
                return;
            case 7:
                RvMainActivity.openAccessibilityClick(this.activity, view);
                return;
            case 8:
                RvMainActivity.removeFloatingClick(this.activity, view);
                return;
            default:
                // Kind 9 and any out-of-range kind reach togglePrivateClick, so a mistyped kind
                // raises no error.
                RvMainActivity.togglePrivateClick(this.activity, view);
                return;
        }
    }
}
