/*
 * Pairs a required success flag with enabled, which defaults to false.
 */
package com.caltavel

data class SignalAlertsToggleResponse(
    val success: Boolean,
    val enabled: Boolean = false
)
