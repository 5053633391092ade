package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.AnalysisResponse
import com.caltavel.FavoriteTrade
import com.caltavel.PendingCloseConfirmation
import com.caltavel.TradeStatsResponse
import com.caltavel.api.ApiClient
import com.google.gson.Gson
import java.util.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CoinViewModel"
    private val gson = Gson()
    private val prefs: SharedPreferences = application.getSharedPreferences("crypto_prefs", Context.MODE_PRIVATE)
    private val alarmPrefs: SharedPreferences = application.getSharedPreferences("alarm_data", Context.MODE_PRIVATE)
    private val repository = com.caltavel.data.CoinRepository(ApiClient.apiService)
    private val binanceApi = ApiClient.binanceApi
    private val appContext = application.applicationContext
// --- SAYAÇ ---
    private val statsPrefs = application.getSharedPreferences("permanent_stats", Context.MODE_PRIVATE)
    /**
     * Replaced in init with the ids read from statsPrefs.
     */
    private var processedTradeIds = mutableSetOf<Int>() // İşlenen işlem ID'lerini tutar

    private val _permanentWins = MutableStateFlow(0)
    private val _permanentLosses = MutableStateFlow(0)
    private val _permanentProfit = MutableStateFlow(0.0)

// --- SAYAÇ BİTTİ ---

    // --- AUTH ---
    private var token: String = ""
    private val _userId = MutableStateFlow(0)
    
    // Kapanış onayı için değişkenler
    private val _pendingCloseConfirmation = MutableStateFlow<PendingCloseConfirmation?>(null)
    
    private val _loggedIn = MutableStateFlow(false)

    // --- STATE ---
    private val _coins = MutableStateFlow<List<String>>(emptyList())
    private val _selectedCoin = MutableStateFlow("BTCUSDT")
    
    
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab
    
    private val _analysisData = MutableStateFlow<AnalysisData?>(null)
    private val _error = MutableStateFlow<String?>(null)

    private val _isLoading = MutableStateFlow(false)

    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _hiddenTradeIds = MutableStateFlow<Set<Int>>(emptySet())

    
    
    // 1. Görünen Değişkenler
    val favoriteTrades: StateFlow<List<FavoriteTrade>> = combine(_virtualTrades, _hiddenTradeIds) { trades, hidden ->
        // Sadece gizlenenleri ele, tarih filtresi koyma
        trades.filter { !hidden.contains(it.id) }.sortedByDescending { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // Aktif otomat işlemlerini sayan değişken
    val activeAutoCount: StateFlow<Int> = favoriteTrades.map { trades ->
        trades.count { !it.isClosed }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Kalıcı sayaçlardan hesaplanan işlem istatistikleri
    val tradeStats: StateFlow<TradeStatsResponse?> = combine(
        _permanentWins,
        _permanentLosses,
        _permanentProfit
    ) { w, l, p ->
        TradeStatsResponse(w, l, p)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

// Gerçek işlem istatistiklerini tutan flow
    private val _realTradeStats = MutableStateFlow<TradeStatsResponse?>(null)
    /**
     * True when at least one visible trade is on the selected coin; this match is case-sensitive,
     * unlike isCoinStarred and isCoinBlocked.
     */
    private val isTradeFavorite: StateFlow<Boolean> = combine(_selectedCoin, _virtualTrades, _hiddenTradeIds) { coin, trades, hidden ->
        Log.d("GİZEMLİ", "isTradeFavorite hesaplanıyor, aranan coin: $coin")
        Log.d("GİZEMLİ", "Toplam işlem sayısı: ${trades.size}")
        val onScreen = trades.any { it.coin == coin && !hidden.contains(it.id) }
        Log.d("GİZEMLİ", "Sonuç: $onScreen")
        onScreen
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)


    // ✅ USER INFO (Header/Profil için)
    private val _userName = MutableStateFlow<String>("")
    private val _userEmail = MutableStateFlow<String>("")
    private val _userPlan = MutableStateFlow<String>("free")

    // ✅ COİN BAKİYE
    private val _coinBalance = MutableStateFlow<com.caltavel.CoinBalanceResponse?>(null)
    private val _coinHistory = MutableStateFlow<List<com.caltavel.CoinTransactionItem>>(emptyList())


    // Sinyal / İşlem Alarm değerleri
    private val _signalAlertsEnabled = MutableStateFlow(true)
    private val _signalAlertsDailyLimit = MutableStateFlow<Int?>(null)
    private val _signalAlertsRemaining = MutableStateFlow<Int?>(null)

    private val _alarmMessage = MutableStateFlow<String?>(null)

    private val _alarmCoin = MutableStateFlow<String?>(null)
    private val _alarmTriggered = MutableStateFlow(false)
    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())
    /**
     * Read once at construction; later pref changes do not reach this flow by themselves.
     */
    private val _onlyFavoriteAlarms = MutableStateFlow(prefs.getBoolean("ONLY_FAVORITE_ALARMS", false))
    private val _notificationsMuted = MutableStateFlow(prefs.getBoolean("NOTIFICATIONS_MUTED", false))
    private val _alarmedCoinsWithTime = mutableMapOf<String, Long>()
    /**
     * 5 * 60 * 1000 = 300,000 ms, the same length as the heartbeat delay in init.
     */
    private val ALARM_COOLDOWN_MS = 5 * 60 * 1000L // 5 dakika
    private val _limitReachedData = MutableStateFlow<AnalysisResponse?>(null)

    private val _guestCoins = MutableStateFlow(0)

    private val _referansKodu = MutableStateFlow<String?>(null)

    private val _favoriteCoins = MutableStateFlow<List<String>>(emptyList())
    private val favoriteCoins: StateFlow<List<String>> = _favoriteCoins

    /**
     * Case-insensitive, so "btcusdt" in favorites matches a selected "BTCUSDT".
     */
    private val isCoinStarred: StateFlow<Boolean> = 
        combine(_selectedCoin, _favoriteCoins) { coin, favorites -> 
            favorites.any { it.equals(coin, ignoreCase = true) } 
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Engellenmiş coinler
    private val _blockedCoins = MutableStateFlow<List<String>>(emptyList())
    private val blockedCoins: StateFlow<List<String>> = _blockedCoins

    private val isCoinBlocked: StateFlow<Boolean> = combine(_selectedCoin, _blockedCoins) { coin, blocked ->
        blocked.any { it.equals(coin, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    
    private val _riskProfile = MutableStateFlow<String>("NORMAL")
    private val riskProfile: StateFlow<String> = _riskProfile

    // Profesyonel mod (manuel işlem) aktif mi?
    private val _isProfessionalMode = MutableStateFlow(false)
    private val isProfessionalMode: StateFlow<Boolean> = _isProfessionalMode

    // =================================================================
    // 🤖 BULUT OTOMATİK TRADE STATE'LERİ
    // =================================================================
    private val _isAutoModeEnabled = MutableStateFlow(false)
    private val isAutoModeEnabled: StateFlow<Boolean> = _isAutoModeEnabled

    private val _autoRiskProfile = MutableStateFlow<String>("NORMAL")
    private val autoRiskProfile: StateFlow<String> = _autoRiskProfile

    // Şu an işlenmekte olan coinler
    private val _currentlyProcessingCoins = mutableSetOf<String>()
    
    // Bekleyen otomatik işlem adayları
    private val _pendingAutoCandidates = mutableListOf<PendingAutoCandidate>()
    /**
     * 10,000 ms, that is 10 seconds.
     */
    private val AUTO_WINDOW_MS: Long = 10_000L

    // =================================================================
    // 👑 RİSK PROFİLİNE GÖRE MAKS LİMİTLER
    // =================================================================
    private val AUTO_MODE_MAX_LIMITS = mapOf(
        "KORUMALI" to 15,
        "NORMAL" to 10,
        "AGRESIF" to 20
    )
    
    // =================================================================
    // 🔥 CHANNEL TOUCH SIGNALS KUYRUĞU
    // =================================================================
    private val _channelTouchQueue = ArrayDeque<ChannelTouchSignal>()
    
    // =================================================================
    // 🔥 AGRESIF MOD 2.0 SIGNALS KUYRUĞU
    // =================================================================
    private val _agresifV2Queue = ArrayDeque<AgresifV2Signal>()
    
    // =================================================================
    // 🔥 LİKİDİTE AVI TRİGERLERİ KUYRUĞU
    // =================================================================
    private val _liquidityHuntQueue = ArrayDeque<LiquidityHuntTrigger>()
    
    /**
     * Held only in memory here, so it starts empty for each new ViewModel instance.
     */
    private val _liquidityHuntSentThisSession = mutableSetOf<String>()


    // =================================================================
// 🛠️ MANUEL TRADE AYARLARI STATE'LERİ (Profesyonel Panel İçin)
// =================================================================
    private val _manualLeverage = MutableStateFlow(20)
    private val manualLeverage: StateFlow<Int> = _manualLeverage

    private val _manualMargin = MutableStateFlow(100.0)
    private val manualMargin: StateFlow<Double> = _manualMargin

    private val _manualStopPercent = MutableStateFlow(4.0)
    private val manualStopPercent: StateFlow<Double> = _manualStopPercent

    private val _manualTP1Multiplier = MutableStateFlow(1.0) // Varsayılan 1.0 şablon değeri
    private val manualTP1Multiplier: StateFlow<Double> = _manualTP1Multiplier

    private val _manualTP2Multiplier = MutableStateFlow(2.0) // Varsayılan 2.0 şablon değeri
    private val manualTP2Multiplier: StateFlow<Double> = _manualTP2Multiplier

    private val _manualDirectionOverride = MutableStateFlow<String?>(null) // Elle seçilen yön (LONG/SHORT)
    private val manualDirectionOverride: StateFlow<String?> = _manualDirectionOverride

    // Cihaz ID
    private val deviceId: String

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block sees every
     * property declared above it, while those declared below it are not yet assigned.
     */
    init {

        token = prefs.getString("TOKEN", "") ?: ""
        // 0 stands for no stored user.
        _userId.value = prefs.getInt("USER_ID", 0)

        _userName.value = prefs.getString("USER_NAME", "Misafir") ?: "Misafir"
        _userEmail.value = prefs.getString("USER_EMAIL", "") ?: ""
        _userPlan.value = prefs.getString("USER_PLAN", "free") ?: "free"
        _riskProfile.value = prefs.getString("RISK_PROFILE", "NORMAL") ?: "NORMAL"
        
        // Bulut otomatik sistem yüklemeleri ve sunucu senkronizasyonu
        _autoRiskProfile.value = prefs.getString("AUTO_RISK_PROFILE", "NORMAL") ?: "NORMAL"
        _isProfessionalMode.value = prefs.getBoolean("PRO_MODE", false)
        _isAutoModeEnabled.value = prefs.getBoolean("AUTO_MODE_ACTIVE", false)
        syncAutoModeStateToServer(_isAutoModeEnabled.value, _autoRiskProfile.value)

        deviceId = Settings.Secure.getString(
            application.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        loadHiddenTrades()
        loadAlarmData()

        // ✅ ALARM DURUMUNU TEMİZLEME
        _alarmTriggered.value = false
        // The map is cleared and both saves run before loadAlarmCooldowns, so that load sees the
        // state written here; reordering these calls changes what it reads back.
        _alarmedCoinsWithTime.clear()
        saveAlarmData()
        saveAlarmCooldowns()
        loadAlarmCooldowns()

        // ✅ SAYACI KAYITTAN OKUMA (Persistent Loading)
        _permanentWins.value = statsPrefs.getInt("wins", 0)
        _permanentLosses.value = statsPrefs.getInt("losses", 0)
        // Profit is stored as a Float, so only about seven significant digits survive a restart.
        _permanentProfit.value = statsPrefs.getFloat("profit", 0f).toDouble()
        // Ids are stored as a string set; entries that do not parse as Int are dropped, and a
        // missing set yields an empty mutable set.
        processedTradeIds = statsPrefs.getStringSet("ids", emptySet())?.mapNotNull { it.toIntOrNull() }?.toMutableSet() ?: mutableSetOf()

        // An empty token means guest mode; only then is the default BTCUSDT analysis loaded
        // instead of all user data.
        if (token.isNotEmpty()) {
            _loggedIn.value = true
            loadAllData()
        } else {
            // ✅ TOKEN YOKSA SEÇİLİ COİNİN (BTCUSDT) ANALİZİNİ YÜKLE
            loadAnalysis(_selectedCoin.value, true)
        }


        loadCoins()
        startPriceTicker()

        // ✅ Favori işlemleri dinle
        viewModelScope.launch {
            // An empty collector keeps favoriteTrades subscribed for the whole viewModelScope, so
            // the WhileSubscribed(5000) timeout never stops it and activeAutoCount always has an
            // active upstream.
            favoriteTrades.collect { }
        }

        // 🔥 Favoriler alarmını 5 dakikada bir kontrol et (Background Heartbeat)
        viewModelScope.launch {
            while (true) {
                // 300_000 ms is 5 minutes, and the first check runs only after that first wait,
                // not at startup.
                delay(300_000) 
                if (token.isNotEmpty() && _loggedIn.value) {
                    checkFavoriteCoinsAlarm()
                }
            }
        }

        // 🛡️ Kapanış onayı kontrolü (Modal)
        viewModelScope.launch {
            while (true) {
                if (token.isNotEmpty() && _loggedIn.value) {
                    checkPendingCloseConfirmation()
                }
                // The check runs once right away, then every 20 seconds; the token and login state
                // are re-read on each pass.
                delay(20_000)
            }
        }
    }

    // 🔥 REAL-TIME PRICE TICKER
    private val _currentPrice = MutableStateFlow<Double?>(null)
    // =================================================================
    // EXCHANGE API STATE
    // =================================================================

    // UI'ın dinleyeceği değişkenler
    private val _exchangeConnected = MutableStateFlow(false)
    val exchangeConnected: StateFlow<Boolean> = _exchangeConnected

    private val _exchangeName = MutableStateFlow<String?>(null)
    val exchangeName: StateFlow<String?> = _exchangeName

    private val _exchangeMaskedKey = MutableStateFlow<String?>(null)
    val exchangeMaskedKey: StateFlow<String?> = _exchangeMaskedKey

    private val _exchangeConnectedAt = MutableStateFlow<String?>(null)
    val exchangeConnectedAt: StateFlow<String?> = _exchangeConnectedAt

    private val _exchangeCanConnect = MutableStateFlow(false)
    val exchangeCanConnect: StateFlow<Boolean> = _exchangeCanConnect

    private val _exchangeActionLoading = MutableStateFlow(false)
    val exchangeActionLoading: StateFlow<Boolean> = _exchangeActionLoading

    // Gerçek Bakiye Değişkenleri
    private val _exchangeBalance = MutableStateFlow<Double?>(null)
    val exchangeBalance: StateFlow<Double?> = _exchangeBalance

    private val _exchangeBalanceLoading = MutableStateFlow(false)
    val exchangeBalanceLoading: StateFlow<Boolean> = _exchangeBalanceLoading

    private val _realTradingEnabled = MutableStateFlow(false)
    val realTradingEnabled: StateFlow<Boolean> = _realTradingEnabled

    private val _realTradingActionLoading = MutableStateFlow(false)
    private val realTradingActionLoading: StateFlow<Boolean> = _realTradingActionLoading
}
