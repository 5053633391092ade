/*
 * Records a trade entry when allowed: it sets the processing flag, then picks leverage and
 * position size from the manual pro-mode states or from the recommendation and view model. It
 * saves the trade with a callback that navigates to tab 2, and finally schedules the flag reset.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltavel.TradeData
import com.caltavel.viewmodel.CoinViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EnterTradeAction(
    private val canEnterTrade: Boolean,
    private val currentTrade: TradeData,
    private val viewModel: CoinViewModel,
    private val coin: String,
    private val signal: String,
    private val currentPrice: String,
    private val scope: CoroutineScope,
    private val isProcessingDelegate: MutableState<Boolean>,
    private val isProModeDelegate: State<Boolean>,
    private val manualLevDelegate: State<Int>,
    private val manualMarginDelegate: State<Double>,
    private val riskProfileDelegate: State<String>
) : () -> Unit {
    override fun invoke() {
        if (canEnterTrade) {
            isProcessingDelegate.value = true
            // Falls back to 20 when the trade carries no recommended leverage.
            val finalLev: Int = when {
                isProModeDelegate.value -> manualLevDelegate.value
                else -> (currentTrade.recommendedLeverage ?: 20)
            }
            // Pro mode uses manual leverage times manual margin, e.g. 10 × 50.0 = 500.0; otherwise
            // the view model suggests a size from the argument 100.0.
            val finalPos: Double = when {
                isProModeDelegate.value -> manualLevDelegate.value * manualMarginDelegate.value
                else -> viewModel.calculateSuggestedPositionSize(100.0)
            }

            viewModel.saveTradeToHistory(
                tradeData = currentTrade,
                coinSymbol = coin,
                signal = signal,
                entryPrice = currentPrice,
                leverage = finalLev,
                positionSize = finalPos,
                riskProfile = riskProfileDelegate.value,
                onSuccess = NavigateToTab(viewModel)
            )
            // The reset is launched right after the save call returns, not from its onSuccess
            // callback.
            scope.launch(block = ClearProcessingAfterDelay(isProcessingDelegate))
        }
    }
}
