package com.caltavel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltavel.stub.StubServer
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (see README): launches MainActivity under Robolectric against the backend
 * stand-in on this machine and prints the texts that the screen shows.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val all = SemanticsMatcher("any") { true }
        fun texts() = rule.onAllNodes(all, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        fun show(title: String) {
            println("──── CryptoLive AI: $title ────")
            texts().filter { it.isNotBlank() }.forEach { println(it) }
        }
        // The coin list and the live price come in from the stand-in.
        rule.waitUntil(20_000) { texts().any { it.endsWith(" USDT") } }
        show("the main tab")
        // Then, as a person would, open the coin selector and choose BTCUSDT to get its analysis.
        rule.onAllNodesWithText("BTCUSDT").onFirst().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("BTCUSDT").fetchSemanticsNodes().size > 1 }
        rule.onAllNodesWithText("BTCUSDT").onLast().performClick()
        runCatching { rule.waitUntil(20_000) { texts().none { it.startsWith("Loading") } } }
        show("BTCUSDT chosen")
    }

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            StubServer.shared()
        }
    }
}
