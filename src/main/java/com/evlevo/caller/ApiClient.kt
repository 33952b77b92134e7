/*
 * Runs HTTP calls to a backend on one background daemon thread and returns each result through a
 * callback posted to the main looper. The list getters parse a JSON array response into typed
 * items with a mapper supplied by the caller. The write calls return the raw Resp with its status
 * and body. Every call goes through request, which needs init to have stored a context first;
 * until then each call ends with code -1 and no network access. Code -1 marks local or transport
 * failures, and errorText turns any Resp into a message for display.
 */
package com.evlevo.caller

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Evlevo backend'e hafif HTTP istemcisi (HttpURLConnection).
 *
 * Tüm çağrılar arka planda (tek thread'li executor) çalışır; sonuç callback'i ANA iş parçacığında döner.
 *
 * KULLANIM:
 *   ApiClient.getMusteriler { list, err -> ... }
 *   ApiClient.createMusteri(jsonBody) { resp -> ... }
 */
object ApiClient {

    private const val TAG = "EvlevoCaller"
    /**
     * A single thread runs requests one at a time in submission order, so a slow call delays the
     * ones queued after it. As a daemon, the thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "EvlevoApiClient").apply { isDaemon = true }
    }
    /**
     * Callbacks are posted here so they can update views directly.
     */
    private val main = Handler(Looper.getMainLooper())
    private var appCtx: Context? = null

    fun init(context: Context) {
        // Only the application context is kept, so this singleton never holds on to a short-lived
        // Activity that is passed in.
        appCtx = context.applicationContext
    }

    /**
     * code is the HTTP status, or -1 when no response was obtained. body is the response or error
     * stream text, or a local message.
     */
    data class Resp(val code: Int, val body: String?) {
        val ok get() = code in 200..299
    }

    // ───────── Public API ─────────

    fun getMusteriler(cb: (List<Musteri>?, String?) -> Unit) =
        getList("/api/musteriler", { Musteri.from(it) }, cb)

    fun getTalepler(cb: (List<Talep>?, String?) -> Unit) =
        getList("/api/talepler", { Talep.from(it) }, cb)

    /** cb(Resp) — başarıda code 2xx; aksi halde body'deki {"error": "..."} mesajı gösterilebilir. */
    fun createMusteri(body: JSONObject, cb: (Resp) -> Unit) =
        requestAsync("POST", "/api/musteriler", body, cb)

    fun createTalep(body: JSONObject, cb: (Resp) -> Unit) =
        requestAsync("POST", "/api/talepler", body, cb)

    fun updateMusteri(id: Int, body: JSONObject, cb: (Resp) -> Unit) =
        requestAsync("PUT", "/api/musteriler/$id", body, cb)

    fun deleteMusteri(id: Int, cb: (Resp) -> Unit) =
        requestAsync("DELETE", "/api/musteriler/$id", null, cb)

    /** Cihaz konumunu panele (POST /api/device-location) gönderir. */
    fun reportLocation(body: JSONObject, cb: (Resp) -> Unit) =
        requestAsync("POST", "/api/device-location", body, cb)

    /** API hata yanıtındaki {"error": "..."} mesajını güvenli şekilde çıkarır; yoksa genel mesaj. */
    fun errorText(r: Resp): String {
        // For -1 the body already carries a local reason or an exception message; a null message
        // falls back to the generic text.
        if (r.code == -1) return r.body ?: "Bağlantı yok"
        if (r.code == 401) return "Cihaz bağlantısı geçersiz — panelden yeni kod alıp tekrar bağlayın"
        r.body?.let {
            // A body that is not JSON, or has no non-empty error field, falls through to the
            // status message. For example, 500 with an HTML body gives "Sunucu hatası (500)".
            try { JSONObject(it).optString("error", "").let { e -> if (e.isNotEmpty()) return e } }
            catch (e: Exception) {}
        }
        return "Sunucu hatası (${r.code})"
    }

    // ───────── Internal ─────────

    private fun <T> getList(
        path: String,
        map: (JSONObject) -> T,
        cb: (List<T>?, String?) -> Unit
    ) {
        executor.execute {
            val resp = request("GET", path, null)
            var list: List<T>? = null
            var err: String? = null
            // A 2xx response with no readable body goes to the else branch and is reported as a
            // server error with its code, for example 204.
            if (resp.ok && resp.body != null) {
                try {
                    val arr = JSONArray(resp.body)
                    val out = ArrayList<T>(arr.length())
                    // If any element is not an object, or the mapper throws on it, the whole list
                    // is dropped and a parse error is reported.
                    for (i in 0 until arr.length()) out.add(map(arr.getJSONObject(i)))
                    list = out
                } catch (e: Exception) {
                    err = "Veri çözümlenemedi"
                    Log.e(TAG, "getList parse hata $path: ${e.message}")
                }
            } else {
                err = if (resp.code == -1) "Bağlantı yok" else "Sunucu hatası (${resp.code})"
            }
            // Exactly one of list and err is non-null when cb runs.
            main.post { cb(list, err) }
        }
    }

    private fun requestAsync(method: String, path: String, body: JSONObject?, cb: (Resp) -> Unit) {
        executor.execute {
            val resp = request(method, path, body)
            main.post { cb(resp) }
        }
    }

    private fun request(method: String, path: String, body: JSONObject?): Resp {
        // Both guards return before any connection is opened.
        val ctx = appCtx ?: return Resp(-1, "Uygulama hazır değil")
        if (!Config.eslesti(ctx)) return Resp(-1, "Cihaz bir işletmeye bağlı değil")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(Config.url(ctx, path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                // Headers must be set before the output stream is opened below, because
                // HttpURLConnection rejects request properties once it has connected.
                Config.authEkle(ctx, this) // kimlik doğrulama
                connectTimeout = 8000
                readTimeout = 8000
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Opening the output stream connects and sends the headers.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx responses are read from errorStream, which can be null, leaving text null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }
            conn.disconnect()
            Log.d(TAG, "$method $path -> $code")
            return Resp(code, text)
        } catch (e: Exception) {
            Log.e(TAG, "$method $path exception: ${e.javaClass.simpleName}: ${e.message}")
            conn?.disconnect()
            // The exception message may be null, in which case errorText shows its generic
            // no-connection text.
            return Resp(-1, e.message)
        }
    }
}
