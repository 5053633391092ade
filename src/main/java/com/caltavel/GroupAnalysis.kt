/*
 * All six fields are nullable and default to null, so any subset may be set.
 */
package com.caltavel

data class GroupAnalysis(
    val signal: String? = null,
    val long: Double? = null,
    val short: Double? = null,
    val timeframes: List<TimeframeDetail>? = null,
    val results: List<IndicatorResult>? = null,
    val score: Double? = null
)
