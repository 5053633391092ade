/*
 * Renders the body of a card from a possibly null CommentData: a title, the commentary text, an
 * optional target-scenario line, and a row of two colored badges for action and risk level. The
 * class only holds the data, and calling the instance runs the composable, so it must be called
 * from inside a composition. Every field is read through safe calls, so a null comment still
 * produces a complete card from fallback strings.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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

import com.caltavel.CommentData
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red
import com.caltavel.yellow

class AnalysisDetailPanelCardContent(private val comment: CommentData?) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp), 
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.adp_expert_report_title),
                color = cyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )

            // natural_comment wins whenever it is non-null, even if empty. Summary is used only
            // when natural_comment is null, and the placeholder resource appears when both are
            // null or comment itself is null.
            Text(
                text = (comment?.natural_comment ?: comment?.summary) ?: stringResource(R.string.adp_preparing_analysis),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Start,
                lineHeight = 20.sp
            )

            // A null comment, a null scenario and an empty scenario all make this false, so the
            // divider and the scenario line are always shown or skipped together.
            if (comment?.expected_scenario?.isNotEmpty() == true) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                Text(
                    text = stringResource(R.string.adp_target_scenario, comment?.expected_scenario ?: ""),
                    color = yellow,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val action = comment?.action ?: stringResource(R.string.adp_action_wait)
                // Buy actions in green, sell actions in red, anything else in yellow
                val actionColor = when {
                    // Matching is by substring and ignores case, and the first branch wins, so
                    // text containing both "AL" and "SAT" is green. The fallback wait string from
                    // resources goes through the same test.
                    action.contains("AL", ignoreCase = true) -> green
                    action.contains("SAT", ignoreCase = true) -> red
                    else -> yellow
                }
                InfoBadge(
                    text = action,
                    color = actionColor
                )
                // A missing risk level shows the literal "NORMAL". It matches neither keyword
                // below, so it is gray.
                val riskLevel = comment?.risk_level ?: "NORMAL"
                val riskColor = when {
                    // Either keyword anywhere in the text, in any case, gives red. For example,
                    // "Very High" is red and "Medium" is gray.
                    riskLevel.contains("YÜKSEK", ignoreCase = true) || riskLevel.contains("HIGH", ignoreCase = true) -> red
                    else -> gray
                }
                InfoBadge(
                    text = riskLevel,
                    color = riskColor
                )
            }
        }
    }
}
