/*
 * Lets each screened call through, then, for an incoming call with a number, starts OverlayService
 * with action SHOW and the number as an extra.
 */
package com.evlevo.caller

import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Çağrı ekranını (CallScreeningService) kullanarak gelen çağrının numarasını
 * OverlayService'e aktarır.
 */
class EvlevoCallScreeningService : CallScreeningService() {

    companion object {
        private const val TAG = "EvlevoCaller"
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // Zorunlu yanıt — çağrı engellenmeden geçsin
        try {
            // A default CallResponse blocks nothing; a failure here is only logged, and the
            // overlay still goes ahead.
            respondToCall(callDetails, CallResponse.Builder().build())
        } catch (e: Exception) {
            Log.e(TAG, "respondToCall hata: ${e.message}")
        }

        // Sadece gelen çağrılar için overlay (API 29+'da direction kontrolü)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The direction check runs only on API 29 and up; older versions skip it.
            if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return
        }

        val number = callDetails.handle?.schemeSpecificPart
        Log.d(TAG, "onScreenCall incoming number=$number")

        // A null handle or an empty number part ends here without an overlay.
        if (number.isNullOrEmpty()) return

        try {
            val intent = Intent(this, OverlayService::class.java).apply {
                action = "SHOW"
                putExtra("number", number)
            }
            // ContextCompat uses startForegroundService on API 26 and up and startService below;
            // start failures are only logged.
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            Log.e(TAG, "OverlayService başlatılamadı: ${e.message}")
        }
    }
}
