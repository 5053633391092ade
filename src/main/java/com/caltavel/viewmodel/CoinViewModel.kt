package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.AnalysisResponse
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinTransactionItem
import com.caltavel.FavoriteTrade
import com.caltavel.PendingCloseConfirmation
import com.caltavel.TradeStatsResponse
import com.caltavel.api.BinanceApi
import com.caltavel.data.CoinRepository
import com.google.gson.Gson
import java.util.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CoinViewModel"

    private val gson = Gson()
    private val repository: CoinRepository = CoinRepository()
    private val binanceApi: BinanceApi = BinanceApi()

    // Android Context
    private val appContext = application.applicationContext

    private var autoWindowJob: Job? = null
    private var priceTickerJob: Job? = null

    /**
     * There are three separate private preference files. Alarm timestamps and permanent stats are
     * kept apart from general settings.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("coin_prefs", Context.MODE_PRIVATE)
    private val alarmPrefs: SharedPreferences = application.getSharedPreferences("coin_alarm_prefs", Context.MODE_PRIVATE)
    private val statsPrefs: SharedPreferences = application.getSharedPreferences("coin_stats_prefs", Context.MODE_PRIVATE)

    private var processedTradeIds: MutableSet<Int> = mutableSetOf()

    private val _permanentWins = MutableStateFlow(statsPrefs.getInt("total_wins_permanent_v1", 0))
    private val _permanentLosses = MutableStateFlow(statsPrefs.getInt("total_losses_permanent_v1", 0))
    /**
     * Profit is derived from the same stored counters rather than stored itself: each win counts
     * as 45.0 and each loss as 30.0. For example, 3 wins and 2 losses give 3*45.0 - 2*30.0 = 75.0.
     */
    private val _permanentProfit = MutableStateFlow(statsPrefs.getInt("total_wins_permanent_v1", 0) * 45.0 - statsPrefs.getInt("total_losses_permanent_v1", 0) * 30.0)

    private var token: String = ""
    private val _userId = MutableStateFlow(0)
    private val _pendingCloseConfirmation = MutableStateFlow<PendingCloseConfirmation?>(null)
    private val _loggedIn = MutableStateFlow(false)

    private val _coins = MutableStateFlow(listOf("BTC", "ETH", "LTC", "XRP", "SOL"))
    private val _selectedCoin = MutableStateFlow("BTC")
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _analysisData = MutableStateFlow(AnalysisData())
    private val _error = MutableStateFlow("")
    private val _isLoading = MutableStateFlow(false)
    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _hiddenTradeIds = MutableStateFlow<Set<Int>>(emptySet())

    // Gizlenen işlemler hariç görünen işlem listesi
    val favoriteTrades: StateFlow<List<FavoriteTrade>> = combine(_virtualTrades, _hiddenTradeIds) { trades, hidden ->
        trades.filter { it.id !in hidden }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The count is taken over the visible list, so hidden auto trades are not counted.
     */
    val activeAutoCount: StateFlow<Int> = favoriteTrades.map { trades ->
        trades.count { it.isAuto }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Stats are rebuilt from the visible list on every change, so hiding a trade also removes it
     * from these stats.
     */
    val tradeStats: StateFlow<TradeStatsResponse> = favoriteTrades.map { trades ->
        buildTradeStats(trades)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, TradeStatsResponse())

    private val _realTradeStats = MutableStateFlow(TradeStatsResponse())

    /**
     * This is true when any visible trade is on the selected coin. Eagerly starts collection in
     * viewModelScope at once, so the value stays current even with no collector.
     */
    val isTradeFavorite: StateFlow<Boolean> = combine(_selectedCoin, favoriteTrades) { coin, trades ->
        trades.any { it.coin == coin }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _userName = MutableStateFlow("")
    private val _userEmail = MutableStateFlow("")
    private val _userPlan = MutableStateFlow("")

    // --- COIN STATE ---
    private val _coinBalance = MutableStateFlow(CoinBalanceResponse())
    private val _coinHistory = MutableStateFlow<List<CoinTransactionItem>>(emptyList())

    private val _signalAlertsEnabled = MutableStateFlow(prefs.getBoolean("signal_alerts_enabled", true))
    /**
     * The limit and remaining count both start at 5 and are not read from preferences.
     */
    private val _signalAlertsDailyLimit = MutableStateFlow(5)
    private val _signalAlertsRemaining = MutableStateFlow(5)

    private val _alarmMessage = MutableStateFlow("")
    private val _alarmCoin = MutableStateFlow("")
    private val _alarmTriggered = MutableStateFlow(false)

    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())

    private val _onlyFavoriteAlarms = MutableStateFlow(prefs.getBoolean("only_favorite_alarms", false))

    private val _notificationsMuted = MutableStateFlow(prefs.getBoolean("notifications_muted", false))

    /**
     * A one-time snapshot of the alarm preferences taken at construction. Only Long entries are
     * kept, so the cast cannot fail on other value types. Later writes to alarmPrefs are not
     * reflected in this map.
     */
    private val _alarmedCoinsWithTime = alarmPrefs.all.filterValues { it is Long }.mapValues { it.value as Long }
    /**
     * 180_000 ms is a 3-minute cooldown.
     */
    private val ALARM_COOLDOWN_MS: Long = 180_000L

    private val _limitReachedData = MutableStateFlow<AnalysisResponse?>(null)
    /**
     * A guest starts with 100 when nothing has been stored yet.
     */
    private val _guestCoins = MutableStateFlow(prefs.getInt("guest_remaining_coins", 100))

    private val _referansKodu = MutableStateFlow(prefs.getString("referans_kodu", "") ?: "")
    private val _favoriteCoins = MutableStateFlow(loadFavoriteCoinsFromDestek())
    val favoriteCoins: StateFlow<List<String>> = _favoriteCoins.asStateFlow()

    val isCoinStarred: StateFlow<Boolean> = combine(_selectedCoin, _favoriteCoins) { coin, favorites ->
        coin in favorites
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _blockedCoins = MutableStateFlow(loadBlockedCoinsFromDestek())
    val blockedCoins: StateFlow<List<String>> = _blockedCoins.asStateFlow()

    val isCoinBlocked: StateFlow<Boolean> = combine(_selectedCoin, _blockedCoins) { coin, blocked ->
        coin in blocked
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _riskProfile = MutableStateFlow(prefs.getString("user_risk_profile", "") ?: "")
    val riskProfile: StateFlow<String> = _riskProfile.asStateFlow()

    private val _isProfessionalMode = MutableStateFlow(false)
    val isProfessionalMode: StateFlow<Boolean> = _isProfessionalMode.asStateFlow()
    private val _isAutoModeEnabled = MutableStateFlow(prefs.getBoolean("auto_mode_enabled", false))
    val isAutoModeEnabled: StateFlow<Boolean> = _isAutoModeEnabled.asStateFlow()
    /**
     * "dengeli" is used both when the key is absent and when a stored null is read.
     */
    private val _autoRiskProfile = MutableStateFlow(prefs.getString("auto_risk_profile", "dengeli") ?: "dengeli")
    val autoRiskProfile: StateFlow<String> = _autoRiskProfile.asStateFlow()

    private val _currentlyProcessingCoins = mutableSetOf<String>()

    private val _pendingAutoCandidates = mutableListOf<PendingAutoCandidate>()

    /**
     * This takes the default constant once at construction. The window does not change for the
     * life of this instance.
     */
    private val AUTO_WINDOW_MS: Long = RemoteConfigManager.DEFAULT_AUTO_WINDOW_MS

    private val _manualLeverage = MutableStateFlow(prefs.getInt("pref_manual_leverage", 4))
    val manualLeverage: StateFlow<Int> = _manualLeverage.asStateFlow()
    /**
     * Margin, stop and TP multipliers are stored as Float and widened to Double. A value read back
     * only carries float precision.
     */
    private val _manualMargin = MutableStateFlow(prefs.getFloat("pref_manual_margin", 55f).toDouble())
    val manualMargin: StateFlow<Double> = _manualMargin.asStateFlow()
    private val _manualStopPercent = MutableStateFlow(prefs.getFloat("pref_manual_stop_pct", 35f).toDouble())
    val manualStopPercent: StateFlow<Double> = _manualStopPercent.asStateFlow()
    private val _manualTP1Multiplier = MutableStateFlow(prefs.getFloat("pref_manual_tp1_mult", 1.5f).toDouble())
    val manualTP1Multiplier: StateFlow<Double> = _manualTP1Multiplier.asStateFlow()
    private val _manualTP2Multiplier = MutableStateFlow(prefs.getFloat("pref_manual_tp2_mult", 2.0f).toDouble())
    val manualTP2Multiplier: StateFlow<Double> = _manualTP2Multiplier.asStateFlow()
    private val _manualDirectionOverride = MutableStateFlow(prefs.getString("pref_manual_direction", "AUTO") ?: "AUTO")
    val manualDirectionOverride: StateFlow<String> = _manualDirectionOverride.asStateFlow()

    /**
     * A new random id is generated for every ViewModel instance and is never persisted. It is
     * "AI-" followed by the first 8 UUID characters in upper case, for example "AI-3F2A9C1B".
     */
    private val deviceId: String = "AI-${java.util.UUID.randomUUID().toString().substring(0, 8).uppercase()}"

    private val _currentPrice = MutableStateFlow("")

    private val _exchangeConnected = MutableStateFlow(false)
    val exchangeConnected: StateFlow<Boolean> = _exchangeConnected.asStateFlow()
    private val _exchangeName = MutableStateFlow("")
    val exchangeName: StateFlow<String> = _exchangeName.asStateFlow()
    private val _exchangeMaskedKey = MutableStateFlow("")
    val exchangeMaskedKey: StateFlow<String> = _exchangeMaskedKey.asStateFlow()
    private val _exchangeConnectedAt = MutableStateFlow("")
    val exchangeConnectedAt: StateFlow<String> = _exchangeConnectedAt.asStateFlow()
    private val _exchangeCanConnect = MutableStateFlow(false)
    val exchangeCanConnect: StateFlow<Boolean> = _exchangeCanConnect.asStateFlow()

    private val _exchangeActionLoading = MutableStateFlow(false)
    val exchangeActionLoading: StateFlow<Boolean> = _exchangeActionLoading.asStateFlow()
    private val _realTradingEnabled = MutableStateFlow(false)
    val realTradingEnabled: StateFlow<Boolean> = _realTradingEnabled.asStateFlow()
    private val _realTradingActionLoading = MutableStateFlow(false)
    val realTradingActionLoading: StateFlow<Boolean> = _realTradingActionLoading.asStateFlow()
    private val _exchangeBalance = MutableStateFlow(0.0)
    val exchangeBalance: StateFlow<Double> = _exchangeBalance.asStateFlow()
    private val _exchangeBalanceLoading = MutableStateFlow(false)
    val exchangeBalanceLoading: StateFlow<Boolean> = _exchangeBalanceLoading.asStateFlow()

    /**
     * This is read once from the defaults, like AUTO_WINDOW_MS.
     */
    private val AUTO_MODE_MAX_LIMITS: Map<String, Int> = RemoteConfigManager.DEFAULT_AUTO_MODE_MAX_LIMITS

    // Sinyal kuyrukları
    private val _channelTouchQueue = ArrayDeque<ChannelTouchSignal>()
    /**
     * java.util.ArrayDeque rejects null elements and is not synchronized.
     */
    private val _agresifV2Queue = ArrayDeque<AgresifV2Signal>()
    private val _liquidityHuntQueue = ArrayDeque<LiquidityHuntTrigger>()
    /**
     * This is in memory only, so it starts empty for each new ViewModel instance.
     */
    private val _liquidityHuntSentThisSession: MutableSet<String> = mutableSetOf()

    /**
     * These are plain flags, so they are neither observable nor persisted.
     */
    private var _channelTouchQueueRunning = false
    private var _agresifV2QueueRunning = false
    private var _liquidityHuntQueueRunning = false
}
