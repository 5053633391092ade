/*
 * Wraps a single required success flag, the same shape as FavoriteAddResponse.
 */
package com.caltavel

data class FavoriteRemoveResponse(
    val success: Boolean
)
