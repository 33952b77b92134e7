/*
 * Builds a customer create/edit form into the given layout and turns its values into a JSON
 * request body. The constructor adds each label and field in display order and can prefill them
 * from an Init. The service-type selection decides what rebuildOda puts in odaContainer: a numeric
 * area input for office cleaning, a room-count select for any other service, or nothing when no
 * service is chosen. toBody reads every field and validates only the name and phone.
 */
package com.evlevo.caller

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Müşteri oluşturma/düzenleme formu gövdesi.
 *
 * Sadece body alanları kurar — butonları (Kaydet/İptal/Sil) çağıran yan
 * kurar.
 */
class MusteriForm(
    private val act: AppCompatActivity,
    content: LinearLayout,
    initial: Init? = null
) {
    /**
     * Prefill values for editing; each defaults to an empty string, which leaves its field blank.
     */
    data class Init(
        val ad: String = "", val telefon: String = "", val adres: String = "",
        val hizmetTuru: String = "", val odaSayisi: String = "",
        val kaynak: String = "", val notlar: String = ""
    )

    // rebuildOda() init sırasında çağrıldığı için bu alan ondan önce tanımlı olmalı.
    private var odaField: EditText? = null
    private val ad: EditText
    private val tel: EditText
    private val hizmet: EditText
    private val odaContainer: LinearLayout
    private val adres: EditText
    private val kaynak: EditText
    private val notlar: EditText

    init {
        content.addView(Ui.label(act, "Ad Soyad *"))
        ad = Ui.input(act, "Örn. Ayşe Yılmaz").also { it.setText(initial?.ad ?: ""); content.addView(it) }
        content.addView(Ui.label(act, "Telefon *"))
        tel = Ui.input(act, "05xx xxx xx xx", InputType.TYPE_CLASS_PHONE).also { it.setText(initial?.telefon ?: ""); content.addView(it) }
        content.addView(Ui.label(act, "Hizmet Türü"))
        // The callback rebuilds the room field with an empty prefill, so changing the service
        // discards any room or area value already entered.
        hizmet = Ui.selectField(act, "Hizmet türü seçin", HIZMET, initial?.hizmetTuru) { rebuildOda("") }
        content.addView(hizmet)
        odaContainer = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
        content.addView(odaContainer)
        // hizmet is already filled here, so the initial odaSayisi goes into the field variant that
        // matches the initial service.
        rebuildOda(initial?.odaSayisi ?: "")
        content.addView(Ui.label(act, "Konum / Adres"))
        adres = Ui.input(act, "Adres veya WhatsApp konum linki…", InputType.TYPE_CLASS_TEXT, 2).also { it.setText(initial?.adres ?: ""); content.addView(it) }
        content.addView(Ui.label(act, "Nereden Duydunuz?"))
        // A stored source that is not one of the KAYNAK options is dropped rather than shown,
        // whereas hizmet takes its initial value unfiltered.
        kaynak = Ui.selectField(act, "Seçiniz", KAYNAK, initial?.kaynak?.takeIf { it in KAYNAK })
        content.addView(kaynak)
        content.addView(Ui.label(act, "Notlar"))
        notlar = Ui.input(act, "İsteğe bağlı not", InputType.TYPE_CLASS_TEXT, 3).also { it.setText(initial?.notlar ?: ""); content.addView(it) }
    }

    private fun rebuildOda(prefill: String) {
        odaContainer.removeAllViews(); odaField = null
        // With no service chosen, the container stays empty and odaField stays null, so toBody
        // sends oda_sayisi as JSON null.
        val hizmetDeger = Ui.clean(hizmet.text?.toString()) ?: return
        // For example, "Ofis Temizliği" gives a number input for square metres, while "Ev
        // Temizliği" gives a select over the ODA options.
        if (hizmetDeger == OFIS) {
            odaContainer.addView(Ui.label(act, "Büyüklük (m²)"))
            val f = Ui.input(act, "ör. 200", InputType.TYPE_CLASS_NUMBER).also { it.setText(prefill) }
            odaContainer.addView(f); odaField = f
        } else {
            odaContainer.addView(Ui.label(act, "Oda Sayısı"))
            val f = Ui.selectField(act, "Oda sayısı seçin", ODA, prefill.ifEmpty { null })
            odaContainer.addView(f); odaField = f
        }
    }

    /**
     * Returns the trimmed phone text, or an empty string when there is none, without the
     * validation that toBody applies.
     */
    fun telefon(): String = tel.text?.toString()?.trim().orEmpty()

    /** Form geçersizse hata Toast'u gösterip null döner. */
    fun toBody(): JSONObject? {
        val adV = Ui.clean(ad.text?.toString())
        val telV = Ui.clean(tel.text?.toString())
        // Name is checked before phone, so only the first missing field is reported.
        if (adV == null) { toast("Ad Soyad zorunlu"); return null }
        if (telV == null) { toast("Telefon zorunlu"); return null }
        // Optional fields that are empty are written as JSON null, so every key is always present;
        // oda_sayisi holds either an area or a room count, depending on the service.
        return JSONObject().apply {
            put("ad", adV); put("telefon", telV)
            put("adres", Ui.clean(adres.text?.toString()) ?: JSONObject.NULL)
            put("hizmet_turu", Ui.clean(hizmet.text?.toString()) ?: JSONObject.NULL)
            put("oda_sayisi", Ui.clean(odaField?.text?.toString()) ?: JSONObject.NULL)
            put("kaynak", Ui.clean(kaynak.text?.toString()) ?: JSONObject.NULL)
            put("notlar", Ui.clean(notlar.text?.toString()) ?: JSONObject.NULL)
        }
    }

    private fun toast(m: String) = Toast.makeText(act, m, Toast.LENGTH_LONG).show()

    companion object {
        private const val OFIS = "Ofis Temizliği"
        val HIZMET = listOf("Ev Temizliği", OFIS, "İnşaat Sonrası", "Taşınma Temizliği")
        val ODA = listOf("1+1", "2+0", "2+1", "3+1", "4+1", "5+1 ve üzeri")
        val KAYNAK = listOf("Google Ads", "Çevre", "Eski İş", "Instagram")
    }
}
