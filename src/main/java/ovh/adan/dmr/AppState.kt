package ovh.adan.dmr

import android.os.Handler
import android.os.Looper

object AppState {
  private const val MAX = 200
  @Volatile var status: String = "parado"; private set
  @Volatile var micGain: Float = 1.0f
  @Volatile var rogerBeep: Boolean = true
  @Volatile var scanTgs: Set<Int> = emptySet()   // TGs en vigilancia (scan)
  @Volatile var rxAlias: String = ""             // alias de quién habla
  @Volatile var rxStartMs: Long = 0L             // inicio de la transmisión entrante
  @Volatile var otgStatus: String = "off"        // estado del enlace OTG
  @Volatile var otgActive: Boolean = false   // audio por OTG activo
  @Volatile var rxLevel: Float = 0f          // VU del audio recibido
  @Volatile var txLevel: Float = 0f          // VU del audio transmitido
  @Volatile var rxTg: Int = 0                // TG de la transmisión entrante
  @Volatile var rxSrc: Int = 0               // origen de la transmisión entrante
  @Volatile var heardVersion = 0
  @Volatile var rxExpander: Int = 0          // modo expander del RX
  @Volatile var rxAgc: Boolean = true        // AGC del RX (on por defecto)
  @Volatile var privIncoming: Int = 0        // llamada privada entrante (id)
  @Volatile var privIncomingAt: Long = 0L
  @Volatile var privateTarget: Int = 0       // llamada privada en curso (id); 0 = grupo
  @Volatile var privAccepted: Int = 0        // llamada privada aceptada (id)
  // la transmisión entrante es privada
  @Volatile var rxPrivate: Boolean = false
  /** Usuario oído (src, tMs, esPrivada). */
  data class Heard(val src: Int, val tMs: Long, val priv: Boolean)
  private val ring = ArrayDeque<String>()
  private val heard = ArrayDeque<Heard>()
  const val SCAN_HOLD_MS = 8_000L

  // TG al que responder: con scan activo, el TG entrante (si no es privada)
  // durante SCAN_HOLD_MS tras su última trama; si no, el monitorizado.
  fun talkbackTg(monitored: Int): Int {
    val inTg = rxTg
    if (scanTgs.isNotEmpty() && inTg > 0 && inTg != monitored && !rxPrivate &&
      System.currentTimeMillis() - rxLastMs < SCAN_HOLD_MS) return inTg
    return monitored
  }

  // Etiqueta del TG en la UI: el 666 se muestra como "213" según la variante.
  fun tgShow(id: Int): String =
    if (id == 666 && !setOf("standard", "full").contains("northclub")) "213" else id.toString()

  @Volatile var rxActive: Boolean = false   // hay audio entrando ahora mismo
  @Volatile var rxLastMs: Long = 0L         // última trama recibida (ms)

  /** ¿Hay una tx en curso ahora mismo? (apaga rxActive tras >1.5 s sin tramas) */
  fun rxBusy(): Boolean {
    // The flag is only cleared here, when someone asks. More than 1.5 s without frames counts as
    // the end of the transmission.
    if (rxActive && System.currentTimeMillis() - rxLastMs > 1500) rxActive = false
    return rxActive
  }
  @Volatile var useMd380: Boolean = true
  fun post(status: String?, line: String?) {
    status?.let { this.status = it }
    // The ring keeps only the last MAX (200) lines, oldest dropped first.
    line?.let { synchronized(ring) { ring.add(it); while (ring.size > MAX) ring.removeFirst() } }
    val l = listener ?: return
    // status is read when the callback runs on the main thread, so it may already hold a later
    // value. line is always the one from this call.
    main.post { l(this.status, line) }
  }
  fun snapshot(): List<String> = synchronized(ring) { ring.toList() }
  fun addHeard(src: Int, isPrivate: Boolean) {
    synchronized(heard) {
      // dedup: mismo src dentro de 3 s → se ignora (evita spam por tramas seguidas)
      val last = if (heard.isEmpty()) null else heard.last()
      val now = System.currentTimeMillis()
      // Only the last entry is compared, so two sources alternating are both recorded each time.
      if (last != null && last.src == src && now - last.tMs < 3_000) return
      heard.add(Heard(src, now, isPrivate))
      // mantén solo los últimos 24
      while (heard.size > 24) heard.removeFirst()
    }
    // Bumped only when an entry was added, so readers can poll for changes.
    heardVersion++
  }
  // más recientes primero
  fun heardList(): List<Heard> = synchronized(heard) { heard.toList().asReversed() }
  @Volatile var listener: ((String, String?) -> Unit)? = null
  @Volatile var connected = false            // ¿hay enlace ahora?
  @Volatile var txActive = false             // PTT pulsado y emitiendo
  @Volatile var txStartMs = 0L               // cuándo se inició el PTT
  @Volatile var flash: String? = null        // mensaje one-shot
  @Volatile var flashId = 0
  /**
   * The counter changes even for a repeated message, so the same text can be shown again.
   */
  fun flash(m: String) { flash = m; flashId++ }
  private val main = Handler(Looper.getMainLooper())
}
