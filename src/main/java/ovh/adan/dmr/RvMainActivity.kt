/*
 * Builds a DMR radio client's whole screen in code as two scrolling panels, a main panel and a
 * settings panel, and only one of them is visible at a time. Settings live in the "dmr"
 * SharedPreferences, and the background DmrService is driven through startService intents. While
 * resumed, a 250 ms tick reads the shared AppState object and repaints status, caller, PTT, level
 * meters, the heard list and the banners. Listener objects call back into the companion's static
 * handlers, which receive the activity. onCreate must load prefs and build both panels, which also
 * replaces the no-op renderer placeholders, before onResume starts the tick.
 */
package ovh.adan.dmr

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import text.matching.MatchSequence

class RvMainActivity : Activity() {
    val BG = Color.parseColor("#0A0A0E")
    val PANEL = Color.parseColor("#16161B")
    val GREEN = Color.parseColor("#22DD55")
    val YELLOW = Color.parseColor("#FFD400")
    val MAGENTA = Color.parseColor("#FF2AD4")
    val MUTE = Color.parseColor("#8A8A99")
    val DIM = Color.parseColor("#33333D")
    /**
     * Minimum gap between update checks: 6 × 3,600,000 ms = 21,600,000 ms, which is six hours of
     * uptime.
     */
    val UPD_INTERVAL = 6 * 3600_000L
    /**
     * Overwritten in onCreate with the installed package's version code; 1 is only the value
     * before that runs.
     */
    var curCode = 1
    var updAvailable = false
    var updName = ""
    var updUrl = ""
    var lastUpdCheck = 0L
    var tgLine: TextView? = null
    /**
     * Collapsed state of the ASL settings section, mirrored to the "c_asl" pref by
     * toggleAslCollapsed.
     */
    var aslCollapsed = true

    val main = Handler(Looper.getMainLooper())
    lateinit var prefs: SharedPreferences
    lateinit var mainPanel: View
    lateinit var settingsPanel: View
    lateinit var statusTv: TextView
    lateinit var flashTv: TextView
    lateinit var mainBtn: TextView
    lateinit var pttBtn: TextView
    lateinit var privBtn: TextView
    lateinit var callerTv: TextView
    lateinit var callerSub: TextView
    lateinit var rxVu: VuBar
    lateinit var txVu: VuBar
    lateinit var micVu: VuBar
    lateinit var heardBox: LinearLayout
    lateinit var updBanner: LinearLayout
    lateinit var updTv: TextView
    lateinit var privBanner: LinearLayout
    lateinit var privBannerTv: TextView
    lateinit var batIcon: ImageView
    lateinit var idField: EditText
    lateinit var callField: EditText
    lateinit var privField: EditText
    lateinit var otgTv: TextView
    /**
     * Held in a mutable reference so listeners can be built before the real TG renderer exists.
     * They read element at click time, so they pick up the TgMenuRender assigned later in
     * buildMain instead of this no-op.
     */
    val tgRender = Ref.ObjectRef<() -> Unit>().apply { element = TgMenuRenderNoop }
    private val tgRun = TgMenuRunRender(tgRender)
    /**
     * Starts as a no-op and is replaced in buildSettings. onCreate builds the settings panel
     * before onResume calls it, so the real refresher runs by then.
     */
    var hwRefresh: () -> Unit = HwPttRefreshNoop
    var floating: ImageView? = null
    /**
     * When true, dispatchKeyEvent captures the next key press as the hardware PTT key instead of
     * dispatching it.
     */
    var learning = false
    /**
     * True between a registration request and its approval. renderMainBtn and onMainButtonClick
     * use it to show and refuse a pending state.
     */
    var polling = false
    private var dragX = 0f
    private var dragY = 0f
    private var resumed = false
    private var wasRunning = false
    private var lastFlashId = 0
    private var flashUntil = 0L
    private var heardVer = -1
    private var privShownAt = 0L
    private var holding = false
    private var menuKey = ""
    /**
     * Collapsible simple sections keyed by their pref key, each mapped to its header label and
     * content box.
     */
    private val boxes = HashMap<String, Pair<TextView, LinearLayout>>()
    private val titles = mapOf("c_mic" to "MICRÓFONO", "c_priv" to "LLAMADA PRIVADA", "c_dmo" to "DMO / OTG")
    /**
     * Reschedules itself every 250 ms only while resumed. onPause clears the flag and removes
     * pending posts, so the loop stops and does not pile up across resumes.
     */
    private val tick: Runnable = object : Runnable {
        override fun run() { if (resumed) { refresh(); main.postDelayed(this, 250) } }
    }

    fun neonBox(stroke: Int, fill: Int) = GradientDrawable().apply {
        setColor(fill); setStroke(2, stroke); cornerRadius = 18f
    }

    fun solid(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 18f }

