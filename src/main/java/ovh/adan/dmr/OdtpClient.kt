package ovh.adan.dmr

import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Cliente del protocolo de terminal (ODTP sobre Rewind, UDP, little-endian; modo TERMINAL).
//   KEEP_ALIVE(VersionData) -> CHALLENGE(salt) -> AUTHENTICATION(sha256(salt+pass)) -> KEEP_ALIVE vacío
//   -> SUBSCRIPTION{7, tg} (TG elegido y los del escáner) -> KEEP_ALIVE cada 5 s. La voz viaja como LC (0x0911/0x0912) y AMBE (0x0920);
// se traduce a/desde ráfagas DMRD para que el servicio use el mismo camino que con HbpClient.
class OdtpClient(
    private val host: String,
    private val port: Int,
    private val passphrase: String,
    private val peerId: Int,
    callsign: String,
    private val network: Network?,
    private val onStatus: (String) -> Unit,
    private val onLog: (String) -> Unit,
    private val onDmrd: (HbpClient.DmrdInfo) -> Unit,
    private val tg: () -> Int
) : NetClient {

    @Volatile override var connected = false; private set
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var addr: InetAddress? = null
    @Volatile private var running = false
    @Volatile private var subscribed = emptySet<Int>()
    private var seq = 0
    private var rtSeq = 0
    private var rxLc: ByteArray? = null
    private var rxStream = 0
    private var rxN = 0

    companion object {
        @JvmStatic fun runTask(task: () -> Unit) = task()
    }

    private fun le16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun u24(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 16) or ((b[o + 1].toInt() and 0xFF) shl 8) or (b[o + 2].toInt() and 0xFF)
    private fun le(v: Int, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }

    private fun version() = le(peerId, 4) + byteArrayOf(0x21) + "DMRApp-Kotlin".toByteArray()

    @Synchronized private fun send(type: Int, payload: ByteArray, rt: Boolean = false): Boolean {
        val s = socket ?: return false
        val a = addr ?: return false
        val d = "REWIND01".toByteArray() + le(type, 2) + le(if (rt) 1 else 0, 2) +
                le(if (rt) rtSeq++ else seq++, 4) + le(payload.size, 2) + payload
        return try { s.send(DatagramPacket(d, d.size, a, port)); true }
        catch (e: Exception) { if (running) onLog("tx: ${e.message}"); false }
    }

    private fun keepAlive() { send(0x0000, version()) }

    private fun subscribe(tgs: Set<Int>) {
        subscribed = tgs; send(0x0902, ByteArray(0))
        for (id in tgs) send(0x0901, le(7, 4) + le(id, 4))
    }

    override fun runOnce() {
        running = true; connected = false; seq = 0; rtSeq = 0; subscribed = emptySet()
        val timer = Executors.newSingleThreadScheduledExecutor()
        try {
            addr = (try { network?.getByName(host) } catch (e: Exception) { null }) ?: InetAddress.getByName(host)
            val sock = DatagramSocket()
            if (network != null) try { network.bindSocket(sock) } catch (e: Exception) { onLog("bind red: ${e.message}") }
            sock.soTimeout = 1000
            socket = sock
            onStatus("conectando…")
            val start = System.currentTimeMillis()
            var authAt = 0L
            var lastRx = start
            keepAlive()
            val buf = ByteArray(2048)
            while (running) {
                val now = System.currentTimeMillis()
                if (connected) {
                    if (now - lastRx > 15000) { onLog("sin respuesta 15s -> reconectar"); return }
                    (AppState.scanTgs + tg()).let { if (it != subscribed) subscribe(it) }
                } else {
                    if (authAt > 0 && now - authAt > 3000) { onLog("sin respuesta a la autenticación"); onStatus("rechazado"); return }
                    if (now - start > 6000) { onLog("login >6s -> reconectar"); return }
                }
                val pkt = DatagramPacket(buf, buf.size)
                try { sock.receive(pkt) } catch (e: java.net.SocketTimeoutException) { continue }
                catch (e: Exception) { if (running) onLog("rx: ${e.message}"); return }
                val n = pkt.length
                if (n < 18 || String(buf, 0, 8) != "REWIND01" || 18 + le16(buf, 16) > n) continue
                lastRx = System.currentTimeMillis()
                val pl = buf.copyOfRange(18, 18 + le16(buf, 16))
                when (le16(buf, 8)) {
                    0x0002 -> if (!connected) {
                        send(0x0003, java.security.MessageDigest.getInstance("SHA-256").digest(pl + passphrase.toByteArray()))
                        authAt = lastRx
                    }
                    0x0000 -> if (!connected && authAt > 0) {
                        connected = true; AppState.connected = true; onStatus("CONECTADO")
                        timer.scheduleAtFixedRate(MixedRunnable(0, { keepAlive() }), 5, 5, TimeUnit.SECONDS)
                    }
                    0x0911, 0x0920, 0x0912 -> rx(le16(buf, 8), pl, buf[12].toInt() and 0xFF)
                }
            }
        } catch (e: Exception) {
            onLog("fatal: ${e.message}")
        } finally {
            connected = false; AppState.connected = false
            timer.shutdownNow()
            try { socket?.close() } catch (_: Exception) {}
            socket = null
        }
    }

    // TX: DMRD de 55 bytes (flags en el byte 15, ráfaga en 20..53) -> LC o AMBE.
    override fun sendDmrd(packet: ByteArray): Boolean {
        if (!connected || packet.size < 53) return false
        val flags = packet[15].toInt() and 0xFF
        val burst = packet.copyOfRange(20, 53)
        val ft = (flags shr 4) and 3
        return when {
            ft == 2 && (flags and 0x0F) in 1..2 -> {
                val lc = DmrBurst.fullLc(burst) ?: return false
                send(if (flags and 0x0F == 1) 0x0911 else 0x0912, lc + ByteArray(3), true)
            }
            ft < 2 -> send(0x0920, DmrBurst.ambe(burst).reduce { a, b -> a + b }, true)
            else -> false
        }
    }

    // RX: LC/AMBE -> ráfagas DMR (cabecera, supertrama A..F, terminador) como si fuera un DMRD.
    private fun rx(type: Int, pl: ByteArray, seq: Int) {
        val burst: ByteArray; val ft: Int; val dv: Int
        when (type) {
            0x0911 -> {
                if (pl.size < 9) return
                val lc = pl.copyOf(9)
                rxLc = lc; rxStream = kotlin.random.Random.nextInt(); rxN = 0
                burst = DmrBurst.header(lc); ft = 2; dv = 1
            }
            0x0920 -> {
                val lc = rxLc ?: return
                if (pl.size < 27) return
                dv = rxN; rxN = (rxN + 1) % 6; ft = if (dv == 0) 1 else 0
                burst = DmrBurst.voice(Array(3) { pl.copyOfRange(9 * it, 9 * it + 9) }, dv, lc)
            }
            else -> {
                burst = DmrBurst.terminator(rxLc ?: return); ft = 2; dv = 2
            }
        }
        val lc = rxLc!!
        if (type == 0x0912) rxLc = null
        onDmrd(HbpClient.DmrdInfo(seq, u24(lc, 6), u24(lc, 3), 0, 2,
            if (lc[0].toInt() and 0x3F == 3) "unit" else "group", ft, dv, rxStream, burst))
    }

    override fun stop() {
        running = false
        try { if (socket != null) send(0x0001, ByteArray(0)) } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
    }
}
