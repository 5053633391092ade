/*
 * Carries an exchange's key, secret and confirmation flag; the passphrase defaults to null.
 */
package com.caltavel

data class ConnectExchangeRequest(
    val exchange: String,
    val api_key: String,
    val api_secret: String,
    val confirm_no_withdraw: Boolean,
    val api_passphrase: String? = null
)
