/*
 * Composable that shows the total volume as a centered, padded, yellow 11 sp label in black
 * weight, using a formatted string resource.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.R
import com.caltavel.yellow

@Composable
fun TotalVolumeLabel(totalVol: Double) {
    // The volume is truncated toward zero before formatting, so 1234.9 shows as 1234 and any
    // fraction is dropped.
    Text(
        stringResource(R.string.tp_total_volume, totalVol.toInt()),
        modifier = Modifier.padding(8.dp),
        color = yellow,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center
    )
}
