/*
 * Builds the settings screen: a login form for signed-out users, and a scrolling panel of account,
 * coin, alert, referral, exchange-key and live-trading controls for signed-in users.
 * SettingsScreen reads almost all of its data from CoinViewModel flows. It keeps a few local flags
 * that open RealTradingConfirmDialog and ExchangeConnectDialog and hold the last result message of
 * each action. View-model calls report back through (ok, message) callbacks, and those callbacks
 * write the local state. Live trading can only be switched on through the confirm dialog, which
 * requires a typed word. Switching it off happens straight from the panel button.
 */
package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavel.CoinBalanceResponse
import com.caltavel.CardColor
import com.caltavel.CoinTransactionItem
import com.caltavel.R
import com.caltavel.getBgColor
import com.caltavel.getCyan
import com.caltavel.getGray
import com.caltavel.getGreen
import com.caltavel.getPanelColor
import com.caltavel.getRed
import com.caltavel.getWhiteColor
import com.caltavel.getYellow
import com.caltavel.viewmodel.CoinViewModel

/**
 * Shows LoginScreen until viewModel.loggedIn is true, then the settings panel with its two
 * dialogs. The caller supplies coinBalance, coinHistory, referansKodu and the share, refresh and
 * Google callbacks. Everything else comes from the view model. A null callback turns its button
 * into a no-op.
 */
