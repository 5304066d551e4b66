package ovh.adan.dmr

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

// Buscador de actualizaciones. Asíncrono: cb(null) = sin red / manifiesto ilegible
// (no se hace nada, no es error del operario). Si lo lee, devuelve el Info del manifiesto.
object RvUpdate {
    private val MANIFEST = System.getProperty("dmr.update", "https://updates.example/nodus/latest.json")
    private const val DEFAULT_URL = "https://updates.example/nodus/nodus.apk"

    data class Info(val code: Int, val name: String, val url: String)

    fun check(cb: (Info?) -> Unit) {
        /**
         * cb runs on this daemon thread, not the caller's, so it never keeps the process alive.
         */
        thread(isDaemon = true) {
            var c: HttpURLConnection? = null
            try {
                c = URL(MANIFEST).openConnection() as HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 6000; c.requestMethod = "GET"
                // Any status other than 200 means no info; finally still disconnects.
                if (c.responseCode != 200) { cb(null); return@thread }
                val o = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                // Missing fields fall back: versionCode 0, name "?", and the default APK URL.
                cb(Info(o.optInt("versionCode", 0), o.optString("versionName", "?"), o.optString("url", DEFAULT_URL)))
            } catch (_: Exception) { cb(null) } finally {
                // Los fallos al desconectar se ignoran
                try { c?.disconnect() } catch (_: Exception) {}
            }
        }
    }
}
