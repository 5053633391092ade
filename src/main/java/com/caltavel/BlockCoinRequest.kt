/*
 * Carries one required coin string, with no default value.
 */
package com.caltavel

data class BlockCoinRequest(
    val coin: String
)
