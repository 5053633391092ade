/*
 * Holds a success flag and a list of FavoriteTrade entries, empty unless given.
 */
package com.caltavel

data class FavoriteTradesResponse(
    val success: Boolean,
    val trades: List<FavoriteTrade> = emptyList()
)
