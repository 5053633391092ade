// Stand-in for the app's backend REST API (api/...), running on this machine inside StubServer:
// accounts, tokens, favorites, blocked coins, trades, exchange link, settings, alert quota, coin
// balance and history, close confirmations and recent alarms, all held in memory.
package com.caltavel.stub

import com.caltavel.AnalysisResponse
import com.caltavel.BlockedCoinsResponse
import com.caltavel.CloseConfirmationRespondResponse
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinHistoryResponse
import com.caltavel.CoinTransactionItem
import com.caltavel.ConnectExchangeResponse
import com.caltavel.ExchangeBalanceResponse
import com.caltavel.ExchangeStatusResponse
import com.caltavel.FavoriteAddResponse
import com.caltavel.FavoriteRemoveResponse
import com.caltavel.FavoriteTrade
import com.caltavel.FavoriteTradeAddResponse
import com.caltavel.FavoriteTradeRemoveResponse
import com.caltavel.FavoriteTradesResponse
import com.caltavel.FavoritesResponse
import com.caltavel.ForgotPasswordResponse
import com.caltavel.LoginResponse
import com.caltavel.PendingCloseConfirmation
import com.caltavel.PendingCloseConfirmationResponse
import com.caltavel.RecentAlarmItem
import com.caltavel.RecentAlarmsResponse
import com.caltavel.RegisterResponse
import com.caltavel.ResetPasswordResponse
import com.caltavel.SaveTradeResponse
import com.caltavel.SignalAlertsConsumeResponse
import com.caltavel.SignalAlertsStatusResponse
import com.caltavel.SignalAlertsToggleResponse
import com.caltavel.SignalCheckResponse
import com.caltavel.SimpleResponse
import com.caltavel.ToggleRealTradingResponse
import com.caltavel.TradeStatsResponse
import com.caltavel.TradeStatusResponse
import com.caltavel.UserProfileResponse
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** One HTTP request as the routes see it; [param] is the last path segment of a "{}" route. */
class Call(val method: String, val path: String, val query: Map<String, String>, private val headers: Map<String, String>, private val body: String) {
    var param = ""
    val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
    fun header(name: String): String? = headers[name.lowercase()]
    fun str(key: String): String? = json.get(key)?.takeUnless { it.isJsonNull }?.asString
    fun num(key: String): Double? = json.get(key)?.takeUnless { it.isJsonNull }?.asDouble
    fun bool(key: String): Boolean? = json.get(key)?.takeUnless { it.isJsonNull }?.asBoolean
}

/** Status and body; the body is written with Gson, so the app's response classes keep their JSON names. */
class Reply(val status: Int, val body: Any?)

class Account(val id: Int, var username: String, var email: String, var password: String?, var googleId: String?,
              val referralCode: String, val referrer: String?, val deviceId: String?) {
    var plan = "free"
    val favorites = mutableListOf<String>()
    val blocked = mutableListOf<String>()
    val settings = linkedMapOf<String, String>()
    val trades = linkedMapOf<Int, FavoriteTrade>()
    var exchange: String? = null
    var apiKey: String? = null
    var connectedAt: String? = null
    var realTrading = false
    var alertsEnabled = true
    var exchangeUid: String? = null
    var resetCode: String? = null
    val triggers = mutableListOf<Map<String, Any?>>()
    val alarms = mutableListOf<RecentAlarmItem>()
    val confirmations = mutableListOf<Confirmation>()
}

class Confirmation(val id: Int, val direction: String, val message: String, val expiresAt: Long, var answered: Boolean = false)

/** Today's use of one account (or, without a login, one device): analysed coins and consumed alerts. */
class Usage(var day: String = "", val coins: MutableSet<String> = linkedSetOf(), var alerts: Int = 0,
            val history: MutableList<CoinTransactionItem> = mutableListOf())

class Backend(private val market: Market, private val baseUrl: () -> String, private val emit: (Int, String, Map<String, Any?>) -> Unit) {

    val accounts = linkedMapOf<Int, Account>()
    private val tokens = mutableMapOf<String, Int>()
    private val usage = mutableMapOf<String, Usage>()
    private var nextId = 1

