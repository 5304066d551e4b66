/*
 * Repaints the AGC toggle from AppState.rxAgc on each call: green text and green border when it is
 * on, muted text and a dim border when it is off.
 */
package ovh.adan.dmr

import android.widget.TextView

class AgcRender(
    private val agcBtn: TextView,
    private val activity: RvMainActivity,
) : () -> Unit {

    override fun invoke() {
        agcBtn.setTextColor(if (AppState.rxAgc) activity.GREEN else activity.MUTE)
        agcBtn.setBackground(activity.neonBox(if (AppState.rxAgc) activity.GREEN else activity.DIM, activity.PANEL))
    }
}
