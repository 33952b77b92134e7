package com.evlevo.caller

import android.content.Context
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Arama kayıtlarını sunucuya yollar (/api/call-log).
 *
 *  - Her kayıt önce kalıcı bir kuyruğa yazılır; gönderilemeyenler
 *    kuyrukta kalır ve sonraki denemede tekrar gönderilir.
 *  - Çalışma tek-thread executor üzerinde döner.
 */
object CallLogger {

    private const val PATH = "/api/call-log"
    private const val PREFS = "evlevo_call_queue"
    private const val KEY_QUEUE = "pending"

    private const val TAG = "EvlevoCaller"

    enum class Direction { INCOMING, OUTGOING, MISSED }

    /**
     * One thread means enqueue and flush never overlap, so each read-modify-write of the stored
     * queue sees the previous one's result. Being a daemon, it does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "EvlevoCallLogger").apply { isDaemon = true }
    }

    /** Tek bir arama kaydı ekler ve gönderimi dener. */
    fun log(
        context: Context,
        number: String,
        direction: Direction,
        startedAt: Long,
        endedAt: Long
    ) {
        val app = context.applicationContext
        val payload = JSONObject().apply {
            put("device_id", deviceId(app))
            put("phone", number)
            put("direction", direction.name.lowercase())
            put("started_at", startedAt)
            put("ended_at", endedAt)
            // Whole seconds, truncated, and never negative. For example, 1 000 → 62 500 ms gives
            // 61, and an end before the start gives 0.
            put("duration_sec", maxOf(0L, (endedAt - startedAt) / 1000))
        }
        Log.d(TAG, "CallLogger.log() schedule payload=$payload")
        executor.execute {
            // Enqueue runs before flush, so the new record is sent after every older pending
            // record, in arrival order.
            enqueueInternal(app, payload)
            flushInternal(app)
        }
    }

    /** Bekleyen kayıtları yeniden dener. */
    fun flushQueue(context: Context) {
        val app = context.applicationContext
        executor.execute { flushInternal(app) }
    }

    private fun enqueueInternal(context: Context, payload: JSONObject) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(sp.getString(KEY_QUEUE, "[]") ?: "[]")
        arr.put(payload)
        sp.edit().putString(KEY_QUEUE, arr.toString()).apply()
        Log.d(TAG, "Kuyruğa eklendi, uzunluk=${arr.length()}")
    }

    private fun flushInternal(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(sp.getString(KEY_QUEUE, "[]") ?: "[]")
        // An empty queue returns here without writing.
        if (arr.length() == 0) return
        Log.d(TAG, "flushInternal başlıyor, bekleyen=${arr.length()}")

        val remaining = JSONArray()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            // Sending stops at the first failure. Records already accepted are dropped, and the
            // failed record plus everything after it are kept in their original order.
            if (!post(context, item)) {
                remaining.put(item)
                // Gönderim başarısızsa kalanları sırayla saklayıp çık.
                for (j in i + 1 until arr.length()) remaining.put(arr.getJSONObject(j))
                break
            }
        }
        // `apply()` updates the in-memory preferences at once, so the next task on this thread
        // reads the new queue even before the disk write finishes.
        sp.edit().putString(KEY_QUEUE, remaining.toString()).apply()
        Log.d(TAG, "flushInternal bitti, kalan=${remaining.length()}")
    }

    private fun post(context: Context, payload: JSONObject): Boolean {
        // Cihaz bir işletmeyle eşleşmemişse gönderme; kayıt kuyrukta kalır.
        if (!Config.eslesti(context)) {
            Log.w(TAG, "Cihaz bir işletmeye bağlı değil — kayıt kuyrukta bekliyor")
            return false
        }
        val url = Config.url(context, PATH)
        var conn: HttpURLConnection? = null
        return try {
            Log.d(TAG, "POST -> $url body=$payload")
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                Config.authEkle(context, this)
                doOutput = true
                connectTimeout = 6000
                readTimeout = 6000
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val contentType = conn.contentType ?: ""
            // Non-2xx responses are read from `errorStream`, which may be null. The body is then
            // null and is only used for logging.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.take(500)
            conn.disconnect()
            val looksJson = contentType.contains("application/json", ignoreCase = true) ||
                (body != null && (body.trimStart().startsWith("{") || body.trimStart().startsWith("[")))
            // Success needs a 2xx code and a JSON-looking reply, meaning either a JSON content
            // type or a body starting with "{" or "[". A 2xx HTML page counts as a failure and the
            // record stays queued.
            val ok = code in 200..299 && looksJson
            if (!ok && code in 200..299) {
                Log.w(
                    TAG,
                    "HTTP 200 ama JSON değil — sunucu bir giriş duvarı döndürüyor olabilir. contentType=$contentType"
                )
            }
            Log.d(TAG, "POST cevap code=$code contentType=$contentType ok=$ok body=$body")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "POST exception: ${e.javaClass.simpleName}: ${e.message}")
            conn?.disconnect()
            false
        }
    }

    /**
     * Falls back to "unknown" when `ANDROID_ID` is null.
     */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}
