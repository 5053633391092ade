/*
 * Holds the daily coin limit and usage figures, and any figure not supplied defaults to zero.
 */
package com.caltavel

data class CoinBalanceResponse(
    val success: Boolean,
    val daily_limit: Int = 0,
    val coins_used_today: Int = 0,
    val remaining_coins: Int = 0
)
