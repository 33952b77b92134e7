package com.evlevo.caller

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Calendar
import java.util.Locale

/**
 * Ekranların koddan kurulan ortak görünümleri (teal vurgu, yuvarlak köşeli kutular).
 */
object Ui {
    private const val TEAL = "#0d9488"
    private const val BASLIK = "#111827"
    private const val METIN = "#374151"
    private const val SOLUK = "#6b7280"
    private const val CERCEVE = "#e5e7eb"
    private const val ZEMIN = "#f9fafb"

    fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density).toInt()

    /** trim; boş ya da "null" → null. */
    fun clean(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    private fun kutu(ctx: Context, renk: String, kenar: String? = null, kose: Int = 12) =
        GradientDrawable().apply {
            setColor(Color.parseColor(renk))
            cornerRadius = dp(ctx, kose).toFloat()
            if (kenar != null) setStroke(dp(ctx, 1), Color.parseColor(kenar))
        }

    private fun dikey(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
    }

    /** Kaydırılan sayfa: (kök, içerik). */
    fun scaffold(ctx: Context): Pair<View, LinearLayout> {
        val content = dikey(ctx)
        val root = ScrollView(ctx).apply {
            setBackgroundColor(Color.parseColor(ZEMIN))
            addView(content)
        }
        return root to content
    }

    /** Kaydırılan içerik ve altta sabit duran alan: (kök, içerik, alt). */
    fun scaffoldSticky(ctx: Context): Triple<View, LinearLayout, LinearLayout> {
        val (scroll, content) = scaffold(ctx)
        val footer = dikey(ctx).apply { setBackgroundColor(Color.WHITE) }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return Triple(root, content, footer)
    }

    fun title(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text
        textSize = 22f
        setTextColor(Color.parseColor(BASLIK))
        setTypeface(null, Typeface.BOLD)
    }

    fun body(ctx: Context, text: String, color: String = METIN) = TextView(ctx).apply {
        this.text = text
        textSize = 14f
        setTextColor(Color.parseColor(color))
        setPadding(0, dp(ctx, 8), 0, 0)
    }

    fun label(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text
        textSize = 13f
        setTextColor(Color.parseColor(SOLUK))
        setPadding(0, dp(ctx, 12), 0, dp(ctx, 4))
    }

    fun card(ctx: Context) = dikey(ctx).apply {
        background = kutu(ctx, "#ffffff", CERCEVE, 14)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(ctx, 12) }
    }

    fun input(ctx: Context, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT, lines: Int = 1) =
        EditText(ctx).apply {
            this.hint = hint
            this.inputType = if (lines > 1) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
            minLines = lines
            if (lines > 1) gravity = Gravity.TOP or Gravity.START
            textSize = 15f
            setTextColor(Color.parseColor(BASLIK))
            background = kutu(ctx, "#ffffff", CERCEVE, 10)
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        }

    private fun button(ctx: Context, text: String, bg: GradientDrawable, renk: Int, onClick: () -> Unit) =
        Button(ctx).apply {
            this.text = text
            isAllCaps = false
            textSize = 15f
            background = bg
            setTextColor(renk)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(ctx, 12) }
            setOnClickListener { onClick() }
        }

    fun primaryButton(ctx: Context, text: String, onClick: () -> Unit) =
        button(ctx, text, kutu(ctx, TEAL), Color.WHITE, onClick).apply { setTypeface(null, Typeface.BOLD) }

    fun ghostButton(ctx: Context, text: String, onClick: () -> Unit) =
        button(ctx, text, kutu(ctx, "#ffffff", TEAL), Color.parseColor(TEAL), onClick)

    /** Salt okunur alan; dokununca listeden seçtirir. */
    private fun secimAlani(ctx: Context, hint: String, onTap: (EditText) -> Unit) = input(ctx, hint).apply {
        isFocusable = false
        isCursorVisible = false
        keyListener = null
        setOnClickListener { onTap(this) }
    }

    fun selectField(
        act: Activity,
        hint: String,
        options: List<String>,
        initial: String?,
        onChange: ((String) -> Unit)? = null,
    ) = secimAlani(act, hint) { et ->
        AlertDialog.Builder(act)
            .setTitle(hint)
            .setItems(options.toTypedArray()) { _, i ->
                et.setText(options[i])
                onChange?.invoke(options[i])
            }
            .show()
    }.apply { setText(initial ?: "") }

    /** Tarih seçici; panelin beklediği yyyy-MM-dd biçiminde yazar. */
    fun dateField(ctx: Context, hint: String) = secimAlani(ctx, hint) { et ->
        val c = Calendar.getInstance()
        DatePickerDialog(ctx, { _, y, m, d ->
            et.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }
}
