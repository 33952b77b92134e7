/*
 * Robolectric tests cover the talep list on the home screen and the new-talep screen against a
 * PanelStub. The new-talep test opens the screen before pairing so the customer load fails, then
 * pairs, seeds customers and retries. It filters the list by search, adds a customer through
 * MusteriEkleActivity and hands that result back. It then fills the date, time slot and price, and
 * reads the saved talep back from the stub.
 */
package com.evlevo.caller

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TalepTest {
    @get:Rule val panel = PanelStub()

    @Test
    fun homeListsTalepler() {
        panel.esle()
        val id = panel.musteriEkle("Ayşe Yılmaz", "0532 111 22 33")
        panel.http("POST", "/api/talepler", JSONObject().put("musteri_id", id).put("hizmet_turu", "Ev Temizliği")
            .put("randevu_tarih", "2026-12-20"))
        val v = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // A row's subtitle joins service, status and date with " · "; the status "yeni" was not in
        // the request body.
        bekle { v.metinler().contains("Ev Temizliği · yeni · 2026-12-20") }
        // Exactly two TextViews on the home screen must show the customer's name.
        assertEquals(2, v.metinler().count { it == "Ayşe Yılmaz" })
    }

    @Test
    fun newTalepPickedSearchedAddedAndSaved() {
        val act = Robolectric.buildActivity(TalepEkleActivity::class.java).setup().get()
        // v is a function so each call reads the current views after the screen changes its
        // content.
        val v = { act.window.decorView }
        // The screen was built before pairing, so its first customer load fails with this message
        // and offers a retry.
        bekle { v().metinler().contains("Müşteriler yüklenemedi: Bağlantı yok") }

        panel.esle()
        panel.musteriEkle("Ayşe Yılmaz", "0532 111 22 33")
        panel.musteriEkle("Mehmet Kaya", "0555 444 33 22")
        v().bul("🔄  Tekrar Dene").performClick()
        bekle { v().metinler().contains("Mehmet Kaya") }
        val ara = v().bul("Müşteri ara (ad veya telefon)")
        // Search must match a lowercase name ("ayşe") and a digit group inside a phone ("555
        // 444"), each leaving exactly one of the two names.
        for ((q, kalan) in listOf("ayşe" to "Ayşe Yılmaz", "555 444" to "Mehmet Kaya")) {
            ara.text = q
            assertEquals(q, listOf(kalan), v().metinler().filter { it == "Ayşe Yılmaz" || it == "Mehmet Kaya" })
        }

        v().bul("➕  Yeni Müşteri Ekle").performClick()
        // Captures the startActivityForResult request so its intent can start the add screen and
        // later match the returned result.
        val istek = shadowOf(act).nextStartedActivityForResult
        val ekle = Robolectric.buildActivity(MusteriEkleActivity::class.java, istek.intent).setup().get()
        ekle.window.decorView.bul("Örn. Ayşe Yılmaz").text = "Zeynep Ak"
        ekle.window.decorView.bul("05xx xxx xx xx").text = "0544 222 11 00"
        ekle.window.decorView.bul("Müşteriyi Kaydet").performClick()
        bekle { ekle.isFinishing }
        // Passes the add screen's result code and intent back to the talep screen by hand.
        shadowOf(act).receiveResult(istek.intent, shadowOf(ekle).resultCode, shadowOf(ekle).resultIntent)
        // Once the result arrives, the form appears with the new customer shown.
        bekle { v().metinler().contains("Talebi Kaydet") }
        assertTrue(v().metinler().contains("Zeynep Ak"))

        v().bul("Örn. Ev temizliği").text = "Ev Temizliği"
        val tarih = v().tumu().filterIsInstance<android.widget.EditText>().first { it.hint == "Tarih seç" }
        tarih.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so 11 is December and the field must read
            // 2026-12-20.
            updateDate(2026, 11, 20)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        bekle { tarih.text.toString() == "2026-12-20" }
        v().bul("Sabah").performClick()
        v().bul("Örn. 1500").text = "3500"
        v().bul("Talebi Kaydet").performClick()
        bekle { act.isFinishing }

        val t = JSONArray(panel.http("GET", "/api/talepler", null).second).getJSONObject(0)
        // The price typed as "3500" is stored as the number 3500, "Sabah" as "sabah", and kaynak
        // "mobil" and durum "yeni" are set without being typed on the screen.
        assertEquals(listOf("Zeynep Ak", "0544 222 11 00", "Ev Temizliği", "2026-12-20", "sabah", 3500, "mobil", "yeni"),
            listOf("ad", "telefon", "hizmet_turu", "tercih_tarih", "saat_dilimi", "anlasilan_fiyat", "kaynak", "durum").map { t[it] })
        // The add screen still reports RESULT_OK after the whole talep flow.
        assertEquals(Activity.RESULT_OK, shadowOf(ekle).resultCode)
    }
}
