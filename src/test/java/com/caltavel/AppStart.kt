package com.caltavel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
        // Wait until the coins and the analysis have come in from the stand-in.
        runCatching { rule.waitUntil(20_000) { texts().none { it.startsWith("Loading") } } }
        println("──── CryptoLive AI: the screen ────")
        texts().filter { it.isNotBlank() }.forEach { println(it) }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            StubServer.shared()
        }
    }
}
