/*
 * Lays out three labelled percentage figures in one padded, full-width row: profit, loss and net
 * PnL, taken from the first, second and third values of the Triple.
 */
package com.caltavel.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caltavel.R
import com.caltavel.green
import com.caltavel.red

/**
 * String.format uses the device's default locale, so the decimal separator may be a comma; the
 * lint warning about that is suppressed.
 */
@SuppressLint("DefaultLocale")
internal class PnlStatsColumn(private val stats: Triple<Double, Double, Double>) {
    @Composable
    operator fun ColumnScope.invoke() {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.padding(10.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PnlStatItem(stringResource(R.string.fs_profit_label), "+${String.format("%.2f", stats.first)}%", green)
            // No sign is prepended, so a negative value prints its own minus: -3.456 becomes
            // "-3.46%".
            PnlStatItem(stringResource(R.string.fs_loss_label), "${String.format("%.2f", stats.second)}%", red)
            // Zero counts as a gain: 0.0 shows as "+0.00%" in green.
            PnlStatItem(
                stringResource(R.string.fs_net_pnl_label),
                "${if (stats.third >= 0) "+" else ""}${String.format("%.2f", stats.third)}%",
                if (stats.third >= 0) green else red
            )
        }
    }
}
