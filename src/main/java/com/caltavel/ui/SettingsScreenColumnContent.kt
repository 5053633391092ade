/*
 * Renders the real-trading settings section: a title colored by the current mode, a description
 * naming the exchange, an on/off switch and an optional result message. Turning the switch on only
 * raises a shared dialog flag for the caller to act on. Turning it off calls the view model
 * directly, and its result callback writes the message state. That same message state is read back
 * below the switch, so one MutableState links the action to its display. While an action is
 * loading, the switch is disabled and its handler ignores changes.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red
import com.caltavel.viewmodel.CoinViewModel
import com.caltavel.yellow

@Composable
private fun SettingsScreenColumnContent(
    realTradingEnabled: Boolean,
    exchangeName: String?,
    viewModel: CoinViewModel,
    realTradingActionLoading: Boolean,
    showRealTradingConfirmDialog: MutableState<Boolean>,
    realTradingInfoMessage: MutableState<Pair<String, Boolean>?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── 실거래 ──
        Text(
            stringResource(R.string.settings_real_trading_title),
            color = if (realTradingEnabled) red else yellow,
            fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        // A null exchange name falls back to a localized default; a given name is shown
        // upper-cased, so "abc" appears as "ABC".
        val exName = exchangeName?.uppercase() ?: stringResource(R.string.settings_real_trading_default_exchange)
        Text(
            stringResource(R.string.settings_real_trading_desc, exName),
            color = gray, fontSize = 11.sp
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(
                    if (realTradingEnabled) R.string.settings_real_trading_on
                    else R.string.settings_real_trading_off
                ),
                color = if (realTradingEnabled) red else gray,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            // Checked state comes only from realTradingEnabled, so the switch does not flip on its
            // own; it moves once the caller passes a new value.
            Switch(
                checked = realTradingEnabled,
                onCheckedChange = { newValue ->
                    if (realTradingActionLoading) return@Switch
                    if (newValue) {
                        showRealTradingConfirmDialog.value = true
                    } else {
                        // The message is stored paired with the success flag, so the text below
                        // turns green on success and red on failure.
                        viewModel.toggleRealTrading(false) { ok, message ->
                            realTradingInfoMessage.value = message to ok
                        }
                    }
                },
                enabled = !realTradingActionLoading,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = red,
                    checkedTrackColor = red.copy(alpha = 0.4f)
                )
            )
        }
        // Nothing is drawn while the message is null, and a set message stays visible until its
        // holder resets it to null.
        val rtMsg = realTradingInfoMessage.value
        if (rtMsg != null) {
            Text(rtMsg.first, color = if (rtMsg.second) green else red, fontSize = 12.sp)
        }

    }
}
