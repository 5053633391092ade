/*
 * Checks two chart-panel behaviours through a compose test rule. The indicator panel labels each
 * reason BUY, SELL or NEUTRAL by its words, and the panel gesture handler is driven by multi-touch
 * input. The gesture test wraps chartPanelsGesture in a plain Box and reads the zoom and pan
 * states it writes.
 */
package com.caltavel.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltavel.GroupAnalysis
import com.caltavel.TimeframeDetail
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PanelsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun indicatorReasonsAreLabelledByTheirBuyAndSellWords() {
        val reasons = listOf("SHORT signal", "Normal volume", "AL zone")
        rule.setContent { IndicatorPanel(mapOf("short_term" to GroupAnalysis(timeframes = listOf(TimeframeDetail("1h", reasons = reasons))))) }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // The first text node is skipped. After it, each reason comes as its timeframe, the reason
        // and a label: SHORT gives SELL, AL gives BUY, and neither gives NEUTRAL.
        assertEquals(listOf("1h", "SHORT signal", "SELL", "1h", "Normal volume", "NEUTRAL", "1h", "AL zone", "BUY"), texts.drop(1))
    }

    @Test
    fun aDragAfterAPinchPansFromTheFingerLeftDown() {
        val zoom = mutableStateOf(1f)
        val pan = mutableStateOf(0f)
        rule.setContent {
            Box(Modifier.size(200.dp).testTag("chart").pointerInput(Unit) {
                val touchSlop = viewConfiguration.touchSlop
                // The handler runs once per gesture and writes into the zoom and pan states passed
                // here.
                awaitEachGesture { chartPanelsGesture(100, touchSlop, zoom, pan) }
            })
        }
        val width = rule.onNodeWithTag("chart").fetchSemanticsNode().size.width
        // Two fingers go down, the first lifts, and the second drags 20 px to the left.
        rule.onNodeWithTag("chart").performTouchInput {
            down(0, Offset(20f, 50f))
            down(1, Offset(180f, 50f))
            up(0)
            moveBy(1, Offset(-20f, 0f))
            up(1)
        }
        // The fingers never moved while both were down, so no pinch zoom was applied.
        assertEquals(1f, zoom.value)
        // The pan grows by the drag scaled to the box width: 20 px × 100 / width.
        assertEquals(20f * 100 / width, pan.value, 0.001f)
    }
}
