/*
 * Holds one request record built from a JSON object; the companion's from reads each snake_case
 * key into the matching property, so a new field must be added to both the constructor and from.
 */
package com.evlevo.caller

import org.json.JSONObject

// ─── Data modelleri ──────────────────────────────────────────

data class Talep(
    val id: Int,
    val musteriId: Int,
    val ad: String, val telefon: String,
    val hizmetTuru: String = "", val odaSayisi: String = "",
    val detay: String = "", val durum: String = "yeni",
    val tercihTarih: String = "",
    val randevuTarih: String = "", val randevuSaat: String = "",
    val saatDilimi: String = "", val notlar: String = "",
    val kaynak: String = "", val anlasilanFiyat: Int = 0,
    val gercekOdeme: Int = 0, val calisanAdlar: String = "",
    val olusturuldu: String = "",
) {
    companion object {
        /**
         * Integer keys fall back to 0 when missing or not a number (optInt). Text keys go through
         * cleanStr, and an empty durum becomes "yeni", matching the constructor default. For
         * example, {"id":5} gives id 5, durum "yeni" and anlasilanFiyat 0.
         */
        fun from(o: JSONObject) = Talep(
            id = o.optInt("id", 0),
            musteriId = o.optInt("musteri_id", 0),
            ad = o.cleanStr("ad"), telefon = o.cleanStr("telefon"),
            hizmetTuru = o.cleanStr("hizmet_turu"),
            odaSayisi = o.cleanStr("oda_sayisi"),
            detay = o.cleanStr("detay"), durum = o.cleanStr("durum").ifEmpty { "yeni" },
            tercihTarih = o.cleanStr("tercih_tarih"),
            randevuTarih = o.cleanStr("randevu_tarih"),
            randevuSaat = o.cleanStr("randevu_saat"),
            saatDilimi = o.cleanStr("saat_dilimi"),
            notlar = o.cleanStr("notlar"), kaynak = o.cleanStr("kaynak"),
            anlasilanFiyat = o.optInt("anlasilan_fiyat", 0),
            gercekOdeme = o.optInt("gercek_odeme", 0),
            calisanAdlar = o.cleanStr("calisan_adlar"),
            olusturuldu = o.cleanStr("olusturuldu"),
        )
    }
}
