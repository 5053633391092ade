/*
 * Drives the running app through the Compose and Robolectric test rules to check four app-wide
 * jobs: a launch intent that opens a tab on a given coin, back navigation, notifications posted on
 * two channels, and a saved language that changes both the texts and the activity's locale. Tests
 * that need the server log in a fresh user first. They then wait on observable state or on-screen
 * text rather than sleeping. The helpers read notifications from every notification manager the
 * app might post through, and they write the language preference into every context, so the checks
 * hold whichever Application instance the app reads from.
 */
package com.caltavel.jobs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.platform.app.InstrumentationRegistry
import com.caltavel.AppTestBase
import com.caltavel.FavoriteTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AppJobsTest : AppTestBase() {

    /**
     * The contexts the app posts and reads through: the activity's and the view model's application.
     * Under Robolectric the view model factory may keep an earlier test's Application, so both are used.
     */
    private fun contexts(): List<Context> = listOf(rule.activity, vm.getApplication<Application>())

    /**
     * Distinct managers are kept so one shared manager is not read twice; only notifications on
     * the given channel id are returned.
     */
    private fun notifications(channel: String): List<Notification> = contexts()
        .map { it.getSystemService(NotificationManager::class.java) }.distinct()
        .flatMap { shadowOf(it).allNotifications }.filter { it.channelId == channel }

    /**
     * Calling toString on a missing extra gives the text null instead of throwing, so a lookup
     * that finds nothing simply fails to match.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * The dispatcher is driven on the UI thread, so the app's back callbacks run just as they
     * would for a real press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun setLanguage(language: String) = contexts().forEach {
        // commit writes synchronously, so the value is stored before the next step reads it; the
        // test relies on the app reading this file and key.
        it.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE).edit().putString("language", language).commit()
    }

    /**
     * Tapping the header text that shows the current coin opens the list. The last match is tapped
     * because the coin's name can also appear elsewhere on screen.
     */
    private fun chooseCoin(coin: String) {
        click(vm.selectedCoin.value)
        rule.waitUntil(5_000) { rule.onAllNodesWithText(coin).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(coin).onLast().performScrollTo().performClick()
        rule.waitUntil(5_000) { vm.selectedCoin.value == coin }
    }

    /**
     * Scrolls the lazy list until the Expert report section is composed, so that its texts can be
     * found.
     */
    private fun expertReport() = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Expert report"))

    @Test
    fun intentWithOpenTabAndCoinOpensThatTabOnThatCoin() {
        loginNewUser()
        // The launch intent with the extras that a signal notification carries.
        val intent = Intent(rule.activity.intent).putExtra("open_tab", 1).putExtra("coin", "SOLUSDT")
        // callActivityOnNewIntent hands the intent to the running activity through onNewIntent, as
        // a relaunch from a notification would, rather than through onCreate.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        rule.waitUntil(5_000) { vm.selectedTab.value == 1 }
        waitForText("SOLUSDT report")
        waitForText("✓ Analysis loaded")
        // The analysis must be for the coin named in the extra, not for the one selected before.
        assertEquals("SOLUSDT", vm.analysisData.value?.coin)
        // The extras are handled once.
        assertFalse(intent.hasExtra("open_tab") || intent.hasExtra("coin"))
    }

    @Test
    fun backGoesToTheMainTabThenFinishes() {
        // Signals is tab index 3; back from any tab other than the main one must return to index 0
        // instead of closing the activity.
        click("Signals")
        rule.waitUntil(5_000) { vm.selectedTab.value == 3 }
        back()
        rule.waitUntil(5_000) { vm.selectedTab.value == 0 }
        waitForText("FINAL DECISION")
        assertFalse(rule.activity.isFinishing)
        // On the main tab the press is no longer intercepted, so the activity finishes.
        back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun signalAlarmAndTradeNotificationsArePostedOnTheirChannels() {
        loginNewUser()
        val id = vm.userId.value
        assertTrue(server.awaitJoin(id))
        server.pushSignalAlarm(id, "ADAUSDT", "LONG", "ADA breaks out", confluence = 1)
        rule.waitUntil(10_000) { notifications("signal_alarms").any { it.text().contains("ADA breaks out") } }
        // With confluence 1 the title is the plain one; a confluence of 2 gives a STRONG title
        // instead, as the signal tests show.
        assertEquals("Market signal", notifications("signal_alarms").first { it.text().contains("ADA breaks out") }.title())

        // An open trade that the server then closes at TP2 with no push: only the ticker's status check tells of it.
        val price = server.market.price("LINKUSDT")
        // tp2 is set at twice the entry price, so the trade stays open on price; only the status
        // change made below closes it.
        val trade = FavoriteTrade(900_101, "LINKUSDT", "LONG", "LONG", entry_price = price, tp2 = price * 2)
        synchronized(server.backend) { server.account(id).trades[trade.id] = trade }
        rule.onNode(hasText("Trades") and hasClickAction()).performClick()
        // The refresh loads the list from the server, so the app knows the trade before it is
        // closed.
        click("🔄")
        rule.waitUntil(10_000) { vm.favoriteTrades.value.any { it.id == trade.id } }
        synchronized(server.backend) { server.account(id).trades[trade.id] = trade.copy(status = "CLOSED_TP2", message = "LINKUSDT TP2 reached") }
        // Moving the main looper's clock on by 4 s lets the ticker's delay pass, so its status
        // check runs and finds the closed trade.
        rule.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) }
        rule.waitUntil(10_000) { notifications("caltavel_alarms").any { it.title() == "LINKUSDT trade update" } }
        // The trade update uses the caltavel_alarms channel, with the coin in the title and the
        // server's message as the text.
        assertEquals("LINKUSDT TP2 reached", notifications("caltavel_alarms").first { it.title() == "LINKUSDT trade update" }.text())
    }

    @Test
    fun savedLanguageWrapsTheContextAndEnglishShowsTheEnglishTexts() {
        loginNewUser()
        val id = vm.userId.value
        assertTrue(server.awaitJoin(id))
        // Turkish is saved before the coin changes, so the new analysis and its expert report are
        // shown in it.
        setLanguage("tr")
        chooseCoin("ETHUSDT")
        waitForText("✓ Analysis loaded")
        click("Analysis")
        expertReport()
        waitForText("yükseliş")
        // The alarm carries a Turkish and an English message; with tr saved, the Turkish one is
        // stored first in the history and notified.
        server.pushSignalAlarm(id, "ADAUSDT", "LONG", "ADA yükselişte", "ADA is rising")
        rule.waitUntil(10_000) { vm.alarmHistory.value.any { it.coin == "ADAUSDT" } }
        assertEquals("ADA yükselişte", vm.alarmHistory.value.first().message)
        rule.waitUntil(5_000) { notifications("signal_alarms").any { it.text().contains("ADA yükselişte") } }

        setLanguage("en")
        // The activity is not recreated here; going to Main and back to Analysis rebuilds the
        // report from the English comment.
        click("Main")
        click("Analysis")
        expertReport()
        waitForText(vm.analysisData.value!!.comment_en!!.natural_comment!!)
        // No text from the Turkish report may be left on screen.
        assertFalse(texts().any { it.contains("yükseliş") })
        server.pushSignalAlarm(id, "XRPUSDT", "SHORT", "XRP düşüşte", "XRP is falling")
        rule.waitUntil(10_000) { vm.alarmHistory.value.any { it.coin == "XRPUSDT" } }
        // The newest alarm is first in the history, so first() is the XRPUSDT one.
        assertEquals("XRP is falling", vm.alarmHistory.value.first().message)
        rule.waitUntil(5_000) { notifications("signal_alarms").any { it.text().contains("XRP is falling") } }

        // The activity's context follows the saved language when it is made again.
        rule.activityRule.scenario.recreate()
        // recreate builds the activity again, and its context then reads the saved language;
        // locales[0] is the primary locale.
        assertEquals("en", rule.activity.resources.configuration.locales[0].language)
        setLanguage("tr")
        rule.activityRule.scenario.recreate()
        assertEquals("tr", rule.activity.resources.configuration.locales[0].language)
    }
}
