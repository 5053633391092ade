/*
 * Composable row-button label: when isFavorite is true it shows the in-trade string in white,
 * otherwise the enter-trade string in black, both at 11 sp extra bold.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caltavel.R

@Composable
fun RowScope.FavoriteButtonLabel(isFavorite: Boolean) {
    val labelRes: Int = when {
        isFavorite -> R.string.tp_in_trade_label
        else -> R.string.tp_enter_trade_btn
    }
    Text(
        stringResource(labelRes),
        color = when {
            isFavorite -> Color.White
            else -> Color.Black
        },
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
