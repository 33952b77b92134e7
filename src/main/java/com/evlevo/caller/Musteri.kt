package com.evlevo.caller

import org.json.JSONObject

data class Musteri(
    val id: Int,
    val ad: String, val telefon: String,
    val adres: String = "",
    val hizmetTuru: String = "", val odaSayisi: String = "",
    val kaynak: String = "", val notlar: String = "",
) {
    companion object {
        fun from(o: JSONObject) = Musteri(
            id = o.optInt("id", 0),
            ad = o.cleanStr("ad"), telefon = o.cleanStr("telefon"),
            adres = o.cleanStr("adres"),
            hizmetTuru = o.cleanStr("hizmet_turu"),
            odaSayisi = o.cleanStr("oda_sayisi"),
            kaynak = o.cleanStr("kaynak"),
            notlar = o.cleanStr("notlar"),
        )
    }
}

/** Eksik anahtar, JSON null ya da "null" metni → "". */
fun JSONObject.cleanStr(key: String): String =
    if (isNull(key)) "" else optString(key, "").takeUnless { it == "null" } ?: ""
