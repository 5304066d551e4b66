package ovh.adan.dmr

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class DmrService : Service() {
    val main = Handler(Looper.getMainLooper())
    @Volatile var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    fun updateNotification() {}

    companion object {
        @JvmStatic fun runPostedTask(s: DmrService) {}
    }
}
