/*
 * Declares a LazyListScope extension that emits the signal screen's rows in a fixed top-to-bottom
 * order, so it is called inside a lazy list's content lambda. Values and callbacks pass straight
 * to per-row builders; the two MutableState flags and the coroutine scope go only to the header,
 * which can read and change them.
 */
package com.caltavel.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.caltavel.AlarmHistoryItem
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the lazy list content of the signal screen: header, alarm status,
 * favorite coins, alarm history and footer.
 */
internal fun LazyListScope.signalScreenItems(
    favoriteCoins: List<String>,
    alarmHistory: List<AlarmHistoryItem>,
    sortedSignalHistory: List<AlarmHistoryItem>,
    onlyFavoriteAlarms: Boolean,
    notificationsMuted: Boolean,
    onToggleMute: () -> Unit,
    isRefreshing: MutableState<Boolean>,
    onRefreshFavorites: () -> Unit,
    onCheckAlarm: () -> Unit,
    scope: CoroutineScope,
    onToggleAlarmFilter: () -> Unit,
    isFiltering: MutableState<Boolean>,
    isAlarmActive: Boolean,
    onResetAlarm: () -> Unit,
    alarmCoin: String,
    onCoinClick: (String) -> Unit,
    alarmMessage: String,
    selectedCoin: String,
    activeTradeCoins: Set<String>,
    onRemoveFavorite: (String) -> Unit,
    onClearAlarmHistory: () -> Unit,
    onDeleteAlarmItem: (AlarmHistoryItem) -> Unit
) {
    item {
        favoriteHeaderItem(
            onlyFavoriteAlarms = onlyFavoriteAlarms,
            notificationsMuted = notificationsMuted,
            onToggleMute = onToggleMute,
            isRefreshing = isRefreshing,
            onRefreshFavorites = onRefreshFavorites,
            onCheckAlarm = onCheckAlarm,
            scope = scope,
            onToggleAlarmFilter = onToggleAlarmFilter,
            isFiltering = isFiltering
        )
    }
    item {
        alarmStatusItem(
            isAlarmActive = isAlarmActive,
            onResetAlarm = onResetAlarm,
            alarmCoin = alarmCoin,
            onCoinClick = onCoinClick,
            alarmMessage = alarmMessage
        )
    }
    item {
        favoriteSectionItem(favoriteCoins = favoriteCoins)
    }

    // An empty favorites list yields one placeholder row instead of no rows, so the section is
    // never blank.
    if (favoriteCoins.isEmpty()) {
        item {
            emptyFavoritesItem()
        }
    } else {
        // Each favorite gets one row, and every row receives the same selection, alarm and trade
        // state to compare against its own coin.
        items(favoriteCoins) { coin ->
            favoriteCoinItem(
                coin = coin,
                selectedCoin = selectedCoin,
                alarmCoin = alarmCoin,
                isAlarmActive = isAlarmActive,
                activeTradeCoins = activeTradeCoins,
                onCoinClick = onCoinClick,
                onRemoveFavorite = onRemoveFavorite,
            )
        }
    }

    // Whether this block shows is decided by alarmHistory, while the rows below are drawn from
    // sortedSignalHistory.
    if (alarmHistory.isNotEmpty()) {
        item {
            clearAlarmHistoryItem(onClearAlarmHistory = onClearAlarmHistory)
        }
        // Trade membership is tested on the uppercased coin: a coin "btc" matches a set entry
        // "BTC" but not "btc". The click and delete lambdas capture this row's item.
        items(sortedSignalHistory) { history ->
            AlarmHistoryItemRow(
                item = history,
                isInTrade = activeTradeCoins.contains(history.coin.uppercase()),
                onCoinClick = { onCoinClick(history.coin) },
                onDelete = { onDeleteAlarmItem(history) }
            )
        }
    }

    // The footer is always the final row, whatever the lists hold.
    item {
        favoritesFooterItem()
    }
}
