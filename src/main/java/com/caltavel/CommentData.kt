package com.caltavel

/**
 * Every field is optional and defaults to null. Nothing bounds the two confidence integers to a
 * range. Reordering properties changes positional constructor calls and componentN destructuring.
 */
data class CommentData(

    // Marché
    val summary: String? = null,
    val short_term: String? = null,
    val medium_term: String? = null,
    val long_term: String? = null,
    val recommendation: String? = null,
    val risk_level: String? = null,
    val smart_money: String? = null,
    val action: String? = null,
    val trend_bars: String? = null,
    val whale_reasons: String? = null,

    // ===== CONFIANCE =====
    val global_confidence: Int? = null,
    val trade_confidence: Int? = null,

    // ===== SIGNAL =====
    val signal_reason: String? = null,
    val risk_explanation: String? = null,

    // Interprétation naturelle
    val natural_comment: String? = null,

    // Scénario attendu
    val expected_scenario: String? = null,

    // Indique la cohérence entre conviction et signal
    val harmony: String? = null,

    // Qualité de l'entrée actuelle
    val entry_quality: String? = null,

    // Qualité du trade proposé
    val trade_quality: String? = null,

    // Read by the analysis report: smart money, liquidity, evaluation lines, plan and phase
    val smart_money_context: String? = null,
    val liquidity_target: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val entry_points: String? = null,
    val market_phase: String? = null,
    val idea_long: String? = null,
    val idea_short: String? = null
)
