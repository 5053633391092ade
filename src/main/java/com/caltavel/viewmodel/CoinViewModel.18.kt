package com.caltavel.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

/**
 * AndroidViewModel supplies the Application context, which outlives any single Activity.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    // ── Liquidity Hunt ──────────────────────────────────────────────────
    private data class LiquidityHuntTrigger(
        val coin:       String,
        val direction:  String,
        val zonePrice:  Double
    )

    /**
     * fullData may be null, and confluenceLevel is 0 unless the caller sets it.
     */
    private data class PendingAutoCandidate(
        val coin:            String,
        val direction:       String,
        val score:           Double,
        val fullData:        JSONObject?,
        val isFav:           Boolean,
        val confluenceLevel: Int = 0
    )

}
