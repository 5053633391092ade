/*
 * Carries a yes or no decision for the close confirmation identified by request_id.
 */
package com.caltavel

data class CloseConfirmationRespondRequest(
    val request_id: Int,
    val approved: Boolean
)
