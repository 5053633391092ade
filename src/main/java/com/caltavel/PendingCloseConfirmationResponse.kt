/*
 * Pairs a success flag with a nullable pending confirmation, so callers must handle pending being
 * null.
 */
package com.caltavel

data class PendingCloseConfirmationResponse(
    val success: Boolean,
    val pending: PendingCloseConfirmation?
)
