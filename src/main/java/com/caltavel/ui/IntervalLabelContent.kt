/*
 * Renders one interval's label as 12sp text inside a row, taking the text from the interval's
 * string resource; it is bold when that interval is selected and normal otherwise.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IntervalLabel(
    interval: ChartInterval,
    selected: Boolean
) {
    Text(
        text = stringResource(interval.labelRes),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        fontSize = 12.sp
    )
}
