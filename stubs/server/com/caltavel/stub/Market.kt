// Stand-in for the exchange's public futures market data (symbols, ticker prices, klines), running
// on this machine inside StubServer. Prices are generated from the symbol and the time, so every
// interval and the ticker agree; the coin analysis built from these candles lives here too.
package com.caltavel.stub

import com.caltavel.AnalysisData
import com.caltavel.CommentData
import com.caltavel.EntryData
import com.caltavel.FusionResult
import com.caltavel.GroupAnalysis
import com.caltavel.IndicatorResult
import com.caltavel.MarketData
import com.caltavel.TimeframeDetail
import com.caltavel.TradeData
import com.caltavel.VolatilityData
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class Candle(val openTime: Long, val closeTime: Long, val open: Double, val high: Double, val low: Double, val close: Double, val volume: Double)

private fun fmt(pattern: String, vararg args: Any): String = String.format(Locale.ROOT, pattern, *args)

class Market(private val clock: () -> Long = System::currentTimeMillis) {

    /** Symbol -> status, as exchangeInfo lists them; a few are not tradable. */
    val symbols: Map<String, String> = linkedMapOf(
        "BTCUSDT" to "TRADING", "ETHUSDT" to "TRADING", "BNBUSDT" to "TRADING", "SOLUSDT" to "TRADING",
        "XRPUSDT" to "TRADING", "DOGEUSDT" to "TRADING", "ADAUSDT" to "TRADING", "AVAXUSDT" to "TRADING",
        "LINKUSDT" to "TRADING", "DOTUSDT" to "TRADING", "LTCUSDT" to "TRADING", "TRXUSDT" to "TRADING",
        "ATOMUSDT" to "TRADING", "NEARUSDT" to "TRADING", "APTUSDT" to "TRADING", "ARBUSDT" to "TRADING",
        "OPUSDT" to "TRADING", "SUIUSDT" to "TRADING", "INJUSDT" to "TRADING", "1000PEPEUSDT" to "TRADING",
        "MATICUSDT" to "SETTLING", "FTTUSDT" to "CLOSE", "NEWUSDT" to "PENDING_TRADING"
    )

    /**
     * 'M' counts as a flat 30 days here, so "1M" candles start at multiples of 30 days since the
     * epoch, while the exchange opens monthly candles at the start of each calendar month.
     */
    private val intervalUnits = mapOf('m' to 60_000L, 'h' to 3_600_000L, 'd' to 86_400_000L, 'w' to 604_800_000L, 'M' to 2_592_000_000L)

    /** "15m" -> 900000 ms; null for an interval the exchange does not know. */
    fun intervalMs(interval: String): Long? {
        val n = interval.dropLast(1).toLongOrNull() ?: return null
        val unit = intervalUnits[interval.lastOrNull()] ?: return null
        val ok = setOf("1m", "3m", "5m", "15m", "30m", "1h", "2h", "4h", "6h", "8h", "12h", "1d", "3d", "1w", "1M")
        return if (interval in ok) n * unit else null
    }

    /** Accepts "BTCUSDT", "btcusdt" or "BTC"; null when no such symbol is listed. */
    fun symbolOf(coin: String): String? {
        val s = coin.uppercase()
        return when {
            s in symbols -> s
            "${s}USDT" in symbols -> "${s}USDT"
            else -> null
        }
    }

    private fun seed(symbol: String) = symbol.hashCode().toLong() and 0xffffffffL

    private fun unit(seed: Long, salt: Long): Double {
        var x = seed * 6364136223846793005L + salt * 1442695040888963407L
        x = x xor (x ushr 33); x *= -0x3b314601e57a13adL; x = x xor (x ushr 29)
        return (x ushr 11).toDouble() / (1L shl 53).toDouble()
    }

    /** Price of the symbol at time t (ms): a base level times slow waves and a little per-minute noise. */
    fun priceAt(symbol: String, t: Long): Double {
        val s = seed(symbol)
        val base = 10.0.pow(unit(s, 1) * 5 - 1) * 3
        val vol = 0.5 + unit(s, 2)
        var log = 0.0
        val periods = doubleArrayOf(2.0, 9.0, 31.0, 24.0 * 7, 24.0 * 30)   // hours
        val amps = doubleArrayOf(0.004, 0.008, 0.015, 0.05, 0.12)
        for (i in periods.indices) {
            val phase = unit(s, 10L + i) * 2 * PI
            log += vol * amps[i] * sin(2 * PI * t / (periods[i] * 3_600_000) + phase)
        }
        log += vol * 0.0015 * (unit(s, 100L + t / 60_000) - 0.5)
        return round(base * exp(log))
    }

