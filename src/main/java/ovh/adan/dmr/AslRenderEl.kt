/*
 * Repaints the AllStar/EchoLink mode toggle from the shared echo flag, which is read at each call
 * so a flip shows on the next invoke. EchoLink is styled magenta and AllStar green, and the node
 * field's hint is switched to match.
 */
package ovh.adan.dmr

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AslRenderEl(
    private val elBtn: TextView,
    private val echo: Ref.BooleanRef,
    private val activity: RvMainActivity,
    private val nodeEt: EditText,
) : () -> Unit {

    override fun invoke() {
        elBtn.setText(if (echo.element) "ECHOLINK" else "ALLSTAR")
        elBtn.setTextColor(if (echo.element) activity.MAGENTA else activity.GREEN)
        elBtn.setBackground(activity.neonBox(if (echo.element) activity.MAGENTA else activity.GREEN, activity.PANEL))
        nodeEt.setHint(if (echo.element) "Nº EchoLink" else "Nº nodo AllStar")
    }
}
