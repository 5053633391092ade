package com.caltavel.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisResponse
import com.caltavel.FavoriteTrade
import com.caltavel.data.CoinRepository
import com.caltavel.service.AlarmNotificationService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds a section of the CoinViewModel class: trade status refresh,
// favourite coin alarm checks, alarm reset, limit dialog dismissal and saving
// the exchange UID. The members below are declared in other sections of the class:
//   fun getContext(): Context
//   fun canShowAlarm(coin: String): Boolean
//   private fun saveAlarmData()
//   fun showErrorToast(msg: String)
class CoinViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository = CoinRepository()
    
    private var token: String = ""
    private val _favoriteCoins = MutableStateFlow<List<String>>(emptyList())
    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())
    private val _alarmMessage = MutableStateFlow<String?>(null)
    private val _alarmCoin = MutableStateFlow("")
    private val _alarmTriggered = MutableStateFlow(false)
    private val _limitReachedData = MutableStateFlow<AnalysisResponse?>(null)
    private val _isLoading = MutableStateFlow(false)

    private fun refreshTradeStatus(tradeId: Int) {
        // Without a token no request is made and the list stays as it is.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val response = repository.checkTradeStatus("Bearer ${token}", tradeId)
                if (response.isSuccessful && response.body()?.success == true) {
                    val serverTrade = response.body()?.trade ?: return@launch
                    val currentVirtualTrades = _virtualTrades.value.toMutableList()
                    val index = currentVirtualTrades.indexOfFirst { it.id == tradeId }
                    // A trade the server knows about but that is missing from the local list is
                    // ignored.
                    if (index != -1) {
                        val old = currentVirtualTrades[index]
                        // Notify only when the status differs from the one held locally. This
                        // compares before the merge below overwrites it.
                        if (old.status != serverTrade.status) {
                            val title = getContext().getString(com.caltavel.R.string.cvm_trade_update_title, serverTrade.coin)
                            val msg = serverTrade.message ?: getContext().getString(com.caltavel.R.string.cvm_trade_status_fallback, serverTrade.status)
                            AlarmNotificationService.sendTradeNotification(getContext(), title, msg)
                        }
                        // Numeric fields keep the local value when the server sends null or a
                        // non-positive number, so a partial reply cannot zero out prices. The two
                        // hit flags are always taken from the server.
                        currentVirtualTrades[index] = old.copy(
                            entry_price = (if ((serverTrade.entry_price ?: 0.0) > 0.0) serverTrade.entry_price else old.entry_price),
                            tp1 = (if ((serverTrade.tp1 ?: 0.0) > 0.0) serverTrade.tp1 else old.tp1),
                            tp2 = (if ((serverTrade.tp2 ?: 0.0) > 0.0) serverTrade.tp2 else old.tp2),
                            stop_loss = (if ((serverTrade.stop_loss ?: 0.0) > 0.0) serverTrade.stop_loss else old.stop_loss),
                            current_price = (if ((serverTrade.current_price ?: 0.0) > 0.0) serverTrade.current_price else old.current_price),
                            status = serverTrade.status ?: old.status,
                            pnl = serverTrade.pnl ?: old.pnl,
                            tp1_hit = serverTrade.tp1_hit,
                            tp2_hit = serverTrade.tp2_hit,
                            message = serverTrade.message ?: old.message,
                            stop_breakeven = (if ((serverTrade.stop_breakeven ?: 0.0) > 0.0) serverTrade.stop_breakeven else old.stop_breakeven)

                        )
                        // Assigning a new list, not mutating the old one, lets StateFlow emit to
                        // observers.
                        _virtualTrades.value = currentVirtualTrades
                    }
                }
            } catch (e: Exception) { }
        }
    }

fun checkFavoriteCoinsAlarm() {
    viewModelScope.launch {
        // Any exception ends the whole pass, so the remaining coins are skipped until the next
        // call.
        try {
            // distinct() checks a coin listed twice only once per pass. Requests run one after
            // another in this coroutine.
            for (coin in _favoriteCoins.value.distinct()) {
                val response = repository.signalCheck("Bearer ${token}", coin)
                if (response.isSuccessful && response.body()?.signal_active == true) {
                    // The body is non-null here, since signal_active == true was read from it
                    // above.
                    val result = response.body()!!
                    if (canShowAlarm(coin)) {
                        _alarmMessage.value = result.alarm_message
                        _alarmCoin.value = coin
                        _alarmTriggered.value = true
                        // Follow-up work for the triggered alarm
                        viewModelScope.launch {
                            showAlarmFollowUp(this@CoinViewModel)
                        }
                        val hist = AlarmHistoryItem(
                            coin = coin,
                            message = result.alarm_message ?: "",
                            direction = result.direction ?: "",
                            time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                        )
                        // The newest entry goes first. History is persisted after it is updated.
                        _alarmHistory.value = listOf(hist) + _alarmHistory.value
                        saveAlarmData()
                        AlarmNotificationService.sendAlarmNotification(getContext(), coin, result.alarm_message ?: "", result.direction ?: "")
                        // Pauses 1500 ms only after a triggered alarm. This spaces out
                        // notifications, because the next coin overwrites the message and coin
                        // state.
                        kotlinx.coroutines.delay(1500)
                    }
                }
            }
        } catch (e: Exception) { }
    }
}


    /**
     * Clears the trigger and message but keeps _alarmCoin and the history.
     */
    fun resetAlarm() {
        _alarmTriggered.value = false
        _alarmMessage.value = null
        saveAlarmData()
    }

    fun dismissLimitDialog() {
        _limitReachedData.value = null
    }

    fun saveExchangeUid(uid: String) {
        if (token.isEmpty()) {
            showErrorToast(getContext().getString(com.caltavel.R.string.cvm_login_required))
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.saveExchangeUid("Bearer ${token}", uid)
                // Only a boolean true under "success" counts. Anything else shows the failure
                // toast.
                if (response.isSuccessful && response.body()?.get("success") == true) {
                    showErrorToast(getContext().getString(com.caltavel.R.string.cvm_uid_saved))
                    _limitReachedData.value = null
                } else {
                    showErrorToast(getContext().getString(com.caltavel.R.string.cvm_uid_save_failed))
                }
            } catch (e: Exception) { 
                showErrorToast(getContext().getString(com.caltavel.R.string.cvm_conn_error_excl)) 
            } finally { 
                _isLoading.value = false 
            }
        }
    }
}
