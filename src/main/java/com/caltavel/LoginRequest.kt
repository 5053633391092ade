/*
 * Holds a username and password, with device_id optional and null by default.
 */
package com.caltavel

data class LoginRequest(
    val username: String,
    val password: String,
    val device_id: String? = null
)
