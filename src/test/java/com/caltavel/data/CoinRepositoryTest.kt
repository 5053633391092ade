/*
 * Drives CoinRepository through ApiClient's service against the StubServer, checking status codes,
 * the server's error messages and how state set by one call shows up in later calls. Most tests
 * make fresh accounts through newUser, whose companion counter keeps names unique across test
 * instances. Helpers read the "message" field from the JSON error body and build the Bearer header
 * that authorized calls need. Some states can't be reached through the API, such as a plan
 * upgrade, a reset code or a pending close confirmation. For those, the test sets or reads them
 * directly on the server object.
 */
package com.caltavel.data

import com.caltavel.AnalysisResponse
import com.caltavel.CloseConfirmationRespondRequest
import com.caltavel.FavoriteTradeRequest
import com.caltavel.RegisterRequest
import com.caltavel.api.ApiClient
import com.caltavel.stub.StubServer
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.util.concurrent.atomic.AtomicInteger

class CoinRepositoryTest {

    private val server = StubServer.shared()
    private val repo = CoinRepository(ApiClient.apiService)

    /**
     * Refusals carry their text only in the error body, so it is parsed as JSON. A missing body,
     * or one that is not JSON, throws and so fails the test.
     */
    private fun message(res: Response<*>) = JSONObject(res.errorBody()!!.string()).getString("message")

    /** Registers a fresh account; returns its id and the "Bearer <token>" the callers send. */
    private suspend fun newUser(): Pair<Int, String> {
        // JUnit makes a new instance for each test, so the counter lives in the companion object.
        // That keeps numbers rising for the whole run, and each call gets a username and email not
        // used by an earlier call.
        val n = counter.incrementAndGet()
        val body = repo.register(RegisterRequest("user$n", "user$n@mail.test", "pw$n")).body()!!
        // Both !! assume registration succeeded. A refused registration has no body, so the test
        // fails here.
        return body.user_id!! to "Bearer ${body.token}"
    }

    @Test
    fun loginAndRegisterGiveTheServersMessageOnRefusal() = runBlocking {
        // The result is not checked: the assertions below only need an account "ayla" with
        // password "secret1".
        repo.register(RegisterRequest("ayla", "ayla@mail.test", "secret1"))
        // Logs in with the email rather than the username, and sends a device id that the later
        // login leaves out.
        val wrong = repo.login("ayla@mail.test", "nope", "dev1")
        assertEquals(401, wrong.code())
        assertEquals("Wrong password", message(wrong))
        // Only the username clashes here; a new email does not let the registration through.
        val again = repo.register(RegisterRequest("ayla", "other@mail.test", "x"))
        assertFalse(again.isSuccessful)
        assertEquals("Username or email is already registered", message(again))

        val ok = repo.login("ayla", "secret1").body()!!
        assertEquals("ayla", ok.username)
        // A new account starts on the free plan.
        assertEquals("free", ok.plan)
        assertEquals("ayla@mail.test", repo.getUserProfile("Bearer ${ok.token}").body()!!.email)
    }

    @Test
    fun authorizedCallsRefuseAWrongOrBareToken() = runBlocking {
        val (_, auth) = newUser()
        assertEquals(401, repo.getFavorites("Bearer not-a-token").code())
        // The same token without its "Bearer " prefix is refused, just like a made-up token.
        assertEquals(401, repo.getFavorites(auth.removePrefix("Bearer ")).code())
        // A different route gives the same message, because the server runs every authorized route
        // through one token check.
        assertEquals("Invalid or expired token", message(repo.getCoinBalance("Bearer not-a-token")))
        assertTrue(repo.addFavorite(auth, "BTCUSDT").body()!!.success)
        // The favorite added with the valid header is the only one on this fresh account.
        assertEquals(listOf("BTCUSDT"), repo.getFavorites(auth).body()!!.favorites)
    }

    @Test
    fun passwordResetNeedsTheCodeThatWasSent() = runBlocking {
        repo.register(RegisterRequest("deniz", "deniz@mail.test", "old"))
        // An email with no account gives 404, not a success.
        assertEquals(404, repo.forgotPassword("nobody@mail.test").code())
        assertTrue(repo.forgotPassword("deniz@mail.test").body()!!.success)
        // The server makes a six-digit code, so a seven-character value with a letter can never
        // match.
        val bad = repo.resetPassword("deniz@mail.test", "000000x", "new")
        assertEquals("Invalid or expired code", message(bad))
        // The code the server stored for this email is read back from the server and sent with the
        // new password.
        assertTrue(repo.resetPassword("deniz@mail.test", server.resetCode("deniz@mail.test")!!, "new").isSuccessful)
        // After the reset the old password no longer logs in.
        assertFalse(repo.login("deniz", "old").isSuccessful)
        assertTrue(repo.login("deniz", "new").isSuccessful)
    }

