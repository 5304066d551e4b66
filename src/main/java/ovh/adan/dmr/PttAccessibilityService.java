/*
 * Turns presses of one learned hardware key into push-to-talk intents for DmrService. The dmr
 * preferences are read on every key event, so enabling or relearning takes effect at once. A
 * matching key's first down sends PTT_DOWN and its up sends PTT_UP, and every matching event is
 * consumed.
 */
package ovh.adan.dmr;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public final class PttAccessibilityService extends AccessibilityService {

    private volatile boolean down = false;

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        SharedPreferences sp = getSharedPreferences("dmr", MODE_PRIVATE);
        if (!sp.getBoolean("hw_ptt_enabled", false)) return false;
        int learned = sp.getInt("hw_ptt_key", -1);
        if (learned < 0 || event.getKeyCode() != learned) return false;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Auto-repeat events from a held key have a repeat count above 0 and are consumed
                // without sending again.
                if (event.getRepeatCount() == 0 && !down) { down = true; ptt(true); }
                return true;
            case KeyEvent.ACTION_UP:
                if (down) { down = false; ptt(false); }
                return true;
            default:
                return true;
        }
    }

    private void ptt(boolean pressed) {
        String action = pressed ? "ovh.adan.dmr.PTT_DOWN" : "ovh.adan.dmr.PTT_UP";
        try {
            Intent i = new Intent(this, DmrService.class);
            i.setAction(action);
            startService(i);
        } catch (Exception ignored) {}
    }
}
