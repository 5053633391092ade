/*
 * Renders the trade-plan panel inside a column, in one of two forms chosen by the pro-mode flag.
 * The read-only form shows the current trade's plan figures, falling back to fixed defaults where
 * a field is null. The manual form lets the user pick direction, leverage, two take-profit
 * multipliers, a stop percentage and a margin. Each manual control writes its new value to the
 * view model and also copies it into the manual trade through updateManualTrade. The controls
 * themselves read the passed-in State values, so a change shows on screen only once those states
 * reflect the write.
 */
package com.caltavel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.TradeData
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red
import com.caltavel.yellow
import com.caltavel.viewmodel.CoinViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The State and MutableState parameters are read during composition, so a change to any of them
 * recomposes this panel. The scope and requester are used only by the margin field's focus
 * handling.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.TradePlanPanelContent(
    isProMode: State<Boolean>,
    currentTrade: TradeData,
    riskProfile: State<String>,
    rawTrade: TradeData,
    viewModel: CoinViewModel,
    pendingDirectionConfirm: MutableState<String?>,
    manualLev: State<Int>,
    manualTP1Mult: State<Double>,
    manualTP2Mult: State<Double>,
    manualStopPct: State<Double>,
    marginFieldBringIntoView: BringIntoViewRequester,
    manualMargin: State<Double>,
    scope: CoroutineScope) {

    // Only the pro-mode flag picks the layout; riskProfile is read only in the read-only branch,
    // and the manual-setting states are read only in the pro branch.
    if (!isProMode.value) {
        // --- NORMAL MOD PANEL ---
            Column(
                modifier = Modifier
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // A null confidence shows as 50, truncated to an integer with the percent sign
                    // placed first, so 73.9 is shown as "%73".
                    PlanInfoItem(stringResource(R.string.tp_confidence_score), "%${currentTrade.confidence?.toInt() ?: 50}", cyan)
                    // The colour is green only for the exact string "LOW"; null, "HIGH" or any
                    // other value shows yellow, and a null level shows the medium label.
                    PlanInfoItem(stringResource(R.string.tp_risk_level), currentTrade.riskLevel ?: stringResource(R.string.tp_risk_level_medium), if(currentTrade.riskLevel=="LOW") green else yellow)
                    // A null recommendation shows as "20x", which matches the upper end of the
                    // pro-mode leverage slider.
                    PlanInfoItem(stringResource(R.string.tp_recommended_leverage), "${currentTrade.recommendedLeverage ?: 20}x", yellow)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // A null maximum also falls back to 20, so a trade with neither field shows
                    // "20x" for both.
                    PlanInfoItem(stringResource(R.string.tp_max_leverage), "${currentTrade.maxLeverage ?: 20}x", red)
                    // Any profile other than the three known keys, including an empty string,
                    // shows the same label as "KORUMALI".
                    val posLabel = when(riskProfile.value) {
                        "NORMAL" -> stringResource(R.string.tp_position_normal)
                        "AGRESIF" -> stringResource(R.string.tp_position_agresif)
                        "KORUMALI" -> stringResource(R.string.tp_position_korumali)
                        else -> stringResource(R.string.tp_position_korumali)
                    }
                    PlanInfoItem(stringResource(R.string.tp_recommended_position), posLabel, green)
                    // A null duration shows the scalping label.
                    PlanInfoItem(stringResource(R.string.tp_trade_duration), currentTrade.tradeDuration ?: stringResource(R.string.tp_duration_scalping), gray)
                }
            }

    } else {
        // --- PRO MOD PANEL ---
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(R.string.tp_manual_settings_title), color = yellow, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))

                // --- BAĞIMSIZ YÖN SEÇİMİ (Split Button) ---
                Text(
                    stringResource(R.string.tp_direction_independent_label),
                    color = gray,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The highlighted side comes from the manual trade, which shows LONG when no
                // direction is set.
                DirectionSplitButton(
                    currentTrade.direction ?: "LONG",
                    {
                        // Going against the original signal asks for confirmation first
                        if (rawTrade.direction != null && rawTrade.direction != "LONG") {
                            // The direction is not changed here; it is only parked in
                            // pendingDirectionConfirm. For example, with a SHORT signal, tapping
                            // LONG stores "LONG" and leaves the trade's direction as it was.
                            pendingDirectionConfirm.value = "LONG"
                        } else {
                            // Reached when the signal has no direction or is already LONG, so
                            // picking the signal's own side never asks for confirmation.
                            viewModel.updateManualTrade { trade ->
                                trade.copy(direction = "LONG")
                            }
                        }
                    },
                    {
                        if (rawTrade.direction != null && rawTrade.direction != "SHORT") {
                            // Same rule as the LONG branch, mirrored: a LONG signal parks "SHORT"
                            // for confirmation instead of switching.
                            pendingDirectionConfirm.value = "SHORT"
                        } else {
                            viewModel.updateManualTrade { trade ->
                                trade.copy(direction = "SHORT")
                            }
                        }
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))

                // 1. KALDIRAÇ AYARI
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(stringResource(R.string.tp_leverage_label, manualLev.value), modifier = Modifier.width(90.dp), color = Color.White, fontSize = 11.sp)
                    // With steps = 18 there are 18 stops between the ends, giving 20 positions
                    // that land on the whole numbers 1 to 20. Because of that, toInt() below loses
                    // nothing. The same value goes to both manualLeverage and the trade copy.
                    Slider(
                        value = manualLev.value.toFloat(),
                        onValueChange = { v -> 
                            viewModel.manualLeverage.value = v.toInt()
                            viewModel.updateManualTrade { t -> 
                                t.copy(leverage = v.toInt()) 
                            } 
                        },
                        valueRange = 1f..20f, steps = 18, modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = yellow, activeTrackColor = yellow)
                    )
                }

                // 2. TP1 ÇARPANI
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The label rounds to one decimal while the stored multiplier keeps the full
                    // slider value, so 2.349 shows as 2.3 but is saved as 2.349.
                    Text(stringResource(R.string.tp_tp1_atr_label, "%.1f".format(manualTP1Mult.value)), modifier = Modifier.width(90.dp), color = green, fontSize = 11.sp)
                    // This slider has no steps, so it sends continuous floats between 0.5 and 5.0.
                    // Each one is widened to Double before it is stored.
                    Slider(
                        value = manualTP1Mult.value.toFloat(),
                        onValueChange = { v -> 
                            viewModel.manualTP1Multiplier.value = v.toDouble()
                            viewModel.updateManualTrade { t -> 
                                t.copy(tp1Multiplier = v.toDouble()) 
                            } 
                        },
                        valueRange = 0.5f..5.0f, modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = green, activeTrackColor = green)
                    )
                }

                // 3. TP2 ÇARPANI
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(stringResource(R.string.tp_tp2_atr_label, "%.1f".format(manualTP2Mult.value)), modifier = Modifier.width(90.dp), color = green, fontSize = 11.sp)
                    // TP2 runs from 1.0 to 10.0, a separate range from TP1. Nothing here keeps TP2
                    // above TP1.
                    Slider(
                        value = manualTP2Mult.value.toFloat(),
                        onValueChange = { v -> 
                            viewModel.manualTP2Multiplier.value = v.toDouble()
                            viewModel.updateManualTrade { t -> 
                                t.copy(tp2Multiplier = v.toDouble()) 
                            } 
                        },
                        valueRange = 1.0f..10.0f, modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = green, activeTrackColor = green)
                    )
                }

                // 4. STOP MESAFESİ (%)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The stop label shows two decimals, so 3.456 appears as 3.46.
                    Text(stringResource(R.string.tp_stop_pct_label, "%.2f".format(manualStopPct.value)), modifier = Modifier.width(90.dp), color = red, fontSize = 11.sp)
                    // Each drag event first passes the raw float to a newly built
                    // ManualStopPercentSetter, then stores the same value as Double in the trade's
                    // stopPct.
                    Slider(
                        value = manualStopPct.value.toFloat(), 
                        onValueChange = { v -> 
                            ManualStopPercentSetter(viewModel)(v)
                            viewModel.updateManualTrade { t -> 
                                t.copy(stopPct = v.toDouble()) 
                            } 
                        }, 
                        valueRange = 1f..20f, modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = red, activeTrackColor = red)
                    )
                }

                // 5. MARJİN (YATIRIM MİKTARI)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(stringResource(R.string.tp_margin_label), modifier = Modifier.width(90.dp), color = Color.White, fontSize = 11.sp)
                    // A margin of 0.0 shows as an empty field, and any other value shows truncated
                    // to a whole number, so 150.75 appears as "150".
                    OutlinedTextField(
                        value = if (manualMargin.value == 0.0) "" else manualMargin.value.toInt().toString(),
                        onValueChange = { v -> 
                            val filtered = v.filter { c -> c.isDigit() }
                            ManualMarginParser(viewModel)(filtered)
                            viewModel.updateManualTrade { t -> 
                                t.copy(margin = filtered.toDoubleOrNull() ?: 0.0) 
                            } 
                        },
                        modifier = Modifier.height(48.dp).weight(1f)
                            .bringIntoViewRequester(marginFieldBringIntoView)
                            // Every focus gain scrolls the field into view in the caller's scope, once
                            // the keyboard has had time to open.
                            .onFocusEvent(FocusScrollHandler(scope, marginFieldBringIntoView)), textStyle = TextStyle(color = Color.White, fontSize = 12.sp), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = yellow, unfocusedBorderColor = gray)
                    )
                }

                // The total volume below is computed again from the passed-in states on every
                // recomposition, so it follows both the leverage slider and the margin field.
                Spacer(modifier = Modifier.height(8.dp))
                // TOPLAM POZİSYON HACMİ (MARJİN X KALDIRAÇ)
                val totalVol = manualLev.value * manualMargin.value
                // A 10%-alpha yellow background sets the total apart from the controls above it.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(4.dp), color = yellow.copy(0.1f)) {
                    TotalVolumeLabel(totalVol)
                }
            }

    }
}
