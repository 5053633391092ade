/*
 * Stores each edit in the new-password state, which is later sent untrimmed.
 */
package com.caltavel.ui

internal class NewPasswordChangeHandler(private val newPassword: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        newPassword.value = value
    }
}
