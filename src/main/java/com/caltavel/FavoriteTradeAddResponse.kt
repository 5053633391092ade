package com.caltavel

// ── Favori ekleme response
data class FavoriteTradeAddResponse(
    val success: Boolean,
    val message: String? = null
)
