/*
 * Sets the selected-vade state to DAILY_TREND, the same effect as SelectDailyTrendVade.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

class SelectDailyTrendVadeOption(private val selectedVadeDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedVadeDelegate.value = "DAILY_TREND"
    }
}
