/*
 * Callable object that sets the shared volume display flag to false when invoked.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

internal class HideVolumeAction(
    private val showVolume: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showVolume.value = false
    }
}
