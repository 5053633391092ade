/*
 * Sets the view model's manual margin from text, using 0.0 for empty or non-numeric input.
 */
package com.caltavel.ui

import com.caltavel.viewmodel.CoinViewModel

class ManualMarginParser(private val viewModel: CoinViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setManualMargin(text.toDoubleOrNull() ?: 0.0)
    }
}
