/*
 * Wraps a success flag with an alarm list that defaults to empty and a server_time that defaults
 * to 0.0.
 */
package com.caltavel

data class RecentAlarmsResponse(
    val success: Boolean,
    val alarms: List<RecentAlarmItem> = emptyList(),
    val server_time: Double = 0.0
)
