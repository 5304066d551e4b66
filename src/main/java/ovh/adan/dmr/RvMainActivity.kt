package ovh.adan.dmr

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.ToneGenerator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RvMainActivity : Activity() {
    val BG = Color.parseColor("#0A0A0E")
    val PANEL = Color.parseColor("#16161B")
    val GREEN = Color.parseColor("#22DD55")
    val YELLOW = Color.parseColor("#FFD400")
    val MAGENTA = Color.parseColor("#FF2AD4")
    val MUTE = Color.parseColor("#8A8A99")
    val DIM = Color.parseColor("#33333D")
    val UPD_INTERVAL = 6 * 3600_000L
    var curCode = 1
    var updAvailable = false
    var updName = ""
    var updUrl = ""
    var lastUpdCheck = 0L
    var tgLine: TextView? = null
    var aslCollapsed = true

    fun neonBox(stroke: Int, fill: Int) = GradientDrawable().apply {
        setColor(fill); setStroke(2, stroke); cornerRadius = 18f
    }

    fun solid(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 18f }

    fun hwKeyLabel(): String = ""

    companion object {
        @JvmStatic fun closeSettingsClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun openSettingsClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun minimizeAppClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun exitAppClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun onMainButtonClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun onOtgButtonClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun openUpdateLink(a: RvMainActivity, v: View) {}
        @JvmStatic fun openAccessibilityClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun removeFloatingClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun togglePrivateClick(a: RvMainActivity, v: View) {}
        @JvmStatic fun reconnectAfterSwitch(a: RvMainActivity) {}
        @JvmStatic fun notifyApproved(a: RvMainActivity) {}
        @JvmStatic fun resetConnState(a: RvMainActivity) {}
        @JvmStatic fun fireHoldRunnable(a: RvMainActivity) {}
        @JvmStatic fun pollApproval(a: RvMainActivity) {}
        @JvmStatic fun handlePttTouch(a: RvMainActivity, v: View, e: MotionEvent) = false
        @JvmStatic fun handleFloatingTouch(a: RvMainActivity, v: View, e: MotionEvent) = false
        @JvmStatic fun selectTgClick(tg: Int, prefs: SharedPreferences, render: Ref.ObjectRef<*>, a: RvMainActivity, v: View) {}
        @JvmStatic fun onTgChipLongClick(tg: Int, prefs: SharedPreferences, render: Ref.ObjectRef<*>, a: RvMainActivity, v: View) = true
        @JvmStatic fun toggleAslCollapsed(a: RvMainActivity, prefs: SharedPreferences, render: () -> Unit, v: View) {}
        @JvmStatic fun toggleTgScan(a: RvMainActivity, prefs: SharedPreferences, render: Ref.ObjectRef<*>, v: View) {}
        @JvmStatic fun toggleAgc(prefs: SharedPreferences, render: () -> Unit, v: View) {}
        @JvmStatic fun selectHeardClick(a: RvMainActivity, heard: AppState.Heard, v: View) {}
        @JvmStatic fun onBatIconClick(a: RvMainActivity, icon: ImageView, v: View) {}
        @JvmStatic fun toggleConnCollapsed(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) {}
        @JvmStatic fun toggleEchoLink(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) {}
        @JvmStatic fun toggleTgCollapsed(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) {}
        @JvmStatic fun toggleMicCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) {}
        @JvmStatic fun togglePrivCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) {}
        @JvmStatic fun toggleDmoCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) {}
        @JvmStatic fun startLearnPtt(a: RvMainActivity, readout: TextView, v: View) {}
        @JvmStatic fun clearHwPttKey(a: RvMainActivity, readout: TextView, v: View) {}
        @JvmStatic fun sendAslCommand(a: RvMainActivity, cmd: String, lines: List<*>, reply: TextView) {}
        @JvmStatic fun showAslReply(lines: List<*>, reply: TextView, res: Pair<*, *>, a: RvMainActivity) {}
        @JvmStatic fun hideLayoutOnClick(layout: LinearLayout, v: View) {}
        @JvmStatic fun releaseTone(tone: ToneGenerator) {}
        @JvmStatic fun buildTgMenuScanSet(prefs: SharedPreferences): MutableSet<Int> = mutableSetOf()
        @JvmStatic fun buildHwPttSectionRefreshAcc(a: RvMainActivity, accStatus: TextView) {}
    }
}
