/*
 * Holds a final signal and two doubles, which default to WAIT, 50.0 and 50.0.
 */
package com.caltavel

data class FusionResult(
    val FINAL_SIGNAL: String = "WAIT",
    val FINAL_LONG: Double = 50.0,
    val FINAL_SHORT: Double = 50.0
)
