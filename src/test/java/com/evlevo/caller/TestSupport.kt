package com.evlevo.caller

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the panel replacement (stubs/panel.py) on a free port for one test. */
class PanelStub : ExternalResource() {
    private lateinit var proc: Process
    var port = 0
    val url get() = "http://127.0.0.1:$port"
    /** Each line the stub printed (every stored call record and location is one JSON line). */
    val satirlar: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** The stub's request log (one line a request, on its stderr). */
    val istekler: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var token = ""

    override fun before() {
        port = ServerSocket(0).use { it.localPort }
        proc = ProcessBuilder("python3", File("stubs/panel.py").absolutePath, "--port", "$port").start()
        Thread { proc.inputStream.bufferedReader().forEachLine { satirlar.add(it) } }.apply { isDaemon = true }.start()
        Thread { proc.errorStream.bufferedReader().forEachLine { istekler.add(it) } }.apply { isDaemon = true }.start()
        val son = System.currentTimeMillis() + 10_000
        while (true) {
            try { Socket("127.0.0.1", port).close(); break } catch (e: Exception) {
                check(System.currentTimeMillis() < son) { "stub did not start" }; Thread.sleep(50)
            }
        }
        token = eslesKod("test").getString("token")
    }

    override fun after() { proc.destroy() }

    fun yeniKod(): String = JSONObject(http("POST", "/panel/telefon-bagla", null).second).getString("kod")

    private fun eslesKod(cihaz: String) =
        JSONObject(http("POST", "/api/cihaz/eslestir", JSONObject().put("kod", yeniKod()).put("device_id", cihaz)).second)

    /** Pairs the app's settings with the stub, as a successful EslesmeActivity leaves them. */
    fun esle(ctx: Context = RuntimeEnvironment.getApplication()) {
        val r = eslesKod("app")
        Config.kaydet(ctx, url, r.getString("token"), r.getString("isletme_ad"))
    }

    /** A request as the panel's own user, to set up or check the stub's data. */
    fun http(method: String, path: String, body: JSONObject?): Pair<Int, String> {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to s.bufferedReader().use { it.readText() }
    }

    fun musteriEkle(ad: String, telefon: String, vararg alan: Pair<String, Any>): Int {
        val b = JSONObject().put("ad", ad).put("telefon", telefon)
        alan.forEach { b.put(it.first, it.second) }
        return JSONObject(http("POST", "/api/musteriler", b).second).getInt("id")
    }

    /** Records of one kind printed by the stub, e.g. those with a "direction" (call records). */
    fun kayitlar(anahtar: String) = satirlar.toList().map { JSONObject(it) }.filter { it.has(anahtar) }
}

/**
 * A server that answers every request with a 200 HTML page (a login wall); returns its URL and request count.
 * With [kapi], each answer waits until it is opened.
 */
fun htmlSunucu(kapi: CountDownLatch? = null): Pair<String, AtomicInteger> {
    val sayac = AtomicInteger()
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { ex ->
        sayac.incrementAndGet()
        kapi?.await()
        val b = "<html>Giriş</html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html")
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }
    s.start()
    return "http://127.0.0.1:${s.address.port}" to sayac
}

/** Lets background threads and the main looper run until [kosul] holds (10 s at most). */
fun bekle(kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        check(System.currentTimeMillis() < son) { "timed out" }
        Thread.sleep(20)
    }
}

/** Every view under this one. */
fun View.tumu(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tumu() } } ?: emptyList())

/** The text view whose text or hint is [yazi]. */
fun View.bul(yazi: String): TextView = tumu().filterIsInstance<TextView>()
    .first { it.text.toString() == yazi || it.hint?.toString() == yazi }

fun View.metinler(): List<String> = tumu().filterIsInstance<TextView>().map { it.text.toString() }
