package com.caltavel.viewmodel

/**
 * Defaults of the auto-mode settings that the view model reads once at construction.
 */
object RemoteConfigManager {

    /**
     * 10,000 ms, that is 10 seconds.
     */
    const val DEFAULT_AUTO_WINDOW_MS: Long = 10_000L

    // =================================================================
    // 👑 RİSK PROFİLİNE GÖRE MAKS LİMİTLER
    // =================================================================
    val DEFAULT_AUTO_MODE_MAX_LIMITS: Map<String, Int> = mapOf(
        "KORUMALI" to 15,
        "NORMAL" to 10,
        "AGRESIF" to 20
    )
}
