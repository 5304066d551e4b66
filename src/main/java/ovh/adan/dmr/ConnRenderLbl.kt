/*
 * Refreshes the connection-type header and hides the box when collapsed. The collapsed Ref is read
 * on every call, but odtp is fixed at construction, so TERMINAL or CLÁSICA never changes for a
 * given instance.
 */
package ovh.adan.dmr

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ConnRenderLbl(
    private val lbl: TextView,
    private val collapsed: Ref.BooleanRef,
    private val odtp: Boolean,
    private val box: LinearLayout,
) : () -> Unit {

    override fun invoke() {
        lbl.setText((if (collapsed.element) "▸ " else "▾ ") + "TIPO DE CONEXIÓN · " + (if (odtp) "TERMINAL" else "CLÁSICA"))
        box.setVisibility(if (collapsed.element) View.GONE else View.VISIBLE)
    }
}
