package com.evlevo.caller

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Gelen aramada kilit ekranının üstünde gösterilen müşteri bilgi kartı.
 * Kartta "Reddet" ve "Cevapla" butonları bulunur.
 * Activity zaten açıksa onNewIntent() ile içerik güncellenir.
 */
class CallInfoActivity : Activity() {

    /**
     * Keys for the extras that `renderFromIntent` reads. A missing string extra becomes "" (the
     * name becomes "Müşteri"), and a missing number extra becomes 0.
     */
    companion object {
        const val EXTRA_NUMBER    = "number"
        const val EXTRA_AD        = "ad"
        const val EXTRA_HIZMET    = "hizmet"
        const val EXTRA_ODA       = "oda_sayisi"
        const val EXTRA_ADRES     = "adres"
        const val EXTRA_NOTLAR    = "notlar"
        const val EXTRA_TOPLAM_IS = "toplam_is"
        const val EXTRA_SON_TARIH = "son_tarih"
        const val EXTRA_FIYAT     = "son_fiyat"

        private const val TAG = "EvlevoCaller"

        /** Son açık örneğin referansı. */
        @Volatile
        var current: CallInfoActivity? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private val otomatikKapat = Runnable { finishNow() }

    // ── Yaşam döngüsü ────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "CallInfoActivity onCreate")

        // Kilit ekranında göster ve ekranı aç.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Pencereyi ekranın üst bölgesine sabitle.
        window.attributes = window.attributes.apply {
            gravity = Gravity.TOP
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // Dışarı dokununca kapan.
        setFinishOnTouchOutside(true)

        // Set before rendering. `onDestroy` clears it only while it still points here, so an older
        // instance finishing late cannot erase a newer one.
        current = this
        renderFromIntent(intent)

        // Bekleyen müşteri bildirimini temizle.
        val notif = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // Cancelling an id with no posted notification does nothing, so this is harmless when none
        // is showing.
        notif.cancel(OverlayService.CUSTOMER_NOTIF_ID)

        // 60 sn sonra otomatik kapat.
        handler.postDelayed(otomatikKapat, 60_000)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent leaves the current card as it is. Otherwise the whole card is rebuilt,
        // which replays the slide-in animation.
        intent?.let { renderFromIntent(it) }
        // Yeni arama kartı 60 sn'yi baştan sayar.
        handler.removeCallbacks(otomatikKapat)
        handler.postDelayed(otomatikKapat, 60_000)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (current == this) current = null
        handler.removeCallbacks(otomatikKapat)
        Log.d(TAG, "CallInfoActivity onDestroy")
    }

    /** Activity'yi animasyonsuz kapat. */
    fun finishNow() {
        finish()
        // Called right after `finish()`. The 0, 0 pair removes the exit animation.
        overridePendingTransition(0, 0)
    }

    // ── İçerik üretimi ───────────────────────────────────────────────────────

    private fun renderFromIntent(intent: Intent) {
        val info = CustomerInfo(
            number    = intent.getStringExtra(EXTRA_NUMBER)    ?: "",
            ad        = intent.getStringExtra(EXTRA_AD)        ?: "Müşteri",
            hizmet    = intent.getStringExtra(EXTRA_HIZMET)    ?: "",
            odaSayisi = intent.getStringExtra(EXTRA_ODA)       ?: "",
            adres     = intent.getStringExtra(EXTRA_ADRES)     ?: "",
            notlar    = intent.getStringExtra(EXTRA_NOTLAR)    ?: "",
            toplamIs  = intent.getIntExtra(EXTRA_TOPLAM_IS, 0),
            sonTarih  = intent.getStringExtra(EXTRA_SON_TARIH) ?: "",
            sonFiyat  = intent.getDoubleExtra(EXTRA_FIYAT, 0.0)
        )
        setContentView(buildCard(info))
    }

    private fun buildCard(info: CustomerInfo): View {
        val content = CallCard.buildContent(this, info) { finishNow() }
        // The buttons are appended as the last child, below whatever `CallCard` builds.
        content.addView(buildActionRow())

        // 24 dp equals the 12 dp left and right padding below, so the card fills the width
        // exactly. For example, 1080 px at density 2.75 gives 1080 − 66 = 1014 px.
        val maxWidth = resources.displayMetrics.widthPixels - dp(24)
        val wrap = FrameLayout(this).apply {
            setPadding(dp(12), dp(48), dp(12), dp(8))
            addView(content, FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Üstten inme animasyonu
        content.translationY = -200f
        content.alpha = 0f
        content.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator())
            .start()

        return wrap
    }

    private fun buildActionRow(): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) }
        }
        // Both buttons have width 0 and weight 1, so they split the row equally. Their 6 dp
        // margins leave a 12 dp gap.
        val decline = actionButton(label = "Reddet", bg = "#ef4444") { declineCall() }
        decline.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ).apply { rightMargin = dp(6) }
        val answer = actionButton(label = "Cevapla", bg = "#22c55e") { answerCall() }
        answer.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ).apply { leftMargin = dp(6) }
        row.addView(decline)
        row.addView(answer)
        return row
    }

    private fun actionButton(label: String, bg: String, onTap: () -> Unit): TextView =
        TextView(this).apply {
            text = label
            background = GradientDrawable().apply {
                // `parseColor` throws on a malformed string. Only the literals above reach it.
                setColor(Color.parseColor(bg))
                cornerRadius = dp(14).toFloat()
            }
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            isClickable = true
            setOnClickListener { onTap() }
        }

    // ── Aksiyonlar ───────────────────────────────────────────────────────────

    /** "Cevapla" — ANSWER_PHONE_CALLS izni varsa çalan aramayı cevaplar. */
    private fun answerCall() {
        try {
            // The permission is checked first, so a missing grant is logged instead of reaching
            // the telecom call.
            if (checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS)
                == PackageManager.PERMISSION_GRANTED) {
                val tm = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("DEPRECATION")
                tm.acceptRingingCall()
                Log.d(TAG, "acceptRingingCall() çağrıldı")
            } else {
                Log.w(TAG, "ANSWER_PHONE_CALLS izni yok — cevaplanamadı")
            }
        } catch (e: Exception) {
            Log.e(TAG, "answerCall hata: ${e.message}")
        }
        // The card closes in every case: answered, no permission, or exception.
        finishNow()
    }

    /** "Reddet" — API 28+ ve izin varsa çağrıyı sonlandırır. */
    private fun declineCall() {
        try {
            // `endCall` is only called on API 28+ and only with `ANSWER_PHONE_CALLS` granted.
            // Otherwise the call keeps ringing and only the card closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                val tm = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("DEPRECATION")
                tm.endCall()
                Log.d(TAG, "endCall() çağrıldı")
            } else {
                Log.w(TAG, "endCall yok/izin yok (API<28 veya izin reddedildi)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "declineCall hata: ${e.message}")
        }
        finishNow()
    }

    /**
     * The result is truncated. For example, 14 dp at density 2.75 is 38.5, which becomes 38 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
