/*
 * Carries one nullable enabled flag that is null when no value is given.
 */
package com.caltavel

data class SignalAlertsToggleRequest(
    val enabled: Boolean? = null
)
