/*
 * Renders the timeframe section of an analysis detail panel as a padded column: a bold title,
 * three rows read from fixed keys of the analysis map, and optionally the comment's trend bars.
 * Each row's text comes from formatVadeText, which gets the map entry (null when the key is
 * absent) plus the localized loading and pending strings. The output depends only on the two
 * parameters.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.CommentData
import com.caltavel.GroupAnalysis
import com.caltavel.R
import com.caltavel.cyan

@Composable
fun AnalysisDetailTrendContent(
    analysisMap: Map<String, GroupAnalysis>,
    comment: CommentData?
) {
    Column(
        modifier = Modifier.padding(12.dp), 
        verticalArrangement = Arrangement.spacedBy(10.dp), 
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.adp_timeframe_analysis_title), 
            fontSize = 12.sp, 
            fontWeight = FontWeight.Bold, 
            color = Color.White
        )
        
        // Lookups use exact keys, so an entry stored under another spelling or case is missed and
        // that row receives null.
        val scalp = analysisMap["SCALP"]
        val daily = analysisMap["DAILY_TREND"]
        val swing = analysisMap["SWING"]
        
        // Both strings are resolved once here, because stringResource needs a composable scope,
        // and are then shared by all three rows.
        val loadingText = stringResource(R.string.adp_calculating)
        val pendingText = stringResource(R.string.adp_pending_status)
        
        // Rows always appear in short, medium, long order, whatever the map's iteration order.
        VadeRow(stringResource(R.string.adp_scalp_short), formatVadeText(scalp, loadingText, pendingText))
        VadeRow(stringResource(R.string.adp_daily_medium), formatVadeText(daily, loadingText, pendingText))
        VadeRow(stringResource(R.string.adp_swing_long), formatVadeText(swing, loadingText, pendingText))
        
        // A null comment, null trend_bars or empty string skips both the divider and the bars, so
        // no lone separator is drawn.
        comment?.trend_bars?.let { bars ->
            if (bars.isNotEmpty()) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                Text(
                    text = bars, 
                    fontSize = 11.sp, 
                    fontFamily = FontFamily.Monospace, 
                    color = cyan, 
                    modifier = Modifier.fillMaxWidth(), 
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
