/*
 * Builds an empty customer form and posts it as a new customer. On success it returns the new id
 * to the calling activity and closes. A 409 response is treated as a duplicate phone number, and
 * its message names the existing customer when the body provides one. Any other failure re-enables
 * the button and shows the API error.
 */
package com.evlevo.caller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

// Yeni müşteri ekleme formu
class MusteriEkleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (root, c, footer) = Ui.scaffoldSticky(this)
        c.addView(Ui.title(this, "Yeni Müşteri"))

        val form = MusteriForm(this, c)

        val btn = Ui.primaryButton(this, "Müşteriyi Kaydet") {}
        footer.addView(btn)
        btn.setOnClickListener {
            val body = form.toBody() ?: return@setOnClickListener
            btn.isEnabled = false
            btn.text = "Kaydediliyor…"
            ApiClient.createMusteri(body) { r ->
                if (r.ok) {
                    // A null body is parsed as "{}", so a missing body, a missing "id" key or JSON
                    // that fails to parse all yield 0.
                    val id = try {
                        JSONObject(r.body ?: "{}").optInt("id", 0)
                    } catch (_: Exception) {
                        0
                    }
                    // The result is set before finish() so the caller receives "musteri_id", which
                    // may be 0 as described above.
                    setResult(Activity.RESULT_OK, Intent().putExtra("musteri_id", id))
                    toast("Müşteri eklendi ✅")
                    finish()
                } else if (r.code == 409) {
                    // Aynı telefonla kayıtlı müşteri var
                    btn.isEnabled = true
                    btn.text = "Müşteriyi Kaydet"
                    val ad = existingAd(r.body)
                    toast(
                        if (ad != null) "Bu telefon zaten kayıtlı: $ad"
                        else "Bu telefon numarası zaten kayıtlı",
                    )
                } else {
                    btn.isEnabled = true
                    btn.text = "Müşteriyi Kaydet"
                    toast("Hata: " + ApiClient.errorText(r))
                }
            }
        }
        setContentView(root)
    }

    /**
     * org.json's optString returns the text "null" for a JSON null, so {"existing_ad":null} gives
     * null here, just like an empty value, a missing key or a body that is not JSON.
     */
    private fun existingAd(json: String?): String? {
        if (json == null) return null
        return try {
            JSONObject(json).optString("existing_ad", "")
                .let { if (it.isEmpty() || it.equals("null", true)) null else it }
        } catch (_: Exception) {
            null
        }
    }

    private fun toast(m: String) =
        Toast.makeText(this, m, Toast.LENGTH_LONG).show()
}