    fun price(symbol: String): Double = priceAt(symbol, clock())

    /**
     * The number of decimal places follows the size of the price: at least 2, and otherwise about
     * five or six significant digits. For example, 3.2 keeps 6 places. The exchange instead rounds
     * each symbol to the tick size that exchangeInfo gives for it.
     */
    private fun round(p: Double): Double {
        val digits = max(2, 5 - kotlin.math.log10(max(p, 1e-9)).toInt())
        val f = 10.0.pow(digits)
        return Math.round(p * f) / f
    }

    /** The last [limit] candles of [intervalMs], the newest one still open at the current time. */
    fun candles(symbol: String, intervalMs: Long, limit: Int): List<Candle> {
        val now = clock()
        // Every interval's candles start at a whole multiple of its length since the epoch. For
        // "1w" that lands on Thursdays, whereas the exchange opens weekly candles on Mondays.
        val lastOpen = now - now % intervalMs
        return (limit - 1 downTo 0).map { k ->
            val open = lastOpen - k * intervalMs
            val end = min(open + intervalMs - 1, now)
            val samples = (0..12).map { priceAt(symbol, open + (end - open) * it / 12) }
            // The volume covers the whole interval even for the candle that is still open, unlike
            // the exchange, where an open candle's volume only counts the trades made so far.
            val volume = 1000 * (1 + unit(seed(symbol), 200L + open / intervalMs)) * intervalMs / 60_000 / samples[0].coerceAtLeast(0.01)
            Candle(open, open + intervalMs - 1, samples.first(), samples.max(), samples.min(), samples.last(), volume)
        }
    }

    /** One kline row as the exchange sends it: times as numbers, prices and volumes as text. */
    fun klineRow(c: Candle): List<Any> {
        // The trade count and taker-buy volumes are not counted from trades as they are on the
        // exchange. The count is a third of the volume plus one, and the taker-buy base and quote
        // volumes are always half of the totals.
        val quote = c.volume * (c.open + c.close) / 2
        return listOf(c.openTime, c.open.toString(), c.high.toString(), c.low.toString(), c.close.toString(),
            fmt("%.3f", c.volume), c.closeTime, fmt("%.2f", quote), (c.volume / 3).toInt() + 1,
            fmt("%.3f", c.volume / 2), fmt("%.2f", quote / 2), "0")
    }

    private fun ema(values: List<Double>, n: Int): Double {
        val k = 2.0 / (n + 1)
        return values.drop(1).fold(values.first()) { e, v -> v * k + e * (1 - k) }
    }

    private fun rsi(closes: List<Double>, n: Int = 14): Double {
        val d = closes.zipWithNext { a, b -> b - a }.takeLast(n)
        val gain = d.filter { it > 0 }.sum()
        val loss = -d.filter { it < 0 }.sum()
        return if (loss == 0.0) 100.0 else 100 - 100 / (1 + gain / loss)
    }

    private fun atr(c: List<Candle>, n: Int = 14): Double =
        c.zipWithNext { a, b -> max(b.high - b.low, max(abs(b.high - a.close), abs(b.low - a.close))) }.takeLast(n).average()

    /** Long/short percentages of one timeframe from its EMA trend and RSI. */
    private fun timeframe(symbol: String, label: String, ms: Long): TimeframeDetail {
        val bars = candles(symbol, ms, 100)
        val closes = bars.map { it.close }
        val e20 = ema(closes, 20); val e50 = ema(closes, 50); val r = rsi(closes)
        val delta = bars.takeLast(20).sumOf { if (it.close >= it.open) it.volume else -it.volume }
        val trend = ((e20 - e50) / e50 * 1000).coerceIn(-25.0, 25.0)
        val momentum = ((r - 50) / 2).coerceIn(-20.0, 20.0)
        val long = Math.round((50 + trend + momentum).coerceIn(5.0, 95.0) * 10) / 10.0
        val signal = if (long >= 60) "LONG" else if (long <= 40) "SHORT" else "WAIT"
        val reasons = listOf(
            if (e20 > e50) "EMA20 above EMA50" else "EMA20 below EMA50",
            fmt("RSI(14) %.1f", r),
            if (delta >= 0) "CVD buyers" else "CVD sellers",
            fmt("Volume x%.2f", bars.last().volume / bars.takeLast(20).map { it.volume }.average())
        )
        return TimeframeDetail(label, signal, long, Math.round((100 - long) * 10) / 10.0, reasons)
    }

