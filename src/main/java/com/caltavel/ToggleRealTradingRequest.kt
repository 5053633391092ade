/*
 * Wraps a single enabled flag that, unlike SignalAlertsToggleRequest's, is required and cannot be
 * null.
 */
package com.caltavel

data class ToggleRealTradingRequest(
    val enabled: Boolean
)
