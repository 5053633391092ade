/*
 * Describes one indicator's outcome; only decision is nullable, and the rest default to empty or
 * zero.
 */
package com.caltavel

data class IndicatorResult(
    val indicator: String = "",
    val decision: String? = null,
    val weight: Int = 0,
    val detail: String = ""
)