    /**
     * A stored key code below zero, including the -1 default when nothing was learned, shows as
     * "ninguna"; otherwise the platform key name is shown.
     */
    fun hwKeyLabel(): String = prefs.getInt("hw_ptt_key", -1).let { if (it < 0) "ninguna" else KeyEvent.keyCodeToString(it) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.statusBarColor = BG
        window.navigationBarColor = BG
        // Prefs must be loaded first, because the AppState setup and both panel builders below
        // read them.
        prefs = getSharedPreferences("dmr", MODE_PRIVATE)
        curCode = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        AppState.rxAgc = prefs.getBoolean("rx_agc", true)
        AppState.micGain = prefs.getFloat("mic_gain", 1f)
        // Rebuilds the scanner TG set from the stored comma list so AppState matches what was
        // saved.
        AppState.scanTgs = buildTgMenuScanSet(prefs)
        aslCollapsed = prefs.getBoolean("c_asl", true)
        val root = col().apply { setBackgroundColor(BG); fitsSystemWindows = true }
        flashTv = tv("", 14f, YELLOW, true).apply {
            visibility = View.GONE; background = neonBox(YELLOW, PANEL); setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        root.addView(flashTv, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(14), dp(8), dp(14), 0) })
        // Both panels are built here, which assigns every lateinit view field before refresh can
        // touch them.
        mainPanel = scroll(buildMain()); settingsPanel = scroll(buildSettings())
        settingsPanel.visibility = View.GONE
        // Both panels take weight 1 with zero height, so the visible one fills the space left
        // under the flash line.
        root.addView(mainPanel, LinearLayout.LayoutParams(-1, 0, 1f)); root.addView(settingsPanel, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Asks only for the permissions not yet granted, with request code 1; if all are granted,
        // no dialog is shown.
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (perms.isNotEmpty()) requestPermissions(perms.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The battery icon stays visible only while the app is still under battery optimization,
        // so tapping it can request the exemption.
        batIcon.visibility = if (getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(packageName)) View.GONE else View.VISIBLE
        hwRefresh()
        val now = SystemClock.uptimeMillis()
        // Zero means no check has run yet. Example: a check at uptime 1,000 ms skips a resume at
        // 10,000,000 ms and runs again at 21,601,000 ms or later.
        if (lastUpdCheck == 0L || now - lastUpdCheck >= UPD_INTERVAL) {
            lastUpdCheck = now
            RvUpdate.check(MaybeCheckUpdateCallback(this))
        }
        main.post(tick)
    }

    override fun onPause() {
        resumed = false
        main.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        removeFloating()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Outside learning mode, and for every non-down action, normal dispatch happens; the
        // key-up of the learned key arrives after learning is cleared and goes through super.
        if (!learning || e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)
        learning = false
        // Storing the key also turns the hardware PTT on, so learning a key is enough to start
        // using it.
        prefs.edit().putInt("hw_ptt_key", e.keyCode).putBoolean("hw_ptt_enabled", true).apply()
        hwRefresh()
        AppState.flash("Tecla PTT: " + hwKeyLabel())
        // Returning true consumes the learned press so it does not also act as a normal key.
        return true
    }

    /**
     * Converts dp to pixels by truncation. Example: with density 2.75, dp(14) gives 38.5 and
     * becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun tv(s: String, size: Float = 14f, color: Int = MUTE, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        typeface = Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun btn(s: String, color: Int, l: View.OnClickListener?) = tv(s, 15f, color, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(10), dp(12), dp(10), dp(12))
        background = neonBox(color, PANEL); setOnClickListener(l)
    }

    private fun field(hint: String, number: Boolean, value: String) = EditText(this).apply {
        this.hint = hint; setText(value); setSingleLine(); textSize = 16f
        setTextColor(GREEN); setHintTextColor(MUTE); background = neonBox(DIM, PANEL)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // Numeric fields get a number keypad; text fields force capital letters, which suits
        // callsigns.
        inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    }

    private fun col() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun row(vararg vs: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Every child gets an equal weight of 1 and zero width, so the row splits evenly. Each
        // child after the first is pushed 6 dp from its neighbour.
        vs.forEachIndexed { i, v -> addView(v, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(6) }) }
    }

    /**
     * Adds a full-width child with a top margin in dp and returns that child, so callers can add
     * and keep a reference in one expression.
     */
    private fun <T : View> LinearLayout.add(v: T, top: Int = 8) = v.also {
        addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) })
    }

    private fun scroll(c: View) = ScrollView(this).apply {
        // Padding goes on the content, not the ScrollView, so it scrolls with the content.
        c.setPadding(dp(14), dp(8), dp(14), dp(24)); addView(c)
    }

    /**
     * Banners start hidden; the update and incoming-call banners are made visible elsewhere when
     * needed.
     */
    private fun banner(text: TextView, l: View.OnClickListener) = LinearLayout(this).apply outer@{
        gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE; background = neonBox(YELLOW, PANEL)
        setPadding(dp(12), dp(8), dp(6), dp(8))
        text.setOnClickListener(l)
        addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        // The close glyph gets a listener bound to this banner layout through the outer label.
        addView(tv("✕", 18f, MUTE, true).apply { setPadding(dp(12), 0, dp(8), 0); setOnClickListener(ActivityClickListener(this@outer, 1)) })
    }

    private fun header(parent: LinearLayout) = tv("", 14f, GREEN, true).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12)); background = neonBox(DIM, PANEL); parent.add(this, 12)
    }

    private fun buildMain(): LinearLayout {
        val c = col()
        val logo = ImageView(this).apply { setImageResource(AppResources.drawable.ic_nodus) }
        batIcon = ImageView(this).apply {
            setImageResource(android.R.drawable.ic_lock_idle_low_battery); setColorFilter(YELLOW)
            setOnClickListener(MixedClickListener(this@RvMainActivity, 2, this))
        }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(logo, LinearLayout.LayoutParams(dp(40), dp(40)))
        top.addView(tv(getString(AppResources.string.app_name).uppercase(), 20f, GREEN, true).apply { setPadding(dp(10), 0, 0, 0) },
            LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(batIcon, LinearLayout.LayoutParams(dp(40), dp(40)))
        for ((s, k) in listOf("⚙" to 1, "▁" to 2, "✕" to 3))
            top.addView(tv(s, 22f, if (k == 3) MAGENTA else GREEN, true).apply {
                gravity = Gravity.CENTER; setOnClickListener(RvMainClickListener(this@RvMainActivity, k))
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
        c.addView(top)
        updTv = tv("", 14f, YELLOW, true)
        updBanner = banner(updTv, RvMainClickListener(this, 6)); c.add(updBanner)
        privBannerTv = tv("", 14f, MAGENTA, true)
        privBanner = banner(privBannerTv, RvMainClickListener(this, 9)); c.add(privBanner)
        statusTv = c.add(tv("● parado", 14f, MUTE, true))
        mainBtn = c.add(btn("", YELLOW, RvMainClickListener(this, 4)), 10)
        renderMainBtn()

        val tgCollapsed = Ref.BooleanRef().apply { element = prefs.getBoolean("c_tg", false) }
        tgLine = header(c)
        val tgBox = c.add(col(), 4)
        val chips = LinkedHashMap<Int, TextView>()
        // Non-numeric entries are dropped by mapNotNull. Example: "666, x,214" gives [666, 214].
        val tgs = prefs.getString("tgs", "666,214,2140,9990")!!.split(",").mapNotNull { it.trim().toIntOrNull() }
        // Chips go four to a row. Six TGs make a row of four and a row of two, and because every
        // chip has weight 1, the last two each take half the width.
        tgs.chunked(4).forEach { line ->
            tgBox.add(row(*line.map { tg ->
                tv(AppState.tgShow(tg), 16f, MUTE, true).apply {
                    // Chips are kept by TG in insertion order; if a TG appears twice, only its
                    // last chip stays in the map.
                    gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(12)); chips[tg] = this
                    setOnClickListener(TgChipClickListener(tg, tgRender, prefs, this@RvMainActivity))
                    setOnLongClickListener(TgChipLongClickListener(tg, tgRender, prefs, this@RvMainActivity))
                }
            }.toTypedArray()), 6)
        }
        // The scan button is created without a listener because its handler needs tgRender, which
        // is set up just below.
        val scanBtn = tgBox.add(btn("", YELLOW, null), 6)
        scanBtn.setOnClickListener(RvMainItemClickListener(this, prefs, tgRender, 1))
        // From here on, every chip click, long click and scan click calls this real renderer
        // through the shared reference.
        tgRender.element = TgMenuRender(prefs, scanBtn, this, tgCollapsed, chips)
        val tgLbl = TgMenuRenderLbl(tgBox, tgCollapsed, tgRender)
        tgLine!!.setOnClickListener(PrefsItemClickListener(tgCollapsed, prefs, tgLbl, 2))
        // Paints the TG header and box once so the saved collapsed state shows at start.
        tgLbl()

        val rx = col().apply { background = neonBox(DIM, PANEL); setPadding(dp(14), dp(12), dp(14), dp(14)) }
        callerTv = rx.add(tv("—", 28f, MUTE, true), 0)
        callerSub = rx.add(tv("sin actividad", 14f, MUTE), 2)
        rxVu = VuBar(this); rx.addView(rxVu, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(10) })
        c.add(rx, 12)
        pttBtn = tv("PTT", 34f, GREEN, true).apply {
            gravity = Gravity.CENTER; background = neonBox(GREEN, PANEL)
            // The listener receives every touch of the button, so press and release can key and
            // unkey the transmitter.
            setOnTouchListener(RvMainTouchListener(this@RvMainActivity, 0))
        }
        c.addView(pttBtn, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(12) })
        txVu = VuBar(this); c.addView(txVu, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(8) })
        privBtn = btn("", MAGENTA, RvMainClickListener(this, 9))
        val agcBtn = btn("AGC RX", GREEN, null)
        val agc = AgcRender(agcBtn, this)
        // The AGC renderer is built first so the click handler can repaint the button after
        // flipping the flag.
        agcBtn.setOnClickListener(MixedClickListener(prefs, 0, agc))
        agc()
        renderPriv()
        c.add(row(privBtn, agcBtn), 12)
        c.add(tv("ESCUCHADOS", 13f, MUTE, true), 16)
        heardBox = c.add(col(), 4)
        return c
    }

    private fun buildSettings(): LinearLayout {
        val c = col()
        c.add(row(tv("AJUSTES", 20f, GREEN, true), btn("✕ CERRAR", MAGENTA, RvMainClickListener(this, 0))), 0)
        c.add(tv("ALTA EN LA RED", 13f, MUTE, true), 14)
        // A stored ID of 0 or less shows an empty field, so the hint appears instead of "0".
        idField = field("ID DMR", true, prefs.getInt("dmrid", 0).let { if (it > 0) "$it" else "" })
        callField = field("Indicativo", false, prefs.getString("callsign", "")!!)
        c.add(row(idField, callField), 4)

        val connC = Ref.BooleanRef().apply { element = prefs.getBoolean("c_conn", true) }
        val connLbl = header(c)
        val connBox = c.add(col(), 4)
        val classic = btn("CLÁSICA", GREEN, null)
        val terminal = btn("TERMINAL", GREEN, null)
        connBox.add(row(classic, terminal), 4)
        // With switch true, the mode is saved and a runnable is posted to reconnect; with switch
        // false the buttons are only painted. The header renderer and its click listener are
        // rebuilt on each call because they capture the current mode.
        fun setConn(odtp: Boolean, switch: Boolean) {
            if (switch) { prefs.edit().putBoolean("odtp", odtp).apply(); main.post(RvMainRunnable(this, 0)) }
            // The selected mode gets a solid green fill with background-coloured text; the other
            // gets the dim outline.
            for ((b, on) in listOf(classic to !odtp, terminal to odtp)) {
                b.background = if (on) solid(GREEN) else neonBox(DIM, PANEL); b.setTextColor(if (on) BG else MUTE)
            }
            val r = ConnRenderLbl(connLbl, connC, odtp, connBox)
            connLbl.setOnClickListener(PrefsItemClickListener(connC, prefs, r, 0)); r()
        }
        classic.setOnClickListener { setConn(false, true) }
        terminal.setOnClickListener { setConn(true, true) }
        // The first call passes false, so building the panel paints the saved mode without saving
        // or reconnecting.
        setConn(prefs.getBoolean("odtp", false), false)

        val aslLbl = header(c)
        val aslBox = c.add(col(), 4)
        val aslRender = AslRenderLbl(aslLbl, this, aslBox)
        aslLbl.setOnClickListener(RvMainItemClickListener(this, prefs, aslRender, 0))
        val echo = Ref.BooleanRef().apply { element = prefs.getBoolean("asl_el", false) }
        val elBtn = btn("", GREEN, null)
        val nodeEt = field("", true, "")
        val elRender = AslRenderEl(elBtn, echo, this, nodeEt)
        elBtn.setOnClickListener(PrefsItemClickListener(echo, prefs, elRender, 1))
        aslBox.add(row(elBtn, nodeEt), 4)
        val reply = tv("", 14f, MUTE)
        val lines = ArrayList<String>()
        val aslBtns = listOf("CONECTAR" to "connect", "DESCONECTAR" to "disconnect", "ESTADO" to "status").map { (t, cmd) ->
            btn(t, GREEN, null).apply {
                textSize = 12f
                setOnClickListener {
                    val node = nodeEt.text.toString().trim()
                    if (cmd != "status" && node.isEmpty()) { AppState.flash("Escribe el número de nodo"); return@setOnClickListener }
                    // Status takes no node. Otherwise, with the echo flag on, the node is
                    // left-padded to six digits behind a 3: node "1234" becomes "connect 3001234".
                    val full = if (cmd == "status") cmd else "$cmd " + if (echo.element) "3" + node.padStart(6, '0') else node
                    reply.text = "…"
                    // The request runs on a new thread so network time does not block the UI.
                    thread { RvMainTextRunnable(this@RvMainActivity, full, lines, reply).run() }
                }
            }
        }
        aslBox.add(row(*aslBtns.toTypedArray()), 8)
        aslBox.add(reply)
        elRender(); aslRender()

        val mic = simpleSection(c, "c_mic", 0)
        val gainTv = mic.add(tv("", 14f, GREEN))
        // The range is 0..300, which maps to gain 0.00 to 3.00 through p / 100.
        val seek = ThumbOnlySeekBar(this).apply { max = 300 }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // Each move writes the gain to AppState and prefs at once, so the audio path and
                // the next launch both see it.
                AppState.micGain = p / 100f
                prefs.edit().putFloat("mic_gain", AppState.micGain).apply()
                gainTv.text = String.format(Locale.ROOT, "Ganancia ×%.2f", AppState.micGain)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        // This runs after the listener is attached, so a changed progress fires it and stores the
        // truncated gain. Example: a saved 1.234 becomes progress 123 and is saved back as 1.23.
        seek.progress = (AppState.micGain * 100).toInt()
        // Covers a saved gain of 0, where progress does not change and the listener never fires.
        gainTv.text = String.format(Locale.ROOT, "Ganancia ×%.2f", AppState.micGain)
        mic.add(seek)
        // The mic meter is fed from the TX level in refresh.
        micVu = VuBar(this); mic.addView(micVu, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(8) })

        val priv = simpleSection(c, "c_priv", 1)
        privField = priv.add(field("ID para llamada privada", true, ""))

        val dmo = simpleSection(c, "c_dmo", 2)
        val freq = field("Frecuencia (MHz)", false, prefs.getString("otg_freq", "")!!)
        val cc = field("Código de color", true, prefs.getInt("otg_cc", 1).toString())
        // The watchers save frequency and colour code as they are typed; the OTG button reads them
        // back from prefs.
        freq.addTextChangedListener(DmoFreqWatcher(prefs, freq))
        cc.addTextChangedListener(DmoCcWatcher(prefs, cc))
        dmo.add(row(freq, cc))
        dmo.add(btn("AUDIO OTG (USB)", GREEN, RvMainClickListener(this, 5)))
        otgTv = dmo.add(tv("OTG: " + AppState.otgStatus, 14f, MUTE))

        val hwC = Ref.BooleanRef().apply { element = prefs.getBoolean("c_hw", true) }
        val hwLbl = header(c)
        val hwBox = c.add(col(), 4)
        val hwRender = HwPttRenderLbl(hwLbl, hwC, hwBox)
        // Flips and saves the "c_hw" pref through flip, then repaints the hardware PTT section.
        hwLbl.setOnClickListener { flip(hwC, prefs, "c_hw", hwRender) }
        val accStatus = hwBox.add(tv("", 14f, MUTE))
        hwBox.add(btn("AJUSTES DE ACCESIBILIDAD", GREEN, RvMainClickListener(this, 7)))
        val readout = tv("", 18f, GREEN, true)
        hwBox.add(row(tv("Tecla:", 14f, MUTE), readout))
        hwBox.add(row(btn("APRENDER", YELLOW, null).apply { setOnClickListener(RvMainTextClickListener(this@RvMainActivity, readout, 0)) },
            btn("BORRAR", MAGENTA, null).apply { setOnClickListener(RvMainTextClickListener(this@RvMainActivity, readout, 1)) }))
        hwRender()
        // Replaces the no-op placeholder so onResume and the settings button refresh the key
        // readout and the accessibility status.
        hwRefresh = HwPttSectionRefresh(readout, this, accStatus)
        hwRefresh()

        c.add(btn("QUITAR BOTÓN FLOTANTE", MUTE, RvMainClickListener(this, 8)), 20)
        return c
    }

    /**
     * Registers the header and box under the pref key before the first render, because
     * renderSection looks them up by that key.
     */
    private fun simpleSection(c: LinearLayout, key: String, kind: Int): LinearLayout {
        val lbl = header(c)
        val box = c.add(col(), 4)
        lbl.setOnClickListener(RvMainPrefsClickListener(this, prefs, kind))
        boxes[key] = lbl to box
        renderSection(key)
        return box
    }

    private fun renderSection(key: String) {
        val (lbl, box) = boxes[key]!!
        // A missing pref counts as collapsed, so a fresh install shows these sections closed.
        val collapsed = prefs.getBoolean(key, true)
        lbl.text = (if (collapsed) "▸ " else "▾ ") + titles[key]
        box.visibility = if (collapsed) View.GONE else View.VISIBLE
    }

    private fun toggleSection(key: String) {
        // The toggle reads with the same collapsed default as renderSection, so the first tap
        // opens the section.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, true)).apply()
        renderSection(key)
    }

    /**
     * A null action starts the service without an action; the other calls pass the STOP and PTT
     * actions.
     */
    fun svc(action: String?) = startService(Intent(this, DmrService::class.java).setAction(action))

    fun renderMainBtn() {
        // The first match wins: any non-stopped status means disconnect; otherwise approval means
        // connect, a pending request means waiting, and anything else offers registration.
        val (t, col) = when {
            AppState.status != "parado" -> "■  DESCONECTAR" to MAGENTA
            prefs.getBoolean("approved", false) -> "▶  CONECTAR" to GREEN
            polling -> "◌  ESPERANDO APROBACIÓN" to YELLOW
            else -> "✚  DARSE DE ALTA" to YELLOW
        }
        // Called on every tick, so it returns early when the label is unchanged instead of making
        // a new drawable four times a second.
        if (mainBtn.text.toString() == t) return
        mainBtn.text = t; mainBtn.setTextColor(col); mainBtn.background = neonBox(col, PANEL)
    }

    fun renderPriv() {
        val t = AppState.privateTarget
        // A target of 0 means no private call; any other value is the ID being called, and the
        // button turns into hang-up.
        privBtn.text = if (t != 0) "📞 COLGAR $t" else "📞 PRIVADA"
        privBtn.setTextColor(if (t != 0) BG else MAGENTA)
        privBtn.background = if (t != 0) solid(MAGENTA) else neonBox(MAGENTA, PANEL)
    }

    private fun refresh() {
        val now = System.currentTimeMillis()
        val s = AppState
        updTv.text = "⬆ Nueva versión $updName disponible · DESCARGAR"
        // Any status other than "parado" counts as running, even before the connection is
        // confirmed; the dot turns green only once connected.
        val running = s.status != "parado"
        statusTv.text = "● " + s.status
        statusTv.setTextColor(if (s.connected) GREEN else if (running) YELLOW else MUTE)
        if (running) wasRunning = true
        else if (wasRunning) { wasRunning = false; main.post(RvMainRunnable(this, 2)) }
        renderMainBtn()
        // A new flash ID opens a 4,000 ms window. Example: a flash seen at 10,000 ms stays visible
        // through ticks up to 13,999 ms and hides from 14,000 ms.
        if (s.flashId != lastFlashId) {
            lastFlashId = s.flashId; flashUntil = now + 4000; flashTv.text = s.flash
        }
        flashTv.visibility = if (now < flashUntil) View.VISIBLE else View.GONE
        if (s.rxBusy()) {
            callerTv.text = s.rxAlias.ifEmpty { s.rxSrc.toString() }
            callerTv.setTextColor(GREEN)
            // Elapsed time uses whole seconds by integer division: 12,999 ms shows as "12 s".
            callerSub.text = (if (s.rxPrivate) "PRIVADA" else "TG " + AppState.tgShow(s.rxTg)) + " · " + (now - s.rxStartMs) / 1000 + " s"
        } else if (s.rxSrc != 0) callerTv.setTextColor(MUTE)
        if (s.txActive) {
            pttBtn.text = "TX " + (now - s.txStartMs) / 1000 + " s"; pttBtn.setTextColor(BG); pttBtn.background = solid(MAGENTA)
        } else if (pttBtn.text.toString() != "PTT") resetPtt()
        rxVu.setLevel(s.rxLevel); txVu.setLevel(s.txLevel); micVu.setLevel(s.txLevel)
        // The heard list is rebuilt only when its version changes, not on every tick.
        if (s.heardVersion != heardVer) renderHeard()
        // Shown once per incoming timestamp, and not when the private call with that caller is
        // already active.
        if (s.privIncoming != 0 && s.privIncomingAt != privShownAt && s.privateTarget != s.privIncoming) {
            privShownAt = s.privIncomingAt
            privBannerTv.text = "📞 Llamada privada de ${s.privIncoming} · RESPONDER"
            privBanner.visibility = View.VISIBLE
        }
        // Hides the banner once 30,000 ms have passed since the incoming time; the answer window
        // in togglePrivateClick uses the same limit.
        if (now - s.privIncomingAt > 30_000) privBanner.visibility = View.GONE
        val tg = prefs.getInt("tg", 666)
        // The key joins the chosen TG and the scan set, so the TG menu repaints only when either
        // changes.
        val key = "$tg ${s.scanTgs}"
        if (key != menuKey) { menuKey = key; tgRun() }
        val tb = s.talkbackTg(tg)
        // While the scanner talks back on another TG, the header shows that TG. The first tick
        // after it returns to the chosen TG clears holding and posts one runnable to restore the
        // header.
        if (tb != tg) { holding = true; tgLine?.text = "↩ TG ${AppState.tgShow(tb)} · respuesta del escáner" }
        else if (holding) { holding = false; main.post(RvMainRunnable(this, 3)) }
    }

    private fun resetPtt() {
        pttBtn.text = "PTT"; pttBtn.setTextColor(GREEN); pttBtn.background = neonBox(GREEN, PANEL)
    }

    private fun renderHeard() {
        heardVer = AppState.heardVersion
        heardBox.removeAllViews()
        // A new formatter per rebuild; timestamps are shown as hours, minutes and seconds in the
        // device time zone.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
        for (h in AppState.heardList()) heardBox.add(tv("${fmt.format(Date(h.tMs))}  ${h.src}" + if (h.priv) "  · PRIVADA" else "", 15f, GREEN).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10)); background = neonBox(DIM, PANEL)
            setOnClickListener(MixedClickListener(this@RvMainActivity, 1, h))
        }, 4)
        // Adds a placeholder so the section is not empty when nothing has been heard.
        if (heardBox.childCount == 0) heardBox.add(tv("nadie todavía", 14f, MUTE), 4)
    }

    fun showFloating() {
        // Returns early when the floating button already exists, so repeated minimizing adds only
        // one overlay.
        if (floating != null) return
        val iv = ImageView(this).apply {
            setImageResource(AppResources.drawable.ic_nodus); setBackgroundResource(AppResources.drawable.ic_launcher_bg)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setOnTouchListener(RvMainTouchListener(this@RvMainActivity, 1))
        }
        // An application overlay needs the draw-over-apps permission, which minimizeAppClick
        // checks first. FLAG_NOT_FOCUSABLE lets key input go to the app underneath. The button
        // starts 16 dp from the left and 200 dp from the top.
        val lp = WindowManager.LayoutParams(dp(72), dp(72), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START; x = dp(16); y = dp(200) }
        windowManager.addView(iv, lp)
        floating = iv
    }

    fun removeFloating() {
        // Does nothing when no floating button is shown, and clearing the field lets showFloating
        // add it again.
        floating?.let { windowManager.removeView(it) }
        floating = null
    }

    fun roger() {
        try {
            // The tone plays on the music stream at volume 60 of 100, as a 120 ms beep.
            val t = ToneGenerator(AudioManager.STREAM_MUSIC, 60)
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // The generator is handed to a runnable posted 500 ms later, after the beep has
            // finished.
            main.postDelayed(MixedRunnable(1, t), 500)
        } catch (_: RuntimeException) {}
    }

    companion object {
        @JvmStatic fun closeSettingsClick(a: RvMainActivity, v: View) {
            a.settingsPanel.visibility = View.GONE; a.mainPanel.visibility = View.VISIBLE
        }
        @JvmStatic fun openSettingsClick(a: RvMainActivity, v: View) {
            // Refreshes the hardware PTT readout before showing settings, so a change made in
            // system settings shows up.
            a.hwRefresh(); a.mainPanel.visibility = View.GONE; a.settingsPanel.visibility = View.VISIBLE
        }
        @JvmStatic fun minimizeAppClick(a: RvMainActivity, v: View) {
            a.moveTaskToBack(true)
            // Only shows the floating button when the overlay permission is granted; otherwise the
            // app just goes to the background.
            if (Settings.canDrawOverlays(a)) a.showFloating()
        }
        @JvmStatic fun exitAppClick(a: RvMainActivity, v: View) {
            // Stops the service and removes the overlay before finishing, so no floating button
            // outlives the activity.
            a.svc("ovh.adan.dmr.STOP"); a.removeFloating(); a.finish()
        }
        @JvmStatic fun onMainButtonClick(a: RvMainActivity, v: View) {
            val p = a.prefs
            when {
                // Once approved, the button toggles the service: it starts the service when
                // stopped and sends STOP otherwise.
                p.getBoolean("approved", false) -> if (AppState.status == "parado") a.svc(null) else a.svc("ovh.adan.dmr.STOP")
                a.polling -> AppState.flash("Alta pendiente de aprobación")
                else -> {
                    val id = a.idField.text.toString().trim().toIntOrNull()
                    // A blank, non-numeric, zero or negative ID stops the request and points the
                    // user to Settings.
                    if (id == null || id <= 0) { AppState.flash("Escribe tu ID DMR en Ajustes"); return }
                    val call = a.callField.text.toString().trim().uppercase()
                    // ID and callsign are saved before the network call, so the approval poll uses
                    // them.
                    p.edit().putInt("dmrid", id).putString("callsign", call).apply()
                    a.polling = true; a.renderMainBtn()
                    AppState.flash("Solicitando alta…")
                    thread {
                        // The request runs off the main thread. An "error" result resets polling
                        // and the next tick repaints the button; any other result posts a runnable
                        // to the main thread.
                        if (RvProvision.register(a, id, call) == "error") { a.polling = false; AppState.flash("Sin conexión con el servidor") }
                        else a.main.post(RvMainRunnable(a, 4))
                    }
                }
            }
        }
        @JvmStatic fun onOtgButtonClick(a: RvMainActivity, v: View) {
            // A second tap switches OTG audio off without looking for devices.
            if (AppState.otgActive) { AppState.otgActive = false; AppState.otgStatus = "off" }
            else {
                val dev = a.getSystemService(AudioManager::class.java)!!.getDevices(AudioManager.GET_DEVICES_ALL)
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                if (dev == null) AppState.otgStatus = "sin dispositivo USB"
                else {
                    AppState.otgActive = true
                    // The status line combines the device name with the saved frequency and colour
                    // code, and the OTG label shows it.
                    AppState.otgStatus = "${dev.productName} · ${a.prefs.getString("otg_freq", "")} MHz · CC ${a.prefs.getInt("otg_cc", 1)}"
                }
            }
            a.otgTv.text = "OTG: " + AppState.otgStatus
        }
        @JvmStatic fun openUpdateLink(a: RvMainActivity, v: View) {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.updUrl)))
        }
        @JvmStatic fun openAccessibilityClick(a: RvMainActivity, v: View) {
            a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        @JvmStatic fun removeFloatingClick(a: RvMainActivity, v: View) = a.removeFloating()
        @JvmStatic fun togglePrivateClick(a: RvMainActivity, v: View) {
            val s = AppState
            if (s.privateTarget != 0) s.privateTarget = 0
            else if (s.privIncoming != 0 && System.currentTimeMillis() - s.privIncomingAt < 30_000) {
                s.privAccepted = s.privIncoming; s.privateTarget = s.privIncoming; a.privBanner.visibility = View.GONE
            } else {
                val id = a.privField.text.toString().trim().toIntOrNull()
                // A blank or non-numeric ID field gives a hint and leaves the target unchanged.
                if (id == null) { AppState.flash("Escribe un ID en Llamada privada"); return }
                s.privateTarget = id
            }
            a.renderPriv()
        }
        @JvmStatic fun reconnectAfterSwitch(a: RvMainActivity) {
            // Does nothing while stopped, so switching mode while offline does not start the
            // service.
            if (AppState.status == "parado") return
            // Sends STOP and then a plain start so the service reconnects with the new setting.
            a.svc("ovh.adan.dmr.STOP"); a.svc(null)
        }
        @JvmStatic fun notifyApproved(a: RvMainActivity) {
            a.polling = false
            AppState.flash("Alta aprobada")
            a.renderMainBtn()
            // Starts the service at once, so approval leads straight into connecting.
            a.svc(null)
        }
        @JvmStatic fun resetConnState(a: RvMainActivity) {
            a.renderMainBtn(); a.resetPtt()
            a.callerTv.text = "—"; a.callerTv.setTextColor(a.MUTE); a.callerSub.text = "sin actividad"
            a.rxVu.setLevel(0f); a.txVu.setLevel(0f)
        }
        @JvmStatic fun fireHoldRunnable(a: RvMainActivity) = a.tgRun()
        @JvmStatic fun pollApproval(a: RvMainActivity) {
            // Stops the poll loop once the activity is destroyed.
            if (a.isDestroyed) return
            thread {
                val j = RvProvision.credentials(a)
                // A missing or non-approved reply leads to another attempt 5,000 ms later, so the
                // check repeats every five seconds until approval.
                if (j?.optString("status") == "approved") {
                    // Stores approval together with every server and AMBE endpoint setting in one
                    // apply.
                    a.prefs.edit().putBoolean("approved", true).putString("host", j.getString("host")).putInt("port", j.getInt("port"))
                        .putString("password", j.getString("password")).putInt("odtp_port", j.getInt("odtp_port"))
                        .putString("ambe_host", j.getString("ambe_host")).putInt("ambe_port", j.getInt("ambe_port")).apply()
                    a.main.post(RvMainRunnable(a, 1))
                } else a.main.postDelayed(RvMainRunnable(a, 4), 5000)
            }
        }
        @JvmStatic fun handlePttTouch(a: RvMainActivity, v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // Stops parent scroll views from taking the gesture, so scrolling does not cancel
                // a transmission that has started.
                MotionEvent.ACTION_DOWN -> { v.parent?.requestDisallowInterceptTouchEvent(true); a.svc("ovh.adan.dmr.PTT_DOWN") }
                // Both release and cancel unkey, so a gesture taken away by the system still ends
                // the transmission.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    a.svc("ovh.adan.dmr.PTT_UP")
                    if (AppState.rogerBeep) a.roger()
                }
            }
            // Returning true keeps the rest of the gesture coming to this view, so the release is
            // received.
            return true
        }
        @JvmStatic fun handleFloatingTouch(a: RvMainActivity, v: View, e: MotionEvent): Boolean {
            val lp = v.layoutParams as WindowManager.LayoutParams
            // On press, records the finger's offset from the window's top-left corner so the
            // button does not jump while dragged.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) { a.dragX = e.rawX - lp.x; a.dragY = e.rawY - lp.y }
            if (e.actionMasked == MotionEvent.ACTION_MOVE) {
                lp.x = (e.rawX - a.dragX).toInt(); lp.y = (e.rawY - a.dragY).toInt()
                // Moves the overlay window itself; the view's position inside it does not change.
                a.windowManager.updateViewLayout(v, lp)
            }
            // Every touch also goes to the PTT handler, so a press on the floating button, drag
            // included, keys the transmitter until release.
            return handlePttTouch(a, v, e)
        }
        @JvmStatic fun selectTgClick(tg: Int, prefs: SharedPreferences, render: Ref.ObjectRef<() -> Unit>, a: RvMainActivity, v: View) {
            prefs.edit().putInt("tg", tg).apply()
            // Repaints through the shared reference, which by now holds the real TG renderer.
            render.element()
        }
        @JvmStatic fun onTgChipLongClick(tg: Int, prefs: SharedPreferences, render: Ref.ObjectRef<() -> Unit>, a: RvMainActivity, v: View): Boolean {
            val set = buildTgMenuScanSet(prefs)
            // Long press toggles scanner membership. Example: with scan "214,666", a long press on
            // 214 fails the add, removes it and stores "666".
            val added = set.add(tg)
            if (!added) set.remove(tg)
            // The set from toMutableSet keeps insertion order, so the saved list keeps its order
            // apart from the toggled TG.
            prefs.edit().putString("scan_tgs", set.joinToString(",")).apply()
            AppState.scanTgs = set
            AppState.flash("TG ${AppState.tgShow(tg)} " + if (added) "añadido al escáner" else "quitado del escáner")
            render.element()
            return true
        }
        @JvmStatic fun toggleAslCollapsed(a: RvMainActivity, prefs: SharedPreferences, render: () -> Unit, v: View) {
            a.aslCollapsed = !a.aslCollapsed
            prefs.edit().putBoolean("c_asl", a.aslCollapsed).apply()
            render()
        }
        @JvmStatic fun toggleTgScan(a: RvMainActivity, prefs: SharedPreferences, render: Ref.ObjectRef<() -> Unit>, v: View) {
            // With an empty scanner, only a hint is shown; otherwise the whole scan list is
            // cleared in prefs and AppState.
            if (buildTgMenuScanSet(prefs).isEmpty()) { AppState.flash("Mantén pulsado un TG para añadirlo al escáner"); return }
            prefs.edit().putString("scan_tgs", "").apply()
            AppState.scanTgs = emptySet()
            render.element()
        }
        @JvmStatic fun toggleAgc(prefs: SharedPreferences, render: () -> Unit, v: View) {
            // Flips AGC in AppState first so the audio side sees it at once, then saves it.
            AppState.rxAgc = !AppState.rxAgc
            prefs.edit().putBoolean("rx_agc", AppState.rxAgc).apply()
            render()
        }
        @JvmStatic fun selectHeardClick(a: RvMainActivity, heard: AppState.Heard, v: View) {
            // Copies the heard station's ID into the private call field without dialing it.
            a.privField.setText(heard.src.toString())
            AppState.flash("ID ${heard.src} listo para llamada privada")
        }
        @JvmStatic fun onBatIconClick(a: RvMainActivity, icon: ImageView, v: View) {
            // Opens the system dialog to exempt this package from battery optimization.
            a.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.packageName)))
        }
        /**
         * Flips the shared flag the renderer reads, saves it under the given key, then repaints.
         */
        private fun flip(c: Ref.BooleanRef, prefs: SharedPreferences, key: String, render: () -> Unit) {
            c.element = !c.element
            prefs.edit().putBoolean(key, c.element).apply()
            render()
        }
        @JvmStatic fun toggleConnCollapsed(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) = flip(c, prefs, "c_conn", render)
        @JvmStatic fun toggleEchoLink(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) = flip(c, prefs, "asl_el", render)
        @JvmStatic fun toggleTgCollapsed(c: Ref.BooleanRef, prefs: SharedPreferences, render: () -> Unit, v: View) = flip(c, prefs, "c_tg", render)
        @JvmStatic fun toggleMicCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) = a.toggleSection("c_mic")
        @JvmStatic fun togglePrivCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) = a.toggleSection("c_priv")
        @JvmStatic fun toggleDmoCollapsed(a: RvMainActivity, prefs: SharedPreferences, v: View) = a.toggleSection("c_dmo")
        @JvmStatic fun startLearnPtt(a: RvMainActivity, readout: TextView, v: View) {
            // The next key press goes to dispatchKeyEvent, which saves it and leaves learning
            // mode.
            a.learning = true
            readout.text = "pulsa la tecla…"; readout.setTextColor(a.YELLOW)
        }
        @JvmStatic fun clearHwPttKey(a: RvMainActivity, readout: TextView, v: View) {
            a.learning = false
            // Removes the key and turns hardware PTT off; it also ends a learning session already
            // in progress.
            a.prefs.edit().remove("hw_ptt_key").putBoolean("hw_ptt_enabled", false).apply()
            readout.text = a.hwKeyLabel()
        }
        @JvmStatic fun sendAslCommand(a: RvMainActivity, cmd: String, lines: List<*>, reply: TextView) {
            // Runs the ASL request on the calling worker thread, then posts the result to the main
            // thread so the TextView is updated there.
            a.main.post(RvMainTextRunnable(lines, reply, RvProvision.asl(a, cmd), a))
        }
        @JvmStatic fun showAslReply(lines: List<*>, reply: TextView, res: Pair<*, *>, a: RvMainActivity) {
            @Suppress("UNCHECKED_CAST") val l = lines as MutableList<String>
            // Newest result goes first with a tick or a cross, depending on whether the first
            // value of the pair is true.
            l.add(0, (if (res.first == true) "✓ " else "✗ ") + res.second)
            // Keeps only the five newest lines: a sixth reply pushes the oldest one off the end.
            while (l.size > 5) l.removeAt(l.size - 1)
            reply.text = l.joinToString("\n")
            // The colour follows the newest reply only, even if older lines had the other outcome.
            reply.setTextColor(if (res.first == true) a.GREEN else a.MAGENTA)
        }
        @JvmStatic fun hideLayoutOnClick(layout: LinearLayout, v: View) { layout.visibility = View.GONE }
        @JvmStatic fun releaseTone(tone: ToneGenerator) = tone.release()
        @JvmStatic fun buildTgMenuScanSet(prefs: SharedPreferences): MutableSet<Int> {
            // A missing or empty pref gives an empty string, which adds nothing to the set.
            val s = prefs.getString("scan_tgs", "") ?: ""
            // The finder lambda returns the next comma's index with length 1, or null when no
            // comma follows. The pieces are trimmed and parsed after blanks are dropped, and toInt
            // throws on a non-numeric piece.
            return MatchSequence(s, 0, 0) { t, i -> t.indexOf(',', i).let { if (it < 0) null else Pair(it, 1) } }
                .map { s.substring(it) }.filter { it.isNotBlank() }.map { it.trim().toInt() }.toMutableSet()
        }
        @JvmStatic fun refreshAccStatus(a: RvMainActivity, accStatus: TextView) {
            // Reads the system list of enabled accessibility services; null becomes empty, which
            // counts as inactive.
            val list = Settings.Secure.getString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            // Active means the list contains this app's PTT service component name.
            val on = list.contains(ComponentName(a, PttAccessibilityService::class.java).flattenToString())
            accStatus.text = if (on) "Servicio de accesibilidad: ACTIVO" else "Servicio de accesibilidad: INACTIVO (actívalo para usar la tecla)"
            accStatus.setTextColor(if (on) a.GREEN else a.MAGENTA)
        }
    }
}
