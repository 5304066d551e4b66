package ovh.adan.dmr

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.adan.dmr.RvUi.all
import ovh.adan.dmr.RvUi.idle
import ovh.adan.dmr.RvUi.launch
import ovh.adan.dmr.RvUi.view
import ovh.adan.dmr.RvUi.waitFor

@RunWith(RobolectricTestRunner::class)
class RvMainSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Cada sección se pliega/despliega y sigue así tras reiniciar; TERMINAL guarda odtp y reinicia un servicio en marcha.
    @Test fun sectionsPersistAndConnType() {
        val names = listOf("TG 213", "TIPO DE CONEXIÓN", "ALLSTAR", "MICRÓFONO", "LLAMADA PRIVADA", "DMO", "PTT POR HARDWARE")
        var a = launch()
        a.view("⚙").performClick()
        val before = names.map { a.view(it).text[0] }
        names.forEach { a.view(it).performClick() }
        val after = names.map { a.view(it).text[0] }
        assertTrue(before.zip(after).all { (x, y) -> x != y })
        a = launch()
        assertEquals(after, names.map { a.view(it).text[0] })

        AppState.post("conectando…", null)
        a.view("TERMINAL", true).performClick(); idle()
        assertTrue(a.prefs.getBoolean("odtp", false))
        val sa = shadowOf(app)
        assertEquals(listOf("ovh.adan.dmr.STOP", null), listOf(sa.nextStartedService.action, sa.nextStartedService.action))
        AppState.post("parado", null)
    }

    // AllStar: nodo vacío solo avisa; conectar, estado y desconectar muestran la respuesta del servidor.
    @Test fun allStarCommands() {
        StandIns.start()
        assertEquals("pending", RvProvision.register(app, 2140002, "EA0ASL"))
        waitFor(8000) { RvProvision.credentials(app)?.optString("status") == "approved" }
        val a = launch()
        a.view("⚙").performClick()
        a.view("CONECTAR", true).performClick(); idle(300)
        assertTrue(a.flashTv.isShown && a.flashTv.text == "Escribe el número de nodo")
        a.all<EditText>().first { it.hint == "Nº nodo AllStar" }.setText("2000")
        for ((b, reply) in listOf("CONECTAR" to "✓ Nodo 2000 conectado", "ESTADO" to "✓ Nodos enlazados: 2000", "DESCONECTAR" to "✓ Nodo 2000 desconectado")) {
            a.view(b, true).performClick()
            waitFor(8000) { a.all<TextView>().any { it.text.startsWith(reply) } }
        }
    }

    // Micro, código de color, OTG sin USB y tecla aprendida que luego hace PTT por el servicio de accesibilidad.
    @Test fun micCcOtgAndLearnedKey() {
        val a = launch()
        a.all<ThumbOnlySeekBar>().single().progress = 150
        assertEquals(1.5f, AppState.micGain)
        assertEquals(1.5f, a.prefs.getFloat("mic_gain", 0f))
        a.all<EditText>().first { it.hint == "Código de color" }.setText("20")
        assertEquals(15, a.prefs.getInt("otg_cc", 0))
        a.view("AUDIO OTG").performClick()
        a.view("OTG: sin dispositivo USB")

        a.view("APRENDER").performClick()
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        a.view(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_DOWN), true)
        val acc = Robolectric.setupService(PttAccessibilityService::class.java)
        shadowOf(app).clearStartedServices()
        assertTrue(acc.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        val i = shadowOf(app).nextStartedService
        assertEquals("ovh.adan.dmr.PTT_DOWN" to DmrService::class.java.name, i.action to i.component!!.className)
    }
}
