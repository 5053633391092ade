/*
 * Every field is nullable and defaults to null, so an instance built with no arguments is valid.
 */
package com.caltavel

data class TimeframeDetail(
    val timeframe: String? = null,
    val signal: String? = null,
    val long: Double? = null,
    val short: Double? = null,
    val reasons: List<String>? = null
)
