/*
 * Shows an existing customer for viewing and editing, with the form prefilled from Intent extras,
 * plus buttons to dial the number, delete after a confirmation dialog, and save changes. The
 * customer id read from the "id" extra is shared by the update and delete calls. A successful save
 * or delete closes the screen, and a failure shows the API error text in a toast.
 */
package com.evlevo.caller

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

// Müşteri Detay/Düzenle: arama, kaydetme ve silme.
class MusteriDetayActivity : AppCompatActivity() {

    /**
     * Stays 0 when the Intent has no "id" extra, and that 0 is still passed to the update and
     * delete calls.
     */
    private var musteriId = 0
    private lateinit var form: MusteriForm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        musteriId = intent.getIntExtra("id", 0)

        val (root, c, footer) = Ui.scaffoldSticky(this)
        c.addView(Ui.title(this, "Müşteri"))
        // The click lambda reads form only when tapped, so it works even though the lateinit form
        // is assigned after this button is created.
        c.addView(Ui.ghostButton(this, "📞  Ara") {
            val tel = form.telefon()
            // ACTION_DIAL only opens the dialer with the number filled in and places no call; an
            // empty phone shows a toast instead.
            if (tel.isNotEmpty()) {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:" + tel),
                    ),
                )
            } else {
                toast("Telefon yok")
            }
        })

        // Form verileri Intent extra'larından
        form = MusteriForm(
            this, c, MusteriForm.Init(
                ad = intent.getStringExtra("ad") ?: "",
                telefon = intent.getStringExtra("telefon") ?: "",
                adres = intent.getStringExtra("adres") ?: "",
                hizmetTuru = intent.getStringExtra("hizmet_turu") ?: "",
                odaSayisi = intent.getStringExtra("oda_sayisi") ?: "",
                kaynak = intent.getStringExtra("kaynak") ?: "",
                notlar = intent.getStringExtra("notlar") ?: "",
            ),
        )

        c.addView(Ui.ghostButton(this, "🗑  Müşteriyi Sil") {
            AlertDialog.Builder(this)
                .setMessage(
                    "Bu müşteriyi silmek istediğine emin misin? " +
                        "Bağlı talep ve arama kayıtları silinmez, yalnız müşteri " +
                        "bağlantısı kopar.",
                )
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Sil") { _, _ -> doDelete() }
                .show()
        })

        // The handler is attached separately below because it needs the btn reference itself to
        // disable and relabel the button.
        val btn = Ui.primaryButton(this, "Kaydet") {}
        footer.addView(btn)
        btn.setOnClickListener {
            // A null body ends the click with no request sent and the button left unchanged.
            val body = form.toBody() ?: return@setOnClickListener
            // The button is disabled while the request is pending so repeated taps cannot send
            // duplicate updates; only the failure branch restores it, because success finishes the
            // activity.
            btn.isEnabled = false
            btn.text = "Kaydediliyor…"
            ApiClient.updateMusteri(musteriId, body) { r ->
                if (r.ok) {
                    toast("Kaydedildi ✅")
                    finish()
                } else {
                    btn.isEnabled = true
                    btn.text = "Kaydet"
                    toast("Hata: " + ApiClient.errorText(r))
                }
            }
        }
        setContentView(root)
    }

    /**
     * Called only from the dialog's "Sil" button; on failure the screen stays open.
     */
    private fun doDelete() {
        ApiClient.deleteMusteri(musteriId) { r ->
            if (r.ok) {
                toast("Müşteri silindi")
                finish()
            } else {
                toast("Hata: " + ApiClient.errorText(r))
            }
        }
    }

    private fun toast(m: String) =
        Toast.makeText(this, m, Toast.LENGTH_LONG).show()
}
