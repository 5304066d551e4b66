/*
 * Refreshes the hardware-PTT header with ▸ when collapsed or ▾ when open, and hides the box while
 * the shared collapsed flag is true.
 */
package ovh.adan.dmr

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HwPttRenderLbl(
    private val lbl: TextView,
    private val collapsed: Ref.BooleanRef,
    private val box: LinearLayout,
) : () -> Unit {

    override fun invoke() {
        lbl.setText((if (collapsed.element) "▸ " else "▾ ") + "PTT POR HARDWARE")
        box.setVisibility(if (collapsed.element) View.GONE else View.VISIBLE)
    }
}
