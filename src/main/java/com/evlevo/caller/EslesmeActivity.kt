/*
 * Pairs the device with a business account on the server. onCreate builds a form for the code, an
 * optional device name and the server address. esles checks the input, posts it as JSON on a
 * background thread and hands the outcome back to the main thread. On success the host, token and
 * business name go to Config.kaydet and the screen closes. If the device is already paired, a
 * second button clears Config and rebuilds the screen.
 */
package com.evlevo.caller

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cihazı paneldeki işletmeye bağlar: admin "+ Telefon Bağla" ile alınan kodu girer.
 */
class EslesmeActivity : AppCompatActivity() {

    /**
     * A single daemon worker runs pairing requests in the order they are sent and does not keep
     * the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "EvlevoEslesme").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (root, content) = Ui.scaffold(this)

        content.addView(Ui.title(this, "Cihazı bağla"))
        content.addView(
            Ui.body(
                this,
                "Panelde Konum sayfasındaki “+ Telefon Bağla” ile aldığınız 6 haneli kodu girin. " +
                    "Kod 15 dakika geçerlidir ve tek kullanımlıktır."
            )
        )

        val card = Ui.card(this)
        card.addView(Ui.label(this, "Eşleştirme kodu"))
        val codeEt = Ui.input(this, "ABC123", InputType.TYPE_CLASS_TEXT)
        // Input is upper-cased and capped at six characters, and esles rejects anything shorter
        // after trimming, so only exactly six characters are ever sent.
        codeEt.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(6))
        card.addView(codeEt)

        card.addView(Ui.label(this, "Cihaz adı (isteğe bağlı)"))
        val adEt = Ui.input(this, "Ör. Ofis telefonu")
        card.addView(adEt)

        card.addView(Ui.label(this, "Sunucu adresi"))
        val hostEt = Ui.input(this, "https://admin.panel.example", InputType.TYPE_TEXT_VARIATION_URI)
        hostEt.setText(Config.host(this))
        card.addView(hostEt)
        content.addView(card)

        // The real listener is set on the next line because esles needs this same button to
        // disable and relabel it.
        val connectBtn = Ui.primaryButton(this, "Bağlan") {}
        connectBtn.setOnClickListener { esles(hostEt, codeEt, adEt, connectBtn) }
        content.addView(connectBtn)

        // The unpair section appears only when Config reports an existing pairing; after clearing,
        // recreate rebuilds the form without it.
        if (Config.eslesti(this)) {
            val isletme = Config.isletmeAd(this)
            content.addView(Ui.body(this, "Bu cihaz şu an \"${isletme ?: "bilinmeyen işletme"}\" hesabına bağlı."))
            content.addView(Ui.ghostButton(this, "Bağlantıyı kaldır") {
                Config.temizle(this)
                Toast.makeText(this, "Bağlantı kaldırıldı", Toast.LENGTH_SHORT).show()
                recreate()
            })
        }

        setContentView(root)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pairing already sent still finishes; the idle worker then ends with the screen.
        executor.shutdown()
    }

    private fun esles(hostEt: EditText, codeEt: EditText, adEt: EditText, btn: Button) {
        val kod = codeEt.text.toString().trim()
        if (kod.length < 6) { Toast.makeText(this, "6 haneli kodu girin", Toast.LENGTH_SHORT).show(); return }
        val host = hostEt.text.toString().trim().ifEmpty { Config.VARSAYILAN_HOST }
        // The button is disabled so repeated taps cannot send parallel requests; the posted
        // callback re-enables it whatever the outcome.
        btn.isEnabled = false; btn.text = "Bağlanıyor…"

        // The body is built on the main thread from the view text, so the worker never reads
        // views; ad is left out when blank.
        val body = JSONObject().apply {
            put("kod", kod)
            put("device_id", CallLogger.deviceId(this@EslesmeActivity))
            val ad = adEt.text.toString().trim()
            if (ad.isNotEmpty()) put("ad", ad)
        }
        executor.execute {
            var hata: String? = null
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                // Trailing slashes are stripped so that a host typed with a final slash does not
                // produce a double slash before api.
                conn = (URL(host.trimEnd('/') + "/api/cihaz/eslestir").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    connectTimeout = 8000; readTimeout = 8000
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx responses are read from errorStream, which can be null, and then text is
                // null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                conn.disconnect()
                // A 2xx with no body falls to the else branch and reports Sunucu hatası with its
                // code. A 2xx body that is not JSON throws and lands in the catch.
                if (code in 200..299 && text != null) {
                    val json = JSONObject(text)
                    val token = json.optString("token", "")
                    if (token.isEmpty()) hata = "Sunucu token döndürmedi"
                    else {
                        // applicationContext is used because this runs on the worker thread,
                        // possibly after the activity is gone; isletme_ad is null when absent.
                        Config.kaydet(applicationContext, host, token, json.optString("isletme_ad", null))
                        ok = true
                    }
                } else {
                    // The server's error field is preferred; a missing field, or an empty or
                    // unparsable body, falls back to Sunucu hatası with the HTTP code.
                    hata = try { JSONObject(text ?: "{}").optString("error", "").ifEmpty { "Sunucu hatası ($code)" } } catch (e: Exception) { "Sunucu hatası ($code)" }
                }
            } catch (e: Exception) {
                hata = "Bağlantı kurulamadı: ${e.message}"
                conn?.disconnect()
            }
            // Views and Toasts are touched only on the main thread, so the result is posted back
            // through the main-looper handler.
            main.post {
                btn.isEnabled = true; btn.text = "Bağlan"
                if (ok) {
                    Toast.makeText(this, "Bağlandı: ${Config.isletmeAd(this) ?: "işletme"}", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this, hata ?: "Hata", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
