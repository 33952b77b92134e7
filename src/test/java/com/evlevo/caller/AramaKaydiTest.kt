package com.evlevo.caller

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.telephony.TelephonyManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's call log, as the system's provider serves it. */
class TelefonCallLog : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (number TEXT, type INTEGER, date INTEGER, duration INTEGER)")
    }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("calls", p, s, a, null, null, o)
    override fun insert(uri: Uri, v: ContentValues?): Uri? { db.insert("calls", null, v); return uri }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AramaKaydiTest {
    @get:Rule val panel = PanelStub()
    private val app = RuntimeEnvironment.getApplication()
    private val simdi = System.currentTimeMillis()

    @Before fun hazirla() {
        Robolectric.setupContentProvider(TelefonCallLog::class.java, CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
    }

    private fun satir(numara: String?, tur: Int, once: Long, sure: Long = 0) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, numara); put(CallLog.Calls.TYPE, tur)
            put(CallLog.Calls.DATE, simdi - once); put(CallLog.Calls.DURATION, sure)
        })
    }

    private fun aramalar() = panel.kayitlar("direction")
    private fun kuyruk() = org.json.JSONArray(app.getSharedPreferences("evlevo_call_queue", Context.MODE_PRIVATE).getString("pending", "[]")).length()
    private fun sonTarih() = app.getSharedPreferences("evlevo_call_sync", Context.MODE_PRIVATE).getLong("last_synced_date_ms", 0)

    @Test
    fun callEndHidesCardAndSendsTheCall() {
        panel.esle()
        val srv = Robolectric.buildService(CallMonitorService::class.java).create().startCommand(0, 1).get()
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "05321112233")
        satir("05321112233", CallLog.Calls.INCOMING_TYPE, 5_000, 42)
        shadowOf(app).clearStartedServices()
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        val gizle = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name to OverlayService.ACTION_HIDE, gizle.component!!.className to gizle.action)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallMonitorService.SYNC_DELAY_MS))
        bekle { aramalar().size == 1 }
        assertEquals(listOf("05321112233", "incoming", 42), aramalar()[0].let { listOf(it["phone"], it["direction"], it["duration_sec"]) })
        srv.onDestroy()
    }

    @Test
    fun queuedCallsWaitForPairingAndJsonReplies() {
        CallLogger.log(app, "0532 1", CallLogger.Direction.INCOMING, 1_000, 62_500)
        CallLogger.log(app, "0532 2", CallLogger.Direction.MISSED, 5_000, 4_000)
        bekle { kuyruk() == 2 }

        val (html, sayac) = htmlSunucu()
        Config.kaydet(app, html, "t", null)
        CallLogger.flushQueue(app)
        bekle { sayac.get() == 1 }
        Thread.sleep(200)
        assertEquals(2, kuyruk())

        panel.esle()
        Robolectric.buildService(CallMonitorService::class.java).create().startCommand(0, 1)
        bekle { aramalar().size == 2 && kuyruk() == 0 }
        assertEquals(listOf("0532 1", "incoming", 61, "0532 2", "missed", 0),
            aramalar().flatMap { listOf(it["phone"], it["direction"], it["duration_sec"]) })
    }

    @Test
    fun phoneCallLogIsSyncedOnceWithDirections() {
        panel.esle()
        satir("0501", CallLog.Calls.INCOMING_TYPE, 60_000, 90)
        satir("0502", CallLog.Calls.OUTGOING_TYPE, 50_000)
        satir("0503", CallLog.Calls.MISSED_TYPE, 40_000)
        satir("0504", CallLog.Calls.REJECTED_TYPE, 30_000)
        satir(" ", CallLog.Calls.INCOMING_TYPE, 20_000)
        satir("0500", CallLog.Calls.INCOMING_TYPE, 10L * 24 * 3600 * 1000)
        SystemCallLogSync.syncRecent(app)
        bekle { aramalar().size == 4 }
        assertEquals(listOf("0501" to "incoming", "0502" to "outgoing", "0503" to "missed", "0504" to "missed"),
            aramalar().map { it["phone"] to it["direction"] })
        assertEquals(90_000L, aramalar()[0].getLong("ended_at") - aramalar()[0].getLong("started_at"))
        assertEquals(simdi - 30_000, sonTarih())

        satir("0505", CallLog.Calls.OUTGOING_TYPE, 1_000)
        SystemCallLogSync.syncRecent(app)
        bekle { aramalar().size == 5 }
        Thread.sleep(200)
        assertEquals("0505", aramalar().single { it.getString("phone") !in listOf("0501", "0502", "0503", "0504") }["phone"])

        val ana = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ana.window.decorView.bul("📤  Tüm arama geçmişini gönder").performClick()
        bekle { aramalar().size >= 11 }
        Thread.sleep(200)
        assertEquals(listOf("0500", "0501", "0502", "0503", "0504", "0505"), aramalar().drop(5).map { it["phone"] })

        Config.temizle(app)
        assertEquals(0L, sonTarih())
    }

    @Test
    fun crashSchedulesMonitorRestart() {
        Thread { throw IllegalStateException("test") }.apply { start(); join() }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val hedef = shadowOf(alarm.operation)
        assertTrue(hedef.isForegroundServiceIntent)
        assertEquals(CallMonitorService::class.java.name, hedef.savedIntent.component!!.className)
        assertTrue(alarm.triggerAtMs - SystemClock.elapsedRealtime() in 0..1500)
    }

    @Test
    fun reportsDeviceLocation() {
        panel.esle()
        var r: ApiClient.Resp? = null
        ApiClient.reportLocation(JSONObject().put("lat", 41.0).put("lng", 29.0)) { r = it }
        bekle { r != null }
        assertTrue(r!!.ok)
        assertEquals(41.0, panel.kayitlar("lat").single().getDouble("lat"), 0.0)
    }
}
