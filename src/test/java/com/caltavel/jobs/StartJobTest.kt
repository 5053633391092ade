/*
 * Checks start-up end to end through the AppTestBase harness: once some text with " USDT" appears,
 * the bottom bar and BTCUSDT are on screen, the Main tab is selected, and the first started
 * service is the auto-mode keep-alive service. A login then shows that the socket is live.
 */
package com.caltavel.jobs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.caltavel.AppTestBase
import com.caltavel.service.AutoModeKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartJobTest : AppTestBase() {

    @Test
    fun opensOnTheMainTabWithTheBottomBarAndStartsKeepAlive() {
        // Nothing is read until the screen shows text containing " USDT", so the first-load
        // content has been composed.
        waitForText(" USDT")
        val shown = texts()
        listOf("Main", "Analysis", "Trades", "Signals", "Settings", "BTCUSDT").forEach { assertTrue(it, it in shown) }
        assertEquals(0, vm.selectedTab.value)
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(AutoModeKeepAliveService::class.java.name, started.component?.className)
        // The socket is connected: after login the user's room is joined on the server.
        loginNewUser()
        assertTrue(server.awaitJoin(vm.userId.value))
    }
}
