/*
 * No-argument action that tells the view model to navigate to tab 2.
 */
package com.caltavel.ui

import com.caltavel.viewmodel.CoinViewModel

class NavigateToTab(private val viewModel: CoinViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.navigateToTab(2)
    }
}
