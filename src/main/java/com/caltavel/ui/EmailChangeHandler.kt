/*
 * Stores each edit in the e-mail state as typed, and SubmitAction trims it later.
 */
package com.caltavel.ui

internal class EmailChangeHandler(private val email: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        email.value = value
    }
}
