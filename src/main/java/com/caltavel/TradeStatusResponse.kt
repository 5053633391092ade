package com.caltavel

/**
 * Reply of api/check-trade/{id}: the server's current copy of one trade.
 */
data class TradeStatusResponse(
    val success: Boolean,
    val trade: FavoriteTrade? = null,
    val message: String? = null
)
