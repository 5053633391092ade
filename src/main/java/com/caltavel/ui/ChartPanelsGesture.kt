/*
 * Handles one touch sequence, from the first down until every pointer lifts, and writes the
 * results into the two MutableStates the caller passes in. With two or more pointers, it
 * multiplies the zoom, clamped to 1–10, and turns the horizontal pan in pixels into candles. With
 * one pointer, it waits until the movement passes touchSlop and then pans only if that movement
 * was mostly horizontal. Pan is counted in candles, so each pixel delta is divided by the width of
 * one visible candle at the current zoom.
 */
package com.caltavel.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

// Gesto do gráfico: pinch para zoom (estica/encolhe as velas) e arrasto horizontal
// (com 1 ou 2 dedos) para deslocar as velas via chartPanCandles.
internal suspend fun AwaitPointerEventScope.chartPanelsGesture(
    totalCount: Int,
    touchSlop: Float,
    zoomLevel: MutableState<Float>,
    chartPanCandles: MutableState<Float>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var lastSinglePosition = down.position
    // Stays null until the drag passes touchSlop; false marks a mostly vertical drag, whose
    // changes are left unconsumed for other handlers.
    var decided: Boolean? = null

    while (true) {
        val event = awaitPointerEvent()
        val changes = event.changes

        if (changes.size >= 2) {
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()
            if (zoomChange != 1f || panChange != Offset.Zero) {
                changes.forEach { it.consume() }

                val newZoom = (zoomLevel.value * zoomChange).coerceIn(1f, 10f)
                // For example, 200 candles at zoom 4 show 50; the floor is 10 candles, or all of
                // them when fewer than 10 exist.
                val newVisibleCount = (totalCount / newZoom).roundToInt()
                    .coerceIn(min(10, totalCount), totalCount)
                val pxPerCandle = size.width.toFloat() / newVisibleCount

                zoomLevel.value = newZoom
                // Arrastar para a esquerda aumenta o deslocamento em velas.
                chartPanCandles.value -= panChange.x / pxPerCandle
            }
            // After a two-finger gesture, one-finger drags pan at once without a slop check, from
            // where the finger still pressed is.
            decided = true
            changes.firstOrNull { it.pressed }?.let { lastSinglePosition = it.position }
        } else if (changes.size == 1) {
            val change = changes[0]
            val pos = change.position
            if (decided == null) {
                val total = pos - down.position
                if (abs(total.x) > touchSlop || abs(total.y) > touchSlop) {
                    decided = abs(total.x) > abs(total.y)
                }
            }
            if (decided == true) {
                change.consume()
                val visibleCount = (totalCount / zoomLevel.value).roundToInt()
                    .coerceIn(min(10, totalCount), totalCount)
                val pxPerCandle = size.width.toFloat() / visibleCount
                chartPanCandles.value -= (pos.x - lastSinglePosition.x) / pxPerCandle
            }
            lastSinglePosition = pos
        }

        // Ends the gesture once no pointer is still pressed.
        if (changes.all { !it.pressed }) break
    }
}
