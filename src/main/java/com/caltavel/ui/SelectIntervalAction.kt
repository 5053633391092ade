/*
 * Callback object bound to one interval; invoking it writes that interval into the shared
 * selection state.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

internal class SelectIntervalAction(
    private val selectedInterval: MutableState<ChartInterval>,
    private val interval: ChartInterval
) : () -> Unit {
    override fun invoke() {
        selectedInterval.value = interval
    }
}
