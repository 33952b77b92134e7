package com.evlevo.caller

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Caller uygulamanın gölge çağrı günlüğü ilklendirme/senkron edicisi.
 *
 * Android'in CallLog.Calls'undan son sync'ten bu yana yapılan aramaları okur,
 * Caller çağrı günlüğüne yansıtır.
 *
 * - [reset] son-sync bayrağını siler → bir sonraki
 *   sync 7 gün geri tarar.
 * - [syncRecent]: son sync'ten bu yana olan kayıtları al.
 */
object SystemCallLogSync {
    private const val TAG = "EvlevoCaller"
    // Son senkronlanan aramanın tarihini tutuyoruz.
    private const val PREFS = "evlevo_call_sync"
    private const val KEY_LAST_DATE = "last_synced_date_ms"
    // İlk açılışta (reset() sonrası) kaç günlük geçmiş taransın.
    private const val INITIAL_WINDOW_DAYS = 7L

    /** Bayrağı silerek bir sonraki syncRecent'i "ilk sync" gibi davranmaya zorla. */
    fun reset(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_LAST_DATE).apply()
        Log.d(TAG, "SystemCallLogSync.reset() — bir sonraki sync son $INITIAL_WINDOW_DAYS günü taracak")
    }

    /**
     * Henüz senkronlanmamış arama kaydı varsa onları ekle.
     *
     * @param force true → last-sync bayrağını yok sayıp son [INITIAL_WINDOW_DAYS]
     *              gün geri tara.
     */
    fun syncRecent(context: Context, force: Boolean = false) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // force reuses the "never synced" path: a zero date falls into the window branch below
        // instead of reading the stored date.
        val lastSynced = if (force) 0L else sp.getLong(KEY_LAST_DATE, 0L)
        // İlk sync ya da force: son INITIAL_WINDOW_DAYS günü tara.
        val sinceMs = if (lastSynced <= 0L)
            // The window is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now. If nothing newer
            // turns up, this start time is what gets stored, so the next run does not rescan it.
            System.currentTimeMillis() - INITIAL_WINDOW_DAYS * 24L * 60 * 60 * 1000
        else
            lastSynced
        runSync(context, sinceMs)
    }

    /**
     * Telefon geçmişindeki TÜM kayıtları al.
     *
     * Ana thread'i blokelemez — arka plan thread'inde çalışır, sonuç Caller
     * çağrı günlüğüne dökülür.
     */
    fun syncAll(context: Context) {
        Log.d(TAG, "SystemCallLogSync.syncAll() — sınırsız tarama başlıyor")
        runSync(context, 0L)
    }

    /**
     * Ortak sync çekirdeği. [sinceMs]=0 ise sınırsız tarar (syncAll).
     * sinceMs>0: yalnız bu tarihten SONRAKİ kayıtlar.
     */
    private fun runSync(context: Context, sinceMs: Long) {
        // Returns at once. Each call starts its own thread, and the stored date is read again
        // before writing.
        Thread {
            try {
                val cr: ContentResolver = context.contentResolver
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "SystemCallLogSync: READ_CALL_LOG izni yok, atlandı")
                    return@Thread
                }

                Log.d(TAG, "SystemCallLogSync başlıyor sinceMs=$sinceMs (0=sınırsız)")
                // For syncAll this starts at 0, so an empty history leaves the stored date
                // untouched.
                var newLast = sinceMs
                var processed = 0
                var skipped = 0
                // sinceMs=0 → tüm geçmiş; >0 → yalnız bu tarihten sonraki kayıtlar.
                val cursor = if (sinceMs > 0L) {
                    // The strict ">" skips a record whose date equals the stored one. Ascending
                    // order lets the newest date be the last one seen.
                    cr.query(
                        CallLog.Calls.CONTENT_URI,
                        arrayOf(
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.DURATION,
                        ),
                        "${CallLog.Calls.DATE} > ?",
                        arrayOf(sinceMs.toString()),
                        "${CallLog.Calls.DATE} ASC",
                    )
                } else {
                    cr.query(
                        CallLog.Calls.CONTENT_URI,
                        arrayOf(
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.DURATION,
                        ),
                        null, null,
                        "${CallLog.Calls.DATE} ASC",
                    )
                }

                if (cursor == null) {
                    Log.w(TAG, "SystemCallLogSync: cursor null")
                    return@Thread
                }

                cursor.use { c ->
                    val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                    val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                    val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                    val durIdx = c.getColumnIndex(CallLog.Calls.DURATION)

                    while (c.moveToNext()) {
                        val number: String? = c.getString(numIdx)
                        val type = c.getInt(typeIdx)
                        val date = c.getLong(dateIdx)
                        val durationSec = c.getLong(durIdx)
                        // Skipped rows never advance newLast, so they do not move the stored date.
                        if (number.isNullOrBlank()) { skipped++; continue }

                        val dir = when (type) {
                            CallLog.Calls.INCOMING_TYPE -> CallLogger.Direction.INCOMING
                            CallLog.Calls.OUTGOING_TYPE -> CallLogger.Direction.OUTGOING
                            // Rejected and blocked calls are recorded as missed. Any other type is
                            // skipped.
                            CallLog.Calls.MISSED_TYPE,
                            CallLog.Calls.REJECTED_TYPE,
                            CallLog.Calls.BLOCKED_TYPE -> CallLogger.Direction.MISSED
                            else -> { skipped++; continue }
                        }

                        // DURATION is in seconds. For example, a 90 s call ends at date + 90,000
                        // ms.
                        val endedAt = date + durationSec * 1000L
                        CallLogger.log(context, number, dir, date, endedAt)
                        processed++

                        if (date > newLast) newLast = date
                    }
                }

                // Son senkron tarihini güncelle (bir sonraki syncRecent aynı kayıtları tekrar almasın)
                val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The stored date only moves forward, so a full or older scan cannot push it back.
                if (newLast > sp.getLong(KEY_LAST_DATE, 0L)) {
                    sp.edit().putLong(KEY_LAST_DATE, newLast).apply()
                }
                Log.d(TAG, "SystemCallLogSync bitti: işlenen=$processed atlanan=$skipped yeniLastSynced=$newLast")
            } catch (e: Exception) {
                // Any failure is only logged. If it happens before the write above, the stored
                // date stays as it was, and the same range is scanned again next time.
                Log.e(TAG, "SystemCallLogSync exception", e)
            }
        }.start()
    }
}
