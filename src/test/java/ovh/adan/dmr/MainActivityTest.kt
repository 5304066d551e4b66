/*
 * Drives MainActivity through its views under Robolectric. One test tries to connect before
 * approval. The other connects, presses and releases PTT, and disconnects against StandIns. The
 * service intents the activity queues are taken from the shadow application and delivered, each
 * with a new startId, to a DmrService built by hand.
 */
package ovh.adan.dmr

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ovh.adan.dmr.RvUi.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(act.application)
    /**
     * The views are found by their position in the content root: connect at 1, PTT at 2, and at 3
     * a ScrollView whose first child is the log.
     */
    private val root = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val connect = root.getChildAt(1) as Button
    private val ptt = root.getChildAt(2) as Button
    private val log = (root.getChildAt(3) as ScrollView).getChildAt(0) as TextView


    /**
     * Sends a single MotionEvent of the given action to the PTT button at (5, 5).
     */
    private fun touch(action: Int) =
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))

    @Test fun connectBeforeApprovalOnlyFlashes() {
        connect.performClick()
        assertEquals("Sin alta", AppState.flash)
        // Without approved in the preferences, no service start is queued.
        assertNull(app.nextStartedService)
    }

    @Test fun connectTransmitAndDisconnect() {
        StandIns.start()
        act.getSharedPreferences("dmr", 0).edit().putBoolean("approved", true).putInt("dmrid", 2140003)
            .putString("callsign", "EA1CON").putString("host", "127.0.0.1").putInt("port", 62031)
            .putString("password", StandIns.PASSWORD).putString("ambe_host", "127.0.0.1").putInt("ambe_port", 2460)
            .putInt("tg", 214).commit()
        connect.performClick()
        val svc = Robolectric.buildService(DmrService::class.java, app.nextStartedService).create().startCommand(0, 1).get()
        waitFor(15_000) { log.text.contains("estado: CONECTADO") }
        assertEquals("DESCONECTAR", connect.text)
        touch(MotionEvent.ACTION_DOWN)
        svc.onStartCommand(app.nextStartedService, 0, 2)
        assertTrue(AppState.txActive)
        touch(MotionEvent.ACTION_UP)
        svc.onStartCommand(app.nextStartedService, 0, 3)
        waitFor(15_000) { !AppState.txActive }
        connect.performClick()
        // peek checks for the STOP action without consuming the intent, which the next line then
        // delivers.
        assertEquals("ovh.adan.dmr.STOP", app.peekNextStartedService().action)
        svc.onStartCommand(app.nextStartedService, 0, 4)
        waitFor(15_000) { connect.text == "CONECTAR" }
    }
}
