/*
 * Holds one alarm: coin, signal and message are required, while message_en defaults to null,
 * confluence to 0 and ts to 0.0.
 */
package com.caltavel

data class RecentAlarmItem(
    val coin: String,
    val signal: String,
    val message: String,
    val message_en: String? = null,
    val confluence: Int = 0,
    val ts: Double = 0.0
)
