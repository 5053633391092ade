package com.caltavel.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.R
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds exchange connection status, the real-trading flag and the live balance. Every network call
 * here is skipped when token is empty.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CoinRepository()
    private var token: String = ""

    private val _exchangeConnected = MutableStateFlow(false)
    private val _exchangeName = MutableStateFlow<String?>(null)
    private val _exchangeMaskedKey = MutableStateFlow<String?>(null)
    private val _exchangeConnectedAt = MutableStateFlow<String?>(null)
    private val _exchangeCanConnect = MutableStateFlow(false)


    // Real trading enable/disable state
    private val _realTradingEnabled = MutableStateFlow(false)
    val realTradingEnabled: StateFlow<Boolean> = _realTradingEnabled
    private val _realTradingActionLoading = MutableStateFlow(false)
    val realTradingActionLoading: StateFlow<Boolean> = _realTradingActionLoading

    // Exchange account balance (fetched live from exchange via API)
    private val _exchangeBalance = MutableStateFlow<Double?>(null)
    val exchangeBalance: StateFlow<Double?> = _exchangeBalance
    private val _exchangeBalanceLoading = MutableStateFlow(false)
    val exchangeBalanceLoading: StateFlow<Boolean> = _exchangeBalanceLoading

    fun loadExchangeStatus() {
        if (token.isEmpty()) return
        // A non-successful response or an exception leaves all previous values unchanged.
        viewModelScope.launch {
            try {
                val res = repository.getExchangeStatus("Bearer $token")
                if (res.isSuccessful) {
                    val body = res.body()
                    // This must be set before the balance fetch below, because loadExchangeBalance
                    // checks it again and returns early when it is false.
                    _exchangeConnected.value = body?.connected ?: false
                    _exchangeName.value = body?.exchange
                    _exchangeMaskedKey.value = body?.masked_key
                    _exchangeConnectedAt.value = body?.connected_at
                    _exchangeCanConnect.value = body?.can_connect ?: false
                    _realTradingEnabled.value = body?.real_trading_enabled ?: false
                    // Fetch live balance when exchange is connected
                    if (_exchangeConnected.value) loadExchangeBalance()
                    else _exchangeBalance.value = null
                }
            } catch (_: Exception) {}
        }
    }

    // ══════════════ REAL TRADING TOGGLE ══════════════

    fun toggleRealTrading(enabled: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        if (token.isEmpty()) {
            // Here onResult runs synchronously on the caller's thread; on every other path it runs
            // inside the coroutine.
            onResult(false, getContext().getString(R.string.cvm_login_required))
            return
        }
        // Set before launching so the loading state shows at once; the finally block always clears
        // it.
        _realTradingActionLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.toggleRealTrading("Bearer $token", enabled)
                if (res.isSuccessful && res.body()?.success == true) {
                    // The server's value takes precedence; the requested value is used only when
                    // the body omits it.
                    _realTradingEnabled.value = res.body()?.real_trading_enabled ?: enabled
                    val msg = res.body()?.message
                        ?: getContext().getString(if (enabled) R.string.cvm_real_trading_enabled else R.string.cvm_real_trading_disabled)
                    onResult(true, msg)
                } else {
                    val errBody = res.errorBody()?.string()
                    // A JSON error body's "message" is preferred. A non-JSON body gives the
                    // generic text, and an empty body falls back to the success body's message,
                    // then the generic text.
                    val msg = if (errBody != null && errBody.isNotEmpty()) {
                        try { JSONObject(errBody).optString("message", getContext().getString(R.string.cvm_action_failed)) }
                        catch (_: Exception) { getContext().getString(R.string.cvm_action_failed) }
                    } else res.body()?.message ?: getContext().getString(R.string.cvm_action_failed)
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                // The toggle state is left unchanged on a connection error.
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            } finally {
                _realTradingActionLoading.value = false
            }
        }
    }

    /**
     * Loads the live account balance from the connected exchange.
     * Does nothing unless an exchange is connected. Updates [exchangeBalance].
     */
    fun loadExchangeBalance() {
        if (token.isEmpty() || !_exchangeConnected.value) return
        _exchangeBalanceLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.getExchangeBalance("Bearer $token")
                if (res.isSuccessful && res.body()?.success == true) {
                    _exchangeBalance.value = res.body()?.balance
                } else {
                    // Any failure clears the balance to null instead of keeping an older value.
                    _exchangeBalance.value = null
                }
            } catch (_: Exception) {
                _exchangeBalance.value = null
            } finally {
                _exchangeBalanceLoading.value = false
            }
        }
    }

}
