package com.caltavel

// ── Favori silme response
data class FavoriteTradeRemoveResponse(
    val success: Boolean,
    val message: String? = null
)
