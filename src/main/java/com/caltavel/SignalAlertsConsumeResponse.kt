/*
 * Consume result: a success flag, plus an optional message and remaining count that both default
 * to null.
 */
package com.caltavel

data class SignalAlertsConsumeResponse(
    val success: Boolean,
    val message: String? = null,
    val remaining: Int? = null
)
