/*
 * Takes an update-check result on any thread and posts it to the UI thread wrapped in a
 * DispatchRunnable. dispatch and applyUpdateInfo then write the outcome into the activity's update
 * fields and banner.
 */
package ovh.adan.dmr

import android.os.SystemClock
import android.view.View

class MaybeCheckUpdateCallback(
    private val activity: RvMainActivity,
) : Function1<RvUpdate.Info?, Unit> {

    companion object {

        fun dispatch(info: RvUpdate.Info?, activity: RvMainActivity) {
            applyUpdateInfo(info, activity)
        }

        private fun applyUpdateInfo(info: RvUpdate.Info?, activity: RvMainActivity) {
            // Only a code strictly greater than curCode marks an update and shows the banner. An
            // equal or older code changes nothing, not even lastUpdCheck.
            if (info != null && info.code > activity.curCode) {
                activity.updAvailable = true
                activity.updName = info.name
                activity.updUrl = info.url
                activity.updBanner.visibility = View.VISIBLE
            } else if (info == null) {
                // A null result sets lastUpdCheck to 120000 ms short of a full UPD_INTERVAL back
                // from now, so only 120000 ms remain before that interval has elapsed.
                activity.lastUpdCheck = SystemClock.uptimeMillis() - activity.UPD_INTERVAL + 120000
            }
        }
    }

    override fun invoke(info: RvUpdate.Info?) {
        activity.runOnUiThread(DispatchRunnable(info, 0, activity))
    }
}
