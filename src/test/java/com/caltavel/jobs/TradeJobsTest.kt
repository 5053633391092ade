/*
 * Drives the trade screens through the composed UI against the shared stub server and checks the
 * account state the server keeps. Helpers tap nodes by their click action and run the main
 * looper's virtual clock so that delayed toasts appear. They also read or seed the account's
 * trades while holding the server.backend lock. Each test logs in a fresh user. It then acts only
 * through taps, text entry and view-model calls, and checks toasts, visible texts and the server's
 * account for that user.
 */
package com.caltavel.jobs

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.caltavel.AppTestBase
import com.caltavel.FavoriteTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Every test runs on a screen 2000dp tall, so more of each screen is laid out at once for the text
 * lookups.
 */
@Config(qualifiers = "h2000dp")
class TradeJobsTest : AppTestBase() {

    /**
     * Seeded trades take ids counting up from here, so each seed adds a new key to the account's
     * trade map.
     */
    private var nextTradeId = 900_000

    /**
     * Invokes the node's click semantics action directly instead of injecting touch events.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * When a label matches several clickable nodes, the last one in tree order is tapped.
     */
    private fun tap(text: String) = tap(rule.onAllNodes(hasText(text) and hasClickAction()).onLast())
    /**
     * Runs the main looper's scheduled tasks across that much virtual time, so delayed posts and
     * periodic checks fire.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Waits for a toast, letting the main looper's clock run on so that delayed toasts come too. */
    private fun toast(text: String) = rule.waitUntil(10_000) { advance(100); ShadowToast.showedToast(text) }
    /**
     * Copies the trades under the server.backend lock, because the server's threads change the
     * same maps.
     */
    private fun trades(userId: Int) = synchronized(server.backend) { server.account(userId).trades.values.toList() }
    private fun trade(userId: Int, coin: String) = trades(userId).firstOrNull { it.coin == coin }

    /** Puts a trade straight into the stand-in's account, as if the backend had opened or closed it. */
    private fun seed(userId: Int, coin: String, status: String = "ACTIVE", pnl: Double = 0.0, isAuto: Int = 0) =
        synchronized(server.backend) {
            // Under the same lock, ids are never reused. A positive pnl records WIN, a negative
            // one LOSS, and zero none.
            val id = nextTradeId++
            server.account(userId).trades[id] = FavoriteTrade(id, coin, "LONG", "LONG", server.market.price(coin),
                status = status, pnl = pnl, result = if (pnl > 0) "WIN" else if (pnl < 0) "LOSS" else null, is_auto = isAuto)
        }

