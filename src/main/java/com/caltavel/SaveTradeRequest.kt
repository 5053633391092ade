/*
 * Trade to save: coin and signal must be non-null, while direction, entry price, tp1, tp2 and stop
 * loss accept null and have no defaults.
 */
package com.caltavel

data class SaveTradeRequest(
    val coin: String,
    val signal: String,
    val direction: String?,
    val entry_price: Double?,
    val tp1: Double?,
    val tp2: Double?,
    val stop_loss: Double?,
    val leverage: Int? = 20,
    val position_size: Double? = 100.0,
    val is_auto: Int = 0,
    val risk_profile: String = "NORMAL",
    val is_pro: Int = 0,
    val tp3: Double? = null
)
