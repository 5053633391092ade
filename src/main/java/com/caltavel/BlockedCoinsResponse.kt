/*
 * Pairs a success flag with blocked coin names, which default to an empty list.
 */
package com.caltavel

data class BlockedCoinsResponse(
    val success: Boolean,
    val blocked_coins: List<String> = emptyList()
)
