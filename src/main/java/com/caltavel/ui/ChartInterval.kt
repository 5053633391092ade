/*
 * Lists the chart's candle intervals, each pairing an apiValue code, a label string resource and
 * its length in milliseconds, e.g. H1 = 3,600,000.
 */
package com.caltavel.ui

import com.caltavel.R

internal enum class ChartInterval(val apiValue: String, val labelRes: Int, val millis: Long) {
    M5("5m", R.string.adp_chart_5m, 5 * 60 * 1000L),
    M15("15m", R.string.adp_chart_15m, 15 * 60 * 1000L),
    H1("1h", R.string.adp_chart_1h, 60 * 60 * 1000L),
    H4("4h", R.string.adp_chart_4h, 4 * 60 * 60 * 1000L),
    D1("1d", R.string.adp_chart_1d, 24 * 60 * 60 * 1000L)
}
