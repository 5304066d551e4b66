/*
 * Repaints the talkgroup menu from preferences: the current tg (default 666) and the scan set from
 * RvMainActivity.buildTgMenuScanSet. The scan button shows either off, with a yellow outline, or
 * active, solid yellow with the set size. The optional tgLine header repeats the TG and scan
 * count, and each chip is coloured by its role.
 */
package ovh.adan.dmr

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TgMenuRender(
    private val prefs: SharedPreferences,
    private val scanBtn: TextView,
    private val activity: RvMainActivity,
    private val collapsed: Ref.BooleanRef,
    private val chips: Map<Int, TextView>,
) : () -> Unit {

    override fun invoke() {
        val tg = prefs.getInt("tg", 666)
        val scanSet = RvMainActivity.buildTgMenuScanSet(prefs)
        val scanEmpty = scanSet.isEmpty()
        scanBtn.setText(if (scanEmpty) "📡  ESCÁNER APAGADO" else "📡  ESCÁNER ACTIVO · " + scanSet.size + " TG")
        scanBtn.setTextColor(if (scanEmpty) activity.YELLOW else activity.BG)
        scanBtn.setBackground(if (scanEmpty) activity.neonBox(activity.YELLOW, activity.PANEL) else activity.solid(activity.YELLOW))
        // tgLine is fetched from the activity on every call and may be null; in that case only the
        // button and chips are updated.
        val tgLine = activity.tgLine
        if (tgLine != null) {
            tgLine.setText((if (collapsed.element) "▸ " else "▾ ") + "TG " + AppState.tgShow(tg) + (if (scanEmpty) "" else "  ·  📡 ESCÁNER " + scanSet.size + " TG"))
        }
        // The current TG takes precedence over scan membership, so a chip that is both current and
        // scanned is solid green. Other scanned chips get a yellow outline, and the rest are dim.
        for ((chipTg, chip) in chips) {
            if (chipTg == tg) {
                chip.setBackground(activity.solid(activity.GREEN))
                chip.setTextColor(activity.BG)
            } else if (scanSet.contains(chipTg)) {
                chip.setBackground(activity.neonBox(activity.YELLOW, activity.PANEL))
                chip.setTextColor(activity.YELLOW)
            } else {
                chip.setBackground(activity.neonBox(activity.DIM, activity.PANEL))
                chip.setTextColor(activity.MUTE)
            }
        }
    }
}
