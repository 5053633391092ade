package com.caltavel.ui

import com.caltavel.viewmodel.CoinViewModel

/**
 * The switch shows the view model's flag, so a change of the switch just asks the view model to
 * turn the alerts the other way.
 */
internal class SignalAlertsToggle(private val viewModel: CoinViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleSignalAlerts()
    }
}
