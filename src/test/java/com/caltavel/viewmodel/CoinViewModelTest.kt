/*
 * Drives CoinViewModel against the shared stub server through the view model's public calls, with
 * real network replies. Each view model is built the way the app builds it. waitFor pumps the main
 * looper while replies arrive on other threads, and signUp registers a fresh account and waits for
 * the login loads to settle. Tests cover login, the alarm cooldown, trade-save limits, auto-mode
 * profile limits, risk-profile targets, alarm catch-up and pending-close confirmation.
 */
package com.caltavel.viewmodel

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltavel.R
import com.caltavel.SaveTradeRequest
import com.caltavel.TradeData
import com.caltavel.VolatilityData
import com.caltavel.api.ApiClient
import com.caltavel.data.CoinRepository
import com.caltavel.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(AndroidJUnit4::class)
class CoinViewModelTest {

    private val server = StubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The repository calls the API directly, so trades can be saved without the view model's own
     * checks.
     */
    private val repo = CoinRepository(ApiClient.apiService)

    /**
     * Created through ViewModelProvider as MainActivity creates it. The factory is given this
     * test's Application, because the default one keeps the first test's.
     */
    private fun newViewModel(): CoinViewModel {
        // Each call builds a new activity, so each call gets a new view model.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(app)).get(CoinViewModel::class.java)
    }

    /** Runs the main looper until [done] holds; network replies arrive on other threads. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 250 rounds of 20 ms, about five seconds, before the final assertion fails.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached", done())
    }

    /** Registers a fresh account through the view model; returns its user id. */
    private fun signUp(vm: CoinViewModel, name: String = "u" + UUID.randomUUID().toString().take(8)): Int {
        // Each name gets its own e-mail and a password derived from the name.
        vm.register(name, "$name@mail.test", "pw-$name", null)
        waitFor { vm.loggedIn.value }
        // The loads that login starts answer within this settling time, so that their late replies
        // cannot overwrite what the test does next.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        return vm.userId.value
    }

    private fun saveDirect(vm: CoinViewModel, coin: String, isAuto: Int = 0) = runBlocking {
        // Saves with the view model's token, so the trade belongs to the logged-in user.
        assertTrue(repo.saveTrade("Bearer ${vm.token}", SaveTradeRequest(coin, "LONG", "LONG", 100.0, null, null, null, is_auto = isAuto)).isSuccessful)
    }

    @Test
    fun registerAndLoginSucceedOrShowTheServersRefusal() {
        val vm = newViewModel()
        val name = "r" + UUID.randomUUID().toString().take(8)
        val id = signUp(vm, name)
        assertTrue(id > 0)
        assertEquals(name, vm.userName.value)
        vm.logout()
        assertFalse(vm.loggedIn.value)

        // Registering a name that is already in use fails with the server's message.
        vm.register(name, "other-$name@mail.test", "x", null)
        waitFor { vm.error.value != null }
        assertEquals("Username or email is already registered", vm.error.value)
        assertFalse(vm.loggedIn.value)

        vm.login(name, "wrong")
        // A wrong password shows the app's own login-failed string.
        waitFor { vm.error.value == app.getString(R.string.cvm_login_failed) }
        assertFalse(vm.loggedIn.value)

        vm.login(name, "pw-$name")
        waitFor { vm.loggedIn.value }
        assertNull(vm.error.value)
        assertEquals(id, vm.userId.value)
        // The session survives a new view model through the stored token.
        val again = newViewModel()
        assertTrue(again.loggedIn.value)
        assertEquals(name, again.userName.value)
    }

    @Test
    fun alarmCooldownIsPerCoinAndIgnoresCase() {
        val vm = newViewModel()
        // The first alarm for a coin passes. The same coin in another case is then held back, and
        // another coin still passes.
        assertTrue(vm.canShowAlarm("btcusdt"))
        assertFalse(vm.canShowAlarm("BTCUSDT"))
        assertTrue(vm.canShowAlarm("ETHUSDT"))
    }

    @Test
    fun tradeSaveIsRefusedWithoutLoginForAnActiveCoinAndAtTwentyFive() {
        val vm = newViewModel()
        val results = mutableListOf<Boolean>()
        // Without a login the callback answers false at once, before any network call.
        vm.saveTradeToHistory(null, "BTCUSDT", "LONG", "100", onComplete = { results += it })
        assertEquals(listOf(false), results)

        val id = signUp(vm)
        vm.saveTradeToHistory(null, "BTCUSDT", "LONG", "100", onComplete = { results += it })
        waitFor { results.size == 2 && vm.favoriteTrades.value.size == 1 }
        assertEquals(listOf(false, true), results)
        assertEquals(100.0, vm.favoriteTrades.value[0].entry_price!!, 0.0)

        // A coin that already has an active trade is refused at once, whatever its case.
        vm.saveTradeToHistory(null, "btcusdt", "LONG", "100", onComplete = { results += it })
        assertEquals(false, results.last())

        (1..24).forEach { saveDirect(vm, "C${it}USDT") }
        vm.loadFavoriteTrades()
        waitFor { vm.favoriteTrades.value.size == 25 }
        vm.saveTradeToHistory(null, "ETHUSDT", "LONG", "100", onComplete = { results += it })
        // At 25 trades the save is refused, and the server count stays 25.
        assertEquals(listOf(false, true, false, false), results)
        assertEquals(25, server.account(id).trades.size)
    }

