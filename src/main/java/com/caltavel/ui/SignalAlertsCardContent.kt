/*
 * Renders the signal-alerts settings card from three observed State values and a view model.
 * Reading each State's value inside this composable makes the card recompose when that value
 * changes. Switch changes go to a SignalAlertsToggle built around the view model. The switch
 * position itself always comes from signalAlertsEnabled, so the card only flips once that state is
 * updated.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.yellow
import com.caltavel.viewmodel.CoinViewModel

/** Card content for signal notifications: on/off switch plus daily limit and remaining credits. */
internal class SignalAlertsCardContent(
    private val signalAlertsEnabled: State<Boolean>,
    private val viewModel: CoinViewModel,
    private val signalAlertsDailyLimit: State<Int?>,
    private val signalAlertsRemaining: State<Int?>
) {
    /**
     * Declared as an extension on ColumnScope, so it needs both this instance and a ColumnScope as
     * receivers and is called from inside a Column with this object in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.settings_signal_notifications_title), color = cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.settings_signal_notifications_desc), color = gray, fontSize = 11.sp)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Read once so the label, its color and the switch in this row all use the same
                // value within one composition.
                val enabled = signalAlertsEnabled.value
                Text(
                    if (enabled) stringResource(R.string.settings_status_on) else stringResource(R.string.settings_status_off),
                    color = if (enabled) green else gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
                Switch(
                    checked = enabled,
                    onCheckedChange = SignalAlertsToggle(viewModel = viewModel),
                    colors = SwitchDefaults.colors(checkedThumbColor = cyan, checkedTrackColor = cyan.copy(alpha = 0.4f))
                )
            }

            // When alerts are off, the limit summary and upgrade hint are hidden entirely.
            if (signalAlertsEnabled.value) {
                val limit = signalAlertsDailyLimit.value
                val remaining = signalAlertsRemaining.value
                val unlimited = stringResource(R.string.settings_unlimited)
                // A null limit or remaining count means no cap applies.
                val limitText = limit?.let { stringResource(R.string.settings_per_day, it.toString()) } ?: unlimited
                // Example: a limit of 5 with remaining null gives settings_per_day filled with "5"
                // and the unlimited text for credits.
                val remainingText = remaining?.let { stringResource(R.string.settings_credits_left, it.toString()) } ?: unlimited

                Text(stringResource(R.string.settings_limit_summary, limitText, remainingText),
                    color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
                // The hint shows only when a daily cap exists, so a null limit shows no upgrade
                // prompt even if a remaining count is set.
                if (limit != null) {
                    Text(stringResource(R.string.settings_upgrade_hint),
                        color = yellow.copy(alpha = 0.8f), fontSize = 10.sp)
                }
            }
        }
    }
}