    private fun now() = System.currentTimeMillis()
    private fun stamp(t: Long = now()) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))
    private fun ok(body: Any?) = Reply(200, body)
    private fun fail(status: Int, message: String) = Reply(status, mapOf("success" to false, "message" to message))

    fun analysisLimit(plan: String) = if (plan == "free") FREE_ANALYSIS_LIMIT else PAID_ANALYSIS_LIMIT
    fun alertLimit(plan: String) = if (plan == "free") FREE_ALERT_LIMIT else PAID_ALERT_LIMIT

    private fun usageOf(key: String): Usage {
        val u = usage.getOrPut(key) { Usage() }
        val today = stamp().take(10)
        if (u.day != today) { u.day = today; u.coins.clear(); u.alerts = 0 }
        return u
    }

    private fun tokenFor(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a.id }

    /** The account of an "Authorization: Bearer <token>" header, or null. */
    fun accountOf(authorization: String?): Account? {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { authorization.startsWith("Bearer ") } ?: return null
        return tokens[token]?.let { accounts[it] }
    }

    private fun auth(handler: (Account, Call) -> Reply): (Call) -> Reply = { call ->
        accountOf(call.header("Authorization"))?.let { handler(it, call) } ?: fail(401, "Invalid or expired token")
    }

    private fun find(login: String) = accounts.values.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) }

    private fun create(username: String, email: String, password: String?, googleId: String?, referrer: String?, deviceId: String?): Account {
        val id = nextId++
        return Account(id, username, email, password, googleId, "CV%05d".format(Locale.ROOT, id), referrer, deviceId).also { accounts[id] = it }
    }

    private fun registered(a: Account, message: String) = ok(RegisterResponse(true, message, tokenFor(a), a.id, a.plan, analysisLimit(a.plan), a.referralCode))

    // ── trades ───────────────────────────────────────────────────────────

    // The trade's own direction wins: a manual entry may go against the analysis' signal.
    private fun isLong(t: FavoriteTrade) = t.direction?.equals("LONG", true) ?: t.signal.equals("LONG", true)
    private fun isOpen(t: FavoriteTrade) = t.status == "ACTIVE" || t.status == "OPEN" || t.status == "HALF_CLOSED"

    private fun pnl(t: FavoriteTrade, price: Double): Double {
        val entry = t.entry_price ?: return 0.0
        return Math.round((if (isLong(t)) price - entry else entry - price) / entry * 10000) / 100.0
    }

    private fun closed(t: FavoriteTrade, price: Double, status: String, message: String): FavoriteTrade {
        val p = pnl(t, price)
        val result = if (p > 0) "WIN" else if (p == 0.0 || (t.tp1_hit && status == "CLOSED_STOP")) "BREAKEVEN" else "LOSS"
        return t.copy(status = status, current_price = price, pnl = p, result = result, message = message)
    }

    /** Moves an open trade on with the current price: TP1 halves it and moves the stop to entry, TP2 or the stop closes it. */
    private fun evaluate(a: Account, t: FavoriteTrade): FavoriteTrade {
        if (!isOpen(t)) return t
        val price = market.symbolOf(t.coin)?.let { market.price(it) } ?: return t
        val long = isLong(t)
        fun reached(level: Double?) = level != null && level > 0 && (if (long) price >= level else price <= level)
        val stop = t.stop_breakeven ?: t.stop_loss
        val stopped = stop != null && stop > 0 && (if (long) price <= stop else price >= stop)
        val next = when {
            reached(t.tp2) -> closed(t, price, "CLOSED_TP2", "${t.coin} TP2 reached").copy(tp1_hit = true, tp2_hit = true)
            stopped -> closed(t, price, "CLOSED_STOP", "${t.coin} stop reached")
            !t.tp1_hit && reached(t.tp1) -> t.copy(status = "HALF_CLOSED", tp1_hit = true, stop_breakeven = t.entry_price,
                current_price = price, pnl = pnl(t, price), message = "${t.coin} TP1 reached, stop moved to entry")
            else -> t.copy(current_price = price, pnl = pnl(t, price))
        }
        a.trades[t.id] = next
        if (next.status != t.status) emit(a.id, "trade_update", mapOf("trade_id" to t.id, "coin" to t.coin, "event" to next.status))
        return next
    }

    private fun addTrade(a: Account, coin: String, signal: String, direction: String?, entry: Double?, tp1: Double?, tp2: Double?,
                         stop: Double?, leverage: Int?, isAuto: Int, risk: String?): FavoriteTrade {
        val symbol = market.symbolOf(coin) ?: coin.uppercase()
        val price = market.symbolOf(coin)?.let { market.price(it) }
        val t = FavoriteTrade(id = nextId++, coin = symbol, signal = signal, direction = direction ?: signal,
            entry_price = entry?.takeIf { it > 0 } ?: price, tp1 = tp1, tp2 = tp2, stop_loss = stop, current_price = price,
            status = "ACTIVE", pnl = 0.0, created_at = stamp(), is_auto = isAuto, risk_profile = risk, leverage = leverage)
        a.trades[t.id] = t
        return t
    }

    private fun trade(a: Account, call: Call) = call.param.toIntOrNull()?.let { a.trades[it] }

    // ── analysis ─────────────────────────────────────────────────────────

    private fun analyze(call: Call): Reply {
        val authorization = call.header("Authorization")
        val account = accountOf(authorization)
        if (authorization != null && account == null) return fail(401, "Invalid or expired token")
        val symbol = market.symbolOf(call.param)
            ?: return Reply(404, AnalysisResponse(false, call.param, error = "Unknown coin ${call.param}"))
        val plan = account?.plan ?: "free"
        val limit = analysisLimit(plan)
        val u = usageOf(account?.let { "user:${it.id}" } ?: "device:${call.header("X-Device-ID").orEmpty()}")
        if (symbol !in u.coins) {
            if (call.header("X-Silent") == "true") return ok(AnalysisResponse(false, symbol, error = "not_cached"))
            if (u.coins.size >= limit) {
                return Reply(403, AnalysisResponse(false, symbol, error = "limit_reached", remaining_coins = 0, used = u.coins.size,
                    limit = limit, mexc_link = "${baseUrl()}ref/mexc", bitget_link = "${baseUrl()}ref/bitget",
                    mexc_code = REFERRAL_CODE, bitget_code = REFERRAL_CODE))
            }
            u.coins += symbol
            u.history += CoinTransactionItem(u.history.size + 1, symbol, "analysis", 1, stamp())
        }
        return ok(AnalysisResponse(true, symbol, market.analyze(symbol), remaining_coins = limit - u.coins.size, used = u.coins.size, limit = limit))
    }

    private fun signalCheck(call: Call): Reply {
        val symbol = market.symbolOf(call.param) ?: return Reply(404, SignalCheckResponse(false, call.param, false))
        val s = market.analyze(symbol).signal!!
        val strength = maxOf(s.FINAL_LONG, s.FINAL_SHORT)
        val active = s.FINAL_SIGNAL != "WAIT" && strength >= SIGNAL_ALARM_STRENGTH
        return ok(SignalCheckResponse(true, symbol, active, s.FINAL_SIGNAL.takeIf { active },
            if (active) "$symbol ${s.FINAL_SIGNAL} %.0f%%".format(Locale.ROOT, strength) else null))
    }

    // ── routes ───────────────────────────────────────────────────────────

    private fun exchangeBalance(a: Account) = Math.round(100 + (a.apiKey!!.hashCode().toLong() and 0xffff) / 10.0 * 100) / 100.0

    val routes: Map<String, (Call) -> Reply> = mapOf(
        "POST api/register" to { c ->
            val username = c.str("username").orEmpty(); val email = c.str("email").orEmpty(); val password = c.str("password").orEmpty()
            when {
                username.isBlank() || email.isBlank() || password.isBlank() -> fail(400, "Username, email and password are required")
                find(username) != null || find(email) != null -> fail(409, "Username or email is already registered")
                else -> registered(create(username, email, password, c.str("google_id"), c.str("referrer_code"), c.str("device_id")), "Registration complete")
            }
        },
        "POST api/login" to { c ->
            val a = find(c.str("username").orEmpty())
            when {
                a == null -> fail(404, "No account with this username or email")
                a.password == null || a.password != c.str("password") -> fail(401, "Wrong password")
                else -> ok(LoginResponse(true, tokenFor(a), a.id, a.username, a.plan, null, a.referralCode))
            }
        },
        "POST api/auth/google" to { c ->
            val googleId = c.str("google_id").orEmpty(); val email = c.str("email").orEmpty()
            if (googleId.isBlank() || email.isBlank()) fail(400, "Google id and email are required")
            else {
                val a = accounts.values.firstOrNull { it.googleId == googleId } ?: find(email)?.also { it.googleId = it.googleId ?: googleId }
                if (a != null && a.googleId != googleId) fail(409, "This email is linked to another Google account")
                else registered(a ?: create(c.str("username") ?: email.substringBefore('@'), email, null, googleId,
                    c.str("referrer_code"), c.str("device_id")), "Google login complete")
            }
        },
        "POST api/forgot-password" to { c ->
            val a = find(c.str("email").orEmpty())?.takeIf { it.email.equals(c.str("email"), true) }
            if (a == null) fail(404, "No account with this email")
            else { a.resetCode = "%06d".format(Locale.ROOT, (100000..999999).random()); ok(ForgotPasswordResponse(true, "A reset code was sent to ${a.email}")) }
        },
        "POST api/reset-password" to { c ->
            val a = find(c.str("email").orEmpty())
            val password = c.str("new_password").orEmpty()
            when {
                a == null || a.resetCode == null || a.resetCode != c.str("code") -> fail(400, "Invalid or expired code")
                password.isBlank() -> fail(400, "New password is required")
                else -> { a.password = password; a.resetCode = null; ok(ResetPasswordResponse(true, "Password updated")) }
            }
        },
        "GET api/user/profile" to auth { a, _ ->
            val u = usageOf("user:${a.id}")
            ok(UserProfileResponse(true, a.id, a.username, a.email, a.plan, analysisLimit(a.plan), analysisLimit(a.plan) - u.coins.size))
        },
        "GET api/user/coins/balance" to auth { a, _ ->
            val u = usageOf("user:${a.id}")
            ok(CoinBalanceResponse(true, analysisLimit(a.plan), u.coins.size, analysisLimit(a.plan) - u.coins.size))
        },
        "GET api/user/coins/history" to auth { a, _ -> ok(CoinHistoryResponse(true, usageOf("user:${a.id}").history.reversed())) },
        "GET api/android/analyze/{}" to ::analyze,
        "GET api/signal-check/{}" to auth { _, c -> signalCheck(c) },
        "POST api/trade/save" to auth { a, c ->
            val coin = c.str("coin"); val signal = c.str("signal")
            if (coin.isNullOrBlank() || signal.isNullOrBlank()) fail(400, "Coin and signal are required")
            else {
                val t = addTrade(a, coin, signal, c.str("direction"), c.num("entry_price"), c.num("tp1"), c.num("tp2"), c.num("stop_loss"),
                    c.num("leverage")?.toInt(), c.num("is_auto")?.toInt() ?: 0, c.str("risk_profile"))
                ok(SaveTradeResponse(true, "Trade ${t.id} saved"))
            }
        },
        "GET api/check-trade/{}" to auth { a, c ->
            trade(a, c)?.let { ok(TradeStatusResponse(true, evaluate(a, it))) } ?: fail(404, "Trade not found")
        },
        "GET api/stats" to auth { a, _ ->
            val done = a.trades.values.filter { it.status?.startsWith("CLOSED") == true }
            val wins = done.count { it.result == "WIN" || it.result == "BREAKEVEN" }
            ok(TradeStatsResponse(true, done.size, wins, done.size - wins,
                if (done.isEmpty()) 0.0 else Math.round(wins * 1000.0 / done.size) / 10.0, done.sumOf { it.pnl ?: 0.0 }))
        },
        "GET api/favorites" to auth { a, _ -> ok(FavoritesResponse(true, a.favorites.toList())) },
        "POST api/favorites" to auth { a, c ->
            val coin = c.str("coin")?.uppercase()
            if (coin.isNullOrBlank()) fail(400, "Coin is required") else { if (coin !in a.favorites) a.favorites += coin; ok(FavoriteAddResponse(true)) }
        },
        "DELETE api/favorites/{}" to auth { a, c -> ok(FavoriteRemoveResponse(a.favorites.remove(c.param.uppercase()))) },
        "GET api/favorite-trades" to auth { a, _ -> ok(FavoriteTradesResponse(true, a.trades.values.toList().map { evaluate(a, it) }.reversed())) },
        "POST api/favorite-trades" to auth { a, c ->
            val coin = c.str("coin"); val signal = c.str("signal")
            if (coin.isNullOrBlank() || signal.isNullOrBlank()) fail(400, "Coin and signal are required")
            else {
                val t = addTrade(a, coin, signal, c.str("direction"), c.num("entry_price"), c.num("tp1"), c.num("tp2"), c.num("stop_loss"), null, 0, null)
                ok(FavoriteTradeAddResponse(true, "Trade ${t.id} added"))
            }
        },
        "DELETE api/favorite-trades/{}" to auth { a, c ->
            if (c.param.toIntOrNull()?.let { a.trades.remove(it) } == null) fail(404, "Trade not found")
            else ok(FavoriteTradeRemoveResponse(true, "Trade removed"))
        },
        "POST api/favorite-trades/close/{}" to auth { a, c ->
            val t = trade(a, c)?.let { evaluate(a, it) }
            when {
                t == null -> fail(404, "Trade not found")
                !isOpen(t) -> ok(SimpleResponse(false, "Trade is already closed"))
                else -> {
                    val price = t.current_price ?: t.entry_price ?: 0.0
                    a.trades[t.id] = closed(t, price, "CLOSED_MANUAL", "${t.coin} closed by hand")
                    emit(a.id, "trade_update", mapOf("trade_id" to t.id, "coin" to t.coin, "event" to "CLOSED_MANUAL"))
                    ok(SimpleResponse(true, "Trade closed"))
                }
            }
        },
        "POST api/favorite-trades/swing/{}" to auth { a, c ->
            val t = trade(a, c)?.let { evaluate(a, it) }
            when {
                t == null -> fail(404, "Trade not found")
                !isOpen(t) -> ok(SimpleResponse(false, "Only an open trade can become a swing trade"))
                t.risk_profile == "SWING" -> ok(SimpleResponse(false, "Trade is already a swing trade"))
                else -> { a.trades[t.id] = t.copy(risk_profile = "SWING", message = "${t.coin} converted to swing"); ok(SimpleResponse(true, "Converted to swing")) }
            }
        },
        "POST api/sync-real-trades" to auth { a, _ ->
            if (a.exchange == null) fail(400, "No exchange connected")
            else { val open = a.trades.values.toList().map { evaluate(a, it) }.count { isOpen(it) }; ok(SimpleResponse(true, "$open open trades synced")) }
        },
        "POST api/liquidity-hunt/place-trigger" to auth { a, c ->
            val coin = c.str("coin"); val direction = c.str("direction"); val zone = c.num("zone_price")
            if (coin.isNullOrBlank() || direction.isNullOrBlank() || zone == null || zone <= 0) fail(400, "Coin, direction and zone price are required")
            else { a.triggers += mapOf("coin" to coin, "direction" to direction, "zone_price" to zone); ok(SimpleResponse(true, "Trigger placed for $coin at $zone")) }
        },
        "GET api/close-confirmation/pending" to auth { a, _ ->
            val p = a.confirmations.firstOrNull { !it.answered && it.expiresAt > now() }
            ok(PendingCloseConfirmationResponse(true, p?.let { PendingCloseConfirmation(it.id, it.direction, it.message, stamp(it.expiresAt)) }))
        },
        "POST api/close-confirmation/respond" to auth { a, c ->
            val p = a.confirmations.firstOrNull { it.id == c.num("request_id")?.toInt() && !it.answered && it.expiresAt > now() }
            if (p == null) fail(404, "No such pending confirmation")
            else {
                p.answered = true
                var count = 0
                if (c.bool("approved") == true) {
                    a.trades.values.filter { isOpen(it) && (p.direction == "ALL" || it.direction.equals(p.direction, true)) }.forEach {
                        a.trades[it.id] = closed(it, market.symbolOf(it.coin)?.let(market::price) ?: it.entry_price ?: 0.0, "CLOSED_CONFIRMED", "${it.coin} closed on confirmation")
                        count++
                    }
                }
                ok(CloseConfirmationRespondResponse(true, if (c.bool("approved") == true) "$count trades closed" else "Kept open", count))
            }
        },
        "GET api/signal-alarms/recent" to auth { a, c ->
            val since = c.query["since"]?.toDoubleOrNull() ?: 0.0
            ok(RecentAlarmsResponse(true, a.alarms.filter { it.ts > since }, now() / 1000.0))
        },
        "POST api/user/toggle-real-trading" to auth { a, c ->
            val enabled = c.bool("enabled")
            when {
                enabled == null -> fail(400, "enabled is required")
                enabled && a.exchange == null -> fail(400, "Connect an exchange first")
                else -> { a.realTrading = enabled; ok(ToggleRealTradingResponse(true, if (enabled) "Real trading on" else "Real trading off", enabled)) }
            }
        },
        "GET api/user/exchange-status" to auth { a, _ ->
            ok(ExchangeStatusResponse(true, a.exchange != null, a.exchange, a.apiKey?.let(::mask), a.connectedAt, a.plan != "free", a.realTrading))
        },
        "POST api/user/settings" to auth { a, c ->
            c.json.entrySet().forEach { (k, v) -> a.settings[k] = if (v.isJsonNull) "" else v.asString }
            ok(SimpleResponse(true, "Settings saved"))
        },
        "GET api/user/exchange-balance" to auth { a, _ ->
            if (a.exchange == null) fail(400, "No exchange connected")
            else ok(ExchangeBalanceResponse(true, exchangeBalance(a), "USDT", a.exchange))
        },
        "POST api/user/connect-exchange" to auth { a, c ->
            val exchange = c.str("exchange").orEmpty(); val key = c.str("api_key").orEmpty(); val secret = c.str("api_secret").orEmpty()
            when {
                a.plan == "free" -> fail(403, "Connecting an exchange needs a paid plan")
                exchange !in setOf("mexc", "bitget") -> fail(400, "Unsupported exchange: $exchange")
                key.length < 8 || secret.length < 8 -> fail(400, "API key and secret are required")
                exchange == "bitget" && c.str("api_passphrase").isNullOrBlank() -> fail(400, "Bitget needs the API passphrase")
                c.bool("confirm_no_withdraw") != true -> fail(400, "Confirm that the key has no withdrawal permission")
                else -> {
                    a.exchange = exchange; a.apiKey = key; a.connectedAt = stamp()
                    ok(ConnectExchangeResponse(true, "Exchange connected", exchange, mask(key)))
                }
            }
        },
        "POST api/user/disconnect-exchange" to auth { a, _ ->
            if (a.exchange == null) fail(400, "No exchange connected")
            else { a.exchange = null; a.apiKey = null; a.connectedAt = null; a.realTrading = false; ok(SimpleResponse(true, "Exchange disconnected")) }
        },
        "POST api/user/save-uid" to auth { a, c ->
            val uid = c.str("uid")?.trim()
            if (uid.isNullOrEmpty() || !uid.all { it.isDigit() }) fail(400, "The UID must be digits")
            else { a.exchangeUid = uid; ok(mapOf("success" to true, "message" to "UID saved")) }
        },
        "GET api/blocked-coins" to auth { a, _ -> ok(BlockedCoinsResponse(true, a.blocked.toList())) },
        "POST api/blocked-coins" to auth { a, c ->
            val coin = c.str("coin")?.uppercase()
            if (coin.isNullOrBlank()) fail(400, "Coin is required") else { if (coin !in a.blocked) a.blocked += coin; ok(SimpleResponse(true, "$coin blocked")) }
        },
        "DELETE api/blocked-coins/{}" to auth { a, c ->
            if (a.blocked.remove(c.param.uppercase())) ok(SimpleResponse(true, "${c.param} unblocked")) else fail(404, "Coin is not blocked")
        },
        "GET api/signal-alerts/status" to auth { a, _ ->
            val used = usageOf("user:${a.id}").alerts; val limit = alertLimit(a.plan)
            ok(SignalAlertsStatusResponse(true, a.alertsEnabled, limit, used, (limit - used).coerceAtLeast(0)))
        },
        "POST api/signal-alerts/toggle" to auth { a, c ->
            a.alertsEnabled = c.bool("enabled") ?: !a.alertsEnabled
            ok(SignalAlertsToggleResponse(true, a.alertsEnabled))
        },
        "POST api/signal-alerts/consume" to auth { a, _ ->
            val u = usageOf("user:${a.id}"); val limit = alertLimit(a.plan)
            if (u.alerts >= limit) Reply(429, SignalAlertsConsumeResponse(false, "Daily signal alert limit reached", 0))
            else { u.alerts++; ok(SignalAlertsConsumeResponse(true, "Alert counted", limit - u.alerts)) }
        },
        // market data
        "GET fapi/v1/exchangeInfo" to { _ -> ok(mapOf("symbols" to market.symbols.map { (s, st) -> mapOf("symbol" to s, "status" to st) })) },
        "GET fapi/v1/ticker/price" to { _ ->
            val t = now()
            ok(market.symbols.filterValues { it == "TRADING" }.keys.map { mapOf("symbol" to it, "price" to market.price(it).toString(), "time" to t) })
        },
        "GET fapi/v1/klines" to { c ->
            val symbol = c.query["symbol"]?.takeIf { it in market.symbols }
            // Only symbol, interval and limit are read in this stub. startTime and endTime, which
            // the public futures klines endpoint that these paths and error codes follow accepts,
            // are ignored.
            val ms = c.query["interval"]?.let(market::intervalMs)
            val limit = c.query["limit"]?.toIntOrNull() ?: 500
            when {
                symbol == null -> Reply(400, mapOf("code" to -1121, "msg" to "Invalid symbol."))
                ms == null -> Reply(400, mapOf("code" to -1120, "msg" to "Invalid interval."))
                limit !in 1..1500 -> Reply(400, mapOf("code" to -1130, "msg" to "Invalid limit."))
                else -> ok(market.candles(symbol, ms, limit).map(market::klineRow))
            }
        }
    )

    private fun mask(key: String) = key.take(4) + "****" + key.takeLast(4)

    /** Finds the route for "METHOD path"; a last segment that no exact route names becomes the "{}" parameter. */
    @Synchronized
    fun handle(call: Call): Reply {
        val exact = routes["${call.method} ${call.path}"]
        val route = exact ?: routes["${call.method} ${call.path.substringBeforeLast('/')}/{}"] ?: return fail(404, "Not found")
        if (exact == null) call.param = java.net.URLDecoder.decode(call.path.substringAfterLast('/'), "UTF-8")
        return try { route(call) } catch (e: RuntimeException) { fail(400, "Bad request: ${e.message}") }
    }

    // ── what a run or a test may read or set ───────────────────────────────

    @Synchronized fun addCloseConfirmation(userId: Int, direction: String, message: String, ttlMs: Long = 300_000): Int {
        val c = Confirmation(nextId++, direction, message, now() + ttlMs)
        accounts.getValue(userId).confirmations += c
        return c.id
    }

    @Synchronized fun recordAlarm(userId: Int, alarm: RecentAlarmItem) { accounts[userId]?.alarms?.add(alarm) }

    companion object {
        const val FREE_ANALYSIS_LIMIT = 3
        const val PAID_ANALYSIS_LIMIT = 100
        const val FREE_ALERT_LIMIT = 5
        const val PAID_ALERT_LIMIT = 50
        const val SIGNAL_ALARM_STRENGTH = 65.0
        const val REFERRAL_CODE = "CALTAVEL"
    }
}
