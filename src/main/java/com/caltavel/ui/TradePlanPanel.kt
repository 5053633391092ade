/*
 * Builds the trade plan card. The chosen term picks a raw trade from the analysis, the view
 * model's risk and manual-setting flows are collected as state, and applyRiskProfileToTrade turns
 * that raw trade into the plan shown and entered. The term buttons, the pro-mode switch and
 * TradePlanPanelContent write back through the view model or the shared states. ENTER TRADE is
 * built as an EnterTradeAction from the current plan and the manual values. The direction dialog
 * at the end is driven by pendingDirectionConfirm, which is handed to the content and only acts
 * once confirmed.
 */
package com.caltavel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.AnalysisData
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.red
import com.caltavel.viewmodel.CoinViewModel
import com.caltavel.yellow

/**
 * The trade plan of the chosen term (scalp, daily trend or swing), the pro-mode switch with the
 * manual settings, and the button that enters the trade. The plan of a term falls back to the
 * analysis' own trade; with neither, nothing is drawn.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TradePlanPanel(
    analysisData: AnalysisData?,
    coin: String,
    signal: String,
    isTradeFavorite: Boolean,
    currentPrice: String?,
    viewModel: CoinViewModel
) {
    // Keyed on coin, so choosing another coin resets the term to SCALP; a change of analysis for
    // the same coin keeps the chosen term.
    val selectedVade = remember(coin) { mutableStateOf("SCALP") }
    // Lookup order: the plan of the chosen term, then the analysis' own trade. If "SWING" has no
    // plan, the general trade is shown while the SWING button stays highlighted. With neither, the
    // function returns before the card and dialog are built.
    val rawTrade = analysisData?.plans?.get(selectedVade.value) ?: analysisData?.trade ?: return
    // Each collected flow recomposes the panel when the view model emits a new value.
    val isProMode = viewModel.isProfessionalMode.collectAsState()
    val riskProfile = viewModel.riskProfile.collectAsState()
    val manualLev = viewModel.manualLeverage.collectAsState()
    val manualTP1Mult = viewModel.manualTP1Multiplier.collectAsState()
    val manualTP2Mult = viewModel.manualTP2Multiplier.collectAsState()
    val manualStopPct = viewModel.manualStopPct.collectAsState()
    val manualMargin = viewModel.manualMargin.collectAsState()
    val manualDirection = viewModel.manualDirectionOverride.collectAsState()
    // The plan's inputs are read here, so a change to any of them recomposes the panel and
    // ENTER TRADE saves the plan on screen.
    val currentTrade = remember(
        rawTrade, isProMode.value, riskProfile.value, manualTP1Mult.value, manualTP2Mult.value, manualStopPct.value,
        manualDirection.value
    ) { viewModel.applyRiskProfileToTrade(rawTrade) }
    // Holds the direction waiting for confirmation; null means no dialog is shown.
    val pendingDirectionConfirm = remember { mutableStateOf<String?>(null) }
    // Shared with EnterTradeAction, and it also feeds the enabled flag computed for that action
    // below.
    val isProcessing = remember { mutableStateOf(false) }
    // Handed to the content so the margin field can be scrolled into view.
    val marginFieldBringIntoView = remember { BringIntoViewRequester() }
    // The scope belongs to this composition and is passed to both the content and the enter
    // action.
    val scope = rememberCoroutineScope()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = panelColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title's weight pushes the pro-mode label and switch to the right end of the row.
            Text(stringResource(R.string.tp_title), color = cyan, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(stringResource(R.string.tp_pro_mode), color = gray, fontSize = 10.sp)
            // The switch shows the view model's flow, so its state changes once
            // setProfessionalMode leads to a new value being emitted.
            Switch(
                checked = isProMode.value,
                onCheckedChange = { viewModel.setProfessionalMode(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = yellow, checkedTrackColor = yellow.copy(alpha = 0.3f))
            )
        }
        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The keys must match those of analysisData.plans, since the same strings select the
            // plan above; the chosen key is drawn cyan.
            listOf(
                Triple("SCALP", R.string.adp_scalp_short, SelectScalpVade(selectedVade)),
                Triple("DAILY_TREND", R.string.adp_daily_medium, SelectDailyTrendVade(selectedVade)),
                Triple("SWING", R.string.adp_swing_long, SelectSwingVade(selectedVade))
            ).forEach { (key, label, select) ->
                TextButton(onClick = select) {
                    Text(stringResource(label), color = if (selectedVade.value == key) cyan else gray, fontSize = 10.sp)
                }
            }
        }
        TradePlanPanelContent(
            isProMode, currentTrade, riskProfile, rawTrade, viewModel, pendingDirectionConfirm, manualLev,
            manualTP1Mult, manualTP2Mult, manualStopPct, marginFieldBringIntoView, manualMargin, scope
        )
        // The first argument is computed at composition: false when the trade is already a
        // favorite, while processing, or without a current price. A missing price is passed as an
        // empty string.
        Button(
            onClick = EnterTradeAction(
                !isTradeFavorite && !isProcessing.value && currentPrice != null, currentTrade, viewModel, coin,
                signal, currentPrice ?: "", scope, isProcessing, isProMode, manualLev, manualMargin, riskProfile
            ),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (isTradeFavorite) gray.copy(alpha = 0.4f) else green)
        ) { FavoriteButtonLabel(isTradeFavorite) }
    }

    // The dialog is shown whenever a direction is pending; a tap outside and cancel both only
    // clear it.
    pendingDirectionConfirm.value?.let { direction ->
        // Trading against the signal's own direction is confirmed first.
        AlertDialog(
            onDismissRequest = { pendingDirectionConfirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDirectionConfirm.value = null
                    viewModel.setManualDirectionOverride(direction)
                    viewModel.updateManualTrade { trade -> trade.copy(direction = direction) }
                }) { Text(direction, color = if (direction == "LONG") green else red) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDirectionConfirm.value = null }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.tp_direction_confirm_title)) },
            text = { Text(stringResource(R.string.tp_direction_confirm_message, rawTrade.direction ?: "", direction)) }
        )
    }
}

/** A small label over a bold value, as used in the plan's rows. */
@Composable
internal fun PlanInfoItem(label: String, value: String, color: Color) {
    // The label is small, bold and grey; the value is larger and drawn in the caller's colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = gray, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}

/** Two halves, LONG and SHORT; the current direction is filled with its colour. */
@Composable
internal fun DirectionSplitButton(direction: String, onLong: () -> Unit, onShort: () -> Unit) {
    // The two halves share the width equally through weight.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only "LONG" or "SHORT" marks a half as selected; any other direction leaves both at 12%
        // opacity.
        listOf(Triple("LONG", green, onLong), Triple("SHORT", red, onShort)).forEach { (side, color, onClick) ->
            val selected = direction == side
            Box(
                modifier = Modifier.weight(1f)
                    .background(if (selected) color else color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                    .clickable(onClick = onClick)
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The selected half is filled with its colour, so its text turns black for
                // contrast.
                Text(side, color = if (selected) Color.Black else color, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
