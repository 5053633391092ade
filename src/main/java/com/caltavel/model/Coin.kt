package com.caltavel.model

/**
 * One row of fapi/v1/ticker/price; the price comes as a string.
 */
data class Coin(
    val symbol: String,
    val price: String
)
