/*
 * Stores each new text value into the shared username state holder.
 */
package com.caltavel.ui

internal class UsernameChangeHandler(private val username: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        username.value = value
    }
}
