/*
 * Bundles google_id, email and username, with referrer_code and device_id optional and null by
 * default.
 */
package com.caltavel

data class GoogleLoginRequest(
    val google_id: String,
    val email: String,
    val username: String,
    val referrer_code: String? = null,
    val device_id: String? = null
)
