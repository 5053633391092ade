/*
 * Draws the top control row of a favorites card: an auto-mode switch with its profile label and
 * limit badge, an optional exchange balance, and a refresh button. It keeps no state of its own.
 * It reads plain values and the view model, and it writes only to the MutableState holders it is
 * given or calls the callbacks. The refresh button's coroutine is the only place where
 * isRefreshing is both set and cleared.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.viewmodel.CoinViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Must be called inside a Column because it uses ColumnScope. The left group takes weight 1f, so
 * it fills whatever width the balance item and the 32 dp refresh box leave free.
 */
@Composable
internal fun ColumnScope.FavoritesCardContent(
    exchangeConnected: Boolean,
    exchangeBalanceLoading: Boolean,
    exchangeBalance: Double?,
    isAutoModeEnabled: Boolean,
    activeAutoCount: Int,
    onSetAutoMode: (Boolean) -> Unit,
    showAutoDialog: MutableState<Boolean>,
    autoRiskProfile: String,
    showChangeLimitDialog: MutableState<Boolean>,
    model: CoinViewModel,
    onRefreshFavorites: () -> Unit,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>
) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Sol: Auto Mode switch + etiket ──
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Otomatik mod switch'i
                Switch(
                    checked = isAutoModeEnabled,
                    onCheckedChange = remember(activeAutoCount, onSetAutoMode) {
                        { checked: Boolean ->
                            if (!checked && activeAutoCount > 0) {
                                // Turning the switch off while activeAutoCount is above zero (for
                                // example 3) only opens the dialog and leaves onSetAutoMode
                                // uncalled. Because checked comes from isAutoModeEnabled, the
                                // switch stays on until that flag changes. Turning it on, or off
                                // with a count of 0, calls onSetAutoMode directly.
                                showAutoDialog.value = true
                            } else {
                                onSetAutoMode(checked)
                            }
                        }
                    },
                    modifier = Modifier.scale(0.65f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = green,
                        checkedTrackColor = green.copy(0.3f)
                    )
                )
                // Stacks the label row above a one-line hint so that both sit to the right of the
                // scaled-down switch.
                Column {
                // Etiket + profil adı + limit badge satırı
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The three known profile codes are shown under display names, and any other
                    // code is shown unchanged, for example "CUSTOM" stays "CUSTOM". The mapped
                    // name only fills the fs_auto_mode_on format argument.
                    Text(
                        text = if (isAutoModeEnabled) {
                            // Aktif — profil adını göster
                            val profileName = when (autoRiskProfile) {
                                "NORMAL"   -> "BtcSatoshi-Ai"
                                "AGRESIF"  -> "DYNAMIC"
                                "KORUMALI" -> "SAFE"
                                else       -> autoRiskProfile
                            }
                            stringResource(R.string.fs_auto_mode_on, profileName)
                        } else {
                            stringResource(R.string.tp_auto_mode_label)
                        },
                        color = if (isAutoModeEnabled) green else Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Auto limiti yeşil badge — tıklanınca limit değiştir popup'ı aç
                    if (isAutoModeEnabled) {
                        // The badge exists only while auto mode is on. Tapping it only sets
                        // showChangeLimitDialog, and the dialog itself is driven by whoever
                        // observes that state.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(green.copy(0.15f))
                                .clickable(onClick = remember { { showChangeLimitDialog.value = true } })
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The limit is looked up with the raw profile code rather than the
                            // mapped display name, and it is rendered as its string form.
                            Text(
                                text = "${model.getAutoModeLimit(autoRiskProfile)}",
                                color = green,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                maxLines = 1
                            )
                        }
                    }
                }
                // The hint text switches between two resources on the same flag as the label, so
                // the label and the hint always agree.
                Text(
                    text = if (isAutoModeEnabled)
                        stringResource(R.string.fs_auto_off_hint_on)
                    else
                        stringResource(R.string.fs_auto_off_hint_off),
                    color = gray,
                    fontSize = 7.sp,
                    maxLines = 1
                )
                } // Column sonu
            }

            // ── Orta: Hesap bakiyesi (borsa bağlı ise) ──
            if (exchangeConnected) {
                // The balance cell is left out entirely when no exchange is connected, so the
                // refresh button sits right after the auto-mode group.
                val balLabel = stringResource(R.string.fs_balance_label)
                // The order of the checks matters: loading wins even when an older balance is
                // present, and a null balance that is not loading shows a dash.
                val balText = when {
                    exchangeBalanceLoading -> "…"
                    // The balance is formatted to two decimals, for example 1234.5 becomes
                    // "1234.50 USDT". String.format uses the default locale, so the decimal
                    // separator follows the device.
                    exchangeBalance != null -> String.format("%.2f", exchangeBalance) + " USDT"
                    else -> "—"
                }
                // This passes the balance pair to PnlStatItem to render in cyan.
                PnlStatItem(balLabel, balText, cyan)
            }

            // ── Sağ: Yenile butonu ──
            val isRefreshingValue = isRefreshing.value
            // isRefreshingValue is read during composition, so a change to isRefreshing recomposes
            // this box and swaps both its background and its content.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable {
                        // This reads the state at click time rather than the isRefreshingValue
                        // snapshot, so a tap made while a refresh is running starts no second
                        // coroutine. The refresh returns at once, so the spinner stays a second.
                        if (!isRefreshing.value) {
                            // The job runs in the caller's scope, so its lifetime belongs to that
                            // scope and not to this composable.
                            scope.launch {
                                // The flag is set before the callback so that the spinner shows
                                // while onRefreshFavorites runs.
                                isRefreshing.value = true
                                onRefreshFavorites()
                                // The delay holds the flag, and so the spinner and the tap guard,
                                // for 1000 ms after the callback returns.
                                delay(1000L)
                                isRefreshing.value = false
                            }
                        }
                    }
                    .background(
                        if (isRefreshingValue) Color.Gray.copy(0.3f) else cyan.copy(0.14f),
                        RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A 14 dp spinner replaces the icon only while a refresh is marked as running.
                if (isRefreshingValue) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = cyan,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("🔄", fontSize = 15.sp)
                }
            }
        }
}
