/*
 * Refreshes the AllStar/EchoLink section header with ▸ when collapsed or ▾ when open, plus the
 * AppState.tgShow label for TG 666, and hides the box while activity.aslCollapsed is true.
 */
package ovh.adan.dmr

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AslRenderLbl(
    private val lbl: TextView,
    private val activity: RvMainActivity,
    private val box: LinearLayout,
) : () -> Unit {

    override fun invoke() {
        lbl.setText((if (activity.aslCollapsed) "▸ " else "▾ ") + "ALLSTAR / ECHOLINK → TG " + AppState.tgShow(666))
        box.setVisibility(if (activity.aslCollapsed) View.GONE else View.VISIBLE)
    }
}
