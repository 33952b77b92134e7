/*
 * Runs a foreground service that, on a SHOW intent carrying a phone number, looks the number up
 * over HTTP on a background thread and shows the result as an overlay card at the bottom of the
 * screen. When the keyguard is locked it also posts a high-priority notification whose full-screen
 * intent opens CallInfoActivity. A HIDE intent clears the state, removes the card, cancels the
 * notification, finishes CallInfoActivity and stops the service 300 ms later. The volatile
 * aramaNumara ties the threads together: the lookup runs off the main thread, but its main-looper
 * posts compare against aramaNumara, so results for a call that has ended or been replaced are
 * dropped.
 */
package com.evlevo.caller

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class OverlayService : Service() {

    /**
     * Kept so hideOverlay and onDestroy remove the card through the same WindowManager that added
     * it.
     */
    private var wm: WindowManager? = null
    /**
     * Non-null exactly while a card is attached; read and written only on the main thread, inside
     * posted blocks or lifecycle callbacks.
     */
    private var overlayView: View? = null
    // The number of the call this service shows; cleared when the call ends, so a late lookup
    // shows nothing.
    @Volatile private var aramaNumara: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the action is checked, so every start, including HIDE and the
        // empty-number exit, puts the service in the foreground with the minimal notification.
        startForeground(NOTIF_ID, buildNotification())
        Log.d(TAG, "OverlayService onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_SHOW -> {
                val number = intent.getStringExtra(EXTRA_NUMBER)
                // A missing or empty number stops the service without touching the de-dup state.
                if (number.isNullOrEmpty()) {
                    Log.w(TAG, "SHOW geldi ama numara boş, service kapatılıyor")
                    stopSelf(); return START_NOT_STICKY
                }
                // De-dup: aynı numara için 8 sn içinde yineleyen SHOW'u yut → backend'e 1 istek.
                // HIDE gelince pencere sıfırlanır, sonraki çağrı normal akar.
                val now = System.currentTimeMillis()
                // Example: an accepted SHOW for X at t=1000 ms, then another at t=5000 gives 4000
                // < 8000, so it is skipped; one at t=9500 gives 8500, so it proceeds. A skipped
                // SHOW does not move lastShowAt, so the window counts from the last accepted SHOW.
                if (number == lastShowNumber && now - lastShowAt < SHOW_DEDUP_WINDOW_MS) {
                    Log.d(TAG, "SHOW yinelendi ($number) — de-dup, atlanıyor"); return START_NOT_STICKY
                }
                lastShowNumber = number
                lastShowAt = now
                // Set before hideOverlay and the thread start, so every later check compares
                // against the new call's number.
                aramaNumara = number
                // Yeniden ara → eski FSI/kartı nazikçe kapat, ardından veriyi çek.
                hideOverlay()
                // The network request runs on its own thread because the main thread may not do
                // network I/O; its UI work comes back through posts to the main looper.
                Thread { fetchAndShow(number) }.start()
            }
            ACTION_HIDE -> {
                // Clearing this lets the next SHOW for the same number through at once, even
                // within 8 seconds.
                lastShowNumber = null
                aramaNumara = null
                hideOverlay()
                // The 300 ms delay outlasts the 220 ms slide-out in hideOverlay, so the card is
                // removed by its end action before onDestroy runs.
                Handler(mainLooper).postDelayed({ stopSelf() }, 300)
            }
        }
        return START_NOT_STICKY
    }

    // ── Notification (foreground gereği) ─────────────────────────────────
    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, and IMPORTANCE_MIN keeps the ongoing foreground
        // notification unobtrusive.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "Arama bildirim kartı", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Gelen arama bilgisi gösterilirken görünür"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Evlevo Caller")
            .setContentText("Gelen arama bilgisi gösteriliyor")
            .setSmallIcon(R.drawable.ic_caller)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    // ── API çağrı ─────────────────────────────────────────────────────────
    private fun fetchAndShow(number: String) {
        var conn: HttpURLConnection? = null
        try {
            // Encoding keeps characters such as a leading "+" intact in the query string; "+90..."
            // is sent as "%2B90...".
            val encoded = URLEncoder.encode(number, "UTF-8")
            val url = URL(Config.url(this, "/api/lookup?phone=$encoded"))
            Log.d(TAG, "lookup GET $url")
            conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("Accept", "application/json")
            // Headers and timeouts must be set before responseCode is read, since reading it sends
            // the request.
            Config.authEkle(this, conn)
            conn.connectTimeout = 6000
            conn.readTimeout = 6000

            val code = conn.responseCode
            val ct   = conn.contentType ?: ""
            Log.d(TAG, "lookup cevap code=${code} contentType=$ct")
            // Any status other than 200 still shows a card, with the name "Bilinmeyen" and no
            // other details.
            if (code != 200) {
                Log.w(TAG, "lookup non-200, Bilinmeyen kart gösteriliyor")
                showCard(CustomerInfo(number = number, ad = "Bilinmeyen")); return
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            Log.d(TAG, "lookup body=${body.take(500)}")
            // A 200 reply that is not JSON, such as an HTML login page, is treated like a failed
            // lookup.
            if (!ct.contains("application/json", ignoreCase = true)) {
                Log.w(TAG, "lookup JSON değil (Cloudflare auth wall?), Bilinmeyen kart gösteriliyor")
                showCard(CustomerInfo(number = number, ad = "Bilinmeyen")); return
            }

            val json = JSONObject(body)
            // An unregistered number, or a reply without "found", shows nothing at all, unlike the
            // non-200 path.
            if (!json.optBoolean("found")) {
                Log.d(TAG, "lookup found=false — kart gösterilmiyor"); return
            }  // kayıtsız → sessiz kal
            // If "musteri" is missing this throws, and the catch below logs it, so no card
            // appears.
            val m = json.getJSONObject("musteri")
            Log.d(TAG, "lookup found=true musteri=$m")
            val info = CustomerInfo(
                number   = number,
                ad       = m.optString("ad", "Müşteri"),
                hizmet   = m.optString("hizmet_turu", ""),
                odaSayisi= m.optString("oda_sayisi", ""),
                adres    = m.optString("adres", ""),
                notlar   = m.optString("notlar", ""),
                toplamIs = m.optInt("toplam_is", 0),
                sonTarih = m.optString("son_is_tarihi", ""),
                sonFiyat = m.optDouble("son_is_fiyat", 0.0)
            )

            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // The lock state is read once, before the card is posted; the card is shown in both
            // cases and the notification is added only when locked.
            val isLocked = km.isKeyguardLocked
            showCard(info)
            if (isLocked) {
                // Kilitli: tam ekran CallInfoActivity (zorunlu FSI, Cevapla/Reddet butonlu)
                Log.d(TAG, "Telefon kilitli → ek olarak CallInfoActivity (FSI, cevapla/reddet butonlu)")
                // The number is checked again on the main thread, so a HIDE that arrives during
                // the lookup stops the full-screen intent from firing.
                Handler(mainLooper).post { if (aramaNumara == number) showCustomerHeadsUp(info) }
            } else {
                Log.d(TAG, "Telefon açık → alttan overlay kart")
            }
        } catch (e: Exception) {
            // Timeouts, malformed URLs and JSON errors all end here, and no card is shown.
            Log.e(TAG, "lookup exception: ${e.javaClass.simpleName}: ${e.message}", e)
        } finally {
            // Runs on every path, including the early returns above.
            conn?.disconnect()
        }
    }

    private fun callInfoIntent(info: CustomerInfo): Intent =
        Intent(this, CallInfoActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK with
            // it replaces any CallInfoActivity task that is still open.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("number", info.number)
            putExtra("ad", info.ad)
            putExtra("hizmet", info.hizmet)
            putExtra("oda_sayisi", info.odaSayisi)
            putExtra("adres", info.adres)
            putExtra("notlar", info.notlar)
            putExtra("toplam_is", info.toplamIs)
            putExtra("son_tarih", info.sonTarih)
            putExtra("son_fiyat", info.sonFiyat)
        }

    // ── Kilit altı yolu: heads-up bildirim (CallInfoActivity) ────────────
    private fun showCustomerHeadsUp(info: CustomerInfo) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channel settings are fixed once the channel exists, so changing importance or sound here
        // needs a new channel ID.
        if (nm.getNotificationChannel(CUSTOMER_CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CUSTOMER_CHANNEL_ID, "Gelen arama müşteri bilgisi",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Telefon kilitliyken müşteri bilgisini göstermek için"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }
        // "null"/boş değerler yok sayılır → satır çıkmaz.
        val sonTarih = CallCard.formatTrDate(info.sonTarih)
        val sonFiyat = CallCard.formatTl(info.sonFiyat)
        // Example: hizmet "Temizlik", odaSayisi "null", adres "", toplamIs 3, and both format
        // calls giving null leave ["Temizlik", "3 iş geçmişi"], so the body is "5551234  •
        // Temizlik  •  3 iş geçmişi".
        val parts = listOf(
            clean(info.hizmet),
            clean(info.odaSayisi),
            clean(info.adres),
            if (info.toplamIs > 0) "${info.toplamIs} iş geçmişi" else null,
            if (sonTarih != null) "Son: $sonTarih" else null,
            sonFiyat
        ).filterNotNull()
        val body = if (parts.isEmpty()) info.number
                   else "${info.number}  •  " + parts.joinToString("  •  ")
        // With the fixed request code and FLAG_UPDATE_CURRENT, each new notification rewrites the
        // extras of the same PendingIntent rather than creating another.
        val pi = PendingIntent.getActivity(
            this, 0, callInfoIntent(info),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CUSTOMER_CHANNEL_ID)
            .setContentTitle("📞  ${info.ad}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_caller)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)  // kilitli cihazda ekranı açan FSI
            .build()
        // The fixed ID makes a new customer notification replace the previous one and lets
        // hideCustomerHeadsUp cancel it.
        nm.notify(CUSTOMER_NOTIF_ID, notif)
    }

    /**
     * Drops blank values and the literal text "null", which optString can return for a JSON null
     * field.
     */
    private fun clean(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    private fun hideCustomerHeadsUp() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(CUSTOMER_NOTIF_ID)
    }

    // ── Kartı ekle ────────────────────────────────────────────────────────
    private fun showCard(info: CustomerInfo) {
        // All window work is posted to the main looper, since views may only be added from the UI
        // thread.
        Handler(mainLooper).post {
            // A second card is never stacked. The card already shown stays. A call that has ended
            // or been replaced gets no card.
            if (overlayView != null || aramaNumara != info.number) return@post
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            this.wm = wm

            val card = buildCard(info)
            // Alt tarafa sabit; tam ekran genişliği, alt boşluk 16dp
            // FLAG_NOT_FOCUSABLE keeps key input with the window behind, so the card does not take
            // focus from the app underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.BOTTOM
                // With BOTTOM gravity, y lifts the window 16dp up from the bottom edge.
                y       = dp(16)
            }

            try {
                // This can throw, for example when the overlay permission has not been granted;
                // the catch leaves overlayView null, so a later SHOW can try again.
                wm.addView(card, params)
                overlayView = card
                // Aşağıdan kayma animasyonu
                card.translationY = 400f
                card.alpha        = 0f
                card.animate().translationY(0f).alpha(1f)
                    .setDuration(280).setInterpolator(DecelerateInterpolator()).start()
            } catch (e: Exception) {
                Log.e(TAG, "overlay addView başarısız: ${e.javaClass.simpleName}: ${e.message}", e)
                overlayView = null
            }
        }
    }

    // ── Kart view oluştur ─────────────────────────────────────────────────
    private fun buildCard(info: CustomerInfo): View {
        // The content's own dismiss callback and the Kapat button below both go through
        // hideOverlay, so either one clears the notification and the activity too.
        val content = CallCard.buildContent(this, info) { hideOverlay() }

        // Kapat butonu
        val closeBg = GradientDrawable().apply {
            setColor(Color.parseColor("#f3f4f6"))
            cornerRadius = dp(10).toFloat()
        }
        val closeBtn = TextView(this).apply {
            text      = "Kapat"
            textSize  = 13f
            setTextColor(Color.parseColor("#6b7280"))
            background = closeBg
            gravity   = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), dp(8))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16); gravity = Gravity.END }
            setOnClickListener { hideOverlay() }
        }
        content.addView(closeBtn)

        // Dış container (kenar boşluklu)
        return FrameLayout(this).apply {
            // The margins on the content inset the card 12dp from the screen sides and the window
            // bottom.
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).also { it.leftMargin = dp(12); it.rightMargin = dp(12); it.bottomMargin = dp(12) })
        }
    }

    // ── Overlay'i kaldır ──────────────────────────────────────────────────
    private fun hideOverlay() {
        // These two steps run at once on the caller's thread, while removing the view waits for
        // the main looper.
        hideCustomerHeadsUp()
        CallInfoActivity.current?.finishNow()
        Handler(mainLooper).post {
            val v = overlayView ?: return@post
            // Cleared before the animation starts, so a second hide, or a showCard posted
            // meanwhile, does not see the card that is leaving.
            overlayView = null
            v.animate().translationY(400f).alpha(0f).setDuration(220)
                .withEndAction {
                    // Errors are ignored because the view may already have been removed, for
                    // example by onDestroy.
                    try { wm?.removeView(v) } catch (_: Exception) {}
                }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing this turns any post from a lookup still in flight into a no-op.
        aramaNumara = null
        // Removes the card at once, with no animation, because the service is going away.
        try { overlayView?.let { wm?.removeView(it) } } catch (_: Exception) {}
        overlayView = null
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(16) = 44 and dp(10) = 27.5 becomes
     * 27.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "EvlevoCaller"
        const val ACTION_SHOW = "SHOW"
        const val ACTION_HIDE = "HIDE"
        const val EXTRA_NUMBER = "number"
        private const val CHANNEL_ID = "evlevo_caller_overlay"
        private const val NOTIF_ID   = 1
        private const val CUSTOMER_CHANNEL_ID = "evlevo_caller_customer"
        const val CUSTOMER_NOTIF_ID = 2
        private const val SHOW_DEDUP_WINDOW_MS = 8000L

        // Aynı numara için kısa sürede yineleyen SHOW'u yutmak (de-dup) durumu
        @Volatile private var lastShowNumber: String? = null
        // Companion fields belong to the class, not an instance, so the de-dup window still holds
        // when a new service instance handles the next SHOW after a stop.
        @Volatile private var lastShowAt: Long = 0L
    }
}
