/*
 * Robolectric tests drive the pairing screen and ApiClient against a PanelStub process that is
 * started fresh for each test. Codes come from the stub's panel endpoint and are typed into the
 * screen's fields, which are found by their text or hint. Results are checked through Config, the
 * latest toast and whether the activity finishes. The last two tests check the error text
 * ApiClient gives when settings are cleared and when the stored token is one the stub never
 * issued.
 */
package com.evlevo.caller

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EslesmeTest {
    @get:Rule val panel = PanelStub()
    private val app = RuntimeEnvironment.getApplication()

    private fun ekran() = Robolectric.buildActivity(EslesmeActivity::class.java).setup().get()

    /**
     * Both fields are found through bul, which matches text or hint, so the host field is the view
     * showing Config.VARSAYILAN_HOST; the host defaults to the stub's URL so the request reaches
     * it.
     */
    private fun baglan(act: Activity, kod: String, host: String = panel.url) {
        val v = act.window.decorView
        v.bul("ABC123").text = kod
        v.bul(Config.VARSAYILAN_HOST).text = host
        v.bul("Bağlan").performClick()
    }

    @Test
    fun pairsWithPanelCode() {
        val act = ekran()
        baglan(act, panel.yeniKod())
        // Pairing answers off the main thread, so bekle idles the looper until the screen
        // finishes, which is the only success signal waited on here.
        bekle { act.isFinishing }
        assertTrue(Config.eslesti(app))
        assertEquals(panel.url, Config.host(app))
        assertEquals("Evlevo Temizlik", Config.isletmeAd(app))
        assertEquals("Bağlandı: Evlevo Temizlik", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shortUsedOrWrongCodesAreRefused() {
        val act = ekran()
        val kod = panel.yeniKod()
        // A five-character code is refused with a toast before any request is made, so no bekle is
        // needed and the button still reads "Bağlan".
        baglan(act, kod.take(5))
        assertEquals("6 haneli kodu girin", ShadowToast.getTextOfLatestToast())
        assertEquals("Bağlan", act.window.decorView.bul("Bağlan").text.toString())

        // The panel uses up this code for device "x" first, so the screen sends an already-used
        // code; "ZZZZZZ" is one the stub never issued, and both must give the same message.
        panel.http("POST", "/api/cihaz/eslestir", org.json.JSONObject().put("kod", kod).put("device_id", "x"))
        for (k in listOf(kod, "ZZZZZZ")) {
            // Without the reset, the previous attempt's toast would satisfy bekle at once.
            ShadowToast.reset()
            baglan(act, k)
            bekle { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Kod geçersiz veya süresi dolmuş", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(act.isFinishing || Config.eslesti(app))
    }

    @Test
    fun unpairClearsSettingsAndLaterRequestsFailLocally() {
        // Stores the stub URL, a fresh token and the business name in Config, so the screen opens
        // in its paired state.
        panel.esle()
        val act = ekran()
        val v = act.window.decorView
        assertTrue(v.metinler().contains("Bu cihaz şu an \"Evlevo Temizlik\" hesabına bağlı."))
        v.bul("Bağlantıyı kaldır").performClick()
        assertFalse(Config.eslesti(app))
        // Unpairing also returns the host to its default.
        assertEquals(Config.VARSAYILAN_HOST, Config.host(app))

        var r: ApiClient.Resp? = null
        ApiClient.createMusteri(org.json.JSONObject()) { r = it }
        bekle { r != null }
        assertEquals("Cihaz bir işletmeye bağlı değil", ApiClient.errorText(r!!))
    }

    @Test
    fun refusedTokenAsksToPairAgain() {
        // Saves a token the stub does not know, so the request reaches the stub and gets 401.
        Config.kaydet(app, panel.url, "eski-token", "X")
        var r: ApiClient.Resp? = null
        ApiClient.deleteMusteri(1) { r = it }
        bekle { r != null }
        assertEquals(401, r!!.code)
        assertEquals("Cihaz bağlantısı geçersiz — panelden yeni kod alıp tekrar bağlayın", ApiClient.errorText(r!!))
    }
}
