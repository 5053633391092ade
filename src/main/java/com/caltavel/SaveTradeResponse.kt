/*
 * Save-trade result: a required success flag plus an optional message that defaults to null.
 */
package com.caltavel

data class SaveTradeResponse(
    val success: Boolean,
    val message: String? = null
)
