/*
 * Runs the new-request screen entirely from code-built views and swaps the whole content view
 * between a loading or error message, a searchable customer picker and the request form. onCreate
 * starts loadMusteriler, and its callback feeds renderState, which picks the screen from the
 * loading and loadError fields. Tapping a customer card, or returning from MusteriEkleActivity
 * with a new customer id, leads to renderForm. The form's "Değiştir" link goes back to the picker
 * using the cached list. The save button turns the filled fields into a JSON body for
 * ApiClient.createTalep and closes the screen on success.
 */
package com.evlevo.caller

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Yeni talep ekranı.
 *
 * Önce müşteri seçilir: mevcut müşteriler arasından ya da
 * "Yeni Müşteri Ekle" (MusteriEkleActivity) ile oluşturulup otomatik seçilerek.
 * Ardından talep formu (hizmet, oda, detay, tarihler, saat, saat dilimi,
 * fiyat, notlar) doldurulur ve ApiClient.createTalep ile kaydedilir.
 */
class TalepEkleActivity : AppCompatActivity() {

    /**
     * Both the error screen and the picker launch MusteriEkleActivity with this code, and
     * onActivityResult reacts only when this code comes back with RESULT_OK.
     */
    private val REQ_YENI_MUSTERI = 11

    private var musteriler: List<Musteri> = emptyList()
    /**
     * Starts true so that renderState, called first inside loadMusteriler, shows the loading
     * message; every reload sets it to true again.
     */
    private var loading = true
    private var loadError: String? = null
    private var secili: Musteri? = null
    /**
     * 0 means nothing is waiting to be selected. onActivityResult sets it only to a non-zero id,
     * and the next successful load clears it whether or not that id is found.
     */
    private var pendingSelectId = 0      // yeni eklenen müşteri geldiğinde otomatik seç

    /**
     * Holds the list layout of the most recently built picker. populateList does nothing while it
     * is still null.
     */
    private var listeContainer: LinearLayout? = null

