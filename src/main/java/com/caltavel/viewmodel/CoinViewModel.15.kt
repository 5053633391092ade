package com.caltavel.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.R
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CoinRepository()

    private val _exchangeActionLoading = MutableStateFlow(false)

    // Auth token, sent as a Bearer header
    private var token: String = ""
    // Exchange API
    fun connectExchange(exchange: String, apiKey: String, apiSecret: String, confirmNoWithdraw: Boolean, apiPassphrase: String = "", onResult: (Boolean, String) -> Unit) {
        // Checks run in this order, so only the first failing one is reported; whitespace-only
        // keys count as missing.
        if (token.isEmpty()) {
            onResult(false, getContext().getString(R.string.cvm_login_required))
            return
        }
        if (apiKey.isBlank() || apiSecret.isBlank()) {
            onResult(false, getContext().getString(R.string.cvm_api_key_secret_required))
            return
        }
        // Bitget needs an API key passphrase; don't send it empty
        if (exchange == "bitget" && apiPassphrase.isBlank()) {
            onResult(false, getContext().getString(R.string.cvm_api_passphrase_required))
            return
        }
        if (!confirmNoWithdraw) {
            onResult(false, getContext().getString(R.string.cvm_withdraw_confirm_required))
            return
        }
        _exchangeActionLoading.value = true
        viewModelScope.launch {
            try {
                // Credentials are trimmed here after isBlank already rejected whitespace-only
                // values.
                val res = repository.connectExchange("Bearer $token", exchange, apiKey.trim(), apiSecret.trim(), confirmNoWithdraw, apiPassphrase.trim())
                if (res.isSuccessful && res.body()?.success == true) {
                    // Status is refreshed before onResult fires.
                    loadExchangeStatus()
                    onResult(true, res.body()?.message ?: getContext().getString(R.string.cvm_exchange_api_connected))
                } else {
                    // Error text is taken from the JSON "message" field of the error body, then
                    // the success body's message, then a generic string. An empty or non-JSON
                    // error body falls through to the generic string.
                    val msg = res.errorBody()?.string()?.takeIf { it.isNotEmpty() }?.let {
                        try { JSONObject(it).optString("message", getContext().getString(R.string.cvm_connection_failed)) } catch(e: Exception) { getContext().getString(R.string.cvm_connection_failed) }
                    } ?: res.body()?.message ?: getContext().getString(R.string.cvm_connection_failed)
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            } finally {
                // Clears loading on every outcome, including thrown errors.
                _exchangeActionLoading.value = false
            }
        }
    }

    // Reports success or failure to the caller through onResult
    fun disconnectExchange(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // With no token, onResult is never called.
        if (token.isEmpty()) return
        _exchangeActionLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.disconnectExchange("Bearer $token")
                // Loading is cleared before the refresh and callback, unlike connectExchange.
                _exchangeActionLoading.value = false
                if (res.isSuccessful && res.body()?.success == true) {
                    loadExchangeStatus()
                    onResult(true, getContext().getString(R.string.cvm_exchange_disconnected))
                } else {
                    onResult(false, getContext().getString(R.string.cvm_action_failed))
                }
            } catch (e: Exception) {
                _exchangeActionLoading.value = false
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            }
        }
    }
}
