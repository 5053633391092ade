/*
 * Holds an email, a code and a new password, and all three are required and non-null.
 */
package com.caltavel

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val new_password: String
)
