package com.evlevo.caller

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.view.View
import android.view.WindowManager
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.annotation.Config as RoboConfig

/** Records what CallInfoActivity asks of the telecom service. */
@Implements(TelecomManager::class)
class KayitliTelecom : ShadowTelecomManager() {
    companion object { val cagrilar = mutableListOf<String>() }
    @Implementation override fun acceptRingingCall() { cagrilar.add("cevapla") }
    @Implementation override fun endCall(): Boolean { cagrilar.add("reddet"); return true }
}

@RunWith(RobolectricTestRunner::class)
@RoboConfig(shadows = [KayitliTelecom::class])
class AramaKartiTest {
    @get:Rule val panel = PanelStub()
    private val app = RuntimeEnvironment.getApplication()
    private val pencereler get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    @Before fun hazirla() {
        panel.esle()
        KayitliTelecom.cagrilar.clear()
    }

    private fun arama(numara: String, yon: Int = Call.Details.DIRECTION_INCOMING): Intent? {
        val d = Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder()
            .setHandle(Uri.fromParts("tel", numara, null)).setCallDirection(yon).setCannedSmsResponses(listOf())
            .setChildCallIds(listOf()).setConferenceableCallIds(listOf()).createParcelableCall())
        val srv = Robolectric.buildService(EvlevoCallScreeningService::class.java).create().get()
        shadowOf(app).clearStartedServices()
        srv.onScreenCall(d)
        val yanit = shadowOf(srv).lastRespondToCallInput.get().callResponse
        assertFalse(yanit.disallowCall || yanit.rejectCall)
        return shadowOf(app).nextStartedService
    }

    private fun goster(intent: Intent) = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()

    private fun kart(): View { bekle { pencereler.isNotEmpty() }; return pencereler.single() }

    private fun sorgular() = panel.istekler.count { "/api/lookup" in it }

    /** Waits until the stub has answered [n] lookups and the app has had time to act on the answer. */
    private fun sorguBitti(n: Int) {
        bekle { sorgular() >= n }; Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(n, sorgular())
    }

    @Test
    fun knownCallerGetsCardAndLockScreenNotification() {
        val id = panel.musteriEkle("Ayşe Yılmaz", "0532 111 22 33", "adres" to "Kadıköy", "hizmet_turu" to "Ev Temizliği", "oda_sayisi" to "3+1")
        panel.http("POST", "/api/talepler", JSONObject().put("musteri_id", id).put("randevu_tarih", "2026-05-18").put("anlasilan_fiyat", 3500))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        val intent = arama("+905321112233")!!
        assertEquals(OverlayService.ACTION_SHOW to "+905321112233", intent.action to intent.getStringExtra("number"))
        goster(intent)
        val beklenen = listOf("📞  Ayşe Yılmaz", "+905321112233", "🧹  Ev Temizliği  ·  3+1", "📍  Kadıköy  ›",
            "📋  1 iş geçmişi", "🗓  Son: 18 Mayıs 2026  ·  ₺3.500")
        assertTrue(kart().metinler().containsAll(beklenen))

        val bildirim = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        val tamEkran = shadowOf(bildirim.fullScreenIntent).savedIntent
        assertEquals(CallInfoActivity::class.java.name, tamEkran.component!!.className)
        val ekran = Robolectric.buildActivity(CallInfoActivity::class.java, tamEkran).setup().get()
        assertTrue(ekran.window.decorView.metinler().containsAll(beklenen + listOf("Reddet", "Cevapla")))
    }

    @Test
    fun unknownFailedRepeatedAndOutgoingCalls() {
        goster(arama("0500 000 00 00")!!)
        sorguBitti(1)
        assertTrue(pencereler.isEmpty())

        goster(arama("0500 000 00 00")!!)
        sorguBitti(1)

        assertNull(arama("0501 000 00 00", Call.Details.DIRECTION_OUTGOING))

        Config.kaydet(app, panel.url, "gecersiz", null)
        goster(arama("0502 000 00 00")!!)
        assertTrue(kart().metinler().contains("📞  Bilinmeyen"))
        kart().bul("Kapat").performClick()
        bekle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); pencereler.isEmpty() }

        val (html, sayac) = htmlSunucu()
        Config.kaydet(app, html, "t", null)
        goster(arama("0503 000 00 00")!!)
        assertTrue(kart().metinler().contains("📞  Bilinmeyen"))
        assertEquals(1, sayac.get())
    }

    @Test
    fun callEndingDuringLookupShowsNothing() {
        val kapi = CountDownLatch(1)
        val (html, sayac) = htmlSunucu(kapi)
        Config.kaydet(app, html, "t", null)
        val servis = Robolectric.buildService(OverlayService::class.java, arama("0504 000 00 00")).create().startCommand(0, 1)
        bekle { sayac.get() == 1 }
        servis.withIntent(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_HIDE)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        servis.destroy()
        kapi.countDown()
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pencereler.isEmpty())
    }

    @Test
    fun cardActionsOpenMapAnswerDeclineAndClose() {
        panel.musteriEkle("Ali", "0533 000 00 01", "adres" to "Moda Cad. 5")
        goster(arama("05330000001")!!)
        shadowOf(app).clearNextStartedActivities()
        kart().bul("📍  Moda Cad. 5  ›").performClick()
        val harita = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.google.com/?q=Moda%20Cad.%205", harita.action to harita.dataString)
        bekle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); pencereler.isEmpty() }

        val bilgi = Intent(app, CallInfoActivity::class.java).putExtra("number", "05330000001").putExtra("ad", "Ali")
        for ((dugme, izin) in listOf("Cevapla" to false, "Reddet" to false, "Cevapla" to true, "Reddet" to true)) {
            if (izin) shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
            val act = Robolectric.buildActivity(CallInfoActivity::class.java, bilgi).setup().get()
            act.window.decorView.bul(dugme).performClick()
            assertTrue(act.isFinishing)
        }
        assertEquals(listOf("cevapla", "reddet"), KayitliTelecom.cagrilar)

        val act = Robolectric.buildActivity(CallInfoActivity::class.java, bilgi).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(act.isFinishing)
    }
}
