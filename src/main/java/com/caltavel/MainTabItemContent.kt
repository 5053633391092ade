/*
 * Builds the header item of the main tab list by handing HeaderPanel the current selection state
 * plus callbacks that route user actions to the CoinViewModel. Coin selection, star and block are
 * small function classes. Star and block capture loggedIn, the coin and the toast text when they
 * are built, so a recomposition with new values creates new instances. The share callback opens a
 * system chooser only when the view model returns an intent.
 */
package com.caltavel

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import android.widget.Toast
import com.caltavel.ui.HeaderPanel
import com.caltavel.viewmodel.CoinViewModel

/**
 * Header item of the main tab list: coin selection, signal summary and referral sharing.
 */
@Composable
internal fun LazyItemScope.MainTabContentHeader(
    selectedCoin: String,
    finalSignal: String,
    longPercent: Int,
    shortPercent: Int,
    coinList: List<String>,
    analysisData: AnalysisData?,
    isCoinStarred: Boolean,
    isCoinBlocked: Boolean,
    currentPrice: String?,
    viewModel: CoinViewModel,
    loggedIn: Boolean,
    context: Context,
    pleaseLoginToast: String,
    shareChooserTitle: String,
    userPlan: String?
) {
    // Arguments are positional, so their order must match HeaderPanel's parameter list;
    // analysisData is reduced to a flag saying whether any analysis is loaded.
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
        HeaderFavoriteToggleAction(loggedIn, viewModel, selectedCoin, context, pleaseLoginToast),
        HeaderBlockToggleAction(loggedIn, viewModel, selectedCoin, context, pleaseLoginToast),
        currentPrice,
        viewModel.referansKodu,
        {
            // Despite its name, shareText is the Intent handed to the chooser; a null result means
            // there is nothing to share, and the tap does nothing.
            val shareText = viewModel.shareReferansKodu(context)
            if (shareText != null) {
                // createChooser wraps the intent so the user picks the target app each time, under
                // the given title.
                context.startActivity(Intent.createChooser(shareText, shareChooserTitle))
            }
        },
        userPlan
    )
}

/** Choosing a coin in the header loads its analysis. */
internal class HeaderSelectAction(private val viewModel: CoinViewModel) : (String) -> Unit {
    /**
     * The coin string comes straight from HeaderPanel; loading its analysis is left wholly to
     * selectCoin.
     */
    override fun invoke(coin: String) {
        viewModel.selectCoin(coin)
    }
}

/** The star: stars or unstars the coin, or asks to log in first. */
internal class HeaderFavoriteToggleAction(
    private val loggedIn: Boolean,
    private val viewModel: CoinViewModel,
    private val selectedCoin: String,
    private val context: Context,
    private val pleaseLoginToast: String
) : () -> Unit {
    override fun invoke() {
        // A logged-out user only sees a short toast, and the favourite state is not touched.
        if (loggedIn) viewModel.toggleFavoriteCoin(selectedCoin)
        else Toast.makeText(context, pleaseLoginToast, Toast.LENGTH_SHORT).show()
    }
}

/** The block icon: blocks or unblocks the coin, or asks to log in first. */
internal class HeaderBlockToggleAction(
    private val loggedIn: Boolean,
    private val viewModel: CoinViewModel,
    private val selectedCoin: String,
    private val context: Context,
    private val pleaseLoginToast: String
) : () -> Unit {
    override fun invoke() {
        // Same login gate as the star; when logged out, the coin's blocked state stays as it was.
        if (loggedIn) viewModel.toggleBlockedCoin(selectedCoin)
        else Toast.makeText(context, pleaseLoginToast, Toast.LENGTH_SHORT).show()
    }
}
