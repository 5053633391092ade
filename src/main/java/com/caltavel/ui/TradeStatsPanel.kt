/*
 * Renders a card that summarizes trade statistics: a title, then either three rows of figures or a
 * centered loading text. TradeStatsPanel reads fields from a TradeStatsResponse, formats each into
 * a string and passes label, value and color to StatItem, which stacks a small gray label over a
 * large bold value. Figures appear only when stats is non-null and its success flag is true, so a
 * missing response and an unsuccessful one show the same loading text.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.R
import com.caltavel.TradeStatsResponse
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.red

/**
 * Komponente zur Anzeige von Trade-Statistiken (P&L, Wins/Losses, Win Rate).
 */
@Composable
fun TradeStatsPanel(stats: TradeStatsResponse?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = panelColor)
    ) {
        // The 6dp spacing applies between every child, so the title and each of the three rows are
        // evenly separated.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.tradestats_title),
                color = cyan,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            // Stats-Inhalt mit i18n
            if (stats != null && stats.success) {
                // Zeile 1: Gesamt-P&L
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Formats with two decimals in the device's default locale, so 12.3456 shows
                    // as "12.35 USDT", or "12,35 USDT" under a German locale. A profit of exactly
                    // zero counts as non-negative and is shown in green.
                    StatItem(
                        label = stringResource(R.string.tradestats_total_profit),
                        value = "%.2f USDT".format(stats.total_profit),
                        color = if (stats.total_profit >= 0) green else red
                    )
                }

                // Zeile 2: Wins / Losses
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Wins and losses are shown unformatted via toString, side by side in green
                    // and red.
                    StatItem(stringResource(R.string.tradestats_wins), stats.wins.toString(), green)
                    StatItem(stringResource(R.string.tradestats_losses), stats.losses.toString(), red)
                }

                // Zeile 3: Win Rate / Trade Count
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The value is printed as given with one decimal and a literal percent sign,
                    // so it must already be a percentage: 62.5 shows as "62.5%", while a fraction
                    // like 0.625 would show as "0.6%". This also uses the default locale for the
                    // decimal separator.
                    StatItem(stringResource(R.string.tradestats_win_rate), "%.1f%%".format(stats.win_rate), cyan)
                    StatItem(stringResource(R.string.tradestats_trade_count), stats.total_trades.toString(), Color.White)
                }

            } else {
                // Lade-Zustand (Platzhalter)
                Text(
                    text = stringResource(R.string.tradestats_loading),
                    modifier = Modifier.fillMaxWidth(),
                    color = gray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Hilfskomponente zum Rendern einer Statistik-Zelle (Label + Wert).
 */
@Composable
fun StatItem(label: String, value: String, color: Color) {
    // Centering each cell's label over its value keeps every pair aligned within the evenly spaced
    // row.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(label, color = gray, fontSize = 10.sp, fontWeight = FontWeight.Light)
        // The caller chooses only the value's color; the label is always gray, light and 10sp.
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
