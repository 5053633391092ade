/*
 * Holds a login result: success flag, token, user id and username, with plan, expiry and
 * referans_kodu defaulting to null.
 */
package com.caltavel

data class LoginResponse(
    val success: Boolean,
    val token: String,
    val user_id: Int,
    val username: String,
    val plan: String? = null,
    val expires: String? = null,
    val referans_kodu: String? = null,
)
