/*
 * Only success is required; balance, currency, exchange and message each default to null.
 */
package com.caltavel

data class ExchangeBalanceResponse(
    val success: Boolean,
    val balance: Double? = null,
    val currency: String? = null,
    val exchange: String? = null,
    val message: String? = null
)
