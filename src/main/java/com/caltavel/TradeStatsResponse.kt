package com.caltavel

/**
 * success stays false until real figures arrive, so the stats panel shows its loading text.
 */
data class TradeStatsResponse(
    val success: Boolean = false,
    val total_trades: Int = 0,
    val wins: Int = 0,
    val losses: Int = 0,
    val win_rate: Double = 0.0,
    val total_profit: Double = 0.0
)
