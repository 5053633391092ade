/*
 * Wraps a single required success flag, with no message or other data.
 */
package com.caltavel

data class FavoriteAddResponse(
    val success: Boolean
)
