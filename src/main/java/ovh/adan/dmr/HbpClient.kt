/*
 * Runs one UDP session against an HBP master each time runOnce is called. It resolves and caches
 * the master address, opens a socket, then drives a login state machine held in a local status
 * string, and once logged in keeps the link alive with periodic pings. Incoming DMRD packets are
 * unpacked into DmrdInfo and passed to onDmrd on the thread running runOnce. sendDmrd and stop can
 * be called from other threads while the loop runs, which is why socket, masterAddr, running and
 * connected are volatile.
 */
package ovh.adan.dmr

import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

// Cliente HBP por UDP (modo MANUAL, voz realtime). Si se da una Network, el socket se
// enlaza a ella (bindSocket).
//   RPTL(+id4) -> RPTACK(salt) -> RPTK(+id4+sha256(salt+pass)) -> RPTC(config 302B)
//   -> CONNECTED -> RPTPING periódico -> MSTPONG (keepalive).
class HbpClient(
    private val host: String,
    private val port: Int,
    private val passphrase: String,
    private val peerId: Int,
    private val callsign: String,
    private val network: Network?,      // null = socket por defecto
    private val onStatus: (String) -> Unit,
    private val onLog: (String) -> Unit,
    private val onDmrd: (DmrdInfo) -> Unit   // DMRD entrante ya parseado
) : NetClient {

    /**
     * True only from the third RPTACK until runOnce's finally block, and mirrored into
     * AppState.connected.
     */
    @Volatile override var connected = false; private set
    /**
     * Set by runOnce and nulled in its finally block; while it is null, sendCmd and sendDmrd send
     * nothing.
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var masterAddr: InetAddress? = null
    /**
     * Cleared by stop to end the receive loop, and also used to silence the error logs caused by
     * that deliberate socket close.
     */
    @Volatile private var running = false

    // Cache de la IP resuelta del host: evita re-resolver el DNS en cada reconexión.
    // Se invalida si el host cambia.
    companion object {
        /**
         * Shared by every HbpClient instance, so a new client for the same host reuses the
         * address; the host check in resolveHost keeps a different host from using it.
         */
        @Volatile private var cachedHost: String? = null
        @Volatile private var cachedAddr: InetAddress? = null
    }

    // Datos de un DMRD entrante ya desempaquetados.
    data class DmrdInfo(
        val seq: Int, val rfSrc: Int, val dst: Int, val peer: Int,
        val slot: Int, val callType: String, val frameType: Int, val dvseq: Int,
        val streamId: Int, val burst: ByteArray
    )

    /**
     * Tags that sendCmd prepends, or that starts matches against the head of each received
     * datagram; these ASCII tags take one byte per character.
     */
    private val RPTL = "RPTL".toByteArray()
    private val RPTK = "RPTK".toByteArray()
    private val RPTC = "RPTC".toByteArray()
    private val RPTCL = "RPTCL".toByteArray()
    private val RPTPING = "RPTPING".toByteArray()
    private val RPTACK = "RPTACK".toByteArray()
    private val MSTNAK = "MSTNAK".toByteArray()
    private val MSTPONG = "MSTPONG".toByteArray()
    private val DMRD = "DMRD".toByteArray()

    /**
     * Big-endian 4 bytes: be(0x01020304) gives 01 02 03 04; every command sends the peer id this
     * way.
     */
    private fun be(i: Int) = byteArrayOf(
        (i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte())
    private fun hex(b: ByteArray) = b.joinToString("", transform = ByteHexFormatter)

    /**
     * Masking with 0xFF stops sign extension, so bytes FF FF FF read as 16777215, not -1.
     */
    private fun u24(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 16) or ((b[o + 1].toInt() and 0xFF) shl 8) or (b[o + 2].toInt() and 0xFF)
    /**
     * Same for 32 bits, but the result is a signed Int, so values of 0x80000000 and above come out
     * negative.
     */
    private fun u32(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
                ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)
    private fun sha256(b: ByteArray): ByteArray =
        java.security.MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Prefix test; a datagram shorter than the tag never matches, so short packets fall through
     * the when untouched.
     */
    private fun starts(data: ByteArray, cmd: ByteArray): Boolean {
        if (data.size < cmd.size) return false
        for (i in cmd.indices) if (data[i] != cmd[i]) return false
        return true
    }

    // Rellena con espacios y corta a n caracteres antes de pasar a bytes.
    private fun field(s: String, n: Int): ByteArray {
        // field("AB", 4) gives "AB  " and longer text is cut, so each field has a fixed width in
        // characters, and in bytes while the text is single-byte.
        return (s + " ".repeat(n)).substring(0, n).toByteArray()
    }

    // config packet (302 bytes contando el RPTC)
    private fun configPacket(): ByteArray {
        // With the 4-byte peer id these widths add up to 298 bytes, plus the RPTC tag for 302;
        // changing any width shifts every later field.
        val cs = field(callsign, 8); val rx = field("433000000", 9); val tx = field("433000000", 9)
        val pwr = field("01", 2); val cc = field("02", 2); val lat = field("0000.000", 8)
        val lon = field("00000.00", 9); val hgt = field("000", 3); val loc = field("Android", 20)
        val desc = field("DMR-App", 19); val slots = field("4", 1); val url = field("https://dmrapp.example", 124)
        val sw = field("DMRApp-Kotlin", 40); val pv = field("20260610", 40)
        return be(peerId) + cs + rx + tx + pwr + cc + lat + lon + hgt + loc + desc + slots + url + sw + pv
    }

    /**
     * Called only on login timeout, so the next runOnce resolves the host again instead of reusing
     * the cached address.
     */
    private fun invalidateDns() { cachedAddr = null; cachedHost = null }

    // Resuelve el host (por la Network si la hay), usando la cache si el host coincide.
    private fun resolveHost(): InetAddress {
        val c = cachedAddr
        if (c != null && cachedHost == host) return c
        // The given Network's resolver is tried first; if it throws, the default resolver is used,
        // and an error from that reaches runOnce's catch.
        val a = try {
            if (network != null) network.getByName(host) ?: InetAddress.getByName(host)
            else InetAddress.getByName(host)
        } catch (e: Exception) {
            InetAddress.getByName(host)
        }
        cachedAddr = a; cachedHost = host
        return a
    }

    /**
     * Sends nothing until runOnce has set both the socket and the master address; send errors are
     * logged only while running.
     */
    private fun sendCmd(cmd: ByteArray, payload: ByteArray) {
        val s = socket ?: return
        val ma = masterAddr ?: return
        val pkt = cmd + payload
        try { s.send(DatagramPacket(pkt, pkt.size, ma, port)) }
        catch (e: Exception) { if (running) onLog("tx cmd: ${e.message}") }
    }

    // Una sesión de login->keepalive. Sale (return) al caerse o fallar.
    override fun runOnce() {
        running = true; connected = false
        try {
            masterAddr = resolveHost()
            // If binding to the Network fails, the session continues on the default route.
            val sock = DatagramSocket()
            if (network != null) try { network.bindSocket(sock) } catch (e: Exception) { onLog("bind red: ${e.message}") }
            // The 1-second timeout makes receive return regularly, so the ping, keepalive and
            // login deadline checks run even when nothing arrives.
            sock.soTimeout = 1000
            socket = sock
            onStatus("conectando…")

            // Each RPTACK advances one step: RPTL, then RPTK, then RPTC, then CONNECTED.
            var status = "RPTL"
            val connectStart = System.currentTimeMillis()
            val loginDeadline = connectStart + 6000
            var lastPing = 0L
            var lastRPTL = connectStart      // último intento de RPTL (la primera ya se manda abajo)
            var lastRx = System.currentTimeMillis()
            var pongCount = 0
            sendCmd(RPTL, be(peerId))

            val buf = ByteArray(2048)
            while (running) {
                val now = System.currentTimeMillis()
                if (status == "CONNECTED") {
                    // A ping goes out every 5 s; after 18 s with no datagram the session ends.
                    if (now - lastPing > 5000) { sendCmd(RPTPING, be(peerId)); lastPing = now }
                    if (now - lastRx > 18000) { onLog("sin pongs 18s -> reconectar"); return }
                } else {
                    // The whole login must finish within 6 s of connectStart across all steps;
                    // only the RPTL step is resent, once per second.
                    if (now > loginDeadline) { onLog("login >6s -> reconectar"); invalidateDns(); return }
                    // Reintento rápido del RPTL (cada 1s) hasta el RPTACK <= deadline.
                    if (status == "RPTL" && now - lastRPTL > 1000) { sendCmd(RPTL, be(peerId)); lastRPTL = now }
                }
                val pkt = DatagramPacket(buf, buf.size)
                // A timeout just loops back to the timer checks; any other error, including the
                // one caused by stop closing the socket, ends the session.
                try { socket!!.receive(pkt) } catch (e: java.net.SocketTimeoutException) { continue }
                catch (e: Exception) { if (running) onLog("rx: ${e.message}"); return }

                // Copies only the received length, because buf is reused and still holds bytes
                // from longer earlier packets.
                val data = buf.copyOf(pkt.length)
                // Once connected, any datagram counts as proof the link is alive, not only
                // MSTPONG.
                if (status == "CONNECTED") lastRx = now

                when {
                    starts(data, RPTACK) -> {
                        when (status) {
                            "RPTL" -> {
                                // The salt is the 4 bytes after the 6-byte RPTACK tag; the reply
                                // is the SHA-256 of the salt followed by the passphrase bytes.
                                val salt = data.copyOfRange(6, 10)
                                sendCmd(RPTK, be(peerId) + sha256(salt + passphrase.toByteArray()))
                                onLog("RPTACK salt=${hex(salt)} -> RPTK"); status = "RPTK"
                            }
                            "RPTK" -> { sendCmd(RPTC, configPacket()); onLog("auth OK -> RPTC"); status = "RPTC" }
                            "RPTC" -> { connected = true; AppState.connected = true; status = "CONNECTED"; lastRx = now; onStatus("CONECTADO") }
                        }
                    }
                    // A NAK ends the session at any stage, during login or after it.
                    starts(data, MSTNAK) -> { onLog("MSTNAK en $status"); onStatus("rechazado"); return }
                    // Logs pongs 1, 13, 25 and so on; at one ping every 5 s that is about once a
                    // minute.
                    starts(data, MSTPONG) -> {
                        lastRx = now; pongCount++
                        if (pongCount % 12 == 1) onLog("pong #$pongCount")
                    }
                    // Bytes 0 to 19 form the header up to the stream id, plus the 33-byte burst,
                    // for 53 in all; shorter DMRD packets are dropped.
                    starts(data, DMRD) -> if (data.size >= 53) parseDmrd(data)
                }
            }
        } catch (e: Exception) {
            onLog("fatal: ${e.message}")
        } finally {
            // Runs on every exit, including returns from inside the loop, so connected never stays
            // true after the session ends.
            connected = false; AppState.connected = false
            try { socket?.close() } catch (_: Exception) {}
            socket = null
        }
    }

    // TX realtime: envía al master un DMRD ya hecho.
    override fun sendDmrd(packet: ByteArray): Boolean {
        // Returns false before runOnce has a socket and address and after the session ends; the
        // packet must already carry its full DMRD header.
        val s = socket ?: return false
        val ma = masterAddr ?: return false
        return try { s.send(DatagramPacket(packet, packet.size, ma, port)); true } catch (_: Exception) { false }
    }

    private fun parseDmrd(data: ByteArray) {
        // Flag byte 0xA3 as an example: bit 7 set gives slot 2, bit 6 clear gives group, bits 5-4
        // give frame type 2, and the low nibble gives dvseq 3.
        val flags = data[15].toInt() and 0xFF
        val info = DmrdInfo(
            seq = data[4].toInt() and 0xFF,
            rfSrc = u24(data, 5),
            dst = u24(data, 8),
            peer = u32(data, 11),
            slot = if (flags and 0x80 != 0) 2 else 1,
            callType = if (flags and 0x40 != 0) "unit" else "group",
            frameType = (flags and 0x30) shr 4,
            dvseq = flags and 0x0F,
            streamId = u32(data, 16),
            burst = data.copyOfRange(20, 53)
        )
        onDmrd(info)
    }

    override fun stop() {
        // Clearing running first ends the loop and silences the log from the closed socket; RPTCL
        // goes out before the close, while the socket can still send.
        running = false
        try { if (socket != null) sendCmd(RPTCL, be(peerId)) } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
    }
}
