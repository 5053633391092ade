/*
 * Supplies the composable rows that signalScreenItems puts into the list, plus the labels, icons
 * and two click actions those rows use. The refresh and filter actions share a pattern: a
 * MutableState flag held by the caller blocks repeated taps, the callbacks run at once, and a
 * coroutine in the caller's scope clears the flag after a fixed delay. The same flags drive the
 * "…" placeholders in SignalScreenButtonLabel and SignalScreenFilterIcon.
 */
package com.caltavel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.CardColor
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Rows of the signal screen list, built by signalScreenItems.

@Composable
internal fun LazyItemScope.favoriteHeaderItem(
    onlyFavoriteAlarms: Boolean,
    notificationsMuted: Boolean,
    onToggleMute: () -> Unit,
    isRefreshing: MutableState<Boolean>,
    onRefreshFavorites: () -> Unit,
    onCheckAlarm: () -> Unit,
    scope: CoroutineScope,
    onToggleAlarmFilter: () -> Unit,
    isFiltering: MutableState<Boolean>
) {
    // All nine arguments are forwarded in the same order to SignalScreenRowItem, and the value it
    // returns is invoked with this item scope.
    SignalScreenRowItem(
        onlyFavoriteAlarms, notificationsMuted, onToggleMute, isRefreshing, onRefreshFavorites,
        onCheckAlarm, scope, onToggleAlarmFilter, isFiltering
    )(this)
}

/** The current alarm, with a tap on the coin to open it and a reset button; a quiet line when none. */
@Composable
internal fun LazyItemScope.alarmStatusItem(
    isAlarmActive: Boolean,
    onResetAlarm: () -> Unit,
    alarmCoin: String,
    onCoinClick: (String) -> Unit,
    alarmMessage: String
) {
    // The card can be tapped only while an alarm is active, and only then does it take the dark
    // red background.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = isAlarmActive, onClick = CoinClickAction(onCoinClick, alarmCoin)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = if (isAlarmActive) Color(0xFF440000) else CardColor)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // An active alarm is titled with the coin after an alarm emoji; otherwise a grey
                // no-alarm text is shown.
                Text(
                    if (isAlarmActive) "🚨 $alarmCoin" else stringResource(R.string.signal_no_active_alarm),
                    color = if (isAlarmActive) red else gray, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                // An active alarm with an empty message shows only the coin line.
                if (isAlarmActive && alarmMessage.isNotEmpty()) {
                    Text(alarmMessage, color = Color.White, fontSize = 12.sp)
                }
            }
            if (isAlarmActive) {
                // The reset button is composed only while an alarm is active.
                TextButton(onClick = SignalAlarmResetAction(isAlarmActive, onResetAlarm)) {
                    Text(stringResource(R.string.signal_reset_alarm), color = cyan, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The number of favorites fills the title's format argument, so three coins put 3 into the string.
 */
@Composable
internal fun LazyItemScope.favoriteSectionItem(favoriteCoins: List<String>) {
    Text(
        stringResource(R.string.signal_favorites_title, favoriteCoins.size),
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun LazyItemScope.emptyFavoritesItem() {
    Text(stringResource(R.string.signal_no_favorites), color = gray, fontSize = 12.sp)
}

/**
 * Draws one favorite row and binds the row's clicks to this coin.
 */
@Composable
internal fun LazyItemScope.favoriteCoinItem(
    coin: String,
    selectedCoin: String,
    alarmCoin: String,
    isAlarmActive: Boolean,
    activeTradeCoins: Set<String>,
    onCoinClick: (String) -> Unit,
    onRemoveFavorite: (String) -> Unit,
) {
    // The three flags compare differently: selection needs an exact match, the alarm match ignores
    // case ("btcusdt" matches "BTCUSDT"), and the trade check looks up the upper-cased coin, so
    // activeTradeCoins is expected to hold upper-case names.
    SignalCoinItem(
        coin = coin,
        isSelected = coin == selectedCoin,
        isAlarming = isAlarmActive && coin.equals(alarmCoin, ignoreCase = true),
        isInTrade = activeTradeCoins.contains(coin.uppercase()),
        onCoinClick = { onCoinClick(coin) },
        onDelete = { onRemoveFavorite(coin) }
    )
}

/**
 * Puts the history title and its clear button at opposite ends of one row.
 */
@Composable
internal fun LazyItemScope.clearAlarmHistoryItem(onClearAlarmHistory: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.signal_history_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onClearAlarmHistory) {
            Text(stringResource(R.string.signal_clear_history), color = red, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun LazyItemScope.favoritesFooterItem() {
    Text(stringResource(R.string.signal_footer), color = gray.copy(alpha = 0.6f), fontSize = 10.sp)
}

/** Refreshes the favorites and checks them for alarms, showing progress for at least a second. */
internal class SignalScreenRefreshAction(
    private val onRefreshFavorites: () -> Unit,
    private val onCheckAlarm: () -> Unit,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>
) : () -> Unit {
    /**
     * A tap during the second after an earlier one is ignored by the flag check.
     */
    override fun invoke() {
        if (isRefreshing.value) return
        isRefreshing.value = true
        // Both callbacks are started in this order on the same tap, before the delay begins.
        onRefreshFavorites()
        onCheckAlarm()
        scope.launch {
            // The flag is cleared by time alone, one second after the tap, not by the end of the
            // loads.
            delay(1000L)
            isRefreshing.value = false
        }
    }
}

/** Switches the favorites-only filter; further taps are ignored for half a second. */
internal class SignalScreenFilterAction(
    private val onToggleAlarmFilter: () -> Unit,
    private val scope: CoroutineScope,
    private val isFiltering: MutableState<Boolean>
) : () -> Unit {
    /**
     * The same guard as the refresh action, with half a second in place of one.
     */
    override fun invoke() {
        if (isFiltering.value) return
        isFiltering.value = true
        // The toggle runs at once; only the follow-up taps are held back.
        onToggleAlarmFilter()
        scope.launch {
            delay(500L)
            isFiltering.value = false
        }
    }
}

/**
 * Shows "…" while a refresh is in its one-second window and the refresh text otherwise.
 */
@Composable
internal fun RowScope.SignalScreenButtonLabel(isRefreshing: MutableState<Boolean>) {
    Text(
        if (isRefreshing.value) "…" else stringResource(R.string.signal_refresh),
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun SignalScreenFilterIcon(onlyFavoriteAlarms: Boolean, isFiltering: MutableState<Boolean>) {
    // The filtering state is checked first, so "…" hides the star or globe for the half second
    // after a tap.
    Text(if (isFiltering.value) "…" else if (onlyFavoriteAlarms) "⭐" else "🌐", fontSize = 14.sp)
}

@Composable
internal fun SignalScreenMuteIcon(notificationsMuted: Boolean) {
    Text(if (notificationsMuted) "🔕" else "🔔", fontSize = 14.sp)
}

/**
 * Red marks the favorites-only filter and green marks the filter for all coins.
 */
@Composable
internal fun SignalScreenBannerContent(onlyFavoriteAlarms: Boolean) {
    Text(
        stringResource(if (onlyFavoriteAlarms) R.string.signal_filter_favorites_only else R.string.signal_filter_all),
        color = if (onlyFavoriteAlarms) red else green, fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
internal fun SignalScreenMutedBanner() {
    Text(
        stringResource(R.string.signal_muted_banner), color = red, fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
