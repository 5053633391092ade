/*
 * Forwards a float percentage unchanged to the view model's manual stop percent setter.
 */
package com.caltavel.ui

import com.caltavel.viewmodel.CoinViewModel

class ManualStopPercentSetter(private val viewModel: CoinViewModel) : (Float) -> Unit {
    override fun invoke(percent: Float) {
        viewModel.setManualStopPercent(percent)
    }
}
