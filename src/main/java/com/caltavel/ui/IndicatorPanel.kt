/*
 * Builds the indicator card shown from a map of grouped analysis results, with one box per
 * indicator in a grid. The panel puts each group's ready-made results into one list, followed by
 * the reasons from each timeframe analysis, which are turned into results marked buy, sell or
 * neutral by keyword. The list is deduplicated by detail text and cut to twelve entries in rows of
 * three. A box is clickable only when its detail names CVD, EMA or volume, and a click passes the
 * matching chart overlay to the caller.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.GroupAnalysis
import com.caltavel.IndicatorResult
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.red
import com.caltavel.yellow

import java.util.Locale

/** The Turkish buy word AL as a word of its own, in any case; compiled once for every reason. */
private val buyWordAl = Regex("\\bAL\\b", RegexOption.IGNORE_CASE)

// İndikatör metnine göre overlay belirle
private fun mapToChartOverlay(detail: String): ChartOverlay? {
    // Locale.ROOT keeps a lowercase i from turning into the dotted İ under a Turkish default
    // locale, so "hacim" becomes HACIM; text that already holds İ stays HACİM, which is why both
    // spellings are checked.
    val d = detail.uppercase(Locale.ROOT)
    // The first match wins, so "EMA volume" maps to EMA and "CVD EMA" maps to CVD.
    return when {
        d.contains("CVD") -> ChartOverlay.CVD
        d.contains("EMA") -> ChartOverlay.EMA
        d.contains("HACİM") || d.contains("HACIM") || d.contains("VOLUME") -> ChartOverlay.VOLUME
        else -> null
    }
}

/**
 * A null map, or groups with no results and no reasons, shows the loading text instead of any
 * boxes.
 */
@Composable
fun IndicatorPanel(
    analysis: Map<String, GroupAnalysis>?,
    onIndicatorClick: (ChartOverlay) -> Unit = {}
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = panelColor)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.indicator_panel_title), 
                color = cyan, 
                fontSize = 15.sp, 
                fontWeight = FontWeight.Bold
            )
            
            // This list is rebuilt on every recomposition from the current analysis, and nothing
            // is kept between passes.
            val allResults = mutableListOf<IndicatorResult>()
            // These are the same resources IndicatorBox compares against to pick its colour, so a
            // status set here always gets green, red or yellow there.
            val strBuy = stringResource(R.string.indicator_buy)
            val strSell = stringResource(R.string.indicator_sell)
            val strNeutral = stringResource(R.string.indicator_neutral)
            
            // Within each group, the ready-made results are added before the reasons, and groups
            // follow the map's iteration order; that order decides which duplicate survives below.
            analysis?.forEach { (groupKey, group) ->
                // Sadece mevcut sonuçları göster
                group.results?.forEach { res ->
                    allResults.add(res)
                }
                
                // Detaylı reason'ları da ekle
                group.timeframes?.forEach { tfAnal ->
                    val tf = tfAnal.timeframe ?: groupKey
                    tfAnal.reasons?.forEach { reason ->
                        val status = when {
                            // These are substring tests, except that AL must stand as a word of
                            // its own, so "signal" or "normal" holds no buy word. The buy test
                            // runs first: a reason matching both a buy and a sell word counts as
                            // buy. Anything matching neither is neutral.
                            reason.contains("LONG", ignoreCase = true) || buyWordAl.containsMatchIn(reason) -> strBuy
                            reason.contains("SHORT", ignoreCase = true) || reason.contains("SAT", ignoreCase = true) -> strSell
                            else -> strNeutral
                        }
                        // The timeframe becomes the box title, and it falls back to the group key
                        // when the analysis names none.
                        allResults.add(IndicatorResult(tf, status, detail = reason))
                    }
                }
            }

            if (allResults.isNotEmpty()) {
                // distinctBy keeps the first entry for each detail text, then at most twelve
                // remain, giving at most four rows. For example, seven distinct details give rows
                // of 3, 3 and 1. Each box has weight 1f, so a short last row stretches its boxes
                // across the full width.
                allResults.distinctBy { it.detail }.take(12).chunked(3).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowItems.forEach { res ->
                            val overlay = mapToChartOverlay(res.detail)
                            
                            // A null decision shows "N/A", which matches no status and so gets the
                            // cyan fallback colour. The click lambda is remembered, keyed on the
                            // callback and overlay, so its identity stays stable across
                            // recompositions; with no overlay the box gets null and is not
                            // clickable.
                            IndicatorBox(
                                title = res.indicator,
                                value = res.decision ?: "N/A",
                                detail = res.detail,
                                modifier = Modifier.weight(1f),
                                onClick = overlay?.let { ov -> remember(onIndicatorClick, ov) { { onIndicatorClick(ov) } } }
                            )
                        }
                    }
                }
            } else {
                // This text is shown for an empty list whether the data has not arrived or simply
                // held nothing.
                Text(
                    text = stringResource(R.string.indicator_loading), 
                    modifier = Modifier.fillMaxWidth(), 
                    color = gray, 
                    fontSize = 12.sp, 
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Draws one fixed-height box with a title, a shortened detail and a decision badge, and colours
 * the badge by the decision value.
 */
@Composable
fun IndicatorBox(title: String, value: String, detail: String, modifier: Modifier, onClick: (() -> Unit)? = null) {
    val strBuy = stringResource(R.string.indicator_buy)
    val strSell = stringResource(R.string.indicator_sell)
    val strNeutral = stringResource(R.string.indicator_neutral)
    
    // The localized words are matched exactly, and raw LONG or SHORT are also accepted. Any other
    // value, including "N/A" and SIDEWAYS, falls through to cyan.
    val borderColor = when {
        value == strBuy || value == "LONG" -> green
        value == strSell || value == "SHORT" -> red
        value == strNeutral -> yellow
        else -> cyan
    }
    
    // Only a box with a click action gets the clickable modifier and the faint cyan outline, which
    // marks it as a chart toggle.
    Card(
        modifier = modifier
            .height(75.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .then(if (onClick != null) Modifier.border(1.dp, cyan.copy(alpha = 0.4f), RoundedCornerShape(8.dp)) else Modifier),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.2f))
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Başlık (Örn: EMA (30M))
            Text(
                text = title, 
                color = gray, 
                fontSize = 7.sp, 
                fontWeight = FontWeight.Bold, 
                textAlign = TextAlign.Center
            )
            // Below this, the detail is cut to its first 18 characters before wrapping onto at
            // most two lines, so long reasons are always truncated.
            Spacer(Modifier.height(2.dp))
            
            // Detay (Örn: LONG veya SHORT veya reason)
            Text(
                text = detail.take(18),
                color = Color.White, 
                fontSize = 8.sp, 
                textAlign = TextAlign.Center, 
                lineHeight = 9.sp,
                maxLines = 2
            )
            Spacer(Modifier.height(4.dp))
            
            // Karar (Örn: LONG, SHORT, SIDEWAYS)
            Box(
                modifier = Modifier
                    .background(borderColor.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                    .border(0.5.dp, borderColor.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp)
            ) {
                // The decision text uses the same colour as its badge border, so the badge and its
                // label always agree.
                Text(
                    text = value, 
                    color = borderColor, 
                    fontSize = 8.sp, 
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
