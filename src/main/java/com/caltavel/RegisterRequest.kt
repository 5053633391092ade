/*
 * Carries registration input; username, email and password are required, and google_id,
 * referrer_code and device_id default to null.
 */
package com.caltavel

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val google_id: String? = null,
    val referrer_code: String? = null,
    val device_id: String? = null,
)
