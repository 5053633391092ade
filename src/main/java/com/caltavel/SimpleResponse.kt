/*
 * Holds a required success flag and an optional message that defaults to null.
 */
package com.caltavel

data class SimpleResponse(
    val success: Boolean,
    val message: String? = null
)
