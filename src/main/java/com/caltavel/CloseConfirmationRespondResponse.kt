/*
 * Reports a close confirmation outcome, where message and closed_count stay null unless supplied.
 */
package com.caltavel

data class CloseConfirmationRespondResponse(
    val success: Boolean,
    val message: String? = null,
    val closed_count: Int? = null
)
