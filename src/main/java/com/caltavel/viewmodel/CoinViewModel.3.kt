package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.AnalysisResponse
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinTransactionItem
import com.caltavel.FavoriteTrade
import com.caltavel.PendingCloseConfirmation
import com.caltavel.R
import com.caltavel.TradeStatsResponse
import com.caltavel.data.CoinRepository
import com.caltavel.utils.LocaleHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CoinViewModel"
    private val repository = CoinRepository()

    // LocaleHelper ile sarılmış uygulama Context'i
    private val appContext: Context = application
    /**
     * A fresh wrapped Context is built on each call, so string lookups go through LocaleHelper
     * every time.
     */
    private fun getContext(): Context = LocaleHelper.wrap(appContext)

    // âœ… PERMANENT PROTECT: Kalıcı İstatistik Sistemi (Ayrı Dosya + Deduplication)
    private val statsPrefs = application.getSharedPreferences("permanent_stats_prefs", Context.MODE_PRIVATE)

    // İşlenmiş ID'ler (SharedPreferences'tan yükleniyor — Persistent History)
    private var processedTradeIds = statsPrefs.getStringSet("ids", emptySet())!!.mapNotNull { it.toIntOrNull() }.toMutableSet()

    // SharedPreferences'tan kalıcı verileri yükle
    private val _permanentWins = MutableStateFlow(statsPrefs.getInt("wins", 0))
    val permanentWins: StateFlow<Int> = _permanentWins

    private val _permanentLosses = MutableStateFlow(statsPrefs.getInt("losses", 0))
    val permanentLosses: StateFlow<Int> = _permanentLosses

    /**
     * Profit is stored as a Float, so a value read back after a restart can differ slightly from
     * the Double that was kept in memory.
     */
    private val _permanentProfit = MutableStateFlow(statsPrefs.getFloat("profit", 0f).toDouble())
    val permanentProfit: StateFlow<Double> = _permanentProfit

    var token: String = ""
    private val _userId = MutableStateFlow(0)
    val userId: StateFlow<Int> = _userId
    private val prefs: SharedPreferences

    // Karar Onay Bekleme
    private val _pendingCloseConfirmation = MutableStateFlow<PendingCloseConfirmation?>(null)
    val pendingCloseConfirmation: StateFlow<PendingCloseConfirmation?> = _pendingCloseConfirmation

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn

    private val _coins = MutableStateFlow<List<String>>(emptyList())
    val coins: StateFlow<List<String>> = _coins

    private val _selectedCoin = MutableStateFlow("BTCUSDT")
    val selectedCoin: StateFlow<String> = _selectedCoin

    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab

    fun navigateToTab(tab: Int, coin: String? = null) {
        viewModelScope.launch {
            // The tab switches first. The selected coin and its analysis change only when a coin
            // is passed, otherwise the current coin stays.
            _selectedTab.value = tab
            if (coin != null) {
                _selectedCoin.value = coin
                loadAnalysis(coin)
            }
            Log.d(TAG, "\u011f\u0178\u0161\u20ac Navigating to Tab: $tab | Coin: $coin")
        }
    }

    private val _analysisData = MutableStateFlow(AnalysisData())
    val analysisData: StateFlow<AnalysisData> = _analysisData

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Property initializers run in declaration order, so these observe calls run at this point in
     * construction and can only rely on state set above them.
     */
    val favoriteTrades: StateFlow<List<FavoriteTrade>> = observeFavoriteTrades()
    val activeAutoCount: StateFlow<Int> = observeActiveAutoCount()
    val tradeStats: StateFlow<TradeStatsResponse> = observeTradeStats()

    private val _realTradeStats = MutableStateFlow(TradeStatsResponse())
    val realTradeStats: StateFlow<TradeStatsResponse> = _realTradeStats

    // ✅ REAL STATS: repository.getTradeStats ile gerçek istatistikleri çek
    fun loadRealTradeStats() {
        // With no token, nothing is requested and realTradeStats keeps its last value.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.getTradeStats("Bearer $token")
                if (res.isSuccessful) {
                    // A failed response or an empty body leaves the previous stats in place.
                    res.body()?.let { _realTradeStats.value = it }
                }
            } catch (e: Exception) {
                Log.w(TAG, "\u00e2\u0161\u00a0\u00ef\u00b8\u008f loadRealTradeStats hata: ${e.message}")
            }
        }
    }

    // ðŸ† PERMANENT COUNTER ENGINE: Sadece kapanan işlemleri sayar, her işlem 1 kez sayılır
    private fun updatePermanentStats(trades: List<FavoriteTrade>) {
        var changed = false

        trades.filter { it.status?.startsWith("CLOSED") == true }.forEach { t ->
            if (!processedTradeIds.contains(t.id)) {
                // A missing pnl adds nothing to profit and counts as a loss unless result or
                // tp1_hit says otherwise.
                val pnl = t.pnl ?: 0.0

                // Kazanç kriteri: result=="WIN" veya "BREAKEVEN", TP1 vurdu veya pnl > 0
                val isWin = t.result == "WIN" || t.result == "BREAKEVEN" || pnl > 0.0 || t.tp1_hit

                if (isWin) _permanentWins.value++ else _permanentLosses.value++
                _permanentProfit.value += pnl
                processedTradeIds.add(t.id)
                changed = true
                Log.d(TAG, "\u011f\u0178\u201c\u009d Permanent Stat Added: ${t.coin} | PNL: $pnl | Result: ${if(isWin) "WIN" else "LOSS"}")
            }
        }

        // Disk is written only when a new trade was counted. The ids are stored as strings because
        // a SharedPreferences set holds only strings.
        if (changed) {
            // Disk'e kaydet (Persistent History)
            statsPrefs.edit()
                .putInt("wins", _permanentWins.value)
                .putInt("losses", _permanentLosses.value)
                .putFloat("profit", _permanentProfit.value.toFloat())
                .putStringSet("ids", processedTradeIds.map { it.toString() }.toSet())
                .apply()
        }
    }

    val isTradeFavorite: StateFlow<Boolean>

    private val _userName = MutableStateFlow("User")
    val userName: StateFlow<String> = _userName

    private val _userEmail = MutableStateFlow("")
    val userEmail: StateFlow<String> = _userEmail

    private val _userPlan = MutableStateFlow("free")
    val userPlan: StateFlow<String> = _userPlan

    private val _coinBalance = MutableStateFlow(CoinBalanceResponse())
    val coinBalance: StateFlow<CoinBalanceResponse> = _coinBalance

    private val _coinHistory = MutableStateFlow<List<CoinTransactionItem>>(emptyList())
    val coinHistory: StateFlow<List<CoinTransactionItem>> = _coinHistory

    // Sinyal Alarmları (Signal Alerts)
    private val _signalAlertsEnabled = MutableStateFlow(true)
    val signalAlertsEnabled: StateFlow<Boolean> = _signalAlertsEnabled

    private val _signalAlertsDailyLimit = MutableStateFlow(4)
    val signalAlertsDailyLimit: StateFlow<Int> = _signalAlertsDailyLimit

    private val _signalAlertsRemaining = MutableStateFlow(4)
    val signalAlertsRemaining: StateFlow<Int> = _signalAlertsRemaining

    // Sistem Alarmları ve Bildirimler
    private val _alarmMessage = MutableStateFlow("")
    val alarmMessage: StateFlow<String> = _alarmMessage

    private val _alarmCoin = MutableStateFlow("")
    val alarmCoin: StateFlow<String> = _alarmCoin

    private val _alarmTriggered = MutableStateFlow(false)
    val alarmTriggered: StateFlow<Boolean> = _alarmTriggered

    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())
    val alarmHistory: StateFlow<List<AlarmHistoryItem>> = _alarmHistory

    // âœ… ALARM FİLTRESİ (Sadece Favoriler vs Tüm Coinler)
    private val _onlyFavoriteAlarms = MutableStateFlow(false)
    val onlyFavoriteAlarms: StateFlow<Boolean> = _onlyFavoriteAlarms

    fun toggleAlarmFilter() {
        _onlyFavoriteAlarms.value = !_onlyFavoriteAlarms.value
        // The flag is flipped before it is written, so the stored value is always the new state.
        prefs.edit().putBoolean("ONLY_FAVORITE_ALARMS", _onlyFavoriteAlarms.value).apply()
        showErrorToast(if(_onlyFavoriteAlarms.value) getContext().getString(R.string.cvm_alarm_only_fav_on) else getContext().getString(R.string.cvm_alarm_all_on))
    }

    // ✅ PUSH BİLDİRİM SES TOGGLE (Sessize Al / Aç)
    private val _notificationsMuted = MutableStateFlow(false)
    val notificationsMuted: StateFlow<Boolean> = _notificationsMuted

    fun toggleNotificationsMuted() {
        _notificationsMuted.value = !_notificationsMuted.value
        prefs.edit().putBoolean("NOTIFICATIONS_MUTED", _notificationsMuted.value).apply()
        showErrorToast(if (_notificationsMuted.value) getContext().getString(R.string.cvm_notif_muted) else getContext().getString(R.string.cvm_notif_unmuted))
    }

    private val _limitReachedData = MutableStateFlow<AnalysisResponse?>(null)
    val limitReachedData: StateFlow<AnalysisResponse?> = _limitReachedData

    // Misafir kullanıcının coin sayısı
    private val _guestCoins = MutableStateFlow(0)
    val guestCoins: StateFlow<Int> = _guestCoins

    val favoriteCoins: StateFlow<List<String>> = observeFavoriteCoins()
    val isCoinStarred: StateFlow<Boolean> = observeIsCoinStarred()
    val blockedCoins: StateFlow<List<String>> = observeBlockedCoins()
    val isCoinBlocked: StateFlow<Boolean> = observeIsCoinBlocked()
    val riskProfile: StateFlow<String> = observeRiskProfile()
    val isProfessionalMode: StateFlow<Boolean> = observeIsProfessionalMode()
    val isAutoModeEnabled: StateFlow<Boolean> = observeIsAutoModeEnabled()
    val autoRiskProfile: StateFlow<String> = observeAutoRiskProfile()

    // ✅ AUTO TRADER LIMIT SİSTEMİ - FLEXIBLE (Kullanıcı İstediği Limite Kadar Açabilir)
    // Strateji başına üst sınırlar
    private val AUTO_MODE_MAX_LIMITS: Map<String, Int>

    /**
     * Verilen strateji için üst sınır.
     * Strateji bilinmiyorsa 10 döner.
     */
    fun autoModeMaxLimit(profile: String): Int {
        // The lookup uppercases the profile, so "safe" and "SAFE" share one limit. Any unknown
        // profile falls back to 10.
        return AUTO_MODE_MAX_LIMITS[profile.uppercase()] ?: 10
    }

    /**
     * Strateji için kullanıcının kaydettiği limiti döner. Yoksa upper limit döner.
     */
    fun getAutoModeLimit(profile: String): Int {
        val max = autoModeMaxLimit(profile)
        // The saved value is clamped on every read, so if a strategy's maximum drops below a
        // stored limit, the lower maximum wins. For example, stored 15 with max 10 returns 10.
        // coerceIn requires max to be at least 1.
        return prefs.getInt("AUTO_MODE_LIMIT_${profile.uppercase()}", max).coerceIn(1, max)
    }

    /**
     * Kullanıcının auto-mode limitini local SharedPreferences'a VE sunucuya kaydet.
     */
    private fun persistAutoModeLimit(profile: String, limit: Int) {
        val max = autoModeMaxLimit(profile)
        // The limit is clamped once here, so the local value and the value sent to the server are
        // the same.
        val clamped = limit.coerceIn(1, max)
        prefs.edit().putInt("AUTO_MODE_LIMIT_${profile.uppercase()}", clamped).apply()

        // ✅ Backend'e de gönder
        viewModelScope.launch {
            try {
                // With no token, only the local save happens. A network error is swallowed and the
                // local value already written stays.
                if (token.isNotEmpty()) {
                    repository.updateAutoModeLimit("Bearer $token", profile, clamped)
                    Log.d(TAG, "⚙️ [SYNC] Auto mode limit synced to server: $profile=$clamped")
                }
            } catch (e: Exception) {
                // Ağ hatası yerel kaydı etkilemez
            }
        }
    }

}
