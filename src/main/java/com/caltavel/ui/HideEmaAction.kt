package com.caltavel.ui

import androidx.compose.runtime.MutableState

// Desliga a exibição da EMA.
internal class HideEmaAction(
    private val showEma: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only clears the flag, so repeated calls keep the EMA hidden.
     */
    override fun invoke() {
        showEma.value = false
    }
}
