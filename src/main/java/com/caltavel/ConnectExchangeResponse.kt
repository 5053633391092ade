/*
 * Reports a connect attempt; message, exchange and masked key each default to null.
 */
package com.caltavel

data class ConnectExchangeResponse(
    val success: Boolean,
    val message: String? = null,
    val exchange: String? = null,
    val masked_key: String? = null
)
