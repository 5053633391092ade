/*
 * Holds one pending close confirmation; all four fields are required, and expires_at stays an
 * unparsed String.
 */
package com.caltavel

data class PendingCloseConfirmation(
    val id: Int,
    val direction: String,
    val message: String,
    val expires_at: String
)