    @Test
    fun freePlanAnalysisStopsAtItsLimitUntilThePlanChanges() = runBlocking {
        val (id, auth) = newUser()
        // The device id is sent as well, but with a valid token the server counts use per account
        // ("user:<id>"), not per device.
        val headers = mapOf("Authorization" to auth, "X-Device-ID" to "dev-$id")
        // Three different coins use up the free plan's daily limit of three.
        for (coin in listOf("BTCUSDT", "ETHUSDT", "SOLUSDT")) {
            val body = repo.analyzeCoin(headers, coin).body()!!
            assertTrue(body.success)
            assertEquals(coin, body.data!!.coin)
        }
        val refused = repo.analyzeCoin(headers, "XRPUSDT")
        assertEquals(403, refused.code())
        // The 403 body has AnalysisResponse's shape, so Gson reads error, used and limit from it.
        val limit = Gson().fromJson(refused.errorBody()!!.string(), AnalysisResponse::class.java)
        assertEquals("limit_reached", limit.error)
        assertEquals(3, limit.used)
        assertEquals(3, limit.limit)
        // A coin already analysed today costs nothing; the balance shows the use.
        assertTrue(repo.analyzeCoin(headers, "BTCUSDT").body()!!.success)
        // remaining_coins is the limit minus the distinct coins analysed today: 3 − 3 = 0.
        assertEquals(0, repo.getCoinBalance(auth).body()!!.remaining_coins)
        // A token the server never issued gives 401. Only a request with no Authorization header
        // at all is counted per device.
        assertEquals(401, repo.analyzeCoin(mapOf("Authorization" to "Bearer stale"), "XRPUSDT").code())

        // Raising the plan on the server switches the limit to the paid one (100), so the coin
        // refused above now passes with the same headers.
        server.setPlan(id, "premium")
        assertTrue(repo.analyzeCoin(headers, "XRPUSDT").body()!!.success)
    }

    @Test
    fun favoriteTradeCloseSwingAndRemove() = runBlocking {
        val (_, auth) = newUser()
        val (_, otherAuth) = newUser()
        // No prices are given, so the server takes the entry from its current market price. The
        // check below only asks that it is positive.
        repo.addFavoriteTrade(auth, FavoriteTradeRequest("ETHUSDT", "LONG", "LONG", null, null, null, null))
        repo.addFavoriteTrade(auth, FavoriteTradeRequest("BTCUSDT", "SHORT", "SHORT", null, null, null, null))
        // The list comes back newest first. Sorting by id restores the order of adding, because
        // the server hands out rising ids.
        val (eth, btc) = repo.getFavoriteTrades(auth).body()!!.trades.sortedBy { it.id }
        assertEquals("ACTIVE", eth.status)
        assertTrue(eth.entry_price!! > 0)
        // Trades are looked up only among the caller's own, so another account's token gets 404
        // for this id.
        assertEquals(404, repo.checkTradeStatus(otherAuth, eth.id).code())

        assertTrue(repo.swingConvertFavoriteTrade(auth, btc.id).body()!!.success)
        assertEquals("SWING", repo.checkTradeStatus(auth, btc.id).body()!!.trade!!.risk_profile)
        assertTrue(repo.closeFavoriteTrade(auth, eth.id).body()!!.success)
        val closed = repo.checkTradeStatus(auth, eth.id).body()!!.trade!!
        // Any CLOSED status passes this check, not only the manual one.
        assertTrue(closed.status!!.startsWith("CLOSED"))
        // The refusal comes back as 200 with success false, not as an error status.
        val swing = repo.swingConvertFavoriteTrade(auth, eth.id).body()!!
        assertFalse(swing.success)
        assertEquals("Only an open trade can become a swing trade", swing.message)
        // Stats count only closed trades: the closed ETH trade counts, the open BTC one doesn't.
        assertEquals(1, repo.getTradeStats(auth).body()!!.total_trades)

        assertTrue(repo.removeFavoriteTrade(auth, eth.id).isSuccessful)
        // Removing ETH leaves only the BTC trade.
        assertEquals(listOf(btc.id), repo.getFavoriteTrades(auth).body()!!.trades.map { it.id })
    }

    @Test
    fun exchangeLinkNeedsAPaidPlanAndRealTradingNeedsALink() = runBlocking {
        val (id, auth) = newUser()
        // can_connect is false while the plan is free.
        assertFalse(repo.getExchangeStatus(auth).body()!!.can_connect)
        // The plan is checked before the exchange, key and secret, so a free account gets this
        // message whatever it sends.
        val free = repo.connectExchange(auth, "mexc", "KEY12345678", "SECRET12345", true)
        assertEquals("Connecting an exchange needs a paid plan", message(free))
        // Real trading can't be switched on before an exchange is linked.
        assertEquals("Connect an exchange first", message(repo.toggleRealTrading(auth, true)))

        server.setPlan(id, "premium")
        // Once the plan is paid, bitget without a passphrase is refused; mexc needs none.
        assertEquals("Bitget needs the API passphrase", message(repo.connectExchange(auth, "bitget", "KEY12345678", "SECRET12345", true)))
        // The mask keeps the first and last four characters: "KEY12345678" becomes "KEY1" + "****"
        // + "5678".
        assertEquals("KEY1****5678", repo.connectExchange(auth, "mexc", "KEY12345678", "SECRET12345", true).body()!!.masked_key)
        assertTrue(repo.toggleRealTrading(auth, true).body()!!.real_trading_enabled)
        assertTrue(repo.getExchangeStatus(auth).body()!!.run { connected && can_connect && real_trading_enabled })
        assertEquals("USDT", repo.getExchangeBalance(auth).body()!!.currency)

        assertTrue(repo.disconnectExchange(auth).body()!!.success)
        // Disconnecting the exchange also turns real trading off.
        assertFalse(repo.getExchangeStatus(auth).body()!!.real_trading_enabled)
    }

