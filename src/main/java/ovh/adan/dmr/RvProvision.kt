/*
 * Client for a JSON-over-HTTP provisioning service, where every request carries a per-device token
 * that token() creates once and keeps in the dmr preferences. register posts the DMR ID and
 * callsign and returns the server's status, credentials fetches a JSON object, and asl posts a
 * command and returns a success flag with a message. Each of the three turns exceptions into a
 * fallback value instead of throwing. All do blocking network I/O, so they must not run on
 * Android's main thread.
 */
package ovh.adan.dmr

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object RvProvision {

    /**
     * The dmr.api system property overrides the base URL; without it the built-in default is used.
     */
    private val BASE = System.getProperty("dmr.api", "https://dmr.example/rvapi")

    fun token(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
        var token = prefs.getString("dev_token", null)
        // A missing or empty token is replaced by rv- plus 32 hex digits (a random UUID with its
        // four dashes removed) and saved, so later calls reuse it.
        if (token.isNullOrEmpty()) {
            token = "rv-" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("dev_token", token).apply()
        }
        return token
    }

    fun register(ctx: Context, dmrId: Int, callsign: String): String {
        var result = "error"
        try {
            val charset = Charsets.UTF_8
            val payload = JSONObject()
                .put("token", token(ctx))
                .put("dmrid", dmrId)
                .put("callsign", callsign)
                .toString()
            val conn = URL("$BASE/register").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toByteArray(charset)) }
            val text = BufferedReader(InputStreamReader(conn.inputStream, charset), 8192).use(BufferedReader::readText)
            // Timeouts, an HTTP error status or unparsable JSON all leave result as error, and a
            // reply without a status field also gives error.
            result = JSONObject(text).optString("status", "error")
        } catch (_: Exception) {
        }
        return result
    }

    fun credentials(ctx: Context): JSONObject? {
        var result: JSONObject? = null
        try {
            // Uses the default GET method; any network, HTTP-error or JSON-parse failure returns
            // null.
            val conn = URL("$BASE/credentials?token=${token(ctx)}").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use(BufferedReader::readText)
            result = JSONObject(text)
        } catch (_: Exception) {
        }
        return result
    }

    fun asl(ctx: Context, cmd: String): Pair<Boolean, String> {
        return try {
            val charset = Charsets.UTF_8
            val payload = JSONObject()
                .put("token", token(ctx))
                .put("cmd", cmd)
                .toString()
            val conn = URL("$BASE/asl").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            // Allows a reply to take up to 65 s, against the 8 s read timeout of the other calls.
            conn.readTimeout = 65000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toByteArray(charset)) }
            // For status 400 and above the body comes from errorStream. If that is null, an empty
            // object {} is parsed instead.
            val stream: InputStream? = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            val text = if (stream == null) "{}" else BufferedReader(InputStreamReader(stream, charset), 8192).use(BufferedReader::readText)
            val json = JSONObject(text)
            when {
                // A 403 gets a fixed message. Other statuses use reply, then error, then Error
                // <code>, with false for 400 and above and true otherwise; for example, a 500 with
                // body {} gives (false, Error 500).
                conn.responseCode == 403 -> Pair(false, "Primero conecta la app (alta aprobada)")
                conn.responseCode >= 400 -> Pair(false, json.optString("reply", json.optString("error", "Error ${conn.responseCode}")))
                else -> Pair(true, json.optString("reply", json.optString("error", "Error ${conn.responseCode}")))
            }
        } catch (e: Exception) {
            // Connection failures and unparsable bodies both end here with false.
            Pair(false, "Sin conexión con el servidor")
        }
    }
}
