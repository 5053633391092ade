/*
 * A suspend lambda object that waits 1500 milliseconds and then sets the shared processing flag
 * back to false.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ClearProcessingAfterDelay(private val isProcessingDelegate: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1500)
        isProcessingDelegate.value = false
    }
}
