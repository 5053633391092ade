/*
 * Holds a status result: required success, enabled defaulting to false, used_today to zero, and
 * nullable limits.
 */
package com.caltavel

data class SignalAlertsStatusResponse(
    val success: Boolean,
    val enabled: Boolean = false,
    val daily_limit: Int? = null,
    val used_today: Int = 0,
    val remaining: Int? = null
)
