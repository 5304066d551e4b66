/*
 * Runs DmrService under Robolectric against the StandIns master and vocoder on 127.0.0.1. It
 * drives the service through start intents and checks the results in AppState. Each test seeds the
 * dmr preferences, swaps the microphone for a blocking sine source, builds the service and waits
 * for CONECTADO. A second peer is a plain HbpClient or OdtpClient that pushes whole calls through
 * call. AppState is shared and written directly, so a test that changes scanTgs puts it back.
 */
package ovh.adan.dmr

import android.content.Intent
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ovh.adan.dmr.RvUi.idle
import ovh.adan.dmr.RvUi.waitFor
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DmrServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("dmr", 0)
    private val me = 2140001

    /**
     * Settings are committed before the service is created. pass, odtp and id let a test change
     * the login password, the client type and the DMR ID.
     */
    private fun start(pass: String = StandIns.PASSWORD, odtp: Boolean = false, id: Int = me): DmrService {
        StandIns.start()
        prefs.edit().putInt("dmrid", id).putString("callsign", "EA1TST").putBoolean("approved", true)
            .putString("host", "127.0.0.1").putInt("port", 62031).putString("password", pass).putInt("odtp_port", 54006)
            .putString("ambe_host", "127.0.0.1").putInt("ambe_port", 2460).putInt("tg", 9990).putBoolean("odtp", odtp).commit()
        // Micro: seno a tiempo real (la lectura bloquea como en un equipo).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean): Int {
                // Sleeping n / 8 ms paces the source at 8000 samples a second, so a 160-sample
                // read takes 20 ms. The sine restarts at i = 0 on each read.
                Thread.sleep(n / 8L)
                for (i in 0 until n) a[off + i] = (8000 * sin(i * 0.6)).toInt().toShort()
                return n
            }
        })
        return Robolectric.buildService(DmrService::class.java, Intent(app, DmrService::class.java)).create().startCommand(0, 1).get()
    }


    /**
     * Hands the action straight to onStartCommand instead of going through startService, so it
     * runs on the calling thread.
     */
    private fun cmd(s: DmrService, action: String) { s.onStartCommand(Intent(action), 0, 2) }

    private fun stop(s: DmrService) {
        cmd(s, "ovh.adan.dmr.STOP")
        assertEquals("parado", AppState.status)
    }

    @Test fun transmissionToEchoComesBackHeardAndPlayed() = echo(false)

    @Test fun terminalModeEchoComesBackTheSameWay() = echo(true)

    private fun echo(odtp: Boolean) {
        // loud counts the nonzero PCM bytes written to any AudioTrack, which shows that received
        // audio was played.
        var loud = 0
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> loud += b.count { it.toInt() != 0 } }
        // Clearing rxSrc first means the later rxSrc == me check can only pass on a newly heard
        // call.
        AppState.rxSrc = 0
        val s = start(odtp = odtp)
        waitFor(15_000) { AppState.status == "CONECTADO" }
        cmd(s, "ovh.adan.dmr.PTT_DOWN")
        assertTrue(AppState.txActive)
        waitFor(15_000) { System.currentTimeMillis() - AppState.txStartMs > 1000 }
        cmd(s, "ovh.adan.dmr.PTT_UP")
        waitFor(15_000) { !AppState.txActive }
        // 9990 is the TG that start writes. The call must come back from our own ID, with more
        // than 1000 nonzero bytes played.
        waitFor(15_000) { AppState.rxSrc == me && AppState.rxTg == 9990 && loud > 1000 }
        assertEquals(me, AppState.heardList().first().src)
        stop(s)
    }

    // Otro peer en el master: manda cabecera, una supertrama con [emb] como LC embebido y terminador.
    private fun peer(id: Int, odtp: Boolean = false) = (if (odtp) OdtpClient("127.0.0.1", 54006, StandIns.PASSWORD, id, "EA1ZZZ", null, {}, {}, {}) { 0 }
        else HbpClient("127.0.0.1", 62031, StandIns.PASSWORD, id, "EA1ZZZ", null, {}, {}, {}))
        .also { Thread { it.runOnce() }.start(); waitFor(15_000) { it.connected } }

    /**
     * Sends one call as DMRD packets, with seq counting up from 0. First a header with 0x21, then
     * voice bursts 0 to 5 with 0x10 on the first and n on the rest, then a terminator with 0x22.
     * Each value is ORed with 0xC0 for a unit call or 0x80 for a group call, and dst also serves
     * as the stream id.
     */
    private fun call(other: NetClient, src: Int, dst: Int, unit: Boolean, emb: ByteArray) {
        // The first argument is 3 for a unit call and 0 for a group call. emb is the embedded data
        // the voice bursts carry, kept apart from this LC.
        val lc = DmrBurst.lc(if (unit) 3 else 0, dst, src)
        val frames = Array(3) { ByteArray(9) { 0x50 } }
        var seq = 0
        fun send(f: Int, b: ByteArray) = other.sendDmrd(DmrBurst.dmrd(seq++, src, dst, src, (if (unit) 0xC0 else 0x80) or f, dst, b))
        send(0x21, DmrBurst.header(lc))
        for (n in 0..5) send(if (n == 0) 0x10 else n, DmrBurst.voice(frames, n, emb))
        send(0x22, DmrBurst.terminator(lc))
    }

    @Test fun talkerAliasOfAnotherPeer() {
        val s = start()
        waitFor(15_000) { AppState.status == "CONECTADO" }
        val other = peer(2140002)
        // The third byte is (1 shl 6) or (6 shl 1) = 64 + 12 = 76. The six alias bytes follow,
        // nine bytes in all.
        val ta = byteArrayOf(4, 0, (1 shl 6 or (6 shl 1)).toByte()) + "EA1ABC".toByteArray()  // FLCO 4, ISO-8859-1, 6 car.
        call(other, 2140002, 9990, false, ta)
        waitFor(15_000) { AppState.rxAlias == "EA1ABC" && AppState.rxSrc == 2140002 }
        other.stop()
        stop(s)
    }

    @Test fun otherTgsAreIgnoredAndPrivateCallsToMeHeard() {
        val s = start()
        waitFor(15_000) { AppState.status == "CONECTADO" }
        val p = 2140004
        val other = peer(p)
        // First a group call on TG 91, which the service is not on, then a unit call addressed to
        // me.
        call(other, p, 91, false, DmrBurst.lc(0, 91, p))
        call(other, p, me, true, DmrBurst.lc(3, me, p))
        waitFor(15_000) { AppState.privIncoming == p }
        assertTrue(AppState.rxPrivate && AppState.rxTg == me)
        assertTrue(AppState.heardList().first().let { it.src == p && it.priv })
        other.stop()
        stop(s)
    }

    // TERMINAL: se oyen el TG elegido tras el login y el del escáner; el TG de antes ya no se le reenvía.
    @Test fun terminalSubscriptionFollowsTgAndScanner() {
        val s = start(odtp = true)
        waitFor(15_000) { AppState.status == "CONECTADO" }
        // Changes the TG and the scan set while the service stays connected, with no STOP in
        // between.
        prefs.edit().putInt("tg", 91).commit(); AppState.scanTgs = setOf(92)
        val p = 2140006
        val other = peer(p, true)
        Thread.sleep(2000)
        for (tg in listOf(91, 92)) {
            call(other, p, tg, false, DmrBurst.lc(0, tg, p))
            waitFor(15_000) { AppState.rxSrc == p && AppState.rxTg == tg }
        }
        call(other, p, 9990, false, DmrBurst.lc(0, 9990, p))
        // The call on the old TG 9990 is checked through the StandIns log, whose line for it must
        // end in relayed to 0.
        waitFor(5000) { StandIns.log().any { it.endsWith("$p->9990 from id $p, relayed to 0") } }
        AppState.scanTgs = emptySet()
        other.stop()
        stop(s)
    }

    // Dos cambios de tipo seguidos: pasado el reintento de 3 s el master tiene un solo login del servicio, y ninguno tras STOP.
    @Test fun switchingTypeLeavesOneLogin() {
        val id = 2140011
        // Logins and authentications minus closes for id, counted in the StandIns log, give the
        // number of sessions the master still holds.
        fun online() = StandIns.log().let { log -> log.count { it.endsWith(" $id logged in") || it.endsWith(" $id authenticated") } -
            log.count { it.contains(" $id closed") } }
        val s = start(id = id)
        waitFor(15_000) { AppState.status == "CONECTADO" }
        for ((n, odtp) in listOf(true, false).withIndex()) {
            prefs.edit().putBoolean("odtp", odtp).commit()
            // Each pass stops the service and restarts it with a new startId, first as terminal
            // (odtp true) and then as the other type.
            cmd(s, "ovh.adan.dmr.STOP"); s.onStartCommand(Intent(app, DmrService::class.java), 0, 3 + n)
        }
        // Gives about 100 × 50 ms of real sleep, moving the main looper 50 ms each round, which is
        // enough to outlast the retry.
        repeat(100) { Thread.sleep(50); idle(50) }
        assertEquals(1, online())
        stop(s)
        waitFor(5000) { online() == 0 }
    }

    @Test fun wrongPasswordIsRejected() {
        val s = start("malo")
        waitFor(15_000) { AppState.status == "rechazado" }
        stop(s)
    }

    @Test fun unresolvedVocoderHostLeavesNoSocketPerRetry() {
        // Counts the open file descriptors in /proc/self/fd, so this test needs a Linux-style
        // /proc.
        fun fds() = java.io.File("/proc/self/fd").list()!!.size
        // .invalid is a reserved domain that never resolves, so every encode fails at the lookup.
        val v = NetVocoder("sin-servidor.invalid", 2460, { _: String -> })
        val before = fds()
        repeat(20) { assertEquals(null, v.encode(arrayOf(ShortArray(160)))[0]) }
        v.release()
        assertTrue(fds() - before < 5)
    }

    @Test fun learnedKeyAndBluetoothButtonTransmit() {
        val s = start()
        waitFor(15_000) { AppState.status == "CONECTADO" }
        prefs.edit().putBoolean("hw_ptt_enabled", true).putInt("hw_ptt_key", KeyEvent.KEYCODE_F9).commit()
        val acc = Robolectric.setupService(PttAccessibilityService::class.java)
        // The accessibility service must consume the key and start DmrService, and that started
        // intent is then delivered by hand.
        fun hw(action: Int) {
            assertTrue(acc.onKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_F9)))
            s.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        }
        hw(KeyEvent.ACTION_DOWN)
        assertTrue(AppState.txActive)
        hw(KeyEvent.ACTION_UP)
        waitFor(15_000) { !AppState.txActive }

        // Reads the private btPtt field and its MediaSession by reflection, so media buttons can
        // be injected without a real headset.
        val bt = DmrService::class.java.getDeclaredField("btPtt").apply { isAccessible = true }.get(s)
        val ms = BtPtt::class.java.getDeclaredField("session").apply { isAccessible = true }.get(bt) as MediaSession
        val dispatch = MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java)
            .apply { isAccessible = true }
        fun media(code: Int) = dispatch.invoke(ms, RemoteUserInfo("micro.bt", 1, 1),
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))
        media(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        waitFor(15_000) { AppState.txActive }
        media(KeyEvent.KEYCODE_MEDIA_REWIND)
        waitFor(15_000) { !AppState.txActive }
        stop(s)
    }
}
