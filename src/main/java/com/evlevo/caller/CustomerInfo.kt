package com.evlevo.caller

/** Gelen aramada gösterilen müşteri özeti (lookup sonucu). */
data class CustomerInfo(
    val number: String,
    val ad: String = "",
    val hizmet: String = "",
    val odaSayisi: String = "",
    val adres: String = "",
    val notlar: String = "",
    val toplamIs: Int = 0,
    val sonTarih: String = "",
    val sonFiyat: Double = 0.0,
)
