package com.caltavel.ui

import com.caltavel.AlarmHistoryItem

/**
 * Maps an alarm to a marker, keeping only its timestamp and direction.
 */
internal object SwingMarkerMapper : (AlarmHistoryItem) -> SwingSignalMarker {
    override fun invoke(alarm: AlarmHistoryItem): SwingSignalMarker =
        SwingSignalMarker(alarm.timestamp, alarm.direction)
}

/** A swing signal drawn on the chart: a triangle under (LONG) or over (SHORT) its candle. */
internal data class SwingSignalMarker(val timestampMs: Long, val direction: String)

internal fun AlarmHistoryItem.toSwingSignalMarker(): SwingSignalMarker = SwingMarkerMapper(this)
