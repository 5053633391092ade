/*
 * Tests the kline parser and the EMA and CVD calculations on small hand-made candle lists. The row
 * helper builds a kline row in the mixed-type form a JSON parser yields. The candle helper sets
 * every price to one close and fills only the quote and taker-quote volumes.
 */
package com.caltavel.model

import org.junit.Assert.assertEquals
import org.junit.Test

class CandleTest {
    // Rows as Gson gives them from fapi/v1/klines: numbers as Double, prices and volumes as String.
    private fun row(time: Double, o: String, h: String, l: String, c: String, v: String, quote: String, takerQuote: String): List<Any> =
        listOf(time, o, h, l, c, v, time + 59_999.0, quote, 12.0, "0", takerQuote, "0")

    private fun candle(close: Double, quote: Double = 0.0, takerQuote: Double = 0.0) =
        Candle(0L, close, close, close, close, 0.0, quote, takerQuote)

    @Test
    fun parseKlinesReadsNumbersAndStringsAndSkipsBrokenRows() {
        // The second row is too short and the third has an unparsable open price. Only the first
        // row survives.
        val raw = listOf(
            row(1_700_000_000_000.0, "100.5", "110", "99", "105.25", "12.5", "1300", "800"),
            listOf(1_700_000_060_000.0, "1", "2"),
            row(1_700_000_120_000.0, "abc", "110", "99", "105", "1", "0", "0")
        )
        val candles = parseKlines(raw)
        assertEquals(listOf(Candle(1_700_000_000_000L, 100.5, 110.0, 99.0, 105.25, 12.5, 1300.0, 800.0)), candles)
    }

    @Test
    fun emaStartsAtFirstCloseAndWeighsNewClosesByTwoOverPeriodPlusOne() {
        // period 3: k = 0.5
        val ema = calculateEma(listOf(10.0, 20.0, 30.0, 10.0).map { candle(it) }, 3)
        // Trace with k = 0.5: 10, then 10 + 0.5 × (20 − 10) = 15, then 15 + 0.5 × 15 = 22.5, then
        // 22.5 + 0.5 × (10 − 22.5) = 16.25.
        assertEquals(listOf(10.0, 15.0, 22.5, 16.25), ema)
        assertEquals(emptyList<Double>(), calculateEma(emptyList(), 20))
    }

    @Test
    fun cvdAddsTakerBuysAndSubtractsTakerSells() {
        // deltas: 800 - 500 = 300, 200 - 800 = -600, 0 - 0 = 0
        val cvd = calculateCvd(listOf(candle(1.0, 1300.0, 800.0), candle(1.0, 1000.0, 200.0), candle(1.0)))
        // The CVD is the running sum of those deltas: 300, then 300 − 600 = −300, then −300 + 0.
        assertEquals(listOf(300.0, -300.0, -300.0), cvd)
    }
}
