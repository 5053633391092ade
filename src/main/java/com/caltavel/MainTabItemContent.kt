package com.caltavel

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.caltavel.ui.HeaderPanel
import com.caltavel.viewmodel.CoinViewModel

/**
 * Header item of the main tab list: coin selection, signal summary and referral sharing.
 */
@Composable
internal fun LazyItemScope.MainTabItemContent(
    selectedCoin: String,
    finalSignal: String,
    longPercent: Int,
    shortPercent: Int,
    coinList: List<String>,
    analysisData: AnalysisData?,
    isCoinStarred: Boolean,
    isCoinBlocked: Boolean,
    currentPrice: String,
    viewModel: CoinViewModel,
    loggedIn: Boolean,
    context: Context,
    pleaseLoginToast: String,
    shareChooserTitle: String,
    userPlan: State<String>
) {
    // Arguments are positional, so their order must match HeaderPanel's parameters. analysisData
    // is passed only as a presence flag.
    HeaderPanel(
        selectedCoin,
        finalSignal,
        longPercent,
        shortPercent,
        coinList,
        analysisData != null,
        isCoinStarred,
        isCoinBlocked,
        HeaderSelectAction(viewModel),
        HeaderPrimaryAction(loggedIn, viewModel, selectedCoin, context, pleaseLoginToast),
        HeaderSecondaryAction(loggedIn, viewModel, selectedCoin, context, pleaseLoginToast),
        currentPrice,
        viewModel.referansKodu,
        {
            // The share intent is requested from the view model on each tap, not built when the
            // item is composed.
            val shareText = viewModel.shareReferansKodu(context)
            // A null result means there is nothing to share, so no chooser opens.
            if (shareText != null) {
                context.startActivity(Intent.createChooser(shareText, shareChooserTitle))
            }
        },
        userPlan.value
    )
}