    @Test
    fun approvedCloseConfirmationClosesTheTradesOfItsDirection() = runBlocking {
        val (id, auth) = newUser()
        repo.addFavoriteTrade(auth, FavoriteTradeRequest("SOLUSDT", "LONG", "LONG", null, null, null, null))
        repo.addFavoriteTrade(auth, FavoriteTradeRequest("ADAUSDT", "SHORT", "SHORT", null, null, null, null))
        // The confirmation is added on the server side. It expires after five minutes by default,
        // which is well past this test.
        server.addCloseConfirmation(id, "LONG", "Close all longs?")
        val pending = repo.getPendingCloseConfirmation(auth).body()!!.pending!!
        assertEquals("Close all longs?", pending.message)

        val answer = repo.respondCloseConfirmation(auth, CloseConfirmationRespondRequest(pending.id, true)).body()!!
        // Only the open LONG trade matches the confirmation's direction, so exactly one trade
        // closes.
        assertEquals(1, answer.closed_count)
        // An answered confirmation is no longer offered as pending.
        assertNull(repo.getPendingCloseConfirmation(auth).body()!!.pending)
        // Answering the same id a second time gives 404.
        assertEquals(404, repo.respondCloseConfirmation(auth, CloseConfirmationRespondRequest(pending.id, true)).code())
        // ACTIVE and HALF_CLOSED count as open here; only the SHORT trade should remain open.
        val open = repo.getFavoriteTrades(auth).body()!!.trades.filter { it.status == "ACTIVE" || it.status == "HALF_CLOSED" }
        assertEquals(listOf("SHORT"), open.map { it.direction })
    }

    @Test
    fun requestBodiesAndQueriesKeepTheFormsTheServerReads() = runBlocking {
        val (id, auth) = newUser()
        repo.updateAutoModeLimit(auth, "Medium", 5)
        repo.updateAutoModeState(auth, true, "Safe")
        // The map is exactly what the server stored, so it checks the repository's request bodies.
        // The level is lowercased into the key name, the count arrives as "5" and the flag as "1",
        // not "true". Map equality ignores order.
        assertEquals(mapOf("auto_mode_limit_medium" to "5", "auto_mode_enabled" to "1", "auto_risk_profile" to "Safe"), server.account(id).settings)
        assertTrue(repo.liquidityHuntPlaceTrigger(auth, "BTCUSDT", "LONG", 61234.5).body()!!.success)
        // The trigger stores the zone price as a Double, and it must come through unchanged.
        assertEquals(61234.5, server.account(id).triggers.single()["zone_price"])

        // since of 10^7 or more goes out in exponent form and must still filter.
        val now = System.currentTimeMillis() / 1000.0
        // This alarm is an hour old and the other is stamped now. Since "since" is a minute ago,
        // only ETHUSDT passes the server's ts > since filter.
        server.pushSignalAlarm(id, "BTCUSDT", "LONG", "old", ts = now - 3600)
        server.pushSignalAlarm(id, "ETHUSDT", "SHORT", "new", ts = now)
        val recent = repo.getRecentSignalAlarms(auth, now - 60).body()!!
        assertEquals(listOf("ETHUSDT"), recent.alarms.map { it.coin })
        // server_time is the server's clock in seconds, read after the test's "now".
        assertTrue(recent.server_time >= now)
    }

    @Test
    fun signalAlertQuotaRunsOut() = runBlocking {
        val (_, auth) = newUser()
        // With no value given the toggle flips the state. Alerts start enabled, so this first call
        // turns them off.
        assertFalse(repo.toggleSignalAlerts(auth).body()!!.enabled)
        assertTrue(repo.toggleSignalAlerts(auth, true).body()!!.enabled)
        // The quota is read from the server rather than fixed, so the loop uses up exactly what
        // the plan allows.
        val limit = repo.getSignalAlertsStatus(auth).body()!!.daily_limit!!
        repeat(limit) { assertTrue(repo.consumeSignalAlert(auth).body()!!.success) }
        // One alert beyond the quota gives 429.
        assertEquals(429, repo.consumeSignalAlert(auth).code())
        // remaining is held at zero, never negative.
        assertEquals(0, repo.getSignalAlertsStatus(auth).body()!!.remaining)
    }

    companion object {
        private val counter = AtomicInteger()
    }
}
