/*
 * Requires success, coin and signal_active; direction and alarm_message may be null and default to
 * null.
 */
package com.caltavel

data class SignalCheckResponse(
    val success: Boolean,
    val coin: String,
    val signal_active: Boolean,
    val direction: String? = null,
    val alarm_message: String? = null
)
