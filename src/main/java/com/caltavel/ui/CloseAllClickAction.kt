package com.caltavel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CloseAllClickAction(
    private val isAutoModeEnabled: Boolean,
    private val onCloseAllTrades: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val isClosingAllState: MutableState<Boolean>,
    private val showCloseAllDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while the busy flag is set, so onCloseAllTrades is not fired twice in a
        // row.
        if (!isClosingAllState.value) {
            // 🚀 LIVE MODE KONTROLÜ
            if (isAutoModeEnabled) {
                // 🔴 LIVE MODE (Auto Mode)
                showCloseAllDialogState.value = true
            } else {
                // 🔘 DRY RUN MODE (Auto Mode Kapalı)
                isClosingAllState.value = true
                onCloseAllTrades(false) // isLive = false
                // Re-enable the button after a short delay
                scope.launch {
                    // The flag clears after two seconds whether or not the close has finished.
                    delay(2000L)
                    isClosingAllState.value = false
                }
            }
        }
    }
}
