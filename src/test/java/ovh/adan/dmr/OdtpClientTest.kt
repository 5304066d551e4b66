/*
 * Tests OdtpClient alone against the StandIns terminal port 54006. A login with a wrong password
 * must be refused. A good login then sends a header, six voice bursts and a terminator to TG 9990,
 * and the test checks what comes back through the rx callback.
 */
package ovh.adan.dmr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class OdtpClientTest {
    private val me = 2140001

    private fun client(pass: String, status: MutableList<String>, rx: MutableList<HbpClient.DmrdInfo>) =
        OdtpClient("127.0.0.1", 54006, pass, me, "EA0ODT", null, { status.add(it) }, {}, { rx.add(it) }) { 9990 }

    /**
     * Unlike RvUi.waitFor, this one neither throws on timeout nor idles the main looper, so the
     * assertions after it decide the outcome.
     */
    private fun waitFor(ms: Long, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    // Login en el puerto de terminal, rechazo con clave errónea, y eco del TG 9990 enviado por sendDmrd.
    @Test fun loginRefusalAndEcho9990() {
        StandIns.start()
        val st = CopyOnWriteArrayList<String>(); val rx = CopyOnWriteArrayList<HbpClient.DmrdInfo>()
        // runOnce on the test thread returns after the refusal, so the status list is already
        // complete here.
        client("mala", st, rx).runOnce()
        assertEquals(listOf("conectando…", "rechazado"), st)
        assertFalse(AppState.connected)

        st.clear()
        val c = client(StandIns.PASSWORD, st, rx)
        val t = Thread { c.runOnce() }.apply { start() }
        waitFor(5000) { c.connected }
        assertTrue(c.connected && AppState.connected)
        assertEquals(listOf("conectando…", "CONECTADO"), st)

        val lc = DmrBurst.lc(0, 9990, me)
        // Each frame gets distinct bytes derived from n, f and the byte index, so a frame in the
        // wrong place would not match.
        val frames = List(6) { n -> Array(3) { f -> ByteArray(9) { (31 * n + 9 * f + it * 7).toByte() } } }
        fun pk(flags: Int, burst: ByteArray) = DmrBurst.dmrd(0, me, 9990, me, 0x80 or flags, 0x1234, burst)
        assertTrue(c.sendDmrd(pk(0x21, DmrBurst.header(lc))))
        frames.forEachIndexed { n, f ->
            assertTrue(c.sendDmrd(pk((if (n == 0) 0x10 else 0) or n, DmrBurst.voice(f, n, lc))))
            Thread.sleep(60)
        }
        assertTrue(c.sendDmrd(pk(0x22, DmrBurst.terminator(lc))))

        waitFor(5000) { rx.size >= 8 }
        // Header flags 0x21 come back as frame type 2 with dvseq 1. The first voice burst (0x10)
        // comes back as 1, 0, and the others as 0, n. The terminator (0x22) comes back as 2, 2.
        assertEquals(listOf(2 to 1, 1 to 0, 0 to 1, 0 to 2, 0 to 3, 0 to 4, 0 to 5, 2 to 2), rx.map { it.frameType to it.dvseq })
        assertTrue(rx.all { it.rfSrc == me && it.dst == 9990 && it.callType == "group" && it.slot == 2 && it.streamId == rx[0].streamId })
        assertArrayEquals(lc, DmrBurst.fullLc(rx[0].burst))
        assertArrayEquals(lc, DmrBurst.fullLc(rx[7].burst))
        frames.forEachIndexed { n, f -> assertArrayEquals(f.reduce { a, b -> a + b }, DmrBurst.ambe(rx[1 + n].burst).reduce { a, b -> a + b }) }
        assertArrayEquals(DmrBurst.voice(frames[2], 2, lc), rx[3].burst)

        c.stop(); t.join(3000)
        assertFalse(t.isAlive || AppState.connected)
    }
}
