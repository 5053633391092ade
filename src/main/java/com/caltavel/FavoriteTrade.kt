/*
 * Holds one saved trade as an immutable value: only the id and coin must be given, while prices,
 * outcome and flags may be absent and fall back to defaults.
 */
package com.caltavel

/**
 * Fields keep snake_case names; status defaults to ACTIVE, the hit and DCA flags default to false,
 * and is_auto is an Int starting at 0 rather than a Boolean.
 */
data class FavoriteTrade(
    val id: Int,
    val coin: String,
    val signal: String? = null,
    val direction: String? = null,
    val entry_price: Double? = null,
    val tp1: Double? = null,
    val tp2: Double? = null,
    val stop_loss: Double? = null,
    val current_price: Double? = null,
    val status: String? = "ACTIVE",
    val result: String? = null,
    val pnl: Double? = null,
    val created_at: String? = null,
    val tp1_hit: Boolean = false,
    val tp2_hit: Boolean = false,
    val message: String? = null,
    val is_auto: Int = 0,
    val risk_profile: String? = null,
    val dca_hit: Boolean = false,
    val dca_done: Boolean = false,
    val dca_avg_price: Double? = null,
    val stop_breakeven: Double? = null,
    val leverage: Int? = null,
    val real_reject_reason: String? = null
)