    // Tek seçimli saat dilimi chip grubu için durum
    private var saatDilimi: String? = null
    /**
     * Holds the key and button of each chip in the current form. refreshChips restyles every
     * button by comparing its key with saatDilimi.
     */
    private val chips = mutableListOf<Pair<String, Button>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No view is set here; the first setContentView happens through renderState inside
        // loadMusteriler.
        loadMusteriler()
    }

    private fun loadMusteriler() {
        loading = true
        loadError = null
        renderState()

        // On success with a pending id that is present in the new list, the callback returns
        // before renderState, so the form replaces the loading screen directly. If the id is
        // missing, the plain picker is shown instead. On failure musteriler keeps its previous
        // contents, but the error screen is shown.
        ApiClient.getMusteriler { list, err ->
            loading = false
            if (list != null) {
                musteriler = list
                // Eğer az önce yeni bir müşteri eklendiyse onu otomatik seç
                if (pendingSelectId != 0) {
                    val id = pendingSelectId
                    // Cleared before the search, so an id that is not found is not retried on
                    // later reloads.
                    pendingSelectId = 0
                    val found = musteriler.firstOrNull { it.id == id }
                    if (found != null) {
                        secili = found
                        renderForm(found)
                        return@getMusteriler
                    }
                }
            } else {
                loadError = err
            }
            renderState()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_YENI_MUSTERI && resultCode == Activity.RESULT_OK) {
            // A null intent or a missing extra yields 0, which is ignored, so no reload happens.
            val id = data?.getIntExtra("musteri_id", 0) ?: 0
            if (id != 0) {
                pendingSelectId = id
                loadMusteriler()
            }
        }
    }

    // --- Durum yönetimi ---

    private fun renderState() {
        // Order matters: loading takes precedence over any error, and loadError is reset to null
        // at the start of every load.
        when {
            loading -> renderMessage("Müşteriler yükleniyor…")
            loadError != null -> renderError(loadError!!)
            else -> renderPicker()
        }
    }

    private fun renderMessage(msg: String) {
        val (root, content) = Ui.scaffold(this)
        content.addView(Ui.title(this, "Yeni Talep"))
        content.addView(Ui.body(this, msg).apply {
            setPadding(0, Ui.dp(this@TalepEkleActivity, 16), 0, 0)
        })
        setContentView(root)
    }

    private fun renderError(msg: String) {
        val (root, content) = Ui.scaffold(this)
        content.addView(Ui.title(this, "Yeni Talep"))
        content.addView(Ui.body(this, "Müşteriler yüklenemedi: $msg", color = "#b91c1c").apply {
            setPadding(0, Ui.dp(this@TalepEkleActivity, 16), 0, 0)
        })
        // Retrying goes through loadMusteriler, so the loading message appears again before the
        // result.
        content.addView(Ui.primaryButton(this, "🔄  Tekrar Dene") { loadMusteriler() })
        content.addView(Ui.ghostButton(this, "➕  Yeni Müşteri Ekle") {
            startActivityForResult(Intent(this, MusteriEkleActivity::class.java), REQ_YENI_MUSTERI)
        })
        setContentView(root)
    }

    // --- Müşteri seçim adımı ---

    private fun renderPicker() {
        val (root, content) = Ui.scaffold(this)
        content.addView(Ui.title(this, "Yeni Talep"))
        content.addView(Ui.body(this, "Önce müşteri seç").apply {
            setPadding(0, Ui.dp(this@TalepEkleActivity, 4), 0, 0)
        })

        val ara = Ui.input(this, "Müşteri ara (ad veya telefon)")
        content.addView(ara)

        content.addView(Ui.ghostButton(this, "➕  Yeni Müşteri Ekle") {
            startActivityForResult(Intent(this, MusteriEkleActivity::class.java), REQ_YENI_MUSTERI)
        })

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listeContainer = list
        content.addView(list)

        // Every edit rebuilds the rows from the full musteriler list, not from the rows already
        // shown.
        ara.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = populateList(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        populateList("")

        setContentView(root)
    }

    /**
     * Names are matched case-insensitively against the lowercased query, and phones are matched
     * against the trimmed query as typed. For example, " Ali " matches the name "ali veli", and
     * "532" matches any phone or name containing 532. An empty or blank query shows everyone.
     */
    private fun populateList(query: String) {
        val host = listeContainer ?: return
        host.removeAllViews()

        val trimmed = query.trim()
        val q = trimmed.lowercase()
        val filtered = if (trimmed.isEmpty()) musteriler else musteriler.filter {
            it.ad.lowercase().contains(q) || it.telefon.contains(trimmed)
        }
        // At most 25 rows are drawn. Customers beyond that can be reached only by narrowing the
        // search.
        val shown = filtered.take(25)

        // The message tells an empty customer list apart from a search with no match.
        if (shown.isEmpty()) {
            host.addView(Ui.body(
                this,
                if (musteriler.isEmpty()) "Henüz müşteri yok. Yukarıdan yeni müşteri ekle."
                else "Müşteri bulunamadı"
            ).apply {
                setPadding(Ui.dp(this@TalepEkleActivity, 4), Ui.dp(this@TalepEkleActivity, 18), 0, 0)
            })
            return
        }

        shown.forEach { m -> host.addView(musteriRow(m)) }
    }

    private fun musteriRow(m: Musteri): LinearLayout {
        val card = Ui.card(this)
        card.addView(TextView(this).apply {
            text = baslik(m)
            textSize = 16f
            setTextColor(Color.parseColor("#111827"))
            setTypeface(null, Typeface.BOLD)
        })
        card.addView(TextView(this).apply {
            text = altBilgi(m)
            textSize = 13f
            setTextColor(Color.parseColor("#6b7280"))
            setPadding(0, Ui.dp(this@TalepEkleActivity, 2), 0, 0)
        })
        card.isClickable = true
        card.setOnClickListener {
            secili = m
            renderForm(m)
        }
        return card
    }

    /**
     * Falls back from name to phone to "İsimsiz", so a card is never titled with an empty string.
     */
    private fun baslik(m: Musteri): String =
        if (m.ad.isNotEmpty()) m.ad
        else if (m.telefon.isNotEmpty()) m.telefon
        else "İsimsiz"

    /**
     * For an empty hizmetTuru, odaSayisi "3+1" and telefon "0555" this gives "Hizmet belirtilmemiş
     * · 3+1 · 0555". The service part is always present, and the other two appear only when
     * non-empty.
     */
    private fun altBilgi(m: Musteri): String {
        val parts = mutableListOf<String>()
        parts.add(if (m.hizmetTuru.isNotEmpty()) m.hizmetTuru else "Hizmet belirtilmemiş")
        if (m.odaSayisi.isNotEmpty()) parts.add(m.odaSayisi)
        if (m.telefon.isNotEmpty()) parts.add(m.telefon)
        return parts.joinToString(" · ")
    }

    // --- Talep formu adımı ---

    private fun renderForm(m: Musteri) {
        // The form is rebuilt from scratch each time, so old chip buttons and any earlier
        // time-slot choice must be dropped before saatDilimiRow adds new ones.
        chips.clear()
        saatDilimi = null

        // The save button goes into the separate bottom container, not into content with the
        // fields.
        val (root, content, bottom) = Ui.scaffoldSticky(this)
        content.addView(Ui.title(this, "Yeni Talep"))

        // Seçili müşteri kartı (pick & fill özetini kompakt tutar)
        val ozet = Ui.card(this)
        ozet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            addView(LinearLayout(this@TalepEkleActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(TextView(this@TalepEkleActivity).apply {
                    text = baslik(m)
                    textSize = 16f
                    setTextColor(Color.parseColor("#111827"))
                    setTypeface(null, Typeface.BOLD)
                })
                addView(TextView(this@TalepEkleActivity).apply {
                    text = altBilgi(m)
                    textSize = 13f
                    setTextColor(Color.parseColor("#6b7280"))
                    setPadding(0, Ui.dp(this@TalepEkleActivity, 2), 0, 0)
                })
            })

            addView(TextView(this@TalepEkleActivity).apply {
                text = "Değiştir"
                textSize = 13f
                setTextColor(Color.parseColor("#0d9488"))
                setTypeface(null, Typeface.BOLD)
                setPadding(Ui.dp(this@TalepEkleActivity, 12), Ui.dp(this@TalepEkleActivity, 8),
                    Ui.dp(this@TalepEkleActivity, 4), Ui.dp(this@TalepEkleActivity, 8))
                isClickable = true
                // Going back needs no network call: loading is false and loadError is null after
                // any successful load, so renderState shows the picker over the cached list.
                setOnClickListener {
                    secili = null
                    renderState()
                }
            })
        })
        content.addView(ozet)

        content.addView(Ui.label(this, "Hizmet Türü"))
        val hizmet = Ui.input(this, "Örn. Ev temizliği")
        // The customer's stored values are only a prefill; whatever the field holds at save time
        // is what gets sent.
        if (m.hizmetTuru.isNotEmpty()) hizmet.setText(m.hizmetTuru)
        content.addView(hizmet)

        content.addView(Ui.label(this, "Oda Sayısı"))
        val oda = Ui.input(this, "Örn. 3+1")
        if (m.odaSayisi.isNotEmpty()) oda.setText(m.odaSayisi)
        content.addView(oda)

        content.addView(Ui.label(this, "Detay"))
        val detay = Ui.input(this, "Talep detayı", InputType.TYPE_CLASS_TEXT, 3)
        content.addView(detay)

        content.addView(Ui.label(this, "Tercih Edilen Tarih"))
        val tercih = Ui.dateField(this, "Tarih seç")
        content.addView(tercih)

        content.addView(Ui.label(this, "Randevu Tarihi"))
        val randTarih = Ui.dateField(this, "Tarih seç")
        content.addView(randTarih)

        content.addView(Ui.label(this, "Randevu Saati"))
        val randSaat = Ui.input(this, "Örn. 14:00", InputType.TYPE_CLASS_DATETIME)
        content.addView(randSaat)

        content.addView(Ui.label(this, "Saat Dilimi"))
        content.addView(saatDilimiRow())

        content.addView(Ui.label(this, "Anlaşılan Fiyat (₺)"))
        val fiyat = Ui.input(this, "Örn. 1500", InputType.TYPE_CLASS_NUMBER)
        content.addView(fiyat)

        content.addView(Ui.label(this, "Notlar"))
        val notlar = Ui.input(this, "İsteğe bağlı not", InputType.TYPE_CLASS_TEXT, 2)
        content.addView(notlar)

        // --- Alt sabit buton ---
        val kaydet = Ui.primaryButton(this, "Talebi Kaydet") { /* setOnClickListener aşağıda */ }
        bottom.addView(kaydet)

        kaydet.setOnClickListener {
            // Optional keys are put only when Ui.clean gives a non-null value, so absent keys are
            // left out of the body. The "ad" key falls back to the phone when the name is empty.
            val body = JSONObject().apply {
                put("musteri_id", m.id)
                put("ad", m.ad.ifEmpty { m.telefon })
                put("telefon", m.telefon)
                Ui.clean(hizmet.text?.toString())?.let { put("hizmet_turu", it) }
                Ui.clean(oda.text?.toString())?.let { put("oda_sayisi", it) }
                Ui.clean(detay.text?.toString())?.let { put("detay", it) }
                Ui.clean(tercih.text?.toString())?.let { put("tercih_tarih", it) }
                Ui.clean(randTarih.text?.toString())?.let { put("randevu_tarih", it) }
                Ui.clean(randSaat.text?.toString())?.let { put("randevu_saat", it) }
                saatDilimi?.let { put("saat_dilimi", it) }
                // Text that does not parse as an Int drops the key silently; for example, "1500"
                // is sent as 1500, while an unparseable value omits anlasilan_fiyat.
                Ui.clean(fiyat.text?.toString())?.toIntOrNull()?.let { put("anlasilan_fiyat", it) }
                Ui.clean(notlar.text?.toString())?.let { put("notlar", it) }
                put("kaynak", "mobil")
            }

            // Disabling the button before the request keeps repeated taps from sending duplicate
            // requests while one is in flight.
            kaydet.isEnabled = false
            kaydet.text = "Kaydediliyor…"

            // On failure the button and its label are restored so the user can retry with the same
            // fields still filled in; on success finish closes the screen.
            ApiClient.createTalep(body) { resp ->
                if (resp.ok) {
                    toast("Talep oluşturuldu ✅")
                    finish()
                } else {
                    kaydet.isEnabled = true
                    kaydet.text = "Talebi Kaydet"
                    toast("Hata: ${ApiClient.errorText(resp)}")
                }
            }
        }

        setContentView(root)
    }

    private fun saatDilimiRow(): HorizontalScrollView {
        // The first value of each pair is the key sent as saat_dilimi; the second is only the
        // button label.
        val secenekler = listOf("sabah" to "Sabah", "ogleden_once" to "Öğleden Önce", "ogleden_sonra" to "Öğleden Sonra", "tam_gun" to "Tüm Gün")

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        secenekler.forEach { (key, label) ->
            val chip = Button(this).apply {
                text = label
                isAllCaps = false
                stateListAnimator = null
                minWidth = 0
                minimumWidth = 0
                textSize = 13f
                setPadding(Ui.dp(this@TalepEkleActivity, 16), 0, Ui.dp(this@TalepEkleActivity, 16), 0)
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this@TalepEkleActivity, 40))
                lp.rightMargin = Ui.dp(this@TalepEkleActivity, 8)
                layoutParams = lp
                setOnClickListener {
                    // Tapping the selected chip clears the choice, and tapping another replaces
                    // it, so at most one key is ever set. For example, tapping "Sabah" twice
                    // leaves saatDilimi null.
                    saatDilimi = if (saatDilimi == key) null else key
                    refreshChips()
                }
            }
            chips.add(key to chip)
            row.addView(chip)
        }
        // Runs once after all chips exist so they start in the unselected style, because
        // renderForm has just reset saatDilimi.
        refreshChips()
        return HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(row)
        }
    }

    /**
     * Gives every chip a new rounded GradientDrawable on each call: filled teal when selected,
     * white with a light border otherwise.
     */
    private fun refreshChips() {
        chips.forEach { (key, button) ->
            val secili = key == saatDilimi
            button.background = GradientDrawable().apply {
                cornerRadius = Ui.dp(this@TalepEkleActivity, 20).toFloat()
                if (secili) {
                    setColor(Color.parseColor("#0d9488"))
                } else {
                    setColor(Color.WHITE)
                    setStroke(Ui.dp(this@TalepEkleActivity, 1), Color.parseColor("#e5e7eb"))
                }
            }
            button.setTextColor(if (secili) Color.WHITE else Color.parseColor("#374151"))
        }
    }

    /**
     * Used for the save result messages and shown with LENGTH_LONG.
     */
    internal fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
