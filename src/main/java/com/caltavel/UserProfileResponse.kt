/*
 * Carries the user profile reply that ApiService.getUserProfile returns.
 */
package com.caltavel

data class UserProfileResponse(
    val success: Boolean,
    val user_id: Int,
    val username: String,
    val email: String,
    val subscription_type: String,
    val daily_limit: Int,
    val remaining_coins: Int
)
