package com.caltavel

data class ForgotPasswordRequest(
    val email: String
)
