/*
 * Draws the signal panel: a full-size card whose lazy list is filled by a call to
 * signalScreenItems, plus two row composables, one for a favorite coin and one for an alarm
 * history entry. SignalScreen holds only two remembered flags and a coroutine scope. It passes
 * them down together with every value and callback it receives, and it sorts the alarm history by
 * confluence level on the way. The two row composables take plain values and lambdas. Their
 * colors, icons and badges are picked from flags and from the item's confluence level.
 */
package com.caltavel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.CardColor
import com.caltavel.R
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.red

/**
 * Null alarmMessage and alarmCoin are turned into empty strings before they are passed on, so the
 * list code always gets non-null text. activeTradeCoins, notificationsMuted, onToggleMute and
 * onResetAlarm have defaults, so callers can leave them out.
 */
@Composable
fun SignalScreen(
    analysisData: AnalysisData?,
    selectedCoin: String,
    favoriteCoins: List<String>,
    activeTradeCoins: Set<String> = emptySet(),
    onlyFavoriteAlarms: Boolean,
    notificationsMuted: Boolean = false,
    alarmMessage: String?,
    alarmCoin: String?,
    isAlarmActive: Boolean,
    alarmHistory: List<AlarmHistoryItem>,
    onCheckAlarm: () -> Unit,
    onRefreshFavorites: () -> Unit,
    onToggleAlarmFilter: () -> Unit,
    onToggleMute: () -> Unit = {},
    onClearAlarmHistory: () -> Unit,
    onDeleteAlarmItem: (AlarmHistoryItem) -> Unit,
    onCoinClick: (String) -> Unit,
    onRemoveFavorite: (String) -> Unit,
    onResetAlarm: () -> Unit = {}
) {
    // Both flags are passed down as MutableState objects, not as their values, so the list code
    // can read and set them. They survive recomposition but reset to false when SignalScreen
    // leaves composition.
    val isRefreshing = remember { mutableStateOf(false) }
    val isFiltering = remember { mutableStateOf(false) }
    // This scope is bound to SignalScreen's place in composition, so coroutines launched with it
    // are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // The sort reruns only when the alarmHistory key is no longer equal to the last one.
    // sortedByDescending is stable, so items with the same level keep their order; for example,
    // levels [1, 3, 2, 3] become [3, 3, 2, 1] with the two 3s in their original order. Both the
    // raw and the sorted list are passed down.
    val sortedAlarmHistory = remember(alarmHistory) {
        alarmHistory.sortedByDescending { it.confluenceLevel }
    }

    Card(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = panelColor)
    ) {
        // LazyColumn composes only the items that are on screen, and puts 12dp between each pair
        // of items.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // alarmCoin and alarmMessage fall back to "" here, so an empty string is the value
            // downstream code sees when no alarm is set.
            signalScreenItems(
                favoriteCoins = favoriteCoins,
                alarmHistory = alarmHistory,
                sortedSignalHistory = sortedAlarmHistory,
                onlyFavoriteAlarms = onlyFavoriteAlarms,
                notificationsMuted = notificationsMuted,
                onToggleMute = onToggleMute,
                isRefreshing = isRefreshing,
                onRefreshFavorites = onRefreshFavorites,
                onCheckAlarm = onCheckAlarm,
                scope = coroutineScope,
                onToggleAlarmFilter = onToggleAlarmFilter,
                isFiltering = isFiltering,
                isAlarmActive = isAlarmActive,
                onResetAlarm = onResetAlarm,
                alarmCoin = alarmCoin ?: "",
                onCoinClick = onCoinClick,
                alarmMessage = alarmMessage ?: "",
                selectedCoin = selectedCoin,
                activeTradeCoins = activeTradeCoins,
                onRemoveFavorite = onRemoveFavorite,
                onClearAlarmHistory = onClearAlarmHistory,
                onDeleteAlarmItem = onDeleteAlarmItem
            )
        }
    }
}

