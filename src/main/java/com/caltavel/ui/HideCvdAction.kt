/*
 * A no-argument callback object that turns the CVD display flag off.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

internal class HideCvdAction(
    private val showCvd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCvd.value = false
    }
}
