/*
 * Wraps the coin transaction history, which defaults to an empty list rather than null.
 */
package com.caltavel

data class CoinHistoryResponse(
    val success: Boolean,
    val history: List<CoinTransactionItem> = emptyList()
)
