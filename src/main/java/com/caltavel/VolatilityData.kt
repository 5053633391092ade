/*
 * Holds an atr number and optional mode, defaulting to 0.0 and null.
 */
package com.caltavel

data class VolatilityData(
    val atr: Double = 0.0,
    val mode: String? = null
)
