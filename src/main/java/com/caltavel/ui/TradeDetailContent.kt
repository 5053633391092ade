/*
 * Renders the detail body for one favourite trade: a long/short badge with the coin, an optional
 * live P&L percentage, a panel of price levels, status badges, an optional rejection warning and a
 * dismiss button. The caller derives direction, breakeven state, live-price availability and
 * closed state and passes them in. The code itself reads only the trade's display fields and its
 * TP/DCA flags. It holds no state, and its only way to act back on the caller is `onDismiss`.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.FavoriteTrade
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red

@Composable
internal fun ColumnScope.TradeDetailContent(
    trade: FavoriteTrade,
    isTradeClosed: Boolean,
    livePnl: Double?,
    hasLivePrice: Boolean,
    isLong: Boolean,
    hasBreakeven: Boolean,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Direction badge + coin
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The badge background is the same green or red as its text at 12% alpha, so the
            // colour always follows `isLong`.
            Text(
                text = if (isLong) "LONG" else "SHORT",
                color = if (isLong) green else red,
                fontSize = 11.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.background(
                    (if (isLong) green else red).copy(alpha=0.12f),
                    RoundedCornerShape(4.dp)
                ).padding(horizontal = 6.dp, vertical = 2.dp)
            )
            Text(trade.coin, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // Live P&L
        if (hasLivePrice && !isTradeClosed) {
            // A null `livePnl` is shown as zero, so the line reads "+0.00%" in green. It only
            // appears for an open trade with a live price. `"%.2f".format` uses the default
            // locale, so the decimal separator can differ by device.
            val pnl = livePnl ?: 0.0
            // Only non-negative values get an explicit "+"; negatives carry format's own minus
            // sign. For example, 3.456 shows as "+3.46%" and -1.234 as "-1.23%".
            Text(
                "${if (pnl >= 0) "+" else ""}${"%.2f".format(pnl)}%",
                color = if (pnl >= 0) green else red,
                fontSize = 22.sp, fontWeight = FontWeight.Black
            )
        }

        // Price levels
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DetailPriceRow(stringResource(R.string.fs_entry_price_label), fmt(trade.entry_price), Color.White)
            // Without a live price, `current_price` is not read at all; the row shows "--" in
            // gray.
            DetailPriceRow(stringResource(R.string.fs_live_price_label), if (hasLivePrice) fmt(trade.current_price) else "--",
                if (hasLivePrice) cyan else gray)
            DetailPriceRow(
                "🎯 TP1",
                fmt(trade.tp1),
                if (trade.tp1_hit) green else Color.White.copy(alpha = 0.85f)
            )
            DetailPriceRow(
                "🎯 TP2",
                fmt(trade.tp2),
                if (trade.tp2_hit) green else Color.White.copy(alpha = 0.85f)
            )
            // Once breakeven is set, the row swaps the original stop for `stop_breakeven` and
            // turns cyan instead of red.
            DetailPriceRow(stringResource(R.string.fs_stop_loss_label),
                fmt(if (hasBreakeven) trade.stop_breakeven else trade.stop_loss),
                if (hasBreakeven) cyan else red.copy(alpha = 0.85f))
            // A null average counts as 0.0, so the DCA row needs both `dca_done` and a strictly
            // positive average. A finished DCA with a 0.0 or null average is hidden.
            if (trade.dca_done && (trade.dca_avg_price ?: 0.0) > 0.0) {
                DetailPriceRow(stringResource(R.string.fs_dca_avg_label), fmt(trade.dca_avg_price), Color(0xFF8B87F5))
            }
        }

        // Status badges
        if (trade.tp1_hit || hasBreakeven || trade.dca_done) {
            // The outer check keeps this row out of the layout when no badge applies. Badges
            // always appear in the fixed order TP1, breakeven, DCA, in the same colours as their
            // price rows.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                if (trade.tp1_hit) MiniBadge(stringResource(R.string.fs_badge_tp1_hit), green)
                if (hasBreakeven) MiniBadge(stringResource(R.string.fs_badge_breakeven), cyan)
                if (trade.dca_done) MiniBadge(stringResource(R.string.fs_badge_dca_done), Color(0xFF8B87F5))
            }
        }

        // Rejection reason
        if (trade.real_reject_reason?.isNotBlank() == true) {
            // `?.isNotBlank() == true` treats a null reason as false, so the warning box appears
            // only for a non-null reason containing non-whitespace text.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(red.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.fs_reject_warning_dialog),
                    color = red,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    trade.real_reject_reason,
                    color = red.copy(alpha = 0.85f),
                    fontSize = 10.sp
                )
            }
        }

        // Dismissing only calls `onDismiss`; closing the enclosing surface is up to the caller.
        TextButton(onClick = onDismiss) { Text("Tutup 👋", color = Color.White.copy(alpha = 0.6f)) }
    }
}
