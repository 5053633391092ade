package com.caltavel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caltavel.R

// Handlers and labels of ExchangeConnectDialogColumn. Each handler writes into the state holder it
// was built with.

internal class MexcClick(private val selectedExchange: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedExchange.value = "mexc"
    }
}

internal class BitgetClick(private val selectedExchange: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedExchange.value = "bitget"
    }
}

internal class ApiKeyChange(private val apiKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        apiKey.value = value
    }
}

internal class ApiSecretChange(private val apiSecret: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        apiSecret.value = value
    }
}

internal class PassphraseChange(private val apiPassphrase: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        apiPassphrase.value = value
    }
}

internal class NoWithdrawChange(private val confirmNoWithdraw: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        confirmNoWithdraw.value = value
    }
}

/**
 * Checks the form, then hands the trimmed keys to onSubmit. Key and secret are required, the
 * passphrase only for Bitget, and the no-withdraw box must be ticked. The passphrase is sent only
 * for Bitget.
 */
internal class SubmitClick(
    private val errRequired: String,
    private val errPassphraseRequired: String,
    private val errCheckbox: String,
    private val onSubmit: (String, String, String, Boolean, String, (Boolean, String) -> Unit) -> Unit,
    private val apiKey: MutableState<String>,
    private val apiSecret: MutableState<String>,
    private val infoMessage: MutableState<String?>,
    private val isSuccess: MutableState<Boolean>,
    private val selectedExchange: MutableState<String>,
    private val apiPassphrase: MutableState<String>,
    private val confirmNoWithdraw: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val isBitget = selectedExchange.value == "bitget"
        val error = when {
            apiKey.value.isBlank() || apiSecret.value.isBlank() -> errRequired
            isBitget && apiPassphrase.value.isBlank() -> errPassphraseRequired
            !confirmNoWithdraw.value -> errCheckbox
            else -> null
        }
        if (error != null) {
            infoMessage.value = error
            isSuccess.value = false
            return
        }
        isSubmitting.value = true
        infoMessage.value = null
        onSubmit(
            selectedExchange.value,
            apiKey.value.trim(),
            apiSecret.value.trim(),
            confirmNoWithdraw.value,
            if (isBitget) apiPassphrase.value.trim() else ""
        ) { ok, msg ->
            isSubmitting.value = false
            isSuccess.value = ok
            infoMessage.value = msg
        }
    }
}

@Composable
internal fun RowScope.MexcLabel(selectedExchange: MutableState<String>) {
    Text("MEXC", color = if (selectedExchange.value == "mexc") Color.Black else Color.White, fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.BitgetLabel(selectedExchange: MutableState<String>) {
    Text("BITGET", color = if (selectedExchange.value == "bitget") Color.Black else Color.White, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ApiKeyLabel() {
    Text("API Key")
}

@Composable
internal fun ApiSecretLabel() {
    Text("API Secret")
}

@Composable
internal fun PassphraseLabel() {
    Text("Passphrase")
}

@Composable
internal fun RowScope.SubmitLabel(isLoading: Boolean, isSubmitting: MutableState<Boolean>) {
    Text(
        stringResource(if (isLoading || isSubmitting.value) R.string.login_processing else R.string.exchange_connect_button),
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun RowScope.CancelLabel() {
    Text(stringResource(R.string.common_cancel), color = Color.White)
}
