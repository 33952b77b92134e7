package com.evlevo.caller

import android.content.Context
import java.net.HttpURLConnection

/**
 * Cihazın paneldeki işletmeyle eşleşme ayarları (sunucu adresi, token, işletme adı).
 * EslesmeActivity kaydeder; ApiClient, CallLogger ve OverlayService isteklerinde kullanır.
 */
object Config {
    private const val PREFS = "evlevo_config"
    private const val KEY_HOST = "host"
    private const val KEY_TOKEN = "token"
    private const val KEY_ISLETME = "isletme_ad"
    const val VARSAYILAN_HOST = "https://admin.panel.example"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun host(ctx: Context): String = sp(ctx).getString(KEY_HOST, null) ?: VARSAYILAN_HOST

    private fun token(ctx: Context): String? = sp(ctx).getString(KEY_TOKEN, null)

    /** Kayıtlı bir token varsa cihaz bir işletmeye bağlıdır. */
    fun eslesti(ctx: Context): Boolean = !token(ctx).isNullOrEmpty()

    /** "https://x.com/" + "/api/..." → "https://x.com/api/..." */
    fun url(ctx: Context, path: String): String = host(ctx).trimEnd('/') + path

    fun authEkle(ctx: Context, conn: HttpURLConnection) {
        token(ctx)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    }

    fun isletmeAd(ctx: Context): String? = sp(ctx).getString(KEY_ISLETME, null)

    fun kaydet(ctx: Context, host: String, token: String, isletmeAd: String?) {
        sp(ctx).edit()
            .putString(KEY_HOST, host)
            .putString(KEY_TOKEN, token)
            .putString(KEY_ISLETME, isletmeAd)
            .apply()
    }

    /** Bağlantıyı kaldırır; arama geçmişi senkronu da baştan başlar. */
    fun temizle(ctx: Context) {
        sp(ctx).edit().clear().apply()
        SystemCallLogSync.reset(ctx)
    }
}
