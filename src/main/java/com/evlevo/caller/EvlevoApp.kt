package com.evlevo.caller

import android.app.Application
import android.util.Log

/**
 * İlk iş ApiClient'ı başlatır; yakalanmamış istisnaları (arka plan thread'leri
 * dahil) loglayıp dinleme servisinin kısa süre sonra yeniden başlatılmasını
 * zamanlar, ardından önceki handler'a devreder.
 */
class EvlevoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)

        // The previous handler is captured before replacing it, so the usual crash handling still
        // runs after logging.
        val onceki = Thread.getDefaultUncaughtExceptionHandler()
        // This applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                Log.e("EvlevoCaller", "UNCAUGHT ${e.javaClass.simpleName}: ${e.message}", e)
                // Süreç ölmeden önce servisin kısa süre sonra yeniden başlatılmasını zamanla.
                CallMonitorService.scheduleRestartSoon(this, 1500)
            } catch (_: Throwable) { /* handler asla kendi içinde patlamasın */ }
            // Önceki handler varsa o devralır, yoksa süreç sonlandırılır.
            onceki?.uncaughtException(t, e)
                ?: android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
