/*
 * Wraps a result callback: the given callback always runs first, and success also updates dialog
 * state.
 */
package com.caltavel.ui

import androidx.compose.runtime.MutableState

private fun exchangeConnectCallback(
    callback: (Boolean, String) -> Unit,
    exchangeInfoMessage: MutableState<Pair<String, Boolean>?>,
    showExchangeConnectDialog: MutableState<Boolean>
): (Boolean, String) -> Unit = { ok, msg ->
    callback(ok, msg)
    if (ok) {
        // The true flag marks the message as a success; on failure neither state changes.
        exchangeInfoMessage.value = msg to true
        showExchangeConnectDialog.value = false
    }
}
