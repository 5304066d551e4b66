/*
 * Turns a Bluetooth mic's fast-forward and rewind media keys into press and release callbacks, and
 * can route communication audio to a Bluetooth SCO device. start creates an active MediaSession
 * that takes media buttons and calls reclaim, which plays a looping silent AudioTrack. A
 * main-thread runnable then repeats reclaim every RECLAIM_MS, or every RECLAIM_TX_MS while txing
 * is set. yieldTo pauses reclaiming in YIELD_MS windows so another app can hold the button. stop
 * cancels every pending main-thread post, releases the session and the track, and undoes routing.
 */
package ovh.adan.dmr

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * Botón PTT de un micro Bluetooth: FF pulsa y REWIND suelta.
 *
 * Mecanismo:
 *   • MediaSession registrada como dueña de los botones multimedia.
 *   • AudioTrack(USAGE_MEDIA) en silencio y en bucle, reactivado cada pocos
 *     segundos para seguir recibiendo los botones.
 *   • Mientras otra app (PTT Bridge) lleva el botón, se le cede durante YIELD_MS.
 */
class BtPtt(
  private val ctx: Context,
  private val onDown: () -> Unit,
  private val onUp: () -> Unit,
  private val log: (String) -> Unit,
) {
  private val main = Handler(Looper.getMainLooper())
  private val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var session: MediaSession? = null
  /** hasta cuándo se cede el botón a otra app */
  @Volatile private var yieldUntil = 0L
  /**
   * Set by the caller and read by the reclaimer, which shortens its interval from 3000 ms to 700
   * ms while this is true.
   */
  @Volatile var txing = false
  private var silence: AudioTrack? = null

  companion object {
    const val RECLAIM_MS = 3_000L
    const val RECLAIM_TX_MS = 700L
    const val YIELD_MS = 8_000L

    /**
     * Both entry points only call the private reclaim, which makes it reachable as a static
     * method.
     */
    @JvmStatic fun reclaimFromPost(p: BtPtt) = p.reclaim()
    @JvmStatic fun reclaimFromYield(p: BtPtt) = p.reclaim()
  }

  fun start() {
    // A second start while a session exists does nothing, so only one reclaimer loop is ever
    // posted per session.
    if (session != null) return
    val ms = MediaSession(ctx, "rv-btptt")
    ms.setCallback(object : MediaSession.Callback() {
      override fun onMediaButtonEvent(i: Intent): Boolean {
        val e = i.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
          ?: return super.onMediaButtonEvent(i)
        // Keys that onKey does not take fall through to the default MediaSession handling.
        return onKey(e) || super.onMediaButtonEvent(i)
      }
    })
    @Suppress("DEPRECATION")
    ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
    ms.setPlaybackState(
      PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND)
        .setState(PlaybackState.STATE_PLAYING, 0, 0f)
        .build(),
    )
    ms.isActive = true
    session = ms
    // One immediate reclaim, then the self-reposting loop starts after the first interval.
    reclaim()
    main.postDelayed(reclaimer, RECLAIM_MS)

    log("micro BT: PTT activo (FF=pulsar, REWIND=soltar)")

  }

  fun stop() {
    // A null token removes every post on this handler: the reclaimer loop, queued key callbacks
    // and pending BtPttTask posts.
    main.removeCallbacksAndMessages(null)
    try { session?.release() } catch (e: Exception) {}
    session = null
    try { silence?.stop(); silence?.release() } catch (e: Exception) {}
    silence = null
    routeIdle()
  }

  private val reclaimer = object : Runnable {
    override fun run() {
      reclaim()
      main.postDelayed(this, if (txing) RECLAIM_TX_MS else RECLAIM_MS)
    }
  }

  private fun reclaim() {
    // Inside the yield window no track is built or restarted, but the loop keeps running and
    // resumes work once yieldUntil passes.
    if (System.currentTimeMillis() < yieldUntil) return  // botón cedido
    try {
      var t = silence
      if (t == null) {
        // 3200 bytes is exactly 1600 16-bit mono samples, which fits the static buffer written
        // below.
        t = AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build(),
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setSampleRate(8000)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build(),
          )
          .setTransferMode(AudioTrack.MODE_STATIC)
          .setBufferSizeInBytes(3200)
          .build()
        // 0,2 s de silencio en bucle infinito (-1)
        t.write(ShortArray(1600), 0, 1600)
        t.setLoopPoints(0, 1600, -1)
        silence = t
      }
      // A playing track is paused first, so each reclaim issues a fresh play even when the track
      // never stopped.
      if (t.playState == AudioTrack.PLAYSTATE_PLAYING) t.pause()
      t.play()
    } catch (e: Exception) {
      // After a failure the track is dropped, so the next reclaim builds a new one.
      try { silence?.release() } catch (e1: Exception) {}
      silence = null
    }
  }
  private fun sco(): AudioDeviceInfo? {
    // The communication-device API exists only from Android 12, so older versions get null and
    // routeTx returns false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    for (d in audioManager.availableCommunicationDevices) {
      if (d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return d
    }
    return null
  }



  // true si la comunicación está rutada al SCO; solo entonces se libera.
  private var routed = false

  // true solo si se acaba de pedir el cambio al SCO (no si ya estaba rutado).
  fun routeTx(): Boolean {
    // Routing is gated by the "bt_mic" preference, which counts as on when it is absent.
    if (!ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE).getBoolean("bt_mic", true)) return false
    val d = sco() ?: return false
    val cur = audioManager.communicationDevice
    // If SCO is already the communication device, routed is still set so routeIdle will clear it,
    // but false is returned because no change was requested.
    if (cur != null && cur.id == d.id) {
      routed = true
      return false
    }
    return try {
      routed = audioManager.setCommunicationDevice(d)
      routed
    } catch (e: Exception) {
      false
    }
  }

  fun routeIdle() {
    // Clearing happens only after routeTx has marked the route, and only once per marking.
    if (!routed) return
    routed = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        audioManager.clearCommunicationDevice()
      } catch (e: Exception) {
      }
    }
  }

  // Varios reclaims espaciados, no uno solo.
  fun reclaimSoon() {
    // Two tasks with argument 0 run 150 ms and 400 ms from now.
    for (d in longArrayOf(150, 400)) main.postDelayed(BtPttTask(this, 0), d)
  }

  fun yieldTo(busy: Boolean) {
    // The old state is read before yieldUntil changes, so logs and pausing happen only on
    // transitions.
    val was = System.currentTimeMillis() < yieldUntil
    if (busy) {
      // Each busy report pushes the window 8 s past now. If reports stop, the yield lapses on its
      // own and reclaim resumes.
      yieldUntil = System.currentTimeMillis() + YIELD_MS
      if (!was) {
        try { silence?.pause() } catch (e: Exception) {}
        log("micro BT: PTT Bridge activo, él lleva el botón")
      }
    } else {
      yieldUntil = 0L
      if (was) {
        log("micro BT: PTT Bridge cerrado, la app recupera el botón")
        main.post(BtPttTask(this, 1))
      }
    }
  }

  private fun onKey(e: KeyEvent): Boolean {
    val down = when (e.keyCode) {
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> true   // botón PTT
      KeyEvent.KEYCODE_MEDIA_REWIND -> false
      else -> return false
    }
    // Key-up and auto-repeat events are consumed without action, so a held button fires onDown
    // only once.
    if (e.action != KeyEvent.ACTION_DOWN || e.repeatCount != 0) return true
    main.post {
      log(if (down) {
        "micro BT: pulsado (FF)"
      } else {
        "micro BT: soltado (REWIND)"
      })
      if (down) onDown()
      else onUp()
    }
    return true
  }
}