    @Test
    fun autoModeIsRefusedWhenTheProfileIsFull() {
        val vm = newViewModel()
        val id = signUp(vm)
        saveDirect(vm, "SOLUSDT", isAuto = 1)
        vm.loadFavoriteTrades()
        waitFor { vm.activeAutoCount.value == 1 }

        // One auto trade is open and the limit is 1, so NORMAL is full and auto mode stays off.
        // The limit is still kept under NORMAL.
        vm.setAutoMode(true, "normal", customLimit = 1)
        assertFalse(vm.isAutoModeEnabled.value)
        assertEquals(1, vm.getAutoModeLimit("NORMAL"))

        // AGRESIF has no trades counted against it, so switching to it turns auto mode on.
        vm.setAutoRiskProfile("AGRESIF")
        assertTrue(vm.isAutoModeEnabled.value)
        assertEquals("AGRESIF", vm.autoRiskProfile.value)
        waitFor { server.account(id).settings["auto_mode_enabled"] == "1" && server.account(id).settings["auto_risk_profile"] == "AGRESIF" }
        vm.setAutoModeEnabled(false)
        assertFalse(vm.isAutoModeEnabled.value)
    }

    @Test
    fun riskProfileSetsTargetsFromPriceOrFromAtrInProMode() {
        val vm = newViewModel()
        val long = vm.applyRiskProfileToTrade(TradeData(direction = "LONG", price = 100.0, leverage = 5))
        // LONG at 100: TP1 +2%, TP2 +4%, stop −2%. The leverage of 5 is replaced by 20, and the
        // entry's low is set to the price.
        assertEquals(listOf(102.0, 104.0, 98.0), listOf(long.tp1!!, long.tp2!!, long.stopLoss!!).map { Math.round(it * 1e6) / 1e6 })
        assertEquals(20, long.leverage)
        assertEquals(100.0, long.entry!!.low, 0.0)
        val short = vm.applyRiskProfileToTrade(TradeData(direction = "SHORT"), fallbackPrice = 50.0)
        // With no price the fallback of 50 is used. SHORT mirrors it: 49, 48, 51.
        assertEquals(listOf(49.0, 48.0, 51.0), listOf(short.tp1!!, short.tp2!!, short.stopLoss!!).map { Math.round(it * 1e6) / 1e6 })
        // No signal and no pro entry: unchanged.
        val bare = TradeData(price = 100.0)
        // Without a direction and outside pro mode the trade comes back equal to its input.
        assertEquals(bare, vm.applyRiskProfileToTrade(bare))

        // Pro mode: TP distances are ATR multiples, the stop a percentage, the direction the manual one.
        vm.setProfessionalMode(true)
        vm.updateManualTrade { it.copy(direction = "SHORT", tp1Multiplier = 2.0, tp2Multiplier = 3.0, stopPct = 5.0) }
        val pro = vm.applyRiskProfileToTrade(TradeData(price = 100.0, volatility = VolatilityData(atr = 2.5)))
        assertEquals("SHORT", pro.direction)
        // Price 100, ATR 2.5: TP1 = 100 − 2 × 2.5 = 95, TP2 = 100 − 3 × 2.5 = 92.5, stop = 100 ×
        // 1.05 = 105.
        assertEquals(listOf(95.0, 92.5, 105.0), listOf(pro.tp1!!, pro.tp2!!, pro.stopLoss!!).map { Math.round(it * 1e6) / 1e6 })
        // A profile override leaves the pro path.
        assertEquals(102.0, vm.applyRiskProfileToTrade(TradeData(direction = "LONG", price = 100.0), "NORMAL").tp1!!, 1e-9)
    }

    @Test
    fun catchUpFetchesOnlyAlarmsAfterTheCursor() {
        val vm = newViewModel()
        val id = signUp(vm)
        val notified = mutableListOf<String>()
        server.pushSignalAlarm(id, "BTCUSDT", "LONG", "Breakout", confluence = 3)
        // The first catch-up finds the alarm pushed after signup, notifies once and records its
        // confluence level.
        vm.catchUpMissedSignals { coin, _, _, _, _ -> notified += coin }
        waitFor { vm.alarmHistory.value.size == 1 }
        assertEquals(listOf("BTCUSDT"), notified)
        assertEquals(3, vm.alarmHistory.value[0].confluenceLevel)

        vm.catchUpMissedSignals { coin, _, _, _, _ -> notified += coin }
        // With no new alarm there is nothing to wait on, so a fixed pause is followed by one idle
        // pass.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, vm.alarmHistory.value.size)

        server.pushSignalAlarm(id, "ETHUSDT", "SHORT", "Breakdown")
        // Only the alarm after the advanced cursor is fetched, so BTCUSDT is not notified twice.
        vm.catchUpMissedSignals { coin, _, _, _, _ -> notified += coin }
        waitFor { vm.alarmHistory.value.size == 2 }
        assertEquals(listOf("BTCUSDT", "ETHUSDT"), notified)
        // Catch-up signals never reach auto mode, so nothing was opened.
        assertTrue(server.account(id).trades.isEmpty())
    }

    @Test
    fun confirmingAPendingCloseClosesTheTradesAndNotifies() {
        val vm = newViewModel()
        val id = signUp(vm)
        saveDirect(vm, "BTCUSDT")
        server.addCloseConfirmation(id, "LONG", "Close the longs?")
        // The pending check runs every 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { vm.pendingCloseConfirmation.value != null }
        assertEquals("Close the longs?", vm.pendingCloseConfirmation.value!!.message)

        vm.confirmPendingClose()
        // The pending confirmation is cleared at once, before the server answers.
        assertNull(vm.pendingCloseConfirmation.value)
        waitFor { vm.favoriteTrades.value.singleOrNull()?.status == "CLOSED_CONFIRMED" }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification titles are read from the standard android.title extra.
        val posted = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
        assertTrue(posted.contains(app.getString(R.string.cvm_confirm_title)))
    }
}
