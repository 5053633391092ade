package com.caltavel

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltavel.stub.StubServer
import com.caltavel.viewmodel.CoinViewModel
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Starts MainActivity under Robolectric against the backend stand-in, as the app starts.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    /**
     * The default view-model factory keeps the Application of the first test that made it, so that
     * MainActivity's view model would read the preferences of an earlier test. Forgotten before each
     * launch, the factory is made again for this test's Application.
     */
    @get:Rule(order = -2)
    val freshViewModelFactory = TestRule { base, _ ->
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        base
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val server: StubServer get() = StubServer.shared()

    /** The view model that MainActivity created. */
    val vm: CoinViewModel get() = ViewModelProvider(rule.activity)[CoinViewModel::class.java]

    /** Every text on the screen, merged nodes split into their parts. */
    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun waitForText(text: String, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { texts().any { it.contains(text) } }

    fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    /** Registers a new account on the stand-in and logs in through the view model; returns the username. */
    fun loginNewUser(): String {
        val name = "u" + UUID.randomUUID().toString().take(8)
        rule.runOnUiThread { vm.register(name, "$name@example.com", "secret1", null) }
        rule.waitUntil(10_000) { vm.loggedIn.value }
        rule.waitForIdle()
        // The loads that login starts (favorites, trades, balance) answer on loopback within this
        // settling time, so that a tap right after cannot be overwritten by their late replies.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        rule.waitForIdle()
        return name
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.shared()
        }
    }
}
