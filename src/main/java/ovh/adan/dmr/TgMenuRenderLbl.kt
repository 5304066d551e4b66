/*
 * Shows or hides the menu box from the shared collapsed flag, then runs whichever renderer
 * render.element holds at that moment.
 */
package ovh.adan.dmr

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class TgMenuRenderLbl(
    private val box: LinearLayout,
    private val collapsed: Ref.BooleanRef,
    private val render: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {

    override fun invoke() {
        box.setVisibility(if (collapsed.element) View.GONE else View.VISIBLE)
        render.element()
    }
}
