package com.caltavel

// ── Favori ekleme istegi
data class FavoriteTradeRequest(
    val coin: String,
    val signal: String,
    val direction: String?,
    val entry_price: Double?,
    val tp1: Double?,
    val tp2: Double?,
    val stop_loss: Double?
)
