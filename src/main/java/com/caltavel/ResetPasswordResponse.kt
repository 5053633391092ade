/*
 * Reset-password result: a required success flag plus an optional message that defaults to null.
 */
package com.caltavel

data class ResetPasswordResponse(
    val success: Boolean,
    val message: String? = null
)
