/*
 * Carries a success flag and an optional message that defaults to null.
 */
package com.caltavel

data class ForgotPasswordResponse(
    val success: Boolean,
    val message: String? = null
)
