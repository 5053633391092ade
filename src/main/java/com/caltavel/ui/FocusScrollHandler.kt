/*
 * Focus-change callback that, only when the field gains focus, launches a coroutine in the given
 * scope that scrolls the requester's target into view after a short delay.
 */
package com.caltavel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
class FocusScrollHandler(
    private val scope: CoroutineScope,
    private val requester: BringIntoViewRequester
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            scope.launch(block = ScrollAfterDelay(requester))
        }
    }
}
