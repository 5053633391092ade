/*
 * Pairs a success flag with a list of favorite strings, empty unless given.
 */
package com.caltavel

data class FavoritesResponse(
    val success: Boolean,
    val favorites: List<String> = emptyList()
)
