/*
 * Tests RvMainActivity end to end under Robolectric, and defines the RvUi helpers that
 * DmrServiceTest also uses. Views are found by walking the decor view tree for TextViews by their
 * text. Results are checked on screen, in AppState and in the dmr preferences. Service intents the
 * activity queues go to a DmrService built by hand, so steps that need the service are followed by
 * forward.
 */
package ovh.adan.dmr

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import ovh.adan.dmr.RvUi.idle
import ovh.adan.dmr.RvUi.launch
import ovh.adan.dmr.RvUi.view
import ovh.adan.dmr.RvUi.waitFor

// Ayudas de los tests de la pantalla principal y de ajustes.
object RvUi {
    fun launch(): RvMainActivity = Robolectric.buildActivity(RvMainActivity::class.java).setup().get().also { idle() }
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Polls ok every 50 ms of real time and moves the main looper 50 ms each round. It fails with
     * tiempo agotado once ms have passed.
     */
    fun waitFor(ms: Long, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) { check(System.currentTimeMillis() < end) { "tiempo agotado" }; Thread.sleep(50); idle(50) }
    }
    /**
     * Walks depth first, listing each parent before its children.
     */
    fun View.tree(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()
    inline fun <reified T : View> RvMainActivity.all() = window.decorView.tree().filterIsInstance<T>()
    /**
     * Returns the first TextView in tree order whose text equals s when exact is set, or contains
     * s otherwise. first throws if nothing matches. exact keeps 214 from matching 2140.
     */
    fun RvMainActivity.view(s: String, exact: Boolean = false) = all<TextView>().first { if (exact) it.text.toString() == s else it.text.contains(s) }
}

@RunWith(RobolectricTestRunner::class)
class RvMainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))

    // Primer arranque: ID vacío solo avisa; alta, aprobación y conexión; TG, escáner, PTT al 9990 con eco en escuchados
    // y vista de llamada; privada desde escuchados; AGC; aviso de versión nueva; minimizar al botón flotante y salir.
    @Test fun firstLaunchToExit() {
        StandIns.start()
        val a = Robolectric.buildActivity(RvMainActivity::class.java).setup().get()
        val sa = shadowOf(app)
        val f = AppState.flashId
        a.mainBtn.performClick(); idle()
        // With an empty ID the button only flashes: flashId goes up by one, and nothing is saved
        // or started.
        assertEquals(f + 1, AppState.flashId)
        assertFalse(a.prefs.contains("dmrid"))
        assertNull(sa.nextStartedService)

        a.idField.setText("2140001"); a.callField.setText("ea0tst")
        a.mainBtn.performClick()
        // The ID and the lower-case callsign go through sign-up with StandIns. Approval and
        // odtp_port end up in the preferences.
        waitFor(15000) { a.prefs.getBoolean("approved", false) && AppState.flash == "Alta aprobada" }
        assertEquals(54006, a.prefs.getInt("odtp_port", 0))
        val svc = Robolectric.buildService(DmrService::class.java, sa.nextStartedService).create().startCommand(0, 1).get()
        // Every later service intent is delivered with startId 2.
        fun forward() = svc.onStartCommand(sa.nextStartedService, 0, 2)
        waitFor(8000) { AppState.connected }
        assertEquals(View.VISIBLE, a.updBanner.visibility)
        a.updBanner.getChildAt(1).performClick(); idle(300)
        assertEquals(View.GONE, a.updBanner.visibility)

        a.view("9990", true).performClick()
        assertTrue(a.view("214", true).performLongClick())
        // A click makes 9990 the current TG, and a long click adds 214 to the scan set, which is
        // saved as the string 214.
        assertEquals(9990 to setOf(214), a.prefs.getInt("tg", 0) to AppState.scanTgs)
        assertEquals("214", a.prefs.getString("scan_tgs", ""))
        touch(a.pttBtn, MotionEvent.ACTION_DOWN); forward()
        waitFor(3000) { AppState.txActive }
        // Keeps PTT down a little over a second before release.
        Thread.sleep(1200)
        touch(a.pttBtn, MotionEvent.ACTION_UP); forward()
        waitFor(8000) { AppState.rxBusy() && a.heardBox.childCount > 0 && a.callerTv.text != "—" }
        assertEquals("TG 9990", a.callerSub.text.split(" · ")[0])
        a.heardBox.getChildAt(0).performClick()
        a.privBtn.performClick()
        // Clicking the heard row and then the private button targets the first heard station,
        // which is our own ID 2140001.
        assertEquals(2140001, AppState.privateTarget)
        a.privBtn.performClick()

        val agc = AppState.rxAgc
        a.view("AGC RX", true).performClick()
        assertEquals(!agc, AppState.rxAgc)
        assertEquals(!agc, a.prefs.getBoolean("rx_agc", agc))

        // Overlay permission is granted first, so minimizing can create the floating button.
        ShadowSettings.setCanDrawOverlays(true)
        a.view("▁", true).performClick()
        assertNotNull(a.floating)
        a.view("✕", true).performClick()
        // Exit queues STOP. After it is forwarded, the service is stopped, the activity is
        // finishing, the floating button is gone and the main button reads CONECTAR again.
        assertEquals("ovh.adan.dmr.STOP", sa.peekNextStartedService().action); forward(); idle(300)
        assertEquals("parado", AppState.status)
        assertTrue(a.isFinishing && a.floating == null)
        assertEquals("▶  CONECTAR", a.mainBtn.text.toString())
    }

    // Privada entrante: aviso y respuesta; escáner: se responde al TG escaneado hasta SCAN_HOLD_MS tras su última trama.
    @Test fun incomingPrivateAndScanHold() {
        val a = launch()
        val now = System.currentTimeMillis()
        // The incoming private call is written straight into AppState with the current time.
        AppState.privateTarget = 0; AppState.privIncoming = 2140009; AppState.privIncomingAt = now
        idle(300)
        assertEquals(View.VISIBLE, a.privBanner.visibility)
        a.privBtn.performClick()
        assertEquals(2140009 to 2140009, AppState.privAccepted to AppState.privateTarget)
        a.privBtn.performClick()
        // Sets up a group call on TG 2140 whose last frame is now.
        AppState.rxTg = 2140; AppState.rxPrivate = false; AppState.rxLastMs = now
        a.view("2140", true).performLongClick(); idle(300)
        assertTrue(a.tgLine!!.text.startsWith("↩ TG 2140"))
        // Moving the last frame back by SCAN_HOLD_MS ends the hold, after which tgLine must
        // contain TG 213.
        AppState.rxLastMs = now - AppState.SCAN_HOLD_MS; idle(300)
        assertTrue(a.tgLine!!.text.contains("TG 213"))
        // A second long click on 2140 takes it out of the scan set, which leaves the set empty.
        a.view("2140", true).performLongClick()
        assertEquals(emptySet<Int>(), AppState.scanTgs)
    }
}
