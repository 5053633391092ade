/*
 * Click handler that runs the clear-favorites callback at most once per two-second window, using
 * the shared Boolean state as a busy flag that a launched coroutine later resets.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ClearAllClickAction(
    private val onClearAllFavorites: () -> Unit,
    private val scope: CoroutineScope,
    private val isClearingAllState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isClearingAllState.value) {
            // The flag is set before the callback runs, so a second click arriving meanwhile is
            // ignored.
            isClearingAllState.value = true
            onClearAllFavorites()
            // Re-enable the button after a short delay
            scope.launch {
                delay(2000L)
                isClearingAllState.value = false
            }
        }
    }
}
