/*
 * Describes connection state; the three Boolean flags default to false and the exchange, masked
 * key and connected_at strings default to null.
 */
package com.caltavel

data class ExchangeStatusResponse(
    val success: Boolean,
    val connected: Boolean = false,
    val exchange: String? = null,
    val masked_key: String? = null,
    val connected_at: String? = null,
    val can_connect: Boolean = false,
    val real_trading_enabled: Boolean = false
)
