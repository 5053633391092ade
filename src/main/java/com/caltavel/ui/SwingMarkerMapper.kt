package com.caltavel.ui

import com.caltavel.AlarmHistoryItem

/**
 * Maps an alarm to a marker, keeping only its timestamp and direction.
 */
internal object SwingMarkerMapper : (AlarmHistoryItem) -> SwingSignalMarker {
    override fun invoke(alarm: AlarmHistoryItem): SwingSignalMarker =
        SwingSignalMarker(alarm.timestamp, alarm.direction)
}
