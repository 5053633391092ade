/*
 * Suspend lambda that waits 300 milliseconds and then asks the requester to bring its element into
 * view; FocusScrollHandler launches it when a field gains focus.
 */
package com.caltavel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
class ScrollAfterDelay(private val requester: BringIntoViewRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(300)
        requester.bringIntoView()
    }
}
