/*
 * No-argument action that writes DAILY_TREND into the shared selected-vade state.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

class SelectDailyTrendVade(private val selectedVadeDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedVadeDelegate.value = "DAILY_TREND"
    }
}
