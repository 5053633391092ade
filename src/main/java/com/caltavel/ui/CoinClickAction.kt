/*
 * Zero-argument callback that hands its stored coin to the click handler.
 */
package com.caltavel.ui

internal class CoinClickAction(
    private val onCoinClick: (String) -> Unit,
    private val alarmCoin: String
) : () -> Unit {
    override fun invoke() {
        onCoinClick(alarmCoin)
    }
}
