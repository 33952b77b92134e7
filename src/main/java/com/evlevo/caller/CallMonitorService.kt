package com.evlevo.caller

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Dinleme servisi: telefonun arama durumunu izler. Arama bitince (durum IDLE'a dönünce)
 * kartı kapatır ve kısa süre sonra bitmiş aramayı panele gönderir (SystemCallLogSync).
 */
class CallMonitorService : Service() {

    private var tm: TelephonyManager? = null
    private var oncekiDurum = TelephonyManager.CALL_STATE_IDLE

    @Suppress("DEPRECATION")
    private val listener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_IDLE && oncekiDurum != TelephonyManager.CALL_STATE_IDLE) {
                aramaBitti()
            }
            oncekiDurum = state
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Arama dinleme", NotificationManager.IMPORTANCE_MIN)
            )
        }
        startForeground(
            NOTIF_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Evlevo Caller")
                .setContentText("Aramalar dinleniyor")
                .setSmallIcon(R.drawable.ic_caller)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // İzin sonradan verilmiş olabilir: her başlatmada dinleme yoksa yeniden dene.
        if (tm == null) try {
            val t = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION")
            t.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            tm = t
        } catch (e: SecurityException) {
            Log.w(TAG, "READ_PHONE_STATE izni yok, arama durumu dinlenemiyor")
        }
        CallLogger.flushQueue(this)
        return START_STICKY
    }

    private fun aramaBitti() {
        Log.d(TAG, "Arama bitti → kart kapatılıyor, arama geçmişi senkronlanacak")
        try {
            ContextCompat.startForegroundService(
                this, Intent(this, OverlayService::class.java).setAction(OverlayService.ACTION_HIDE)
            )
        } catch (e: Exception) {
            Log.e(TAG, "OverlayService HIDE başarısız: ${e.message}")
        }
        // Sistem arama kaydını biraz gecikmeli yazar.
        Handler(mainLooper).postDelayed({ SystemCallLogSync.syncRecent(this) }, SYNC_DELAY_MS)
    }

    override fun onDestroy() {
        @Suppress("DEPRECATION")
        tm?.listen(listener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "EvlevoCaller"
        private const val CHANNEL_ID = "evlevo_caller_monitor"
        private const val NOTIF_ID = 3
        const val SYNC_DELAY_MS = 3000L

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, CallMonitorService::class.java))

        /** Servisi [delayMs] sonra bir alarmla yeniden başlatır (çökme sonrası). */
        fun scheduleRestartSoon(context: Context, delayMs: Long) {
            val pi = PendingIntent.getForegroundService(
                context, 0, Intent(context, CallMonitorService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
        }
    }
}
