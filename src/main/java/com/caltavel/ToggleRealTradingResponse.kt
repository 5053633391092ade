/*
 * Requires success; message defaults to null and real_trading_enabled defaults to false.
 */
package com.caltavel

data class ToggleRealTradingResponse(
    val success: Boolean,
    val message: String? = null,
    val real_trading_enabled: Boolean = false
)
