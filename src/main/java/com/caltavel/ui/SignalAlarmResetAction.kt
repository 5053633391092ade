/*
 * Calls the reset handler on invoke, but only if it was built with the alarm active.
 */
package com.caltavel.ui

internal class SignalAlarmResetAction(
    private val isAlarmActive: Boolean,
    private val onResetAlarm: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isAlarmActive) onResetAlarm()
    }
}