    /** The backend's coin analysis, computed from the generated candles. */
    fun analyze(symbol: String): AnalysisData {
        val hourly = candles(symbol, 3_600_000, 100)
        val price = price(symbol)
        val day = hourly.takeLast(24)
        val change = (price - priceAt(symbol, clock() - 86_400_000)) / priceAt(symbol, clock() - 86_400_000) * 100
        val high = max(day.maxOf { it.high }, price); val low = min(day.minOf { it.low }, price)
        val volume = day.sumOf { it.volume * it.close }
        val frames = listOf(timeframe(symbol, "15m", 900_000), timeframe(symbol, "1h", 3_600_000), timeframe(symbol, "4h", 14_400_000))
        val long = Math.round(frames[0].long!! * 0.2 + frames[1].long!! * 0.4 + frames[2].long!! * 0.4).toDouble()
        val short = 100 - long
        val signal = if (long >= 60) "LONG" else if (short >= 60) "SHORT" else "WAIT"
        val a = atr(hourly)
        val atrPct = a / price * 100
        val sign = if (signal == "SHORT") -1 else 1
        val risk = if (atrPct > 2) "HIGH" else if (atrPct > 0.8) "MEDIUM" else "LOW"
        val leverage = if (atrPct > 2) 5 else if (atrPct > 0.8) 10 else 20
        val plan = TradeData(
            signal = signal, direction = if (signal == "WAIT") null else signal, price = price,
            entry = EntryData(round(price - 0.25 * a), round(price + 0.25 * a)),
            tp1 = round(price + sign * a), tp2 = round(price + sign * 2 * a), tp3 = round(price + sign * 3 * a),
            stopLoss = round(price - sign * 1.5 * a), leverage = leverage, recommendedLeverage = leverage, maxLeverage = 20,
            leverageReason = fmt("ATR %.2f%% of price", atrPct), confidence = max(long, short), riskLevel = risk,
            tradeDuration = "4-24h", volatility = VolatilityData(round(a), risk),
            deRiskingStrategy = listOf("Close half at TP1", "Move stop to entry after TP1")
        )
        val groups = listOf("short_term", "medium_term", "long_term").zip(frames).associate { (name, f) ->
            name to GroupAnalysis(f.signal, f.long, f.short, listOf(f),
                f.reasons!!.map { IndicatorResult(it.substringBefore(' '), f.signal, 1, it) }, f.long)
        }
        val summary = fmt("%s %s: long %.0f%% / short %.0f%%, 24h %+.2f%%", symbol, signal, long, short, change)
        val comment = CommentData(
            summary = summary, short_term = frames[0].signal, medium_term = frames[1].signal, long_term = frames[2].signal,
            recommendation = signal, risk_level = risk, action = signal, global_confidence = max(long, short).toInt(),
            trade_confidence = max(long, short).toInt(), signal_reason = frames.joinToString("; ") { "${it.timeframe} ${it.signal}" },
            natural_comment = summary
        )
        return AnalysisData(
            coin = symbol, current_price = price, change_24h = Math.round(change * 100) / 100.0, volume_24h = volume,
            high_24h = high, low_24h = low, trade = plan,
            market = MarketData(volume_24h = fmt("%.0f", volume), high = high.toString(), low = low.toString()),
            signal = FusionResult(signal, long, short), comment_en = comment,
            // The backend's own language is Turkish; comment_en carries the English text.
            comment = comment.copy(natural_comment = fmt("%s %s: yükseliş %%%.0f / düşüş %%%.0f, 24 saat %+.2f%%", symbol, signal, long, short, change)),
            analysis = groups, plans = mapOf(signal to plan)
        )
    }
}
