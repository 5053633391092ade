package com.caltavel.ui

import com.caltavel.viewmodel.CoinViewModel

class ManualMarginParser(private val viewModel: CoinViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        // Empty or non-numeric text becomes 0.0, so clearing the field sets the margin to zero.
        val d = it.toDoubleOrNull()
        val v: Double = d ?: 0.0
        viewModel.setManualMargin(v)
    }
}
