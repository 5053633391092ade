/*
 * Renders the whale-flow section of an analysis detail panel from an optional comment: a yellow
 * title, the smart money summary, then the whale reasons and harmony text when they are present. A
 * null comment still yields the title and the no-data line. The harmony line's color comes from a
 * substring check on its text.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.CommentData
import com.caltavel.R
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.yellow

@Composable
fun AnalysisDetailWhaleContent(comment: CommentData?) {
    Column(
        modifier = Modifier.padding(12.dp), 
        verticalArrangement = Arrangement.spacedBy(6.dp), 
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.adp_whale_flow_title), 
            fontSize = 13.sp, 
            fontWeight = FontWeight.ExtraBold, 
            color = yellow
        )
        
        // The Elvis fallback covers both a null comment and a null smart_money; an empty string is
        // shown as is, unlike the two fields below.
        Text(
            text = comment?.smart_money ?: stringResource(R.string.common_no_data), 
            fontSize = 12.sp, 
            fontWeight = FontWeight.Bold, 
            color = Color.White
        )
        
        // Reasons are added only when non-null and non-empty; otherwise no line at all is emitted.
        comment?.whale_reasons?.let { reasons ->
            if (reasons.isNotEmpty()) {
                Text(
                    text = reasons, 
                    fontSize = 11.sp, 
                    color = gray, 
                    fontStyle = FontStyle.Italic
                )
            }
        }
        
        comment?.harmony?.let { harmony ->
            if (harmony.isNotEmpty()) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                // Case-insensitive match on either word: for example "Trend ALIGNED" turns green,
                // while "Mixed" stays gray.
                val isUnified = harmony.contains("uyumlu", ignoreCase = true) || harmony.contains("aligned", ignoreCase = true)
                Text(
                    text = stringResource(R.string.adp_harmony_label, harmony), 
                    fontSize = 11.sp, 
                    color = if (isUnified) green else gray
                )
            }
        }
    }
}