    @Test
    fun entersATradeFromTheTradePlanWithManualSettingsThenShowsTheFavoritesTab() {
        loginNewUser()
        val id = vm.userId.value
        rule.runOnUiThread { vm.selectCoin("BTCUSDT") }
        rule.waitUntil(10_000) { vm.analysisData.value?.trade != null && vm.currentPrice.value != null }
        waitForText("Trade plan")
        tap(rule.onNode(isToggleable()))
        waitForText("MANUAL SETTINGS")
        rule.onNode(hasSetTextAction()).performTextReplacement("250")
        tap("SHORT")
        // Against the signal's own direction the choice is confirmed first.
        if (texts().contains("Against the signal")) tap("SHORT")
        // Leverage, TP1, TP2 and stop, moved last so that ENTER TRADE must take what the sliders show;
        // the leverage slider stops on the whole numbers 1..20.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The sliders are reached by index in the order leverage, TP1, TP2, stop. SetProgress
        // moves each one to the given value.
        listOf(10f, 2f, 5f, 5f).forEachIndexed { i, v -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) } }
        waitForText("Leverage 10x")
        // The volume is the amount typed times the leverage: 250 × 10 = 2500.
        waitForText("Total volume: $2500")
        tap("ENTER TRADE")
        // Tab index 2 is Trades, the third label in the bottom bar.
        rule.waitUntil(10_000) { vm.selectedTab.value == 2 && vm.favoriteTrades.value.isNotEmpty() }
        toast("BTCUSDT pro trade saved")
        waitForText("BTCUSDT")
        assertTrue(texts().contains("Half close"))
        // single() also asserts that the plan stored exactly one trade.
        val t = trades(id).single()
        assertEquals("SHORT", t.direction)
        assertEquals(10, t.leverage)
        // A stop value of 5 puts a SHORT stop 5% above entry, so stop / entry = 1.05.
        assertEquals(1.05, t.stop_loss!! / t.entry_price!!, 1e-9)
        // The TP distances grow in proportion to their slider values. With the same unit a, entry
        // − tp1 = 2a and entry − tp2 = 5a, so the ratio is 2.5.
        assertEquals(2.5, (t.entry_price!! - t.tp2!!) / (t.entry_price!! - t.tp1!!), 1e-6)
    }

    @Test
    fun favoriteTradesAreListedClosedConvertedRemovedAndCleared() {
        loginNewUser()
        val id = vm.userId.value
        seed(id, "XRPUSDT", "CLOSED_TP2", 3.5)
        seed(id, "ADAUSDT", "CLOSED_STOP", -1.25)
        seed(id, "SOLUSDT")
        seed(id, "ETHUSDT")
        tap("Trades")
        // Tapping refresh reloads the list from the server, so the four seeded trades appear.
        tap("🔄")
        // The spinner takes the button's place while the refresh runs, so a second tap starts none.
        assertTrue(rule.onAllNodesWithText("🔄").fetchSemanticsNodes().isEmpty())
        waitForText("ETHUSDT")
        // Listed newest first: ETH, SOL, then the closed ones; the statistics sum the closed trades.
        listOf("SOLUSDT", "ADAUSDT", "XRPUSDT", "+3.50%", "-1.25%", "+2.25%").forEach { waitForText(it) }
        // The first Half close belongs to ETHUSDT, the newest active trade, and turns it into a
        // swing trade.
        tap(rule.onAllNodesWithText("Half close")[0])
        toast("Trade converted to swing")
        assertEquals("SWING", trade(id, "ETHUSDT")!!.risk_profile)
        // The trade is already SWING, so the request is refused with a toast.
        tap(rule.onAllNodesWithText("Swing")[0])
        toast("Trade is already a swing trade")
        tap(rule.onAllNodesWithText("Close")[0])
        toast("Trade closed")
        assertEquals("CLOSED_MANUAL", trade(id, "ETHUSDT")!!.status)
        // Only SOLUSDT keeps a Close button once ETHUSDT is closed. The exact-text match leaves
        // out Close all and Clear closed.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Close").fetchSemanticsNodes().size == 1 }
        tap(rule.onAllNodesWithText("Remove")[0])
        // Removing deletes the trade on the server as well as from the list.
        rule.waitUntil(5_000) { trade(id, "ETHUSDT") == null && !texts().contains("ETHUSDT") }
        tap("Close all")
        // Only SOLUSDT is still active, hence the count of 1.
        toast("Closing 1 trades...")
        toast("All active trades closed")
        assertEquals("CLOSED_MANUAL", trade(id, "SOLUSDT")!!.status)
        rule.waitUntil(5_000) { vm.favoriteTrades.value.none { it.status == "ACTIVE" } }
        tap("Clear closed")
        // ETHUSDT was removed already, so the three cleared are XRPUSDT, ADAUSDT and the
        // just-closed SOLUSDT.
        toast("3 completed trades cleared")
        waitForText("No trades yet.")
        assertTrue(trades(id).isEmpty())
    }

    /**
     * Picks the exchange and fills key and secret. The last toggleable node is ticked only when
     * asked.
     */
    private fun fillExchangeForm(exchange: String, confirm: Boolean) {
        tap(exchange)
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("key-12345678")
        fields[1].performTextReplacement("secret-12345678")
        if (confirm) tap(rule.onAllNodes(isToggleable()).onLast())
    }

    @Test
    fun exchangeConnectsWithAPaidPlanShowsStatusAndBalanceSwitchesRealTradingSyncsAndDisconnects() {
        loginNewUser()
        val id = vm.userId.value
        tap("Trades")
        // Free plan: the stand-in refuses and the message is shown.
        tap("Connect exchange")
        // The no-withdraw box is ticked here, so the free plan is the only reason for the refusal.
        fillExchangeForm("MEXC", confirm = true)
        tap("Connect exchange")
        toast("Connecting an exchange needs a paid plan")
        server.setPlan(id, "premium")
        tap("Connect exchange")
        // Bitget without a passphrase and with the box unticked shows one form message at a time.
        // The passphrase message comes first.
        fillExchangeForm("BITGET", confirm = false)
        tap("Connect exchange")
        waitForText("Bitget needs the passphrase")
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("pass-phrase")
        tap("Connect exchange")
        waitForText("Confirm that the key cannot withdraw funds")
        tap(rule.onAllNodes(isToggleable()).onLast())
        tap("Connect exchange")
        toast("Exchange connected")
        // The server stores the exchange in lower case.
        assertEquals("bitget", server.account(id).exchange)
        waitForText("Balance")
        waitForText(" USDT")
        tap("Settings")
        // The key is shown masked, keeping its last four characters.
        listOf("Connected", "Exchange: BITGET", "Key: key-****5678").forEach { waitForText(it) }
        tap("Turn on real trading")
        waitForText("Real funds are at risk while this is on.")
        // Real trading turns on only after CONFIRM is typed into the field.
        rule.onNode(hasSetTextAction()).performTextReplacement("CONFIRM")
        tap("Turn on real trading")
        waitForText("Real trading on")
        waitForText("LIVE")
        assertTrue(server.account(id).realTrading)
        seed(id, "ETHUSDT")
        rule.runOnUiThread { vm.syncRealTradesWithExchange() }
        // Only the end of the latest toast is matched. The seeded ETHUSDT trade is the one open
        // trade synced.
        rule.waitUntil(10_000) { advance(100); ShadowToast.getTextOfLatestToast()?.endsWith(" 1 open trades synced") == true }
        tap("Remove key")
        waitForText("Exchange disconnected")
        waitForText("Not connected")
        assertNull(server.account(id).exchange)
        // Removing the key also switches real trading off on the server.
        assertFalse(server.account(id).realTrading)
    }

    @Test
    fun autoModeSwitchesOnAndOffTakesARiskProfileAndAPerProfileLimit() {
        loginNewUser()
        val id = vm.userId.value
        seed(id, "LINKUSDT", isAuto = 1)
        tap("Trades")
        tap("🔄")
        // The seeded LINKUSDT auto trade must be counted before the limits are exercised.
        rule.waitUntil(10_000) { vm.activeAutoCount.value == 1 }
        val settings = { synchronized(server.backend) { server.account(id).settings.toMap() } }
        tap(rule.onNode(isToggleable()))
        waitForText("AUTO: BtcSatoshi-Ai")
        // Each switch is written to the account settings as "1" or "0". The waits give the async
        // save time to land.
        rule.waitUntil(5_000) { settings()["auto_mode_enabled"] == "1" }
        tap("10")
        waitForText("DYNAMIC")
        tap("DYNAMIC")
        waitForText("AUTO: DYNAMIC")
        // The DYNAMIC choice is stored as the AGRESIF profile key.
        rule.waitUntil(5_000) { settings()["auto_risk_profile"] == "AGRESIF" }
        // Off and on again keeps the chosen profile.
        tap(rule.onNode(isToggleable()))
        waitForText("Turn off auto mode")
        tap("Turn off")
        waitForText("AUTO MODE")
        rule.waitUntil(5_000) { settings()["auto_mode_enabled"] == "0" }
        tap(rule.onNode(isToggleable()))
        waitForText("AUTO: DYNAMIC")
        rule.waitUntil(5_000) { settings()["auto_mode_enabled"] == "1" }
        assertEquals("AGRESIF", settings()["auto_risk_profile"])
        // A limit of 1 is kept for the profile, but with one auto trade open the profile is full.
        tap("1")
        // With one auto trade open, a limit of 1 leaves no free slot, so the switch is refused
        // with this toast.
        toast("Cannot switch to AGRESIF: 1 auto trades are open. Close 1 of them to get down to 0 and leave a free slot.")
        // The refusal still keeps the limit, under a key built from the lower-cased profile name.
        rule.waitUntil(5_000) { settings()["auto_mode_limit_agresif"] == "1" }
        assertEquals(1, vm.getAutoModeLimit("AGRESIF"))
        // Switching off with auto positions open asks first.
        tap(rule.onNode(isToggleable()))
        waitForText("Turn off auto mode")
        tap("Turn off")
        waitForText("AUTO MODE")
        rule.waitUntil(5_000) { settings()["auto_mode_enabled"] == "0" }
        assertFalse(vm.isAutoModeEnabled.value)
    }

    @Test
    fun pendingCloseConfirmationIsShownAndCanBeCancelledOrConfirmed() {
        loginNewUser()
        val id = vm.userId.value
        seed(id, "ETHUSDT")
        server.addCloseConfirmation(id, "LONG", "Close the longs?")
        // Twenty seconds of virtual time lets the periodic pending-close check run.
        advance(20_000)
        // The dialog title is built from the confirmation's direction, and the server's message
        // shows below it.
        waitForText("Close the LONG trades?")
        waitForText("Close the longs?")
        tap("Cancel")
        rule.waitUntil(5_000) { !texts().contains("Close the longs?") }
        // Cancel still marks the confirmation as answered on the server, and the trade stays
        // ACTIVE.
        rule.waitUntil(5_000) { synchronized(server.backend) { server.account(id).confirmations.single().answered } }
        assertEquals("ACTIVE", trade(id, "ETHUSDT")!!.status)
        server.addCloseConfirmation(id, "ALL", "Close everything?")
        advance(20_000)
        waitForText("Close the ALL trades?")
        tap("OK")
        // OK closes the matching trades with the status CLOSED_CONFIRMED.
        rule.waitUntil(10_000) { trade(id, "ETHUSDT")!!.status == "CLOSED_CONFIRMED" }
        rule.waitUntil(5_000) { !texts().contains("Close everything?") }
    }

    @Test
    fun limitDialogSavesTheExchangeUidOpensSupportAndIsDismissed() {
        loginNewUser()
        val id = vm.userId.value
        fun analyse(coin: String) {
            rule.runOnUiThread { vm.selectCoin(coin) }
            // The wait ends either on that coin's analysis or on the limit dialog appearing.
            rule.waitUntil(10_000) { vm.analysisData.value?.coin == coin || vm.limitReachedData.value != null }
        }
        // The daily limit is three analyses, so the fourth coin opens the limit dialog.
        listOf("BTCUSDT", "ETHUSDT", "BNBUSDT", "SOLUSDT").forEach(::analyse)
        waitForText("Daily limit reached")
        waitForText("You have used 3 of 3 analyses today.")
        // The surrounding spaces are trimmed before the UID is saved, as the assertion below
        // shows.
        rule.onNode(hasSetTextAction()).performTextReplacement(" 12345678 ")
        tap("Save UID")
        toast("UID saved")
        rule.waitUntil(5_000) { !texts().contains("Daily limit reached") }
        assertEquals("12345678", server.account(id).exchangeUid)
        // A saved UID does not lift the limit, so the next analysis opens the dialog again.
        analyse("XRPUSDT")
        waitForText("Daily limit reached")
        tap("Support")
        // Every started activity is drained, because earlier ones may still be queued ahead of the
        // support intent.
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == "https://chat.example/support" })
        tap("Close")
        rule.waitUntil(5_000) { !texts().contains("Daily limit reached") }
        assertNull(vm.limitReachedData.value)
    }
}
