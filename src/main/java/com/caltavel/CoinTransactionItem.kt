/*
 * Describes one coin transaction, and every field is nullable and defaults to null.
 */
package com.caltavel

data class CoinTransactionItem(
    val id: Int? = null,
    val coin: String? = null,
    val action: String? = null,
    val amount: Int? = null,
    val created_at: String? = null
)
