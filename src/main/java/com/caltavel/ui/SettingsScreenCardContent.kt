/*
 * Renders the body of a settings card that shows the signed-in session: a heading, the user's name
 * with a gold badge when the plan is "premium", the email, a plan line, and, only when a coin
 * balance is supplied, a row with the daily limit on the left and the remaining coins on the
 * right. Name, plan and email arrive as Compose State, so reading their values here recomposes the
 * card when they change. The badge's inner label comes from premiumBadgeContent, passed to a Card
 * as its content lambda.
 */
package com.caltavel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

import com.caltavel.CoinBalanceResponse
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.yellow

// ── Session Info Card ───────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.SessionInfoCardContent(
    coinBalance: CoinBalanceResponse?,
    userName: State<String?>,
    userPlan: State<String?>,
    userEmail: State<String?>
) {
    // The null check on bal below lets its fields be read as non-null inside that block.
    val bal = coinBalance
    Column(
        modifier              = Modifier.padding(16.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        Text(
            text       = stringResource(R.string.settings_session_info),
            color      = cyan,
            fontSize   = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // A null name is replaced by an empty string, so the label still renders, just with no
            // name after it.
            Text(
                text       = stringResource(R.string.settings_name_label, userName.value ?: ""),
                color      = Color.White,
                fontSize   = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The match is exact and case-sensitive, so a null plan or "Premium" gets no badge;
            // the same test is repeated for the plan text, colour and weight below, and all four
            // must stay in step.
            if (userPlan.value == "premium") {
                // Card's content slot takes a ColumnScope lambda, which is why premiumBadgeContent
                // is declared with that receiver type.
                Card(
                    shape  = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF3A2E0A)),
                    border = BorderStroke(1.dp, yellow),
                    content = premiumBadgeContent
                )
            }
        }
        Text(
            text     = stringResource(R.string.settings_email_label, userEmail.value ?: ""),
            color    = gray,
            fontSize = 13.sp
        )
        // Choosing the string resource, the colour and the weight from the same test keeps premium
        // users on bold yellow text and everyone else on normal gray text.
        Text(
            text       = stringResource(
                if (userPlan.value == "premium")
                    R.string.settings_plan_premium
                else
                    R.string.settings_plan_standard
            ),
            color      = if (userPlan.value == "premium") yellow else gray,
            fontSize   = 12.sp,
            fontWeight = if (userPlan.value == "premium") FontWeight.Bold else FontWeight.Normal
        )
        // With no balance, the card ends after the plan line, and the 12 dp spacer is skipped too.
        if (bal != null) {
            Spacer(modifier = Modifier.height(12.dp))
            // fillMaxWidth together with SpaceBetween pushes the two columns to opposite edges of
            // the card.
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Column(
                    modifier            = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(stringResource(R.string.settings_daily_limit_label), color = gray, fontSize = 11.sp)
                    // The daily limit is shown as its plain toString, with no resource formatting
                    // or grouping.
                    Text(
                        text       = bal.daily_limit.toString(),
                        color      = yellow,
                        fontSize   = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // End alignment right-aligns the label and value so they sit flush with the card's
                // right edge.
                Column(
                    modifier            = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(stringResource(R.string.settings_remaining_analysis_label), color = gray, fontSize = 11.sp)
                    // remaining_coins is turned into a String before formatting, so a balance of 7
                    // is passed as "7" and the resource's placeholder has to accept a string
                    // argument.
                    Text(
                        text       = stringResource(
                            R.string.settings_remaining_analysis_value,
                            bal.remaining_coins.toString()
                        ),
                        color      = cyan,
                        fontSize   = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/** The gold premium label inside the badge card. */
internal val premiumBadgeContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.header_premium_badge),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = yellow,
        fontSize = 9.sp,
        fontWeight = FontWeight.Black
    )
}
