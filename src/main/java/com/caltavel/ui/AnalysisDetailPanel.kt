/*
 * Renders one coin's analysis report as a Compose card. A candle chart is always on top. When
 * AnalysisData is present, stacked sections follow: quality badges, smart-money and liquidity
 * context, per-timeframe evaluation, trading plan, confidence scores and market stats.
 * AnalysisDetailPanel chooses the comment block by app language and hands single fields to small
 * styling composables, which only format and color text. formatVadeText turns one GroupAnalysis
 * into an emoji, signal and percentage line. Missing fields fall back to localized placeholders or
 * fixed defaults, such as 50 for scores and percentages.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.AnalysisData
import com.caltavel.GroupAnalysis
import com.caltavel.MarketData
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.utils.LocaleHelper
import com.caltavel.yellow

/**
 * focusOverlay is passed unchanged to CoinCandleChart, so the chart renders whether or not
 * analysisData has arrived. A null analysisData leaves just the chart and a waiting message in the
 * card.
 */
@Composable
fun AnalysisDetailPanel(
    coin: String,
    analysisData: AnalysisData?,
    focusOverlay: Pair<ChartOverlay, Int>? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = panelColor),
        shape = RoundedCornerShape(14.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Coin candle chart
            CoinCandleChart(coin, focusOverlay)

            // Null data means no report yet, so every later section is skipped and only the
            // centered waiting text follows the chart.
            if (analysisData == null) {
                Text(
                    stringResource(R.string.adp_waiting_data), modifier = Modifier.fillMaxWidth(), color = gray, 
                    fontSize = 14.sp, textAlign = TextAlign.Center
                )
            } else {
                val context = LocalContext.current
                // Only the exact code "en" counts as English; any other language value takes the
                // default comment.
                val isEn = LocaleHelper.getLanguage(context) == "en"
                // English prefers comment_en and falls back to comment when comment_en is null.
                // Either result may still be null, so every field read below goes through a safe
                // call and has its own fallback.
                val comment = if (isEn) {
                    analysisData.comment_en ?: analysisData.comment
                } else {
                    analysisData.comment
                }

                // Report Title & Quality Scores
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the title take all leftover width, which pushes the quality
                    // badges to the right edge of the row.
                    Text(
                        text = stringResource(R.string.adp_report_title, coin), 
                        color = cyan, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f)
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A badge appears only when its quality value is non-null; the value is
                        // inserted into the localized label format.
                        comment?.entry_quality?.let { QualityBadge(stringResource(R.string.adp_entry_quality, it), yellow) }
                        comment?.trade_quality?.let { QualityBadge(stringResource(R.string.adp_trade_quality, it), green) }
                    }
                }

                // Smart Money & Liquidity
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF1E293B)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("⚡", fontSize = 18.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.adp_smart_money_header), color = yellow, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // With no smart-money text, a localized "none" message is shown instead of
                        // an empty line.
                        Text(
                            text = comment?.smart_money_context ?: stringResource(R.string.adp_no_smart_money), 
                            color = Color.White, fontSize = 12.sp, lineHeight = 18.sp
                        )
                        
                        // Liquidity Targets
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.adp_liquidity_target_label), color = gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            BoxWithConstraints {
                                // When no liquidity target is given, the localized scanning text
                                // is shown and colored through the same keyword checks below.
                                val target = comment?.liquidity_target ?: stringResource(R.string.adp_liquidity_scanning)
                                val t = target.lowercase()
                                val badgeL = stringResource(R.string.adp_badge_long)
                                val badgeS = stringResource(R.string.adp_badge_short)
                                val tUp = target.uppercase()
                                
                                // Short keywords are tested before long ones, so a target that
                                // mentions both turns red. Matching is by substring in English and
                                // Cyrillic, in lower or upper case. For example, "long sweep then
                                // SHORT" is red, "LONG liquidity at 65000" is green, and text
                                // without either keyword is cyan.
                                val color = when {
                                    t.contains("short") || tUp.contains("SHORT") || t.contains("шорт") || tUp.contains("ШОРТ") -> com.caltavel.red
                                    t.contains("long") || tUp.contains("LONG") || t.contains("лонг") || tUp.contains("ЛОНГ") -> green
                                    else -> cyan
                                }
                                // Each keyword is replaced case-insensitively by its localized
                                // badge text, and the color already chosen stays the same. For
                                // example, "long liquidity above" becomes the long badge text
                                // followed by " liquidity above".
                                val displayText = target
                                    .replace("LONG", badgeL, ignoreCase = true)
                                    .replace("SHORT", badgeS, ignoreCase = true)
                                    .replace("ЛОНГ", badgeL, ignoreCase = true)
                                    .replace("ШОРТ", badgeS, ignoreCase = true)
                                    
                                Text(displayText, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // Evaluation per timeframe, shown only when the analysis map is present
                analysisData.analysis?.let { analysisMap ->
                    Card(
                        modifier = Modifier.fillMaxWidth(), 
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.2f))
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("🟢", fontSize = 18.sp)
                                Spacer(Modifier.width(6.dp))
                                Text(stringResource(R.string.adp_om_eval_header), color = green, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                            }
                            // A missing line1 shows the analyzing text. A missing line2 becomes an
                            // empty string, so the text then ends with two line breaks and nothing
                            // after them.
                            Text(
                                text = "${comment?.line1 ?: stringResource(R.string.analysis_analyzing)}\n\n${comment?.line2 ?: ""}",
                                color = Color.White, fontSize = 12.sp, lineHeight = 18.sp
                            )

                            // The same analyzing string is passed as both calculatingText and
                            // pendingText. A null group and a WAIT signal therefore show identical
                            // wording.
                            val calculatingText = stringResource(R.string.analysis_analyzing)
                            // One row is added per map entry, in the map's iteration order. The
                            // key is used as the row label without change.
                            analysisMap.forEach { (term, group) ->
                                VadeRow(term, formatVadeText(group, calculatingText, calculatingText))
                            }
                        }
                    }
                }

                // Trading Plan
                Card(
                    modifier = Modifier.fillMaxWidth(), 
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A))
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📋", fontSize = 18.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.adp_om_plan_header), color = cyan, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        
                        // Entry Points & Market Phase
                        val entryInfo = comment?.entry_points
                        // The entry points block, including the market phase label, is shown only
                        // when the entry text is non-blank. A missing market phase is filled with
                        // the literal "Ranging" inside the localized format.
                        if (!entryInfo.isNullOrBlank()) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(stringResource(R.string.adp_entry_points_label), color = green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    Text("•", color = gray, fontSize = 10.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(stringResource(R.string.adp_market_phase_label, comment?.market_phase ?: "Ranging"), color = cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                                Text(entryInfo, color = Color(0xFFE0E0E0), fontSize = 11.sp, lineHeight = 16.sp)
                            }
                        }

                        // Each trade idea is shown only when it is non-blank. It is prefixed with
                        // the same localized badge text used for liquidity targets and colored
                        // green for long or red for short.
                        if (!comment?.idea_long.isNullOrBlank()) {
                            Text("${stringResource(R.string.adp_badge_long)}: ${comment?.idea_long}", color = green, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                        if (!comment?.idea_short.isNullOrBlank()) {
                            Text("${stringResource(R.string.adp_badge_short)}: ${comment?.idea_short}", color = com.caltavel.red, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }

                // Confidence Scores
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both boxes share the row width equally. A null comment or score shows 50.
                    ConfidenceBox(stringResource(R.string.adp_global_confidence), comment?.global_confidence ?: 50, cyan, Modifier.weight(1f))
                    ConfidenceBox(stringResource(R.string.adp_trade_confidence), comment?.trade_confidence ?: 50, green, Modifier.weight(1f))
                }

                // Market Data Mini-Stats
                val noDataStr = stringResource(R.string.common_no_data)
                // When the market block is missing, a placeholder MarketData is built from the
                // no-data text and a zero funding string. The per-field fallbacks below still
                // cover a MarketData that is present but has null fields.
                val rawMarket = analysisData.market ?: MarketData(noDataStr, "%0.0000", noDataStr, noDataStr)
                Text(stringResource(R.string.adp_market_stats_title), color = gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The labels "OI", "Funding" and "Order" are fixed strings, and only the
                    // volume label is localized. The funding fallback "%0.0000" matches the
                    // placeholder above, so a missing rate always reads as zero.
                    MarketMiniItem("OI", rawMarket.open_interest ?: noDataStr)
                    MarketMiniItem("Funding", rawMarket.funding_rate ?: "%0.0000")
                    MarketMiniItem("Order", rawMarket.orderbook ?: noDataStr)
                    MarketMiniItem(stringResource(R.string.adp_volume_24h_label), rawMarket.volume_24h ?: noDataStr)
                }
 
                Spacer(Modifier.height(4.dp))
                
                // The disclaimer is drawn at half the gray's alpha so it stays visually below the
                // report content.
                Text(
                    stringResource(R.string.adp_footer_disclaimer),
                    modifier = Modifier.fillMaxWidth(), color = gray.copy(alpha = 0.5f),
                    fontSize = 9.sp, textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Shows a label over a percentage, with the sign before the number, so 72 is shown as "%72". The
 * score is displayed as given, with no clamping to 0–100. The caller's modifier sets the width,
 * and AnalysisDetailPanel passes a weight to split a row evenly.
 */
@Composable
fun ConfidenceBox(label: String, score: Int, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.2f)),
        shape = RoundedCornerShape(10.dp)
    ) {
        Column(
            modifier = Modifier.padding(8.dp), 
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(label, color = gray, fontSize = 8.sp)
            Text("%$score", color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Places the label at the left edge and the value at the right edge of a full-width row. Values
 * come from formatVadeText in AnalysisDetailPanel.
 */
@Composable
fun VadeRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(), 
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(value, color = Color.White, fontSize = 10.sp)
    }
}

/**
 * Draws a small pill from a single color: a fill at 10% alpha, a 0.5dp border at 50% alpha, and
 * full-color text. Text is limited to one line so the badge keeps its height next to the report
 * title.
 */
@Composable
fun QualityBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(4.dp))
            .border(0.5.dp, color.copy(alpha = 0.50f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text = text, color = color, fontSize = 9.sp,
            fontWeight = FontWeight.Bold, maxLines = 1
        )
    }
}

/**
 * Stacks a gray label over a bold white value, centered. Four of these are spread across one row
 * by the caller's SpaceBetween arrangement.
 */
@Composable
fun MarketMiniItem(label: String, value: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(label, color = gray, fontSize = 10.sp)
        Text(value, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Pill with a 15% alpha fill of the text color, larger padding than QualityBadge and no border.
 */
@Composable
fun InfoBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds "emoji signal (%value)" for one timeframe. For example, signal "SHORT" with long 40 and
 * short 60 gives "📉 SHORT (%60)". A WAIT signal with long 50 gives "⏳" plus pendingText plus
 * "(%50)".
 */
fun formatVadeText(analysis: GroupAnalysis?, calculatingText: String, pendingText: String): String {
    // A missing group returns only calculatingText, with no emoji or percentage.
    if (analysis == null) return calculatingText
    // A null signal is treated as WAIT, so it shows the hourglass and pendingText.
    val sig = analysis.signal ?: "WAIT"
    // Missing long or short values default to 50 after conversion with toInt.
    val long = analysis.long?.toInt() ?: 50
    val short = analysis.short?.toInt() ?: 50

    // Comparisons are exact and case-sensitive. "long" or any other unknown value falls to the
    // hourglass but is still shown as written.
    val emoji = when {
        sig == "LONG" -> "📈"
        sig == "SHORT" -> "📉"
        else -> "⏳"
    }
    val displaySig = if (sig == "WAIT") pendingText else sig

    // Only SHORT shows the short percentage; LONG, WAIT and unknown signals all show the long
    // percentage.
    return "$emoji $displaySig (%${if (sig == "SHORT") short else long})"
}
