/*
 * Builds a white, rounded card view for a caller from CustomerInfo. It shows an accent bar, the
 * name and number, then optional rows for service and room count, an address that opens a map, job
 * count, last job date and price, and notes. Each optional row passes through clean, so a null
 * value, a blank value or the literal text "null" hides the row instead of printing it.
 * formatTrDate and formatTl are public helpers that turn backend date strings and amounts into
 * Turkish display text.
 */
package com.evlevo.caller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale

/**
 * Gelen arama / bildirim kartı gövdesini programatik oluşturur:
 * ad, telefon, hizmet·oda, adres (haritada aç), son iş tarihi+fiyat, not.
 */
object CallCard {

    /**
     * Indexed by month number minus one.
     */
    private val TR_MONTHS = arrayOf(
        "Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
        "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık",
    )

    /** "2026-05-18..." → "18 Mayıs 2026". Boşsa null; çözümlenemezse metin olduğu gibi döner. */
    fun formatTrDate(raw: String?): String? {
        // The literal text "null", in any case, counts as missing.
        val s = raw?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) } ?: return null
        return try {
            // Only the first ten characters are split on '-', so any trailing time part is
            // ignored. Day and month print without leading zeros because they are parsed as
            // numbers.
            val parts = s.take(10).split("-")
            val y = parts[0].toInt()
            val m = parts[1].toInt()
            val d = parts[2].toInt()
            // A month outside 1..12 returns the trimmed input unchanged. Fewer than three parts or
            // non-numeric parts throw and also return the input. The day is not range-checked.
            if (m !in 1..12) s else "$d ${TR_MONTHS[m - 1]} $y"
        } catch (e: Exception) { s }
    }

    /** 3500.0 → "₺3.500". 0 veya altı → null. */
    fun formatTl(value: Double): String? {
        if (value <= 0.0) return null
        // The Turkish locale groups thousands with a dot, and toLong drops the fraction, so
        // 3500.99 shows as ₺3.500.
        val tr = NumberFormat.getIntegerInstance(Locale("tr", "TR"))
        return "₺" + tr.format(value.toLong())
    }

    /**
     * Converts dp to pixels by screen density, truncating toward zero.
     */
    private fun Int.dp(context: Context) =
        (this * context.resources.displayMetrics.density).toInt()

    private fun clean(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }

    fun buildContent(
        ctx: Context,
        info: CustomerInfo,
        onActionTap: (() -> Unit)? = null
    ): LinearLayout {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = 20.dp(ctx).toFloat()
            }
            elevation = 12.dp(ctx).toFloat()
            setPadding(20.dp(ctx), 20.dp(ctx), 20.dp(ctx), 20.dp(ctx))
        }

        // Adds a row only when clean leaves text, limited to maxLines with an ellipsis at the end.
        fun row(emoji: String, text: String?, maxLines: Int = 1) {
            val t = clean(text) ?: return
            root.addView(TextView(ctx).apply {
                this.text = "$emoji  $t"
                textSize = 14f
                setTextColor(Color.parseColor("#374151"))
                setPadding(0, 4.dp(ctx), 0, 0)
                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
            })
        }

        // Vurgu çizgisi
        root.addView(View(ctx).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0d9488"))
                cornerRadius = 4.dp(ctx).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(48.dp(ctx), 4.dp(ctx))
                .apply { bottomMargin = 16.dp(ctx) }
        })
        root.addView(TextView(ctx).apply {
            text = "📞  ${info.ad}"
            textSize = 20f
            setTextColor(Color.parseColor("#111827"))
            setTypeface(null, Typeface.BOLD)
        })
        root.addView(TextView(ctx).apply {
            text = info.number
            textSize = 13f
            setTextColor(Color.parseColor("#6b7280"))
            setPadding(0, 2.dp(ctx), 0, 10.dp(ctx))
        })

        // When both parts are missing, joinToString yields an empty string, which row then drops.
        row("🧹", listOfNotNull(clean(info.hizmet), clean(info.odaSayisi)).joinToString("  ·  "))

        clean(info.adres)?.let { adres ->
            val mapUrl = if (adres.startsWith("http", ignoreCase = true)) adres
                         else "https://maps.google.com/?q=" + Uri.encode(adres)
            root.addView(TextView(ctx).apply {
                // A link shows a generic label instead of the raw URL.
                text = if (adres.startsWith("http", ignoreCase = true)) "📍  Haritada Aç  ›" else "📍  $adres  ›"
                textSize = 14f
                setTextColor(Color.parseColor("#0d9488"))
                setPadding(0, 4.dp(ctx), 0, 0)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setOnClickListener {
                    try {
                        // NEW_TASK lets this start from a non-Activity context. A failure, such as
                        // no app handling the URL, is only logged, and onActionTap still runs
                        // afterwards.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        Log.e("EvlevoCaller", "Harita açılamadı: ${e.message}")
                    }
                    onActionTap?.invoke()
                }
            })
        }

        // Zero or a negative count hides this row.
        if (info.toplamIs > 0) row("📋", "${info.toplamIs} iş geçmişi")

        val tarih = formatTrDate(info.sonTarih)
        val fiyat = formatTl(info.sonFiyat)
        // The date takes priority and carries the price along. A price alone gets its own row, and
        // with neither nothing is added.
        when {
            tarih != null -> row("🗓", "Son: $tarih" + (if (fiyat != null) "  ·  $fiyat" else ""))
            fiyat != null -> row("💰", fiyat)
        }

        // Notes get up to three lines instead of one.
        row("📝", info.notlar, maxLines = 3)

        return root
    }
}
