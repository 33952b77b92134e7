/*
 * Robolectric tests cover adding, listing, editing, calling and deleting customers against a
 * PanelStub, with the app paired before each test. The add and detail screens are filled through
 * views found by their text or hint. Results are read back from the stub through panel.http, which
 * uses the panel's own token. Toasts are reset before each save so the assertions see only that
 * save's message.
 */
package com.evlevo.caller

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MusteriTest {
    @get:Rule val panel = PanelStub()

    /**
     * Each test starts paired, so the app's requests carry a token the stub accepts.
     */
    @Before fun esle() = panel.esle()

    /**
     * Returns right after the click without waiting, so callers decide whether to bekle for the
     * finish or check a toast that appears at once.
     */
    private fun ekle(ad: String, tel: String): Activity {
        val act = Robolectric.buildActivity(MusteriEkleActivity::class.java).setup().get()
        val v = act.window.decorView
        v.bul("Örn. Ayşe Yılmaz").text = ad
        v.bul("05xx xxx xx xx").text = tel
        ShadowToast.reset()
        v.bul("Müşteriyi Kaydet").performClick()
        return act
    }

    /**
     * Opens a picker field, looks up the option's index in the latest AlertDialog's items and
     * clicks it; an absent option gives index -1.
     */
    private fun sec(act: Activity, alan: String, secenek: String) {
        act.window.decorView.bul(alan).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(d).clickOnItem(shadowOf(d).items.map { it.toString() }.indexOf(secenek))
    }

    @Test
    fun addsCustomersAndReturnsTheirIds() {
        for ((ad, tel) in listOf("Ayşe Yılmaz" to "0532 111 22 33", "Mehmet Kaya" to "0555 444 33 22")) {
            val act = ekle(ad, tel)
            bekle { act.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
            // The new customer's id comes back in the result intent under "musteri_id"; reading it
            // back from the stub shows the name and phone were stored as typed.
            val id = shadowOf(act).resultIntent.getIntExtra("musteri_id", 0)
            val m = JSONObject(panel.http("GET", "/api/musteriler/$id", null).second)
            assertEquals(ad to tel, m.getString("ad") to m.getString("telefon"))
        }
    }

    @Test
    fun refusesMissingFieldsAndTakenPhone() {
        panel.musteriEkle("Ayşe Yılmaz", "0532 111 22 33")
        // These checks run before any request: the toast is asserted without bekle, and a phone of
        // only a space counts as missing.
        for ((ad, tel, mesaj) in listOf(Triple("", "0532", "Ad Soyad zorunlu"), Triple("Ali", " ", "Telefon zorunlu"))) {
            val act = ekle(ad, tel)
            assertEquals(mesaj, ShadowToast.getTextOfLatestToast())
            assertFalse(act.isFinishing)
        }
        // "+90 532 111 22 33" is written differently from the stored "0532 111 22 33" yet must be
        // refused as taken, naming the owner; the save button must be enabled again afterwards.
        val act = ekle("Ali", "+90 532 111 22 33")
        bekle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Bu telefon zaten kayıtlı: Ayşe Yılmaz", ShadowToast.getTextOfLatestToast())
        assertTrue(act.window.decorView.bul("Müşteriyi Kaydet").isEnabled)
    }

    @Test
    fun homeListOpensCustomerDetailFilled() {
        // Extra fields go into the POST body as vararg pairs next to ad and telefon.
        val id = panel.musteriEkle("Ayşe Yılmaz", "0532 111 22 33", "adres" to "Kadıköy", "hizmet_turu" to "Ev Temizliği",
            "oda_sayisi" to "3+1", "kaynak" to "Instagram", "notlar" to "kedi var")
        val ana = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bekle { ana.window.decorView.metinler().contains("Ayşe Yılmaz") }
        // Clears earlier starts so nextStartedActivity is the one from this click; the click goes
        // to the row, which is the parent of the name's TextView.
        shadowOf(ana).clearNextStartedActivities()
        (ana.window.decorView.bul("Ayşe Yılmaz").parent as android.view.View).performClick()
        val intent = shadowOf(ana).nextStartedActivity
        assertEquals(MusteriDetayActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getIntExtra("id", 0))

        val v = Robolectric.buildActivity(MusteriDetayActivity::class.java, intent).setup().get().window.decorView
        val alanlar = v.tumu().filterIsInstance<EditText>().map { it.text.toString() }
        // The detail screen's EditTexts must appear in this order (name, phone, service, room
        // count, address, source, notes), not in the order the fields were sent.
        assertEquals(listOf("Ayşe Yılmaz", "0532 111 22 33", "Ev Temizliği", "3+1", "Kadıköy", "Instagram", "kedi var"), alanlar)
    }

    /**
     * The name extra "Ayşe" is what the name field shows, which is how the edit step finds it.
     */
    private fun detay(id: Int, tel: String) = Robolectric.buildActivity(MusteriDetayActivity::class.java,
        Intent().putExtra("id", id).putExtra("ad", "Ayşe").putExtra("telefon", tel)).setup().get()

    @Test
    fun editsCallsAndDeletesCustomer() {
        val id = panel.musteriEkle("Ayşe", "0532 111 22 33")
        // A talep tied to the customer, used later to check what deleting the customer does to it.
        val talep = JSONObject(panel.http("POST", "/api/talepler", JSONObject().put("musteri_id", id)).second).getInt("id")
        var act = detay(id, "0532 111 22 33")
        act.window.decorView.bul("📞  Ara").performClick()
        val dial = shadowOf(act).nextStartedActivity
        // The dial intent carries the phone exactly as stored, spaces included, in a tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:0532 111 22 33", dial.action to dial.data.toString())

        act.window.decorView.bul("Ayşe").text = "Ayşe Demir"
        // Choosing "Ofis Temizliği" shows a "Büyüklük (m²)" field with hint "ör. 200", and its
        // value is saved into oda_sayisi, as the check below shows.
        sec(act, "Hizmet türü seçin", "Ofis Temizliği")
        assertTrue(act.window.decorView.metinler().contains("Büyüklük (m²)"))
        act.window.decorView.bul("ör. 200").text = "250"
        act.window.decorView.bul("Kaydet").performClick()
        bekle { act.isFinishing }
        val m = JSONObject(panel.http("GET", "/api/musteriler/$id", null).second)
        assertEquals(listOf("Ayşe Demir", "Ofis Temizliği", "250"), listOf(m["ad"], m["hizmet_turu"], m["oda_sayisi"]))

        act = detay(id, "0532 111 22 33")
        act.window.decorView.bul("🗑  Müşteriyi Sil").performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits after the dialog's positive button confirms the delete.
        bekle { act.isFinishing }
        assertEquals(404, panel.http("GET", "/api/musteriler/$id", null).first)
        val kalan = JSONArray(panel.http("GET", "/api/talepler", null).second).getJSONObject(0)
        // The talep outlives its customer, with musteri_id set to null.
        assertEquals(talep to true, kalan.getInt("id") to kalan.isNull("musteri_id"))

        // With an empty phone, Ara shows a toast instead of dialing.
        act = detay(id, "")
        act.window.decorView.bul("📞  Ara").performClick()
        assertEquals("Telefon yok", ShadowToast.getTextOfLatestToast())
    }
}
