/*
 * Carries one coin's price statistics, trade and market data, signal, and comments in two
 * variants.
 */
package com.caltavel

/**
 * Every field is nullable and defaults to null, so any subset may be absent.
 */
data class AnalysisData(
    val coin: String? = null,
    val current_price: Double? = null,
    val change_24h: Double? = null,
    val volume_24h: Double? = null,
    val high_24h: Double? = null,
    val low_24h: Double? = null,
    val trade: TradeData? = null,
    val market: MarketData? = null,
    val signal: FusionResult? = null,
    val comment: CommentData? = null,
    val comment_en: CommentData? = null,
    val analysis: Map<String, GroupAnalysis>? = null,
    val plans: Map<String, TradeData>? = null
)
