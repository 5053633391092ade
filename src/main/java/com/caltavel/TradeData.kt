package com.caltavel

/**
 * A trade plan: the one the analysis suggests, or one built by the app for an alarm or a manual
 * entry. Every field defaults to null.
 */
data class TradeData(
    val signal: String? = null,
    val direction: String? = null,
    val price: Double? = null,
    val entry: EntryData? = null,
    val tp1: Double? = null,
    val tp2: Double? = null,
    val tp3: Double? = null,
    val stopLoss: Double? = null,
    val leverage: Int? = null,
    val recommendedLeverage: Int? = null,
    val maxLeverage: Int? = null,
    val leverageReason: String? = null,
    val confidence: Double? = null,
    val riskLevel: String? = null,
    val tradeDuration: String? = null,
    val volatility: VolatilityData? = null,
    val deRiskingStrategy: List<String>? = null,
    val amount: Double? = null,
    val entryCoin: String? = null
) {
    /** The take-profit prices that are set, in plan order. */
    fun getTargetValues(): List<Double> = listOfNotNull(tp1, tp2, tp3).filter { it > 0.0 }
}
