/*
 * Holds a low and a high Double, each defaulting to 0.0 when omitted.
 */
package com.caltavel

data class EntryData(
    val low: Double = 0.0,
    val high: Double = 0.0
)
