/*
 * No-argument action that writes SCALP into the shared selected-vade state.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

class SelectScalpVade(private val selectedVadeDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedVadeDelegate.value = "SCALP"
    }
}
