/*
 * Stores each new text value into the shared code state holder.
 */
package com.caltavel.ui

internal class CodeChangeHandler(private val code: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        code.value = value
    }
}