/**
 * Shows one favorite coin. isAlarming switches three things together: the container turns dark
 * red, the leading icon changes from a star to a red circle, and the name turns red. A tap on the
 * card calls onCoinClick, and the trailing button calls onDelete.
 */
@Composable
fun SignalCoinItem(
    coin: String,
    isSelected: Boolean,
    isAlarming: Boolean,
    isInTrade: Boolean = false,
    onCoinClick: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCoinClick() },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isAlarming) Color(0xFF440000) else CardColor
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this inner row all the width the delete button leaves free, so the
            // button stays at the right edge. The coin name also takes weight(1f) inside it, so a
            // long name is cut to one line with an ellipsis and the badges keep their room.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = if (isAlarming) "🔴" else "⭐", fontSize = 16.sp)
                Text(
                    text = coin,
                    color = if (isAlarming) red else Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The check mark appears only when this coin is the selected one.
                if (isSelected) {
                    Text(
                        text = "✅",
                        fontSize = 14.sp
                    )
                }
                // The in-trade badge is green text on the same green at 18% alpha.
                // AlarmHistoryItemRow uses the same badge with a smaller font.
                if (isInTrade) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = green.copy(alpha = 0.18f)
                    ) {
                        Text(
                            text = stringResource(R.string.coin_in_trade),
                            color = green,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // The button's touch area is 24dp and the icon inside it is 16dp.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(24.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(R.string.desc_delete),
                    tint = red,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/**
 * Styles an alarm entry by confluenceLevel in three tiers. A level of 3 or more gets a gold border
 * and a dark gold container with the swing label. A level of exactly 2 gets a light blue border
 * and a dark blue container with the strong label. Any other level, such as 0, 1 or a negative
 * value, gets no border and a dark slate container. For example, level 5 counts as swing and level
 * 2 as strong.
 */
@Composable
fun AlarmHistoryItemRow(
    item: AlarmHistoryItem,
    isInTrade: Boolean = false,
    onCoinClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The two flags can never both be true, because one needs 3 or more and the other exactly 2.
    // The when blocks below still check isSwing first.
    val isSwing = item.confluenceLevel >= 3
    val isGucluSinyal = item.confluenceLevel == 2
    
    val borderColor = when {
        isSwing -> Color(0xFFFFD700)
        isGucluSinyal -> Color(0xFF29B6F6)
        else -> Color.Transparent
    }

    // The border is added only when a tier color was chosen. Otherwise then() gets the empty
    // Modifier and adds nothing.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCoinClick() }
            .then(
                if (borderColor != Color.Transparent) {
                    Modifier.border(1.5.dp, borderColor, RoundedCornerShape(8.dp))
                } else {
                    Modifier
                }
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                isSwing -> Color(0xFF332B00)
                isGucluSinyal -> Color(0xFF0D2733)
                else -> Color(0xFF0F172A)
            }
        )
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (item.isFavorite) {
                        Text(text = "⭐", fontSize = 10.sp)
                    }
                    // Only the exact string "LONG" is drawn green. Every other direction,
                    // including "long" or "SHORT", is drawn red.
                    Text(
                        text = "${item.coin} - ${item.direction}",
                        color = if (item.direction == "LONG") green else red,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (isInTrade) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = green.copy(alpha = 0.18f)
                        ) {
                            Text(
                                text = stringResource(R.string.coin_in_trade),
                                color = green,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
                
                // The label row exists only for levels 2 and up. The if/else-if inside it shows
                // exactly one label, swing taking priority.
                if (isSwing || isGucluSinyal) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (isSwing) {
                            Text(
                                text = stringResource(R.string.signal_swing_alert),
                                color = Color(0xFFFFD700),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black
                            )
                        } else if (isGucluSinyal) {
                            Text(
                                text = stringResource(R.string.signal_strong_alert),
                                color = Color(0xFF29B6F6),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
                // item.time is shown as given, with no formatting applied here.
                Text(
                    text = item.time,
                    color = gray,
                    fontSize = 10.sp
                )
            }
            // This button calls onDelete only. It does not call onCoinClick.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(24.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(R.string.desc_delete),
                    tint = red,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
