/*
 * Draws the signal screen header: a title, then refresh, favorites-filter and mute buttons, then a
 * filter banner and, while muted, a second banner. Every input comes in through the constructor,
 * so the plain Boolean flags stay fixed for an instance, and a new instance is needed to show new
 * flag values. The two MutableState fields are shared, not copied. The refresh button reads
 * isRefreshing.value for its color, and both states are handed to the click actions and to the
 * child label and icon. Refresh and filter clicks go through separate action objects built from
 * the callbacks, the coroutine scope and the matching state, while the mute button calls
 * onToggleMute directly.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.green
import com.caltavel.red
import kotlinx.coroutines.CoroutineScope

/**
 * isRefreshing and isFiltering are state holders shared with the refresh and filter actions and
 * the child composables, unlike the Boolean snapshots.
 */
internal class SignalScreenRowItem(
    private val onlyFavoriteAlarms: Boolean,
    private val notificationsMuted: Boolean,
    private val onToggleMute: () -> Unit,
    private val isRefreshing: MutableState<Boolean>,
    private val onRefreshFavorites: () -> Unit,
    private val onCheckAlarm: () -> Unit,
    private val scope: CoroutineScope,
    private val onToggleAlarmFilter: () -> Unit,
    private val isFiltering: MutableState<Boolean>
) {
    /**
     * Operator invoke lets a caller inside a lazy item block write rowItem(this).
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title whatever width the buttons leave, and the one-line
            // ellipsis truncates a long title instead of squeezing the buttons.
            Text(
                stringResource(R.string.signal_screen_title),
                color = cyan,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The inner row keeps the three 34 dp controls together at their natural width on the
            // right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A new refresh action is built on each recomposition, wrapping both callbacks
                // with the scope and the isRefreshing state that the label below also reads.
                Button(
                    onClick = SignalScreenRefreshAction(
                        onRefreshFavorites = onRefreshFavorites,
                        onCheckAlarm = onCheckAlarm,
                        scope = scope,
                        isRefreshing = isRefreshing
                    ),
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isRefreshing.value) {
                            // Reading isRefreshing.value here recomposes the button, so its color
                            // switches whenever the refresh state flips.
                            Color.DarkGray
                        } else {
                            Color(0xFF1E1E2C)
                        }
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    SignalScreenButtonLabel(isRefreshing = isRefreshing)
                }
                // The filter action gets the toggle callback plus isFiltering, the same state the
                // icon inside this button reads.
                IconButton(
                    onClick = SignalScreenFilterAction(
                        onToggleAlarmFilter = onToggleAlarmFilter,
                        scope = scope,
                        isFiltering = isFiltering
                    ),
                    modifier = Modifier
                        .size(34.dp)
                        .background(
                            if (onlyFavoriteAlarms) Color(0x33FF3333) else Color(0x3300FF66),
                            RoundedCornerShape(8.dp)
                        )
                ) {
                    SignalScreenFilterIcon(
                        onlyFavoriteAlarms = onlyFavoriteAlarms,
                        isFiltering = isFiltering
                    )
                }
                // Unlike the other two buttons, the mute button takes onToggleMute directly, with
                // no wrapper, scope or shared state.
                IconButton(
                    onClick = onToggleMute,
                    modifier = Modifier
                        .size(34.dp)
                        .background(
                            if (notificationsMuted) Color(0x33FF3333) else Color(0x331E1E2C),
                            RoundedCornerShape(8.dp)
                        )
                ) {
                    SignalScreenMuteIcon(notificationsMuted = notificationsMuted)
                }
            }
        }
        // The banner tint follows the filter flag: red when only favorites are shown, otherwise
        // green, both at 5% alpha.
        Surface(
            modifier = Modifier.padding(top = 6.dp),
            shape = RoundedCornerShape(4.dp),
            color = (if (onlyFavoriteAlarms) red else green).copy(alpha = 0.05f)
        ) {
            SignalScreenBannerContent(onlyFavoriteAlarms = onlyFavoriteAlarms)
        }
        // Extra banner shown only while notifications are muted
        if (notificationsMuted) {
            // Sits 4 dp below the filter banner and is always tinted red at 5% alpha.
            Surface(
                modifier = Modifier.padding(top = 4.dp),
                shape = RoundedCornerShape(4.dp),
                color = red.copy(alpha = 0.05f),
                content = { SignalScreenMutedBanner() }
            )
        }
    }
}
