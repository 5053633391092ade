package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AnalysisData
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinTransactionItem
import com.caltavel.FavoriteTrade
import com.caltavel.R
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG: String = javaClass.simpleName
    private val prefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val repository = CoinRepository(prefs)
    var token = ""
    private val _userId          = MutableStateFlow<Int?>(null)
    private val _loggedIn        = MutableStateFlow(false)
    private val _selectedCoin    = MutableStateFlow("BTCUSDT")
    private val _analysisData    = MutableStateFlow<AnalysisData?>(null)
    private val _error           = MutableStateFlow<String?>(null)
    private val _isLoading       = MutableStateFlow(false)
    private val _virtualTrades   = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _userName        = MutableStateFlow<String?>(null)
    private val _userEmail       = MutableStateFlow<String?>(null)
    private val _userPlan        = MutableStateFlow<String?>(null)
    private val _coinBalance     = MutableStateFlow<CoinBalanceResponse?>(null)
    private val _coinHistory     = MutableStateFlow<List<CoinTransactionItem>>(emptyList())
    private val _signalAlertsEnabled = MutableStateFlow(true)
    private val _signalAlertsDailyLimit = MutableStateFlow<Int?>(null)
    private val _signalAlertsRemaining = MutableStateFlow<Int?>(null)
    private val _referansKodu    = MutableStateFlow<String?>(null)
    private val _favoriteCoins   = MutableStateFlow<List<String>>(emptyList())
    /**
     * If ANDROID_ID is null, an empty string is sent as the device id at login.
     */
    private val deviceId: String =
        Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun login(u: String, p: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val res = repository.login(u, p, deviceId)
                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    token = body.token
                    _userId.value     = body.user_id
                    _userName.value   = body.username
                    _userEmail.value  = u
                    // A missing plan falls back to "free", both in state and in the stored prefs.
                    _userPlan.value   = body.plan ?: "free"
                    _referansKodu.value = body.referans_kodu
                    prefs.edit()
                        .putString("TOKEN", token)
                        .putInt("USER_ID", body.user_id)
                        .putString("USER_NAME", body.username)
                        .putString("USER_EMAIL", u)
                        .putString("USER_PLAN", body.plan ?: "free")
                        .apply()
                    // The logged-in flag is set before loadAllData runs.
                    _loggedIn.value = true
                    loadAllData()
                    showErrorToast(getContext().getString(R.string.cvm_welcome_user, body.username))
                } else {
                    _error.value = getContext().getString(R.string.cvm_login_failed)
                }
            } catch (e: Exception) {
                _error.value = getContext().getString(R.string.cvm_server_conn_error)
            } finally {
                // Loading is switched off on every path: success, rejected response or exception.
                _isLoading.value = false
            }
        }
    }

    fun logout() {
        token = ""
        _userName.value  = "Misafir"
        _userEmail.value = ""
        _userPlan.value  = "free"
        // Clearing removes every key in app_prefs, not just the ones written at login.
        prefs.edit().clear().apply()
        _loggedIn.value   = false
        _virtualTrades.value = emptyList()
        _favoriteCoins.value = emptyList()
        _analysisData.value  = null
        _coinBalance.value   = null
        _coinHistory.value   = emptyList()
        _referansKodu.value  = null
        _signalAlertsEnabled.value = true
        _signalAlertsDailyLimit.value = null
        _signalAlertsRemaining.value = null
        // After the session data is reset, the current coin's analysis is reloaded quietly.
        loadAnalysis(_selectedCoin.value, silent = true)
    }

    fun loadCoinBalance() {
        // An empty token means no session, so the authenticated loaders return without a request.
        if (token.isEmpty()) return
        // A non-successful response or an exception keeps the previous balance. A successful
        // response with a null body sets it to null.
        viewModelScope.launch { try { val res = repository.getCoinBalance("Bearer $token"); if (res.isSuccessful) _coinBalance.value = res.body() } catch (_: Exception) {} }
    }

    fun loadCoinHistory() {
        if (token.isEmpty()) return
        // A null body or a null history list becomes an empty list.
        viewModelScope.launch { try { val res = repository.getCoinHistory("Bearer $token"); if (res.isSuccessful) _coinHistory.value = res.body()?.history ?: emptyList() } catch (_: Exception) {} }
    }

    fun loadSignalAlertsStatus() {
        if (token.isEmpty()) return
        viewModelScope.launch {
            // 🔇 SESSIZ ÇAĞRI - hata olursa UI'da dokunma, sayfa zıplamasın
            try {
                // A failed or non-successful response leaves the three alert fields unchanged.
                // Only a non-null body overwrites them.
                val res = repository.getSignalAlertsStatus("Bearer $token")
                if (res.isSuccessful) {
                    res.body()?.let {
                        _signalAlertsEnabled.value = it.enabled
                        _signalAlertsDailyLimit.value = it.daily_limit
                        _signalAlertsRemaining.value = it.remaining
                    }
                }
            } catch (e: Exception) {
                // Sessizce geç - önceki değerleri koru, UI'ı bozma
                Log.d(TAG, "\u011f\u0178\u201d\u2021 [SIGNAL-ALERTS] Durum al\u00c4\u00b1namad\u00c4\u00b1, \u00c3\u00b6nceki de\u00c4\u0178erler korunuyor: ${e.message}")
            }
        }
    }

    fun toggleSignalAlerts() {
        if (token.isEmpty()) return
        // newVal is taken before the coroutine starts, so both rollback branches restore the exact
        // value shown before the tap.
        val newVal = !_signalAlertsEnabled.value
        // Optimistic update - server response gelmeden önce lokal değişir, UI anında güncellensin
        _signalAlertsEnabled.value = newVal
        viewModelScope.launch {
            try {
                val res = repository.toggleSignalAlerts("Bearer $token", newVal)
                if (res.isSuccessful) {
                    // On success the server's enabled value replaces the optimistic one, and the
                    // status reload then refreshes the limit and remaining counts.
                    res.body()?.let { _signalAlertsEnabled.value = it.enabled }
                    loadSignalAlertsStatus() // sessiz refresh
                } else {
                    // Sunucu başarısız döndüyse optimistic değişikliği geri al
                    _signalAlertsEnabled.value = !newVal
                }
            } catch (e: Exception) {
                // Hata olursa optimistic değişikliği geri al
                _signalAlertsEnabled.value = !newVal
            }
        }
    }

    /** Bir sinyal uyarısı tüketildiğinde kalan hakkı lokal olarak güncelle.
     * ✅ Optimistic update — server response beklenmez. */
    private fun consumeSignalAlertLocally() {
        // A null remaining count stays null. Otherwise it drops by one and never goes below zero,
        // so 0 stays 0. This happens even when there is no token.
        _signalAlertsRemaining.value?.let { remaining ->
            _signalAlertsRemaining.value = (remaining - 1).coerceAtLeast(0)
        }
        // Without a token only the local count changes. The request is started without waiting,
        // and if it throws the lowered local count is kept.
        if (token.isEmpty()) return
        // ✅ Bekleme YOK — viewModelScope.launch ateşle-unut
        viewModelScope.launch {
            try {
                repository.consumeSignalAlert("Bearer $token")
                // Sessizce geçiyoruz — kullanıcıya geri bildirime gerek yok
            } catch (e: Exception) {
                // Hata sessizce yutulur, lokal kota korunur
            }
        }
    }

}
