/*
 * Refreshes the hardware-PTT section: it updates accStatus through
 * RvMainActivity.refreshAccStatus, then shows hwKeyLabel() in green in the readout.
 */
package ovh.adan.dmr

import android.widget.TextView

class HwPttSectionRefresh(
    private val readout: TextView,
    private val activity: RvMainActivity,
    private val accStatus: TextView,
) : () -> Unit {

    override fun invoke() {
        RvMainActivity.refreshAccStatus(activity, accStatus)
        readout.setText(activity.hwKeyLabel())
        readout.setTextColor(activity.GREEN)
    }
}
