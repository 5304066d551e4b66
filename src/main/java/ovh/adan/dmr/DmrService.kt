package ovh.adan.dmr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import ovh.adan.dmr.Vocoder.Companion as VocoderLib
import kotlin.math.sqrt
import kotlin.random.Random

// Servicio en primer plano: conexión al master, RX (vocoder -> altavoz) y TX (micro -> vocoder -> DMRD).
class DmrService : Service() {
    val main = Handler(Looper.getMainLooper())
    @Volatile var running = false
    @Volatile private var client: NetClient? = null
    @Volatile private var vocoder: VocoderBackend? = null
    private var btPtt: BtPtt? = null
    private var track: AudioTrack? = null
    private var myId = 0
    private val log: (String) -> Unit = { AppState.post(null, it) }
    private val prefs get() = getSharedPreferences("dmr", MODE_PRIVATE)

    // RX
    private var rxStream = 0
    private val alias = TalkerAlias()
    private val frags = ArrayList<ByteArray>()
    private var agc = 1f

    // TX
    @Volatile private var txOn = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            null -> if (!running) startEverything()
            "ovh.adan.dmr.PTT_DOWN" -> pttDown()
            "ovh.adan.dmr.PTT_UP" -> txOn = false
            "ovh.adan.dmr.STOP" -> stopEverything(startId)
        }
        return START_NOT_STICKY
    }

    private fun startEverything() {
        running = true
        AppState.post("iniciando…", "servicio iniciado")
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(AppResources.string.app_name), NotificationManager.IMPORTANCE_LOW))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIF_ID, notification())
        val p = prefs
        vocoder = nativeVocoder() ?: NetVocoder(p.getString("ambe_host", "")!!, p.getInt("ambe_port", 2460), log)
        btPtt = BtPtt(this, { pttDown() }, { txOn = false }, log).also { it.start() }
        main.post(DmrServiceTask(this, 0))
        connect()
    }

    private fun nativeVocoder(): VocoderBackend? {
        // VocoderLib = el campo estático Vocoder.Companion (con el nombre calificado Kotlin ve la clase anidada).
        if (!AppState.useMd380 || !VocoderLib.load()) return null
        val v = Vocoder()
        if (!v.init()) return null
        return object : VocoderBackend {
            override fun init() = v.ready
            override fun encode(frames: Array<ShortArray>): Array<ByteArray?> = Array(frames.size) { v.encode(frames[it]) }
            override fun decode(frames: Array<ByteArray>): Array<ShortArray?> = Array(frames.size) { v.decode(frames[it]) }
            override fun release() = v.release()
        }
    }

    private fun notification(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(AppResources.drawable.ic_stat_notif)
        .setContentTitle(getString(AppResources.string.app_name))
        .setContentText(AppState.status)
        .setOngoing(true)
        .build()

    fun updateNotification() {
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, notification())
    }

    private fun connect() {
        val p = prefs
        val host = p.getString("host", "")!!
        val pass = p.getString("password", "")!!
        val cs = p.getString("callsign", "")!!
        myId = p.getInt("dmrid", 0)
        // Un cliente parado o sustituido antes de arrancar su hilo se para aquí y no publica su estado.
        lateinit var c: NetClient
        val onStatus: (String) -> Unit = { if (client === c) AppState.post(it, "estado: $it") else c.stop() }
        c = if (p.getBoolean("odtp", false))
            OdtpClient(host, p.getInt("odtp_port", 54006), pass, myId, cs, null, onStatus, log, ::onDmrd) { p.getInt("tg", 666) }
        else HbpClient(host, p.getInt("port", 62031), pass, myId, cs, null, onStatus, log, ::onDmrd)
        client = c
        Thread {
            c.runOnce()
            if (running && client === c) main.postDelayed(DmrServiceTask(this, 1), 3000)
        }.start()
    }

    private fun stopEverything(startId: Int) {
        running = false
        main.removeCallbacksAndMessages(null)
        txOn = false
        client?.stop(); client = null
        btPtt?.stop(); btPtt = null
        vocoder?.release(); vocoder = null
        try { track?.release() } catch (_: Exception) {}
        track = null
        AppState.post("parado", "servicio parado")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    // Dispositivo de audio USB (OTG) preferido, si está activo y conectado.
    private fun usbDevice(flag: Int): AudioDeviceInfo? = if (!AppState.otgActive) null
        else getSystemService(AudioManager::class.java)!!.getDevices(flag)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }

    // ---------------- RX ----------------
    private fun onDmrd(d: HbpClient.DmrdInfo) {
        val unit = d.callType == "unit"
        if (if (unit) d.dst != myId else d.dst != prefs.getInt("tg", 666) && d.dst !in AppState.scanTgs) return
        val voice = d.frameType < 2
        val now = System.currentTimeMillis()
        if (d.streamId != rxStream) {
            // Cabecera, o primera trama de voz de un stream desconocido (entrada tardía).
            if (!voice && !(d.frameType == 2 && d.dvseq == 1)) return
            rxStream = d.streamId
            AppState.rxSrc = d.rfSrc; AppState.rxTg = d.dst; AppState.rxPrivate = unit
            AppState.rxStartMs = now
            AppState.rxAlias = ""; alias.reset(); frags.clear()
            AppState.addHeard(d.rfSrc, unit)
            if (unit) { AppState.privIncoming = d.rfSrc; AppState.privIncomingAt = now }
        }
        AppState.rxActive = true; AppState.rxLastMs = now
        if (!voice) return
        if (d.frameType == 0 && d.dvseq in 1..4) {
            if (d.dvseq == 1) frags.clear()
            frags.add(DmrBurst.embedded(d.burst))
            if (d.dvseq == 4) DmrBurst.embeddedLc(frags)?.let { lc ->
                if ((lc[0].toInt() and 0x3F) in 4..7) alias.feed(lc)?.let { AppState.rxAlias = it }
            }
        }
        play(d.burst)
    }

    private fun play(burst: ByteArray) {
        val pcm: Array<out ShortArray?> = vocoder?.decode(DmrBurst.ambe(burst)) ?: return
        val n = pcm.sumOf { it?.size ?: 160 }
        val rms = sqrt(pcm.sumOf { f -> f?.sumOf { it * it.toDouble() } ?: 0.0 } / n).toFloat()
        if (AppState.rxAgc && rms > 100) agc += ((3000f / rms).coerceIn(0.5f, 6f) - agc) * 0.3f
        val g = if (AppState.rxAgc) agc else 1f
        val out = ByteArray(2 * n)
        var i = 0
        for (f in pcm) for (s in f ?: ShortArray(160)) {
            val v = (s * g).toInt().coerceIn(-32768, 32767)
            out[i++] = v.toByte(); out[i++] = (v shr 8).toByte()
        }
        AppState.rxLevel = (rms * g / 8000f).coerceIn(0f, 1f)
        (track ?: newTrack()).write(out, 0, out.size)
    }

    private fun newTrack(): AudioTrack {
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 9600))
            .build()
        usbDevice(AudioManager.GET_DEVICES_OUTPUTS)?.let { t.setPreferredDevice(it) }
        t.play()
        track = t
        return t
    }

    // ---------------- TX ----------------
    private fun pttDown() {
        val c = client
        if (c?.connected != true) { AppState.flash("Sin conexión"); return }
        val v = vocoder ?: return
        if (AppState.txActive) return
        txOn = true
        AppState.txActive = true; AppState.txStartMs = System.currentTimeMillis()
        btPtt?.let { it.txing = true; it.routeTx() }
        val pt = AppState.privateTarget
        val dst = if (pt != 0) pt else AppState.talkbackTg(prefs.getInt("tg", 666))
        Thread { tx(c, v, myId, dst, pt != 0) }.start()
    }

    private fun tx(c: NetClient, v: VocoderBackend, me: Int, dst: Int, unit: Boolean) {
        val lc = DmrBurst.lc(if (unit) 3 else 0, dst, me)
        val base = if (unit) 0xC0 else 0x80
        val stream = Random.nextInt(1, Int.MAX_VALUE)
        var seq = 0
        fun send(flags: Int, burst: ByteArray) = c.sendDmrd(DmrBurst.dmrd(seq++, me, dst, me, base or flags, stream, burst))
        var rec: AudioRecord? = null
        try {
            val r = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3840))
            rec = r
            usbDevice(AudioManager.GET_DEVICES_INPUTS)?.let { r.setPreferredDevice(it) }
            r.startRecording()
            send(0x21, DmrBurst.header(lc))
            val pcm = ShortArray(480)
            var n = 0
            while (txOn && r.read(pcm, 0, 480) > 0) {
                var sum = 0.0
                val frames = Array(3) { f -> ShortArray(160) { i ->
                    (pcm[160 * f + i] * AppState.micGain).toInt().coerceIn(-32768, 32767).toShort().also { sum += it * it.toDouble() }
                } }
                AppState.txLevel = (sqrt(sum / 480) / 8000).toFloat().coerceIn(0f, 1f)
                val ambe: Array<out ByteArray?> = v.encode(frames)
                val k = n++ % 6
                send(if (k == 0) 0x10 else k, DmrBurst.voice(Array(3) { ambe[it] ?: SILENCE }, k, lc))
            }
            send(0x22, DmrBurst.terminator(lc))
        } catch (e: Exception) {
            log("tx: ${e.message}")
        } finally {
            try { rec?.release() } catch (_: Exception) {}
            txOn = false
            AppState.txActive = false
            btPtt?.let { it.txing = false; it.routeIdle(); it.reclaimSoon() }
            AppState.txLevel = 0f
        }
    }

    companion object {
        private const val CHANNEL = "dmr"
        private const val NOTIF_ID = 1
        private val SILENCE = byteArrayOf(0xB9.toByte(), 0xE8.toByte(), 0x81.toByte(), 0x52, 0x61, 0x73, 0x00, 0x2A, 0x6B)

        @JvmStatic fun runPostedTask(s: DmrService) { if (s.running) s.connect() }
    }
}
