/*
 * Checks how pushed socket events and stored alarms reach the user: through notifications, the
 * alarm history, trade list refreshes, auto trades and trigger orders. It also checks the Signals
 * tab's controls and the daily alert quota in Settings. Socket callbacks land on the main looper,
 * so every wait goes through settle, which idles that looper before it tests its condition. Taps
 * call the click semantics action directly. Server account data is read under the backend lock.
 */
package com.caltavel.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.caltavel.AppTestBase
import com.caltavel.FavoriteTrade
import com.caltavel.RecentAlarmItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A 2000 dp tall screen keeps more of each long tab laid out at once.
 */
@Config(qualifiers = "h2000dp")
class SignalJobsTest : AppTestBase() {

    /**
     * Invokes OnClick directly, with no gesture and no hit test on the screen.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Only clickable nodes with the text count, and the last one is taken when several match.
     */
    private fun tap(text: String) = tap(rule.onAllNodes(hasText(text) and hasClickAction()).onLast())

    /** Waits until [done] holds, running the main looper, where the socket's callbacks land. */
    private fun settle(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Title and text of every notification posted. */
    private fun notified(): List<Pair<String?, String?>> {
        val nm = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.map {
            it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        }
    }

    /**
     * Returns the first trade on that coin, or null while none has been opened.
     */
    private fun trade(userId: Int, coin: String) = synchronized(server.backend) { server.account(userId).trades.values.firstOrNull { it.coin == coin } }

    /** Logs a new user in and waits until the app's socket joined the user's room. */
    private fun login(): Int {
        loginNewUser()
        val id = vm.userId.value
        assertTrue(server.awaitJoin(id))
        return id
    }

    @Test
    fun pushedEventsEndInANotificationAnAlarmATradeOrARefresh() {
        val id = login()
        server.pushSignalAlarm(id, "ETHUSDT", "LONG", "Breakout", confluence = 2)
        // Confluence 2 gives the STRONG title and the STRONG LONG prefix in the text.
        settle { notified().any { it.first == "[STRONG] LONG signal" && it.second!!.contains("STRONG LONG: Breakout") } }
        assertEquals("ETHUSDT", vm.alarmHistory.value.first().coin)
        server.pushAiQuestion(id, "Was the last stop too tight?")
        // An AI question is posted with the question itself as the notification text.
        settle { notified().any { it.second == "Was the last stop too tight?" } }
        // trade_update refreshes the trade list from the server.
        synchronized(server.backend) { server.account(id).trades[800_001] = FavoriteTrade(800_001, "ADAUSDT", "LONG", "LONG", status = "CLOSED_TP2", pnl = 2.0) }
        server.pushTradeUpdate(id, 800_001, "ADAUSDT", "CLOSED_TP2")
        settle { vm.favoriteTrades.value.any { it.coin == "ADAUSDT" } }
        // With auto mode on the AGRESIF profile, channel-touch and AGRESIF-V2 alarms open auto trades.
        rule.runOnUiThread { vm.setAutoRiskProfile("AGRESIF") }
        val sol = server.market.price("SOLUSDT")
        server.pushChannelTouchAlarm(id, "SOLUSDT", "LONG", sol, sol * 0.9, sol * 1.2)
        settle { trade(id, "SOLUSDT") != null }
        val xrp = server.market.price("XRPUSDT")
        server.pushAgresifV2Alarm(id, "XRPUSDT", "SHORT", xrp, xrp * 0.95, xrp * 0.9, xrp * 1.1)
        settle { trade(id, "XRPUSDT") != null }
        // Both auto trades carry the auto flag, leverage 20 and the profile they were opened
        // under.
        listOf(trade(id, "SOLUSDT")!!, trade(id, "XRPUSDT")!!).forEach {
            assertEquals(1, it.is_auto)
            assertEquals(20, it.leverage)
            assertEquals("AGRESIF", it.risk_profile)
        }
        assertEquals("SHORT", trade(id, "XRPUSDT")!!.direction)
        // The toast names the coin and the entry price the push carried.
        settle { ShadowToast.showedToast("Auto bot opened a position on SOLUSDT at $sol") }
        // A liquidity hunt also needs real trading: its zone becomes a trigger order on the server.
        server.setPlan(id, "premium")
        // The callback is ignored, and the connection is checked through exchangeConnected
        // instead.
        rule.runOnUiThread { vm.connectExchange("mexc", "key-12345678", "secret-12345678", true) { _, _ -> } }
        settle { vm.exchangeConnected.value }
        rule.runOnUiThread { vm.toggleRealTrading(true) }
        settle { vm.realTradingEnabled.value }
        // Only a long zone is given, so one LONG trigger at 512.5 is expected.
        server.pushLiquidityHuntAlarm(id, "BNBUSDT", longZone = 512.5, shortZone = null)
        settle { synchronized(server.backend) { server.account(id).triggers.toList() }.any { it["coin"] == "BNBUSDT" && it["direction"] == "LONG" && it["zone_price"] == 512.5 } }
    }

    @Test
    fun missedSignalsAreFetchedAfterTheSocketReconnects() {
        val id = login()
        // Stored on the server while the app was away, not pushed.
        server.backend.recordAlarm(id, RecentAlarmItem("DOGEUSDT", "SHORT", "Missed breakdown", null, 0, System.currentTimeMillis() / 1000.0))
        // Recreating the activity reconnects the socket, and the alarm recorded without a push
        // must then be fetched.
        rule.activityRule.scenario.recreate()
        settle { vm.alarmHistory.value.any { it.coin == "DOGEUSDT" && it.message == "Missed breakdown" } }
        // The notification text reads direction · message (n), where n is the 0 stored with the
        // item.
        settle { notified().any { it.first == "Market signal" && it.second == "SHORT · Missed breakdown (0)" } }
    }

    @Test
    fun signalsTabChecksFavoritesListsFiltersMutesDeletesAndClearsAlarms() {
        val id = login()
        // A favorite whose signal the backend reports as active.
        val hot = server.market.symbols.filterValues { it == "TRADING" }.keys.first { s ->
            server.market.analyze(s).signal!!.let { it.FINAL_SIGNAL != "WAIT" && maxOf(it.FINAL_LONG, it.FINAL_SHORT) >= 65.0 }
        }
        // Three other trading symbols, none of which is ever made a favorite.
        val (a, b, c) = server.market.symbols.filterValues { it == "TRADING" }.keys.filter { it != hot }.take(3)
        rule.runOnUiThread { vm.toggleFavoriteCoin(hot) }
        settle { server.account(id).favorites.contains(hot) }
        tap("Signals")
        waitForText("Favorites (1)")
        waitForText("No active alarm")
        // Refresh checks the favorites, shows an alarm card for the hot coin and posts a
        // notification for it.
        tap("Refresh")
        waitForText("🚨 $hot")
        waitForText("Signal alarm")
        settle { notified().any { it.first!!.startsWith("$hot alarm: ") } }
        // Reset removes the active alarm card.
        tap("Reset")
        waitForText("No active alarm")
        server.pushSignalAlarm(id, hot, "LONG", "Hot breakout", confluence = 3)
        server.pushSignalAlarm(id, a, "SHORT", "Plain drop")
        waitForText("$a - SHORT")
        waitForText("SWING SIGNAL")
        settle { notified().any { it.second == "SHORT · Plain drop (0)" } }
        // After the bell mutes notifications, alarms still enter the history but none is posted.
        tap("🔔")
        waitForText("Notifications are muted")
        val before = notified().size
        server.pushSignalAlarm(id, b, "LONG", "Muted rise")
        waitForText("$b - LONG")
        assertEquals(before, notified().size)
        // The globe limits the shown history to alarms on favorite coins.
        tap("🌐")
        waitForText("Showing alarms of favorites only")
        server.pushSignalAlarm(id, c, "LONG", "Not a favorite")
        server.pushSignalAlarm(id, hot, "SHORT", "Hot again")
        // Known by its own message, as Refresh's entry may show the same line; c's push came before it.
        settle { vm.alarmHistory.value.any { it.message == "Hot again" } }
        waitForText("$hot - SHORT")
        // The third symbol is not a favorite, so its alarm stays hidden.
        assertFalse(texts().contains("$c - LONG"))
        // The first delete icon removes the favorite; the next one the top alarm, the swing one.
        val count = vm.alarmHistory.value.size
        tap(rule.onAllNodesWithContentDescription("Delete")[1])
        settle { vm.alarmHistory.value.size == count - 1 && !texts().contains("SWING SIGNAL") }
        // Clear empties the history, and the section heading goes with it.
        tap("Clear")
        settle { vm.alarmHistory.value.isEmpty() && !texts().contains("Alarm history") }
    }

    @Test
    fun signalAlertQuotaShowsTheDailyCountAndSwitchesAlertsOnTheServer() {
        val id = login()
        tap("Settings")
        // The daily quota starts at 5, and each notified alarm uses one.
        waitForText("Today: 5 left of 5")
        server.pushSignalAlarm(id, "ETHUSDT", "LONG", "Breakout")
        waitForText("Today: 4 left of 5")
        // The only toggle on Settings switches alerts, and the change must reach the server
        // account.
        tap(rule.onNode(isToggleable()))
        settle { !server.account(id).alertsEnabled }
        val before = notified().size
        server.pushSignalAlarm(id, "SOLUSDT", "SHORT", "Quiet drop")
        // The marker is pushed after the alarm sent with alerts off, so once the marker arrives a
        // notification for that alarm would have arrived as well; only the marker adds one.
        server.pushAiQuestion(id, "Marker")
        settle { notified().any { it.second == "Marker" } }
        assertEquals(before + 1, notified().size)
        // An alarm sent with alerts off does not use the quota.
        assertTrue(texts().contains("Today: 4 left of 5"))
        tap(rule.onNode(isToggleable()))
        settle { server.account(id).alertsEnabled }
    }
}
