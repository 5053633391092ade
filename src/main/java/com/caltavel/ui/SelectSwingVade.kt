/*
 * No-argument action that writes SWING into the shared selected-vade state.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

class SelectSwingVade(private val selectedVadeDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedVadeDelegate.value = "SWING"
    }
}
