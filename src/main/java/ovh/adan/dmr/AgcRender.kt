package ovh.adan.dmr

import android.widget.TextView

class AgcRender(
    private val agcBtn: TextView,
    private val activity: RvMainActivity,
) : () -> Unit {

    override fun invoke() {
        val state = AppState
        // Reads AppState.rxAgc on each call: green when on, muted text and dim border when off.
        agcBtn.setTextColor(if (state.rxAgc) activity.GREEN else activity.MUTE)
        agcBtn.setBackground(activity.neonBox(if (state.rxAgc) activity.GREEN else activity.DIM, activity.PANEL))
    }
}
