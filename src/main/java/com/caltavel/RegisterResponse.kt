/*
 * Registration result: only success is required, and every other field is nullable and defaults to
 * null.
 */
package com.caltavel

data class RegisterResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val user_id: Int? = null,
    val subscription_type: String? = null,
    val daily_coin_limit: Int? = null,
    val referans_kodu: String? = null
)
