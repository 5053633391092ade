/*
 * Checks the market screens: the coin list and selector, the parts of an analysis together with
 * its error and limit states, the chart's intervals and indicator layers, and the ticker that
 * refreshes prices and trade PnL. Custom semantics matchers find nodes either by their exact list
 * of texts or by a text prefix. Reads from the unmerged tree give on-screen positions and the font
 * weight a label was laid out with. Values are compared against the test server's market data, and
 * the ticker's delay is run forward on Robolectric's main looper clock instead of being waited
 * out.
 */
package com.caltavel.jobs

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.os.Looper
import com.caltavel.AppTestBase
import com.caltavel.FavoriteTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MarketJobsTest : AppTestBase() {

    /** A node whose own texts are exactly these (a chip, an interval button). */
    private fun exact(vararg t: String) = SemanticsMatcher("texts ${t.toList()}") {
        // The whole text list is compared in order, so a chip showing a label and ✕ matches
        // exact(label, "✕") but never exact(label).
        it.config.getOrNull(SemanticsProperties.Text)?.map { s -> s.text } == t.toList()
    }

    private fun startsWith(prefix: String) = SemanticsMatcher("text starting $prefix") {
        // orEmpty lets nodes without any text simply fail to match.
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { s -> s.text.startsWith(prefix) }
    }

    /** Opens the coin selector in the header and taps [coin] in its list. */
    private fun chooseCoin(coin: String) {
        click(vm.selectedCoin.value)
        rule.waitUntil(5_000) { rule.onAllNodesWithText(coin).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(coin).onLast().performScrollTo().performClick()
        rule.waitUntil(5_000) { vm.selectedCoin.value == coin }
    }

    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    /**
     * The unmerged tree gives the text node's own position rather than that of a merged parent; y
     * is measured in pixels from the root's top.
     */
    private fun top(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher, useUnmergedTree = true).onFirst().fetchSemanticsNode().positionInRoot.y

    private fun weight(label: String): FontWeight? {
        val node = rule.onAllNodes(exact(label), useUnmergedTree = true).onFirst().fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the laid-out text. Its input style shows whether
        // the label was drawn bold, which is how the tests tell the chosen interval.
        node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.first().layoutInput.style.fontWeight
    }

    /**
     * The chart counts as loaded once no indeterminate progress bar is left anywhere on screen.
     */
    private fun chartLoaded() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        .fetchSemanticsNodes().isEmpty()

    /** Lets the 4 s of the ticker's delay pass on the main looper's clock, then waits for its requests. */
    private fun tick() {
        rule.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) }
        // The half second of real time lets the requests the ticker started return before Compose
        // is waited on.
        Thread.sleep(500)
        rule.waitForIdle()
    }

    @Test
    fun coinListHoldsTradingSymbolsAndChoosingOneLoadsItsAnalysis() {
        loginNewUser()
        // Only symbols with status TRADING are expected, in sorted order, because the app's list
        // must equal this one exactly.
        val trading = server.market.symbols.filterValues { it == "TRADING" }.keys.sorted()
        rule.waitUntil(10_000) { vm.coins.value.isNotEmpty() }
        assertEquals(trading, vm.coins.value)
        waitForText("Loading analysis…")

        // Tapping the current coin opens the selector list.
        click("BTCUSDT")
        waitForText("1000PEPEUSDT")
        val listed = texts()
        trading.forEach { assertTrue(it, it in listed) }
        // These symbols must not be listed at all.
        listOf("MATICUSDT", "FTTUSDT", "NEWUSDT").forEach { assertFalse(it, it in listed) }

        // onLast takes the entry in the list rather than any other ETHUSDT text.
        rule.onAllNodesWithText("ETHUSDT").onLast().performScrollTo().performClick()
        waitForText("✓ Analysis loaded")
        assertEquals("ETHUSDT", vm.selectedCoin.value)
        assertEquals("ETHUSDT", vm.analysisData.value?.coin)
        // The server counted the analysis, and the bottom bar shows what is left.
        waitForText("Analyses left: 2 / 3")
    }

    @Test
    fun analysisShowsItsPartsAServerErrorShowsTheErrorCardAndTheLimitOpensItsDialog() {
        loginNewUser()
        chooseCoin("ETHUSDT")
        waitForText("✓ Analysis loaded")
        val signal = vm.analysisData.value!!.signal!!
        val shown = texts()
        // LONG and SHORT get their colored labels, and any other value gets the wait label.
        val signalText = mapOf("LONG" to "🟢 LONG", "SHORT" to "🔴 SHORT").getOrDefault(signal.FINAL_SIGNAL, "⏳ WAIT")
        // Percentages are shown cut to whole numbers, as toInt does, so 72.8 shows as 72%.
        listOf(signalText, "🟢 ${signal.FINAL_LONG.toInt()}%", "🔴 ${signal.FINAL_SHORT.toInt()}%", "Indicators")
            .forEach { assertTrue(it, it in shown) }
        // Waits for a price text, which is a number followed by USDT.
        rule.waitUntil(10_000) { texts().any { it.endsWith(" USDT") && it.removeSuffix(" USDT").toDoubleOrNull() != null } }
        assertTrue(texts().any { it.startsWith("CVD ") })
        scrollTo(hasText("Trade plan"))
        scrollTo(hasText("Trade statistics"))
        click("Analysis")
        waitForText("ETHUSDT report")
        scrollTo(hasText("Expert report"))
        waitForText(vm.analysisData.value!!.comment_en!!.natural_comment!!)
        click("Main")

        // The session expired on the server: the next analysis fails with 401.
        vm.token = "expired"
        // The request for this coin's analysis goes out with the expired token.
        chooseCoin("BNBUSDT")
        waitForText("Something went wrong")
        listOf("Server error", "Retry", "Reset").forEach { assertTrue(it, it in texts()) }
        // Reset logs the user out and clears the stored token.
        click("Reset")
        rule.waitUntil(5_000) { !vm.loggedIn.value }
        assertEquals("", vm.token)
        loginNewUser()
        // After the new login, Retry repeats the failed coin's analysis, so BNBUSDT is the one
        // loaded.
        click("Retry")
        waitForText("✓ Analysis loaded")
        assertFalse("Something went wrong" in texts())
        assertEquals("BNBUSDT", vm.analysisData.value?.coin)

        // Free plan: a fourth coin on the same day opens the limit dialog.
        chooseCoin("SOLUSDT")
        waitForText("✓ Analysis loaded")
        chooseCoin("XRPUSDT")
        waitForText("✓ Analysis loaded")
        chooseCoin("ADAUSDT")
        waitForText("Daily limit reached")
        assertTrue("You have used 3 of 3 analyses today." in texts())
        // A refused analysis leaves no analysis data.
        assertEquals(null, vm.analysisData.value)
    }

    @Test
    fun chartLoadsTheChosenIntervalAndShowsAndHidesItsLayers() {
        loginNewUser()
        chooseCoin("ETHUSDT")
        waitForText("✓ Analysis loaded")
        click("Analysis")
        waitForText("ETHUSDT report")
        rule.waitUntil(10_000) { chartLoaded() }
        // 1h is bold as the interval selected on opening.
        assertEquals(FontWeight.Bold, weight("1h"))

        // The first node with exactly the label 4h is the interval button.
        rule.onAllNodes(exact("4h")).onFirst().performClick()
        rule.waitUntil(10_000) { chartLoaded() }
        assertEquals(FontWeight.Bold, weight("4h"))
        assertEquals(FontWeight.Normal, weight("1h"))
        assertFalse("Chart data could not be loaded" in texts())

        // A tap on an indicator shows its layer on the chart; each layer gets a chip that hides it.
        val chipRow = { top(exact("4h")) }
        val report = { top(hasText("ETHUSDT report")) }
        // The gap between the chip row and the report heading below the chart measures the chart's
        // height in pixels.
        val before = report() - chipRow()
        for (layer in listOf("EMA", "Volume", "CVD")) {
            // EMA is matched by its EMA20 line; the other layers are matched by their name
            // followed by a space, and only clickable indicator rows count.
            val indicator = startsWith(if (layer == "EMA") "EMA20" else "$layer ") and hasClickAction()
            scrollTo(indicator)
            rule.onAllNodes(indicator).onFirst().performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(exact(layer, "✕")).fetchSemanticsNodes().isNotEmpty() }
        }
        // Volume and CVD each add a 56 dp panel under the candles.
        val grown = report() - chipRow()
        // Two 56 dp panels make 112 dp, converted to pixels with the test's density; the gap must
        // grow by more than that.
        assertTrue("$before -> $grown", grown - before > with(rule.density) { 112.dp.toPx() })

        // Each chip's ✕ hides its layer again.
        for (layer in listOf("Volume", "CVD", "EMA")) rule.onNode(exact(layer, "✕")).performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("✕")).fetchSemanticsNodes().isEmpty())
        // With every layer hidden, the gap returns to its first size within 1 px.
        assertEquals(before, report() - chipRow(), 1f)
    }

    @Test
    fun tickerRefreshesThePriceAndOpenTradePnl() {
        loginNewUser()
        val id = vm.userId.value
        rule.waitUntil(10_000) { vm.currentPrice.value != null }
        val btc = vm.currentPrice.value!!
        // Allows 1 % between the server's price and the price the app shows.
        assertEquals(server.market.price("BTCUSDT"), btc.toDouble(), btc.toDouble() * 0.01)
        waitForText("$btc USDT")

        chooseCoin("ETHUSDT")
        val eth = server.market.price("ETHUSDT")
        tick()
        // One ticker round after the coin change must bring the current price within 1 % of
        // ETHUSDT's.
        rule.waitUntil(10_000) { vm.currentPrice.value?.toDouble()?.let { Math.abs(it - eth) < eth * 0.01 } == true }
        waitForText("${vm.currentPrice.value} USDT")

        // One open trade and one closed with its result, both on the server.
        val sol = server.market.price("SOLUSDT")
        val doge = server.market.price("DOGEUSDT")
        synchronized(server.backend) {
            // An entry 10 % under the market keeps this trade open with a live price above entry,
            // so its PnL comes out near (1 - 0.9) / 0.9 * 100 = 11.11 %.
            server.account(id).trades[900_001] = FavoriteTrade(900_001, "SOLUSDT", "LONG", "LONG", entry_price = sol * 0.9)
            // Closed at TP2 with a stored pnl of 7.5, in line with a current price 7.5 % over
            // entry.
            server.account(id).trades[900_002] = FavoriteTrade(900_002, "DOGEUSDT", "LONG", "LONG", entry_price = doge,
                current_price = doge * 1.075, status = "CLOSED_TP2", result = "WIN", pnl = 7.5)
        }
        rule.onNode(hasText("Trades") and hasClickAction()).performClick()
        click("🔄")
        rule.waitUntil(10_000) { vm.favoriteTrades.value.size == 2 }
        // Two ticker rounds run after the list loads, so the open trade's price and PnL are
        // refreshed.
        tick()
        tick()

        val open = vm.favoriteTrades.value.first { it.id == 900_001 }
        val live = open.current_price!!
        assertEquals(sol, live, sol * 0.01)
        // PnL is the percent change from entry: an entry of 90 and a price of 100 give (100 - 90)
        // / 90 * 100 = 11.11.
        assertEquals((live - open.entry_price!!) / open.entry_price!! * 100, open.pnl!!, 0.01)
        val closed = vm.favoriteTrades.value.first { it.id == 900_002 }
        // The closed trade keeps its stored pnl, with no recomputation from price.
        assertEquals(7.5, closed.pnl!!, 0.0)
        // The closed trade's result stays in its card and in the profit and net PnL sums.
        assertEquals(3, texts().count { it == "+7.50%" })
        scrollTo(hasText("SOLUSDT"))
        // The open trade's PnL is shown with its sign and two decimals, such as +11.11%.
        waitForText("+%.2f%%".format(open.pnl))
    }
}
