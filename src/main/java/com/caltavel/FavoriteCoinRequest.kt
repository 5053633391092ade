/*
 * Wraps a single required coin string, which has no default value.
 */
package com.caltavel

data class FavoriteCoinRequest(
    val coin: String
)
