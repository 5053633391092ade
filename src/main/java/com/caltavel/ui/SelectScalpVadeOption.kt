/*
 * Sets the selected-vade state to SCALP, the same effect as SelectScalpVade.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

class SelectScalpVadeOption(private val selectedVadeDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedVadeDelegate.value = "SCALP"
    }
}