@Composable
fun SettingsScreen(
    viewModel: CoinViewModel = viewModel(),
    coinBalance: CoinBalanceResponse? = null,
    coinHistory: List<CoinTransactionItem> = emptyList(),
    referansKodu: String? = null,
    onShareReferans: (() -> Unit)? = null,
    onRefreshCoinData: (() -> Unit)? = null,
    onGoogleLoginClick: () -> Unit = {}
) {
    // The context is used for the application label in the header card and for the referral
    // fallback text.
    val context = LocalContext.current
    // All flows are collected, and all local state is remembered, before the login branch below.
    // Their composition slots therefore stay in place when the screen switches between the login
    // form and the panel.
    val isLoggedIn by viewModel.loggedIn.collectAsState()
    val userName by viewModel.userName.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    val userPlan by viewModel.userPlan.collectAsState()
    val error by viewModel.error.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val signalAlertsEnabled by viewModel.signalAlertsEnabled.collectAsState()
    val signalAlertsDailyLimit by viewModel.signalAlertsDailyLimit.collectAsState()
    val signalAlertsRemaining by viewModel.signalAlertsRemaining.collectAsState()
    val exchangeConnected by viewModel.exchangeConnected.collectAsState()
    val exchangeName by viewModel.exchangeName.collectAsState()
    val exchangeMaskedKey by viewModel.exchangeMaskedKey.collectAsState()
    val exchangeConnectedAt by viewModel.exchangeConnectedAt.collectAsState()
    val exchangeCanConnect by viewModel.exchangeCanConnect.collectAsState()
    val exchangeActionLoading by viewModel.exchangeActionLoading.collectAsState()
    // True while the exchange key dialog is open. Only the connect/update button sets it, and only
    // a successful connect or a dismiss clears it.
    var showExchangeConnectDialog by remember { mutableStateOf(false) }
    // Holds the text and success flag of the last exchange connect or remove result, and null
    // means nothing is shown. Nothing in this screen resets it to null, so a message stays until
    // the next result replaces it.
    var exchangeInfoMessage by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val realTradingEnabled by viewModel.realTradingEnabled.collectAsState()
    val realTradingActionLoading by viewModel.realTradingActionLoading.collectAsState()
    // Opens the confirmation dialog that guards switching live trading on.
    var showRealTradingConfirmDialog by remember { mutableStateOf(false) }
    // Holds the text and success flag of the last live-trading toggle result. It is drawn green
    // when the flag is true and red otherwise.
    var realTradingInfoMessage by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // When signed out, the login form is the whole screen. The early return also keeps both
    // dialogs from composing, even if their flags are still true.
    if (!isLoggedIn) {
        LoginScreen(
            onLogin = { username, password -> viewModel.login(username, password) },
            onRegister = { username, email, password, ref -> viewModel.register(username, email, password, ref) },
            onGoogleLoginClick = onGoogleLoginClick,
            isLoading = isLoading,
            error = error,
            onForgotPassword = { email, callback -> viewModel.forgotPassword(email, callback) },
            onResetPassword = { email, code, newPassword, callback ->
                viewModel.resetPassword(email, code, newPassword, callback)
            }
        )
        // Stops here, so none of the signed-in panel or dialogs below is built for a signed-out
        // user.
        return
    }

    // The outer column only frames the single panel card. Scrolling is handled by the inner
    // column, so a tall panel scrolls inside the card.
    Column(
        modifier = Modifier.fillMaxSize().background(getBgColor()).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            colors = CardDefaults.cardColors(containerColor = getPanelColor()),
            shape = RoundedCornerShape(14.dp)
        ) {
            // All sections sit in this scrolling column with 16dp between them, so new sections
            // only need to be added as children here.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.settings_title),
                    color = getCyan(), fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )

                HorizontalDivider(color = getGray().copy(alpha = 0.3f))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CardColor),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // Shows the application's label as the system package manager reports it.
                        Text(
                            context.applicationInfo.loadLabel(context.packageManager).toString(),
                            color = getWhiteColor(), fontSize = 16.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CardColor),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Falls back to the generic user-name string while userName is null, and
                        // to an empty line while userEmail is null.
                        Text(userName ?: stringResource(R.string.pref_user_name), color = getWhiteColor(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(userEmail ?: "", color = getGray(), fontSize = 13.sp)
                        // The plan label is uppercased and defaults to "FREE". The colour test is
                        // a case-sensitive check for "free": "free" is yellow, but "Free" shows
                        // "FREE" in green. A null plan also shows "FREE" in green, because null is
                        // not equal to "free".
                        Text(
                            stringResource(R.string.settings_plan_label, userPlan?.uppercase() ?: "FREE"),
                            color = if (userPlan == "free") getYellow() else getGreen(),
                            fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Analysis balance of the day and the latest coin movements.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CardColor),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // Receives the balance from the caller and State holders collected here from
                    // the view model. It therefore reads the current user name, plan and email
                    // itself rather than fixed values.
                    SessionInfoCardContent(
                        coinBalance,
                        viewModel.userName.collectAsState(),
                        viewModel.userPlan.collectAsState(),
                        viewModel.userEmail.collectAsState()
                    )
                    // One line is drawn per history item, in list order. Missing fields become
                    // empty text, or 0 for the amount, so a partial item still formats.
                    coinHistory.forEach { item ->
                        Text(
                            stringResource(R.string.settings_coin_history_item, item.created_at ?: "", item.coin ?: "", item.action ?: "", item.amount ?: 0),
                            color = getGray(), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                        )
                    }
                }

                // The border tint follows the alert state: cyan when alerts are on, faint gray
                // when they are off.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CardColor),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(
                        1.dp,
                        if (signalAlertsEnabled) getCyan().copy(alpha = 0.30f) else getGray().copy(alpha = 0.20f)
                    )
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(stringResource(R.string.settings_signal_alerts_icon), fontSize = 16.sp)
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                stringResource(R.string.settings_signal_alerts_title),
                                color = getWhiteColor(),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                stringResource(R.string.settings_signal_alerts_desc),
                                color = getGray(),
                                fontSize = 11.sp
                            )
                            // Both counts default to 0 when unknown, so a user with no data sees 0
                            // of 0.
                            Text(
                                stringResource(R.string.settings_signal_alerts_daily_remaining, signalAlertsRemaining ?: 0, signalAlertsDailyLimit ?: 0),
                                color = getGray(),
                                fontSize = 11.sp
                            )
                        }
                        // The switch is controlled by the view model's signalAlertsEnabled. It
                        // only flips once that flow changes. Taps go to the handler that
                        // SignalAlertsToggle builds from the view model.
                        Switch(
                            checked = signalAlertsEnabled,
                            onCheckedChange = SignalAlertsToggle(viewModel),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = getGreen(),
                                checkedTrackColor = getGreen().copy(alpha = 0.35f),
                                uncheckedThumbColor = getRed(),
                                uncheckedTrackColor = getRed().copy(alpha = 0.35f)
                            )
                        )
                    }
                }

                // Uses a hard-coded container colour rather than one of the get* colour helpers.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFF0F172A)),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, getCyan().copy(alpha = 0.20f))
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(stringResource(R.string.settings_referral_title), color = getCyan(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Shows the user name here, or a loading text while it is null.
                        Text(userName ?: context.getString(R.string.settings_referral_loading), color = getWhiteColor(), fontSize = 13.sp)
                    }
                }

                // The share button is only shown once the referral code is known
                if (referansKodu != null) {
                    // Clicking only invokes onShareReferans, and does nothing when the caller
                    // passed null. The label embeds the referral code.
                    Button(
                        onClick = { onShareReferans?.invoke() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = androidx.compose.ui.graphics.Color(0xFF004D40))
                    ) { Text(stringResource(R.string.settings_referral_code_label, referansKodu), color = getWhiteColor(), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CardColor),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, getYellow().copy(alpha = 0.25f))
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(stringResource(R.string.exchange_panel_icon), fontSize = 18.sp)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(stringResource(R.string.exchange_panel_title), color = getCyan(), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    stringResource(R.string.exchange_panel_description),
                                    color = getGray(), fontSize = 11.sp
                                )
                            }
                        }
                        HorizontalDivider(color = getGray().copy(alpha = 0.20f))

                        // Colour, background and text of the status badge are all picked from
                        // exchangeConnected alone: green for connected, yellow for not connected.
                        val statusColor = if (exchangeConnected) getGreen() else getYellow()
                        val statusBg = if (exchangeConnected) getGreen().copy(alpha = 0.12f) else getYellow().copy(alpha = 0.12f)
                        val statusText = if (exchangeConnected) {
                            stringResource(R.string.exchange_status_value_connected)
                        } else {
                            stringResource(R.string.exchange_status_value_not_connected)
                        }
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = statusBg),
                            border = BorderStroke(1.dp, statusColor.copy(alpha = 0.35f))
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(stringResource(R.string.exchange_status_label), color = getWhiteColor(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(statusText, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Details are shown only for a connected exchange. A missing name or
                        // masked key falls back to default strings instead of hiding the line.
                        if (exchangeConnected) {
                            // The name is uppercased after the fallback. For example, "abc" shows
                            // as "ABC", and a null name shows the uppercased default name.
                            Text(
                                stringResource(R.string.exchange_name_label, (exchangeName ?: stringResource(R.string.exchange_default_name)).uppercase()),
                                color = getWhiteColor(),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                stringResource(R.string.exchange_masked_key_label, exchangeMaskedKey ?: stringResource(R.string.exchange_api_key_registered)),
                                color = getGray(),
                                fontSize = 11.sp
                            )
                            // A null, empty or whitespace-only timestamp hides this line entirely.
                            if (!exchangeConnectedAt.isNullOrBlank()) {
                                Text(
                                    stringResource(R.string.exchange_connected_at_label, exchangeConnectedAt ?: ""),
                                    color = getGray(),
                                    fontSize = 11.sp
                                )
                            }
                        } else {
                            Text(stringResource(R.string.exchange_no_key_message), color = getGray(), fontSize = 11.sp)
                        }

                        // Shows the last connect or remove result. The Boolean in the pair picks
                        // the green or the red styling for both the border and the text.
                        exchangeInfoMessage?.let { msg ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (msg.second) getGreen().copy(alpha = 0.10f) else getRed().copy(alpha = 0.10f)
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    if (msg.second) getGreen().copy(alpha = 0.30f) else getRed().copy(alpha = 0.30f)
                                )
                            ) {
                                Text(
                                    msg.first,
                                    color = if (msg.second) getGreen() else getRed(),
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }

                        // When connecting is not allowed, a notice replaces the button. The notice
                        // says one key is already active if connected, or asks for the upgrade if
                        // not.
                        if (!exchangeCanConnect) {
                            Text(
                                if (exchangeConnected) {
                                    stringResource(R.string.exchange_premium_required_one_active)
                                } else {
                                    stringResource(R.string.exchange_premium_required_connect)
                                },
                                color = getGray(),
                                fontSize = 11.sp
                            )
                        }

                        // The same button connects a new key or updates an existing one, and
                        // always opens ExchangeConnectDialog. It is disabled while any exchange
                        // action is loading.
                        if (exchangeCanConnect) {
                            Button(
                                onClick = { showExchangeConnectDialog = true },
                                enabled = !exchangeActionLoading,
                                colors = ButtonDefaults.buttonColors(containerColor = getGreen().copy(alpha = 0.16f)),
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.fillMaxWidth().height(42.dp)
                            ) {
                                Text(
                                    if (exchangeConnected) {
                                        stringResource(R.string.exchange_update_button)
                                    } else {
                                        stringResource(R.string.exchange_connect_button)
                                    },
                                    color = getWhiteColor(), fontSize = 12.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Removal calls the view model directly, with no dialog. Both success and
                        // failure land in exchangeInfoMessage for display.
                        if (exchangeConnected) {
                            OutlinedButton(
                                onClick = {
                                    viewModel.disconnectExchange { ok, message ->
                                        exchangeInfoMessage = Pair(message, ok)
                                    }
                                },
                                enabled = !exchangeActionLoading,
                                modifier = Modifier.fillMaxWidth().height(40.dp),
                                border = BorderStroke(1.dp, getRed().copy(alpha = 0.60f)),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(stringResource(R.string.exchange_remove_button), color = getRed(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        Text(
                            stringResource(R.string.exchange_security_notice_title),
                            color = getCyan(),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            stringResource(R.string.exchange_security_notice_body),
                            color = getGray(),
                            fontSize = 11.sp
                        )
                    }
                }

                // The live-trading panel needs both a connected exchange and connect permission.
                // If either is false, the whole card is absent.
                if (exchangeConnected && exchangeCanConnect) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = CardColor),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(
                            1.dp,
                            if (realTradingEnabled) getRed().copy(alpha = 0.50f) else getGray().copy(alpha = 0.25f)
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                stringResource(R.string.real_trading_panel_icon),
                                fontSize = 16.sp,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                            Text(
                                stringResource(R.string.real_trading_panel_title),
                                color = if (realTradingEnabled) getRed() else getCyan(),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                            Text(
                                stringResource(R.string.exchange_name_label, (exchangeName ?: stringResource(R.string.exchange_default_name)).uppercase()),
                                color = getGray(),
                                fontSize = 11.sp
                            )

                            // Shows the current mode in a red-tinted badge when live and a
                            // green-tinted one in simulation.
                            Card(
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (realTradingEnabled) getRed().copy(alpha = 0.10f) else getGreen().copy(alpha = 0.10f)
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    if (realTradingEnabled) getRed().copy(alpha = 0.40f) else getGray().copy(alpha = 0.20f)
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        stringResource(R.string.real_trading_current_mode_label),
                                        color = getWhiteColor(),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        if (realTradingEnabled) {
                                            stringResource(R.string.real_trading_status_live)
                                        } else {
                                            stringResource(R.string.real_trading_status_simulation)
                                        },
                                        color = if (realTradingEnabled) getRed() else getGreen(),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            Text(
                                if (realTradingEnabled) {
                                    stringResource(R.string.real_trading_description_active)
                                } else {
                                    stringResource(R.string.real_trading_description_off)
                                },
                                color = getGray(),
                                fontSize = 10.sp,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )

                            realTradingInfoMessage?.let { msg ->
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (msg.second) getGreen().copy(alpha = 0.10f) else getRed().copy(alpha = 0.10f)
                                    ),
                                    border = BorderStroke(
                                        1.dp,
                                        if (msg.second) getGreen().copy(alpha = 0.30f) else getRed().copy(alpha = 0.30f)
                                    )
                                ) {
                                    Text(
                                        msg.first,
                                        color = if (msg.second) getGreen() else getRed(),
                                        fontSize = 11.sp,
                                        modifier = Modifier.padding(10.dp)
                                    )
                                }
                            }

                            // Turning off acts at once and stores the result message. Turning on
                            // only opens the confirm dialog, so enabling always needs the typed
                            // confirmation. The button is disabled while a toggle request runs.
                            Button(
                                onClick = {
                                    if (realTradingEnabled) {
                                        viewModel.toggleRealTrading(false) { ok, msg ->
                                            realTradingInfoMessage = Pair(msg, ok)
                                        }
                                    } else {
                                        showRealTradingConfirmDialog = true
                                    }
                                },
                                enabled = !realTradingActionLoading,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (realTradingEnabled) getRed().copy(alpha = 0.16f) else getCyan().copy(alpha = 0.18f)
                                ),
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.fillMaxWidth().height(44.dp)
                            ) {
                                // The loading text takes priority over both mode labels, so the
                                // button shows it whenever a request is in progress.
                                Text(
                                    when {
                                        realTradingActionLoading -> stringResource(R.string.login_processing)
                                        realTradingEnabled -> stringResource(R.string.real_trading_turn_off)
                                        else -> stringResource(R.string.real_trading_turn_on)
                                    },
                                    color = getWhiteColor(),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            Text(
                                when {
                                    realTradingEnabled -> stringResource(R.string.real_trading_warning_active)
                                    else -> stringResource(R.string.real_trading_warning_off)
                                },
                                color = getGray(),
                                fontSize = 10.sp,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                HorizontalDivider(color = getGray().copy(alpha = 0.2f))

                // Passes the caller's optional refresh callback to refreshCoinData, which may be
                // null.
                OutlinedButton(
                    onClick = { refreshCoinData(onRefreshCoinData) },
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, getCyan())
                ) { Text(stringResource(R.string.settings_refresh_coin_data), fontSize = 13.sp, fontWeight = FontWeight.Bold) }

                Spacer(Modifier.weight(1f))

                // Logout only calls the view model. Once loggedIn becomes false, the branch at the
                // top switches this screen to LoginScreen.
                Button(
                    onClick = { viewModel.logout() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = getRed())
                ) { Text(stringResource(R.string.pref_logout), fontSize = 14.sp, fontWeight = FontWeight.Bold) }

                // The version footer keeps 20dp below it so the last line is not flush with the
                // scroll end.
                Text(
                    stringResource(R.string.settings_footer_version),
                    color = getGray(), fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // The dialog is composed outside the panel column. It appears over the whole screen while the
    // flag is true.
    if (showExchangeConnectDialog) {
        ExchangeConnectDialog(
            isLoading = exchangeActionLoading,
            onDismiss = { showExchangeConnectDialog = false },
            onSubmit = { exchange, apiKey, apiSecret, confirmNoWithdraw, apiPassphrase, callback ->
                viewModel.connectExchange(
                    exchange = exchange,
                    apiKey = apiKey,
                    apiSecret = apiSecret,
                    confirmNoWithdraw = confirmNoWithdraw,
                    apiPassphrase = apiPassphrase
                ) { ok, message ->
                    callback(ok, message)
                    // The dialog's own callback runs first for every result. Only a success also
                    // shows the message on the panel and closes the dialog. A failure leaves the
                    // dialog open and exchangeInfoMessage unchanged, so the user can correct the
                    // keys.
                    if (ok) {
                        exchangeInfoMessage = Pair(message, ok)
                        showExchangeConnectDialog = false
                    }
                }
            }
        )
    }

    // Unlike the exchange dialog, this one closes after any result, success or failure. The result
    // message is then shown in the panel card.
    if (showRealTradingConfirmDialog) {
        // The exchange name is uppercased before it is passed in, so the dialog shows it as given.
        // A null name uses the default uppercase label.
        val exchangeLabel = exchangeName?.uppercase() ?: stringResource(R.string.real_trading_default_exchange_upper)
        RealTradingConfirmDialog(
            exchangeName = exchangeLabel,
            isLoading = realTradingActionLoading,
            onDismiss = { showRealTradingConfirmDialog = false },
            onConfirm = {
                viewModel.toggleRealTrading(true) { ok, message ->
                    realTradingInfoMessage = Pair(message, ok)
                    // This close is not conditional, so a failed enable also dismisses the dialog.
                    showRealTradingConfirmDialog = false
                }
            }
        )
    }
}

/**
 * Confirmation dialog for switching live trading on. It calls onConfirm only after the user types
 * the required word, and it blocks every way of closing while isLoading is true.
 */
@Composable
private fun RealTradingConfirmDialog(
    exchangeName: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Starts empty each time the dialog enters composition, because it is closed and reopened by
    // the parent's flag.
    var confirmText by remember { mutableStateOf("") }
    // The user has to type this word before live trading can be switched on
    val requiredText = stringResource(R.string.real_trading_required_word)

    // The dialog cannot be dismissed while the request is running
    Dialog(onDismissRequest = { if (!isLoading) onDismiss() }) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = getPanelColor()),
            border = BorderStroke(1.dp, getRed().copy(alpha = 0.6f))
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.real_trading_panel_title),
                        color = getRed(),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The close icon is disabled during loading, matching the guarded dismiss
                    // request above.
                    IconButton(onClick = onDismiss, enabled = !isLoading) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = getGray())
                    }
                }
                Text(
                    stringResource(R.string.exchange_name_label, exchangeName),
                    color = getWhiteColor(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Reuses the same active-trading warning text shown on the panel once live trading
                // is on.
                Text(
                    stringResource(R.string.real_trading_warning_active),
                    color = getGray(),
                    fontSize = 11.sp
                )
                // The field is locked while the request runs, so the typed word cannot change
                // after submission.
                OutlinedTextField(
                    value = confirmText,
                    onValueChange = { confirmText = it },
                    label = { Text(requiredText) },
                    singleLine = true,
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth()
                )
                // Enabled only when not loading and the trimmed input equals the required word
                // exactly. Surrounding spaces are ignored, but a difference in letter case keeps
                // the button disabled.
                Button(
                    onClick = onConfirm,
                    enabled = !isLoading && confirmText.trim() == requiredText,
                    colors = ButtonDefaults.buttonColors(containerColor = getRed()),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth().height(42.dp)
                ) {
                    Text(
                        if (isLoading) {
                            stringResource(R.string.login_processing)
                        } else {
                            stringResource(R.string.real_trading_turn_on)
                        },
                        color = getWhiteColor(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Dialog for entering exchange API credentials. It owns the form state and hands every field to
 * ExchangeConnectDialogColumn, which renders the form and calls onSubmit. In SettingsScreen,
 * onSubmit's arguments are exchange, key, secret, the no-withdraw confirmation, the passphrase,
 * and a callback that receives the (ok, message) result. The dialog cannot be dismissed while
 * isSubmitting is true.
 */
@Composable
internal fun ExchangeConnectDialog(
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, Boolean, String, (Boolean, String) -> Unit) -> Unit
) {
    // The form state lives here, so ExchangeConnectDialogColumn only reads and writes it.
    val selectedExchange = remember { mutableStateOf("mexc") }
    // Key, secret and passphrase start empty on every open, because the dialog leaves composition
    // when the parent's flag is cleared.
    val apiKey = remember { mutableStateOf("") }
    val apiSecret = remember { mutableStateOf("") }
    val apiPassphrase = remember { mutableStateOf("") }
    // Starts unchecked, so the no-withdraw confirmation must be set again on each open.
    val confirmNoWithdraw = remember { mutableStateOf(false) }
    // Holds the form's own result text for the column to show, and is null until something is set.
    val infoMessage = remember { mutableStateOf<String?>(null) }
    val isSuccess = remember { mutableStateOf(false) }
    // Local submission flag, separate from the isLoading parameter. Only this flag guards the
    // dismiss request below.
    val isSubmitting = remember { mutableStateOf(false) }

    // The dialog cannot be dismissed while the keys are being submitted
    Dialog(onDismissRequest = { if (!isSubmitting.value) onDismiss() }) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = getPanelColor())
        ) {
            // All state is passed as MutableState holders, so the column reads and writes this
            // dialog's values. The function it returns is then applied to the card's ColumnScope
            // receiver.
            ExchangeConnectDialogColumn(
                isLoading, onSubmit, onDismiss, selectedExchange, apiKey, apiSecret, apiPassphrase,
                confirmNoWithdraw, infoMessage, isSuccess, isSubmitting
            )(this)
        }
    }
}
