/*
 * Checks per-user coin lists and the intents the app starts, against the test server's account
 * data. The coin list tests tap the UI and then read the favorites and blocked lists straight from
 * the server account. They do this under the backend lock, so each check proves the change reached
 * the server and not only the screen. The share and contact tests take the activity the app
 * started from Robolectric's shadow, unwrapping a chooser to the intent it carries.
 */
package com.caltavel.jobs

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.caltavel.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 11, 12, 23-25: favorite and blocked coins, coin balance and history, referral sharing, contact links. */
class CoinListsJobsTest : AppTestBase() {

    /**
     * Copies are taken under the lock, so a comparison never races a server change to the same
     * list.
     */
    private fun favorites(id: Int) = synchronized(server.backend) { server.account(id).favorites.toList() }
    private fun blocked(id: Int) = synchronized(server.backend) { server.account(id).blocked.toList() }

    /**
     * After the tab index changes, waitForIdle lets the tab's content finish composing before it
     * is read.
     */
    private fun openTab(label: String, index: Int) {
        click(label)
        rule.waitUntil(5_000) { vm.selectedTab.value == index }
        rule.waitForIdle()
    }

    /** The next activity the app started; a chooser is opened to the intent it offers. */
    private fun started(): Intent {
        rule.waitForIdle()
        // nextStartedActivity removes the intent it returns, so each call yields the next activity
        // started.
        val intent = shadowOf(rule.activity).nextStartedActivity
        // A chooser carries the real intent in EXTRA_INTENT; the checks are made on that inner
        // intent either way.
        return if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else intent
    }

    @Test
    fun starredCoinIsListedOnTheSignalsTabAndKeptOnTheServer() {
        loginNewUser()
        val id = vm.userId.value
        // A new user starts on BTCUSDT, so the star adds that coin.
        rule.onNodeWithContentDescription("Favorite").performClick()
        rule.waitUntil(5_000) { favorites(id) == listOf("BTCUSDT") }

        openTab("Signals", 3)
        waitForText("Favorites (1)")
        assertTrue("BTCUSDT" in texts())
        // Unstarring from the list removes the coin here and on the server.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        rule.waitUntil(5_000) { favorites(id).isEmpty() }
        waitForText("No favorite coins yet.")
    }

    @Test
    fun blockAndUnblockTheSelectedCoin() {
        loginNewUser()
        val id = vm.userId.value
        // The block button shows 🚫; once the coin is blocked it shows ⛔, and tapping that unblocks
        // it.
        rule.onNodeWithText("🚫").performClick()
        rule.waitUntil(5_000) { blocked(id) == listOf("BTCUSDT") }
        waitForText("⛔")
        assertTrue(vm.isCoinBlocked.value)

        // Lets 600 ms of Compose time pass before the unblock tap; the test depends on that gap
        // between the two taps.
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithText("⛔").performClick()
        rule.waitUntil(5_000) { blocked(id).isEmpty() }
        waitForText("🚫")
    }

    @Test
    fun settingsShowCoinBalanceAndHistoryAfterRefresh() {
        loginNewUser()
        openTab("Settings", 4)
        // A new free user starts with three analyses a day.
        waitForText("3 left")
        assertTrue("Analyses left: 3 / 3" in texts())

        // One coin analysed today uses one analysis; the history follows on refresh.
        rule.runOnUiThread { vm.refreshCurrentAnalysis() }
        waitForText("2 left")
        // The history is not shown yet; it appears only after the settings refresh below.
        assertTrue(texts().none { it.contains("BTCUSDT analysis") })
        // performScrollTo brings the button into view inside the scrolling settings before the
        // click.
        rule.onNode(hasText("Refresh coin data")).performScrollTo().performClick()
        // The history names the coin with its count for the day, here 1.
        waitForText("BTCUSDT analysis 1")
        assertTrue("Analyses left: 2 / 3" in texts())
    }

    @Test
    fun referralCodeIsSharedFromSettingsAndTheHeader() {
        loginNewUser()
        val code = server.account(vm.userId.value).referralCode
        waitForText("Ref: $code")
        click("Ref: $code")
        // The header sends a sentence around the code, while the settings share below sends the
        // bare code.
        val fromHeader = started()
        assertEquals(Intent.ACTION_SEND, fromHeader.action)
        assertEquals("Join me with my referral code: $code", fromHeader.getStringExtra(Intent.EXTRA_TEXT))

        openTab("Settings", 4)
        rule.onNode(hasText("Share referral code: $code")).performScrollTo().performClick()
        val fromSettings = started()
        assertEquals(Intent.ACTION_SEND, fromSettings.action)
        assertEquals(code, fromSettings.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactEmailAndTelegramLinksOpenFromTheMainTab() {
        val name = loginNewUser()
        // Scrolls the first scrollable container until the contact link is composed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("✉ Contact"))
        click("✉ Contact")
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.dataString)
        // The subject names the user that loginNewUser returned, tying the request to that
        // account.
        assertEquals("Support request from $name", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        click("Telegram")
        // The second link opens a view intent on its address.
        val telegram = started()
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals("https://t.me/example_support", telegram.dataString)
    }
}
