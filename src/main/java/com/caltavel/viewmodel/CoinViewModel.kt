/*
 * Keeps the state of a coin analysis and trading screen and exposes it as StateFlows. At
 * construction it restores the session, settings, alarm history and permanent win/loss counters
 * from three SharedPreferences files, then loads analysis, trades, favourites and exchange status
 * through the repository. Incoming signals enter through processIncomingSignal, which records
 * alarm history, puts auto-mode candidates into a timed window that ranks them by score, and sends
 * notifications behind a per-coin cooldown. Three strategy alarms feed FIFO queues, and each queue
 * starts at most one opening every five seconds. Auto-window, channel-touch and Agresif-V2
 * openings all go through saveTradeToHistory, and _currentlyProcessingCoins reserves a coin until
 * that call reports back through onComplete. Background loops poll prices every 4 s, pending close
 * confirmations every 20 s and favourite-coin alarms every 5 minutes.
 */
package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.AnalysisResponse
import com.caltavel.CloseConfirmationRespondRequest
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinTransactionItem
import com.caltavel.EntryData
import com.caltavel.FavoriteTrade
import com.caltavel.FusionResult
import com.caltavel.GoogleLoginRequest
import com.caltavel.PendingCloseConfirmation
import com.caltavel.R
import com.caltavel.RegisterRequest
import com.caltavel.SaveTradeRequest
import com.caltavel.TradeData
import com.caltavel.TradeStatsResponse
import com.caltavel.api.ApiClient
import com.caltavel.api.BinanceApi
import com.caltavel.data.CoinRepository
import com.caltavel.service.AlarmNotificationService
import com.caltavel.utils.LocaleHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the favorite/virtual trade list and opens positions for manual, pro and auto modes; every
 * server call is skipped while the token is empty.
 * AndroidViewModel supplies the Application context, which outlives any single Activity.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CoinViewModel"

    /**
     * One Gson instance serves several jobs: it stores alarm history and cooldowns as JSON in
     * alarmPrefs, reads them back, turns limit_reached error bodies into AnalysisResponse and
     * prints analysis bodies to the log.
     */
    private val gson = Gson()
    /**
     * Every backend call goes through this repository with an authorization string built at call
     * time as "Bearer $token", so a token changed by login or logout applies from the next call
     * and nothing needs rebuilding.
     */
    private val repository: CoinRepository = CoinRepository(ApiClient.apiService)
    /**
     * binanceApi is used only for the tradable symbol list and the 4-second price ticker, and
     * these calls carry no token, so they also run for guests.
     */
    private val binanceApi: BinanceApi = ApiClient.binanceApi

    // Android Context
    private val appContext = application.applicationContext
    /**
     * Each call wraps appContext through LocaleHelper.wrap again instead of caching one wrapped
     * context, so every string lookup and toast goes through whatever LocaleHelper applies at that
     * moment.
     */
    private fun getContext(): Context = LocaleHelper.wrap(appContext)

    /**
     * coin_prefs holds the session, settings and hidden trade IDs, and logout wipes it.
     * coin_alarm_prefs holds alarm state, the cooldown map and the catch-up cursor, and
     * coin_stats_prefs holds the permanent counters. Logout does not touch the last two files.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("coin_prefs", Context.MODE_PRIVATE)
    private val alarmPrefs: SharedPreferences = application.getSharedPreferences("coin_alarm_prefs", Context.MODE_PRIVATE)
    private val statsPrefs: SharedPreferences = application.getSharedPreferences("coin_stats_prefs", Context.MODE_PRIVATE)

    // İşlenmiş ID'ler (SharedPreferences'tan yükleniyor — Persistent History)
    private var processedTradeIds = statsPrefs.getStringSet("ids", emptySet())!!.mapNotNull { it.toIntOrNull() }.toMutableSet()

    // SharedPreferences'tan kalıcı verileri yükle
    private val _permanentWins = MutableStateFlow(statsPrefs.getInt("wins", 0))
    /**
     * Loaded once from coin_stats_prefs at construction, raised only by updatePermanentStats and
     * written back there in the same batch as the processed IDs, so the count and the ID set stay
     * in step on disk.
     */
    val permanentWins: StateFlow<Int> = _permanentWins

    /**
     * Rises by one for every closed trade that updatePermanentStats does not judge a win,
     * including trades whose result is neither WIN nor BREAKEVEN and whose pnl is missing.
     */
    private val _permanentLosses = MutableStateFlow(statsPrefs.getInt("losses", 0))
    val permanentLosses: StateFlow<Int> = _permanentLosses

    /**
     * The total is stored as a Float under "profit" and widened back to Double on load, so digits
     * beyond Float precision are lost each time the process restarts.
     */
    private val _permanentProfit = MutableStateFlow(statsPrefs.getFloat("profit", 0f).toDouble())
    val permanentProfit: StateFlow<Double> = _permanentProfit

    // --- AUTH ---
    var token: String = ""
    /**
     * Zero means no user. Login, register and Google login set it, and it is restored from USER_ID
     * at construction.
     */
    private val _userId = MutableStateFlow(0)
    val userId: StateFlow<Int> = _userId

    // Karar Onay Bekleme
    private val _pendingCloseConfirmation = MutableStateFlow<PendingCloseConfirmation?>(null)
    /**
     * Filled by the 20-second poll in init with the server's pending item, or with null when the
     * body has none. respondCloseConfirmation clears it before it answers the server, so the modal
     * closes at once.
     */
    val pendingCloseConfirmation: StateFlow<PendingCloseConfirmation?> = _pendingCloseConfirmation

    /**
     * The signal entry points check this flag, not token, before doing anything. It becomes true
     * in init when a stored token exists and after a successful login, register or Google login.
     */
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn

    // --- STATE ---
    private val _coins = MutableStateFlow<List<String>>(emptyList())
    /**
     * Sorted list of symbols whose status is TRADING, filled once by loadCoins and left empty if
     * that request fails.
     */
    val coins: StateFlow<List<String>> = _coins

    /**
     * Starts as BTCUSDT, so a guest with no token still gets an analysis load for it from init.
     */
    private val _selectedCoin = MutableStateFlow("BTCUSDT")
    val selectedCoin: StateFlow<String> = _selectedCoin

    private val _selectedTab = MutableStateFlow(0)
    /**
     * Written only by navigateToTab, inside a launched coroutine, so the new tab shows up after
     * the current frame instead of synchronously.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _analysisData = MutableStateFlow<AnalysisData?>(null)
    /**
     * Null while an analysis request is in flight, because loadAnalysis clears it first. It also
     * stays null after a failed or silent-empty load.
     */
    val analysisData: StateFlow<AnalysisData?> = _analysisData

    /**
     * One message slot for the UI. Non-silent analysis loads and login clear it first, and silent
     * loads never set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // Sanal yönetim
    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    /**
     * A client-only filter: the server never hears about hidden IDs. They are kept as decimal
     * strings under HIDDEN_TRADES and unreadable entries are dropped on load.
     */
    private val _hiddenTradeIds = MutableStateFlow<Set<Int>>(emptySet())

    // Gizlenen işlemler hariç görünen işlem listesi
    val favoriteTrades: StateFlow<List<FavoriteTrade>> = combine(_virtualTrades, _hiddenTradeIds) { trades, hidden ->
        trades.filter { it.id !in hidden }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Number of running auto trades (ACTIVE / OPEN / HALF_CLOSED with is_auto == 1)
    val activeAutoCount: StateFlow<Int> = _virtualTrades
        .map { trades ->
            trades.count {
                (it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED") && it.is_auto == 1
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Built from favoriteTrades, so hidden trades are left out here, unlike the permanent
     * counters, which loadFavoriteTrades feeds with the full server list.
     */
    val tradeStats: StateFlow<TradeStatsResponse> = favoriteTrades.map { trades ->
        buildTradeStats(trades)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, TradeStatsResponse())

    /**
     * Server-side statistics from loadRealTradeStats. A failed fetch keeps the previous value.
     */
    private val _realTradeStats = MutableStateFlow(TradeStatsResponse())
    val realTradeStats: StateFlow<TradeStatsResponse> = _realTradeStats

    /**
     * True when any visible trade in any status, closed ones included, uses the selected coin. The
     * comparison is case-sensitive, unlike isCoinStarred.
     */
    val isTradeFavorite: StateFlow<Boolean> = combine(_selectedCoin, favoriteTrades) { coin, trades ->
        trades.any { it.coin == coin }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ✅ USER INFO (Header/Profil için)
    private val _userName = MutableStateFlow("")
    val userName: StateFlow<String> = _userName

    private val _userEmail = MutableStateFlow("")
    val userEmail: StateFlow<String> = _userEmail

    /**
     * Defaults to "free" and is set back to "free" on logout or when the login response carries no
     * plan.
     */
    private val _userPlan = MutableStateFlow("free")
    val userPlan: StateFlow<String> = _userPlan

    // --- COIN STATE ---
    private val _coinBalance = MutableStateFlow<CoinBalanceResponse?>(null)
    /**
     * Null until the first successful loadCoinBalance and again after logout. A failed load keeps
     * the old value.
     */
    val coinBalance: StateFlow<CoinBalanceResponse?> = _coinBalance

    private val _coinHistory = MutableStateFlow<List<CoinTransactionItem>>(emptyList())
    val coinHistory: StateFlow<List<CoinTransactionItem>> = _coinHistory

    // Sinyal Alarmları (Signal Alerts)
    private val _signalAlertsEnabled = MutableStateFlow(true)
    /**
     * Starts true and is reset to true on logout. Once loadSignalAlertsStatus succeeds, the server
     * value replaces it.
     */
    val signalAlertsEnabled: StateFlow<Boolean> = _signalAlertsEnabled

    private val _signalAlertsDailyLimit = MutableStateFlow<Int?>(null)
    val signalAlertsDailyLimit: StateFlow<Int?> = _signalAlertsDailyLimit

    /**
     * Null means the server reported no daily limit. processIncomingSignal treats null as allowed,
     * and consumeSignalAlertLocally only counts down a value that is not null.
     */
    private val _signalAlertsRemaining = MutableStateFlow<Int?>(null)
    val signalAlertsRemaining: StateFlow<Int?> = _signalAlertsRemaining

    // --- ALARM STATES ---
    private val _alarmMessage = MutableStateFlow<String?>(null)
    /**
     * The message, coin and triggered flag are saved together by saveAlarmData and restored by
     * loadAlarmData. init then forces the triggered flag back to false.
     */
    val alarmMessage: StateFlow<String?> = _alarmMessage

    private val _alarmCoin = MutableStateFlow<String?>(null)
    val alarmCoin: StateFlow<String?> = _alarmCoin

    private val _alarmTriggered = MutableStateFlow(false)
    val alarmTriggered: StateFlow<Boolean> = _alarmTriggered

    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())
    /**
     * Newest entry first. processIncomingSignal keeps at most 50 entries, while
     * checkFavoriteCoinsAlarm prepends without a cap.
     */
    val alarmHistory: StateFlow<List<AlarmHistoryItem>> = _alarmHistory

    private val _onlyFavoriteAlarms = MutableStateFlow(prefs.getBoolean("ONLY_FAVORITE_ALARMS", false))
    /**
     * When true, processIncomingSignal leaves non-favourite coins out of the history, the
     * auto-mode window and notifications alike.
     */
    val onlyFavoriteAlarms: StateFlow<Boolean> = _onlyFavoriteAlarms

    // ✅ PUSH BİLDİRİM SES TOGGLE (Sessize Al / Aç)
    private val _notificationsMuted = MutableStateFlow(prefs.getBoolean("NOTIFICATIONS_MUTED", false))
    /**
     * Muting only stops the notification step of processIncomingSignal. History, auto-mode
     * candidates and the alert quota before that step are unaffected.
     */
    val notificationsMuted: StateFlow<Boolean> = _notificationsMuted

    // FIRLAMA ENGELLEYİCİ: Coin bazlı alarm önbelleği ve süre takibi
    // Key: Coin Name, Value: Last Alarm Timestamp (ms)
    private val _alarmedCoinsWithTime = mutableMapOf<String, Long>()
    /**
     * 180000 ms is three minutes. canShowAlarm compares it with the last alarm time stored for
     * each upper-cased coin.
     */
    private val ALARM_COOLDOWN_MS: Long = 180_000L

    // Limit aşıldığında gelen veriyi tut
    private val _limitReachedData = MutableStateFlow<AnalysisResponse?>(null)
    /**
     * Holds the response whose error is "limit_reached" so a dialog can show it.
     * dismissLimitDialog or a successful saveExchangeUid clears it.
     */
    val limitReachedData: StateFlow<AnalysisResponse?> = _limitReachedData

    private val _guestCoins = MutableStateFlow(prefs.getInt("guest_remaining_coins", 100))
    /**
     * Read from guest_remaining_coins with 100 when the key is missing. Logout clears the key, so
     * a later view model starts at 100 again.
     */
    val guestCoins: StateFlow<Int> = _guestCoins

    // --- REFERRAL STATES ---
    private val _referansKodu = MutableStateFlow<String?>(null)

    private val _favoriteCoins = MutableStateFlow<List<String>>(emptyList())
    /**
     * The server's list of starred coins. toggleFavoriteCoin changes it locally before the server
     * answers.
     */
    val favoriteCoins: StateFlow<List<String>> = _favoriteCoins.asStateFlow()

    /**
     * Compares without regard to case. With WhileSubscribed(5000) the combine stops 5 s after the
     * last collector leaves and reads false until it first emits.
     */
    val isCoinStarred: StateFlow<Boolean> = 
        combine(_selectedCoin, _favoriteCoins) { coin, favorites -> 
            favorites.any { it.equals(coin, ignoreCase = true) } 
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Engellenmiş coinler
    private val _blockedCoins = MutableStateFlow<List<String>>(emptyList())
    /**
     * Every signal entry point checks this list, without regard to case, and drops signals for
     * listed coins before queueing or recording them.
     */
    val blockedCoins: StateFlow<List<String>> = _blockedCoins.asStateFlow()

    /**
     * Same matching rule and sharing policy as isCoinStarred, applied to the blocked list.
     */
    val isCoinBlocked: StateFlow<Boolean> = combine(_selectedCoin, _blockedCoins) { coin, blocked ->
        blocked.any { it.equals(coin, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Auto-mode & Risk Profile state
    private val _riskProfile = MutableStateFlow(prefs.getString("RISK_PROFILE", "NORMAL") ?: "NORMAL")
    /**
     * The manual risk profile. setAutoMode falls back to it when no profile is given, it is the
     * default sizing profile, and it is the default risk_profile saved with a trade.
     */
    val riskProfile: StateFlow<String> = _riskProfile.asStateFlow()

    private val _isProfessionalMode = MutableStateFlow(prefs.getBoolean("PRO_MODE", false))
    /**
     * In pro mode applyRiskProfileToTrade takes the manual multipliers and stop, and
     * saveTradeToHistory marks manual saves with is_pro = 1.
     */
    val isProfessionalMode: StateFlow<Boolean> = _isProfessionalMode.asStateFlow()

    // =================================================================
    // 🤖 BULUT OTOMATİK TRADE STATE'LERİ
    // =================================================================
    private val _isAutoModeEnabled = MutableStateFlow(prefs.getBoolean("AUTO_MODE_ACTIVE", false))
    /**
     * Persisted under AUTO_MODE_ACTIVE. The signal window and all three strategy queues refuse
     * work while it is false.
     */
    val isAutoModeEnabled: StateFlow<Boolean> = _isAutoModeEnabled.asStateFlow()

    private val _autoRiskProfile = MutableStateFlow(prefs.getString("AUTO_RISK_PROFILE", "NORMAL") ?: "NORMAL")
    /**
     * Decides which limit the auto window uses. The channel-touch, Agresif-V2 and liquidity-hunt
     * entries accept signals only while it is exactly "AGRESIF".
     */
    val autoRiskProfile: StateFlow<String> = _autoRiskProfile.asStateFlow()

    // Şu an işlenmekte olan coinler
    private val _currentlyProcessingCoins = mutableSetOf<String>()

    // Bekleyen otomatik işlem adayları
    private val _pendingAutoCandidates = mutableListOf<PendingAutoCandidate>()

    /**
     * Non-null while an auto-mode window is waiting or being evaluated. processIncomingSignal
     * starts a new window only when this job is missing or no longer active.
     */
    private var autoWindowJob: Job? = null

    /**
     * Time between the first candidate of a window and its evaluation. Signals that arrive in
     * between join the same window.
     */
    private val AUTO_WINDOW_MS: Long = RemoteConfigManager.DEFAULT_AUTO_WINDOW_MS

    // ✅ AUTO TRADER LIMIT SİSTEMİ - FLEXIBLE (Kullanıcı İstediği Limite Kadar Açabilir)
    // Strateji başına üst sınırlar
    private val AUTO_MODE_MAX_LIMITS: Map<String, Int> = RemoteConfigManager.DEFAULT_AUTO_MODE_MAX_LIMITS

    // =================================================================
// 🛠️ MANUEL TRADE AYARLARI STATE'LERİ (Profesyonel Panel İçin)
// =================================================================
    // The pro panel writes these flows directly, so they are exposed as MutableStateFlow.
    private val _manualLeverage = MutableStateFlow(20)
    /**
     * Exposed as MutableStateFlow, so the panel can write it directly as well as through
     * setManualLeverage. No range is enforced anywhere in this class.
     */
    val manualLeverage: MutableStateFlow<Int> = _manualLeverage

    private val _manualMargin = MutableStateFlow(100.0)
    val manualMargin: MutableStateFlow<Double> = _manualMargin

    private val _manualStopPercent = MutableStateFlow(4.0)
    val manualStopPercent: StateFlow<Double> = _manualStopPercent
    /**
     * manualStopPercent and manualStopPct are one flow, so a write through manualStopPct also
     * reaches readers of the read-only view.
     */
    val manualStopPct: MutableStateFlow<Double> = _manualStopPercent

    private val _manualTP1Multiplier = MutableStateFlow(1.0) // Varsayılan 1.0 şablon değeri
    val manualTP1Multiplier: MutableStateFlow<Double> = _manualTP1Multiplier

    private val _manualTP2Multiplier = MutableStateFlow(2.0) // Varsayılan 2.0 şablon değeri
    val manualTP2Multiplier: MutableStateFlow<Double> = _manualTP2Multiplier

    private val _manualDirectionOverride = MutableStateFlow<String?>(null) // Elle seçilen yön (LONG/SHORT)
    /**
     * loadAnalysis clears it for every coin load, silent ones too, and setProfessionalMode(false)
     * clears it as well, so a chosen direction lasts only for the current analysis.
     */
    val manualDirectionOverride: StateFlow<String?> = _manualDirectionOverride.asStateFlow()

    // ── Cihaz kimliği ──────────────────
    // Sistemin Android ID'sini cihazın model / marka / cihaz / üretici
    // bilgilerinden oluşan etiketle birleştirir.
    private val deviceId: String = run {
        // Falls back to "unknown" when the platform returns null for ANDROID_ID.
        val androidId = Settings.Secure.getString(
            application.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        // The result has the form androidId:MODEL|BRAND|DEVICE|MANUFACTURER. It is sent as
        // X-Device-ID on analysis requests and inside the login, register and Google login
        // requests.
        val label = "${Build.MODEL}|${Build.BRAND}|${Build.DEVICE}|${Build.MANUFACTURER}"
        "$androidId:$label"
    }

    // 🔥 REAL-TIME PRICE TICKER
    private val _currentPrice = MutableStateFlow<String?>(null)
    /**
     * Kept so that startPriceTicker can cancel an earlier loop before it starts a new one, which
     * keeps one ticker running at a time.
     */
    private var priceTickerJob: Job? = null

    // =================================================================
    // EXCHANGE API STATE
    // =================================================================

    // UI'ın dinleyeceği değişkenler
    private val _exchangeConnected = MutableStateFlow(false)
    /**
     * loadExchangeStatus sets all the exchange fields below from one response. A failed request
     * leaves every one of them unchanged.
     */
    val exchangeConnected: StateFlow<Boolean> = _exchangeConnected

    private val _exchangeName = MutableStateFlow<String?>(null)
    val exchangeName: StateFlow<String?> = _exchangeName

    private val _exchangeMaskedKey = MutableStateFlow<String?>(null)
    val exchangeMaskedKey: StateFlow<String?> = _exchangeMaskedKey

    private val _exchangeConnectedAt = MutableStateFlow<String?>(null)
    val exchangeConnectedAt: StateFlow<String?> = _exchangeConnectedAt

    private val _exchangeCanConnect = MutableStateFlow(false)
    val exchangeCanConnect: StateFlow<Boolean> = _exchangeCanConnect

    /**
     * True while connectExchange or disconnectExchange waits for the server. Both reset it whether
     * the call succeeds or fails.
     */
    private val _exchangeActionLoading = MutableStateFlow(false)
    val exchangeActionLoading: StateFlow<Boolean> = _exchangeActionLoading

    // Gerçek Bakiye Değişkenleri
    // Exchange account balance (fetched live from exchange via API)
    private val _exchangeBalance = MutableStateFlow<Double?>(null)
    /**
     * Null when no exchange is connected, and also after any failed balance fetch, not only before
     * the first one.
     */
    val exchangeBalance: StateFlow<Double?> = _exchangeBalance

    private val _exchangeBalanceLoading = MutableStateFlow(false)
    val exchangeBalanceLoading: StateFlow<Boolean> = _exchangeBalanceLoading

    // Real trading enable/disable state
    private val _realTradingEnabled = MutableStateFlow(false)
    /**
     * Server-reported flag. processLiquidityHuntAlarm requires it, while the channel-touch and
     * Agresif-V2 paths do not read it.
     */
    val realTradingEnabled: StateFlow<Boolean> = _realTradingEnabled

    private val _realTradingActionLoading = MutableStateFlow(false)
    val realTradingActionLoading: StateFlow<Boolean> = _realTradingActionLoading

    // Sinyal kuyrukları
    // =================================================================
    // 🔥 CHANNEL TOUCH SIGNALS KUYRUĞU
    // =================================================================
    private val _channelTouchQueue = ArrayDeque<ChannelTouchSignal>()
    /**
     * FIFO queues: the entry functions add at the end and the runners take from the front. Each
     * queue object is also its own lock.
     */
    private val _agresifV2Queue = ArrayDeque<AgresifV2Signal>()
    private val _liquidityHuntQueue = ArrayDeque<LiquidityHuntTrigger>()
    /**
     * Keys have the form COIN-DIRECTION. Nothing in this class removes a key, so each pair is
     * queued at most once for the life of this view model.
     */
    private val _liquidityHuntSentThisSession: MutableSet<String> = mutableSetOf()

    /**
     * Each flag is read and written only while holding its queue's lock. The runner clears its
     * flag in the same locked step that finds the queue empty, so a signal added at that moment
     * either is taken by the running loop or starts a new runner.
     */
    private var _channelTouchQueueRunning = false
    private var _agresifV2QueueRunning = false
    private var _liquidityHuntQueueRunning = false

    /**
     * Order matters: the token is read first, so the auto-mode sync and the data loads below
     * already send it.
     */
    init {

        // The auto-mode sync that follows runs with this token and returns without a request when
        // it is empty.
        token = prefs.getString("TOKEN", "") ?: ""
        _userId.value = prefs.getInt("USER_ID", 0)

        _userName.value = prefs.getString("USER_NAME", "Misafir") ?: "Misafir"
        _userEmail.value = prefs.getString("USER_EMAIL", "") ?: ""
        _userPlan.value = prefs.getString("USER_PLAN", "free") ?: "free"

        // Bulut otomatik sistem yüklemeleri ve sunucu senkronizasyonu
        syncAutoModeStateToServer(_isAutoModeEnabled.value, _autoRiskProfile.value)

        // Hidden IDs are restored before any trade list arrives, so favoriteTrades never briefly
        // shows hidden trades.
        loadHiddenTrades()
        loadAlarmData()

        // ✅ ALARM DURUMUNU TEMİZLEME
        _alarmTriggered.value = false
        // The cooldown map is emptied and the empty map is saved, so the loadAlarmCooldowns call
        // below finds nothing. Every new view model therefore starts with no per-coin cooldowns.
        _alarmedCoinsWithTime.clear()
        saveAlarmData()
        saveAlarmCooldowns()
        // putAll only adds entries, so the map stays empty here after the clearing above.
        loadAlarmCooldowns()

        // A stored token counts as a logged-in session without checking it with the server.
        // loadAllData then loads the analysis silently, while the guest branch loads it with
        // errors shown.
        if (token.isNotEmpty()) {
            _loggedIn.value = true
            loadAllData()
        } else {
            // ✅ TOKEN YOKSA SEÇİLİ COİNİN (BTCUSDT) ANALİZİNİ YÜKLE
            loadAnalysis(_selectedCoin.value, true)
        }


        // Both the symbol list and the ticker come from binanceApi without a token, so they run in
        // both branches above.
        loadCoins()
        // The ticker runs until viewModelScope is cancelled and also refreshes open virtual trades
        // every tick.
        startPriceTicker()

        // 🔥 Favoriler alarmını 5 dakikada bir kontrol et (Background Heartbeat)
        viewModelScope.launch {
            // The delay comes first, so the first favourite alarm check happens five minutes after
            // construction and every five minutes after that while logged in.
            while (true) {
                delay(300_000) 
                if (token.isNotEmpty() && _loggedIn.value) {
                    checkFavoriteCoinsAlarm()
                }
            }
        }

        // 🛡️ Kapanış onayı kontrolü (Modal)
        viewModelScope.launch {
            // The check comes before the delay, so the first poll happens right away and then
            // every 20 seconds while logged in.
            while (true) {
                if (token.isNotEmpty() && _loggedIn.value) {
                    checkPendingCloseConfirmation()
                }
                delay(20_000)
            }
        }
    }

    /**
     * The tab changes inside a launched coroutine. A coin is selected and loaded with errors shown
     * only when one is passed, so navigateToTab(2) keeps the current coin and analysis.
     */
    fun navigateToTab(tab: Int, coin: String? = null) {
        viewModelScope.launch {
            _selectedTab.value = tab
            if (coin != null) {
                _selectedCoin.value = coin
                loadAnalysis(coin)
            }
            Log.d(TAG, "\u011f\u0178\u0161\u20ac Navigating to Tab: $tab | Coin: $coin")
        }
    }

    // ✅ REAL STATS: repository.getTradeStats ile gerçek istatistikleri çek
    fun loadRealTradeStats() {
        // Returns without a request for guests. A failed response or exception keeps the previous
        // realTradeStats.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.getTradeStats("Bearer $token")
                if (res.isSuccessful) {
                    res.body()?.let { _realTradeStats.value = it }
                }
            } catch (e: Exception) {
                Log.w(TAG, "\u00e2\u0161\u00a0\u00ef\u00b8\u008f loadRealTradeStats hata: ${e.message}")
            }
        }
    }

    /**
     * Counts the closed trades of the list; a trade is a win by the same rule as the permanent
     * counter below.
     */
    private fun buildTradeStats(trades: List<FavoriteTrade>): TradeStatsResponse {
        // A trade counts as closed when its status starts with CLOSED. Every other status is left
        // out, and so is a null status.
        val closed = trades.filter { it.status?.startsWith("CLOSED") == true }
        // A win can have negative pnl: tp1_hit or a BREAKEVEN result counts as a win whatever pnl
        // says. A null pnl counts as 0.0.
        val wins = closed.count { it.result == "WIN" || it.result == "BREAKEVEN" || (it.pnl ?: 0.0) > 0.0 || it.tp1_hit }
        // An empty closed list gives 0.0 without dividing. For example closed trades with pnl 3.0,
        // -2.0 with tp1_hit, and -1.0 give 2 wins, 1 loss, 66.67 percent and a total pnl of 0.0.
        val winRate = if (closed.isEmpty()) 0.0 else wins * 100.0 / closed.size
        return TradeStatsResponse(true, closed.size, wins, closed.size - wins, winRate, closed.sumOf { it.pnl ?: 0.0 })
    }

    // ðŸ† PERMANENT COUNTER ENGINE: Sadece kapanan işlemleri sayar, her işlem 1 kez sayılır
    private fun updatePermanentStats(trades: List<FavoriteTrade>) {
        // Each closed trade ID is counted once, however often the list is reloaded, because IDs go
        // into processedTradeIds. changed makes sure disk is written only when something new was
        // added.
        var changed = false

        // The caller passes the full server list, so hidden trades still count here.
        trades.filter { it.status?.startsWith("CLOSED") == true }.forEach { t ->
            if (!processedTradeIds.contains(t.id)) {
                // A missing pnl counts as 0.0, so a trade with no pnl and no win marker adds a
                // loss and no profit.
                val pnl = t.pnl ?: 0.0

                // Kazanç kriteri: result=="WIN" veya "BREAKEVEN", TP1 vurdu veya pnl > 0
                val isWin = t.result == "WIN" || t.result == "BREAKEVEN" || pnl > 0.0 || t.tp1_hit

                // For example a closed LOSS with pnl -1.5 and tp1_hit true still raises wins, and
                // its -1.5 is still added to the profit total.
                if (isWin) _permanentWins.value++ else _permanentLosses.value++
                _permanentProfit.value += pnl
                // The ID is recorded only after its result has been counted, so a trade that only
                // later reaches a CLOSED status is counted when it does.
                processedTradeIds.add(t.id)
                changed = true
                Log.d(TAG, "\u011f\u0178\u201c\u009d Permanent Stat Added: ${t.coin} | PNL: $pnl | Result: ${if(isWin) "WIN" else "LOSS"}")
            }
        }

        // wins, losses, profit and the ID set go out in one editor and one apply(), so a later
        // restart reads matching values.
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

    /**
     * Flips the filter, writes it at once and shows a toast that names the new state.
     */
    fun toggleAlarmFilter() {
        _onlyFavoriteAlarms.value = !_onlyFavoriteAlarms.value
        prefs.edit().putBoolean("ONLY_FAVORITE_ALARMS", _onlyFavoriteAlarms.value).apply()
        showToast(if(_onlyFavoriteAlarms.value) getContext().getString(R.string.cvm_alarm_only_fav_on) else getContext().getString(R.string.cvm_alarm_all_on))
    }

    fun toggleOnlyFavoriteAlarms() = toggleAlarmFilter()

    /**
     * Flips and persists the mute flag. Only the notification step of processIncomingSignal reads
     * it.
     */
    fun toggleNotificationsMuted() {
        _notificationsMuted.value = !_notificationsMuted.value
        prefs.edit().putBoolean("NOTIFICATIONS_MUTED", _notificationsMuted.value).apply()
        showToast(if (_notificationsMuted.value) getContext().getString(R.string.cvm_notif_muted) else getContext().getString(R.string.cvm_notif_unmuted))
    }

    /**
     * Verilen strateji için üst sınır.
     * Strateji bilinmiyorsa 10 döner.
     */
    fun autoModeMaxLimit(profile: String): Int {
        // The profile is upper-cased before the lookup, so "agresif" and "AGRESIF" find the same
        // entry. A profile missing from the map gets 10.
        return AUTO_MODE_MAX_LIMITS[profile.uppercase()] ?: 10
    }

    /**
     * Strateji için kullanıcının kaydettiği limiti döner. Yoksa upper limit döner.
     */
    fun getAutoModeLimit(profile: String): Int {
        val max = autoModeMaxLimit(profile)
        // A stored value is clamped to 1..max. For a profile missing from the map (max 10), a
        // stored 0 reads as 1, a stored 15 as 10, and no stored key as 10.
        return prefs.getInt("AUTO_MODE_LIMIT_${profile.uppercase()}", max).coerceIn(1, max)
    }

    /**
     * Kullanıcının auto-mode limitini local SharedPreferences'a VE sunucuya kaydet.
     */
    private fun persistAutoModeLimit(profile: String, limit: Int) {
        // The value is clamped before it is stored and sent, so the server receives exactly what
        // was saved locally.
        val max = autoModeMaxLimit(profile)
        val clamped = limit.coerceIn(1, max)
        // The key uses the upper-cased profile, matching what getAutoModeLimit reads.
        prefs.edit().putInt("AUTO_MODE_LIMIT_${profile.uppercase()}", clamped).apply()

        // ✅ Backend'e de gönder
        viewModelScope.launch {
            try {
                if (token.isNotEmpty()) {
                    // The response is not inspected. Only a thrown exception is caught, and the
                    // local value stays either way.
                    repository.updateAutoModeLimit("Bearer $token", profile, clamped)
                    Log.d(TAG, "⚙️ [SYNC] Auto mode limit synced to server: $profile=$clamped")
                }
            } catch (e: Exception) {
                // Ağ hatası yerel kaydı etkilemez
            }
        }
    }

    /**
     * Ölçekli Scalp skorunu güvenli çekim yapar. Analiz verisi query yoksa ya
     * da okuma anı çökme yaparsa 0.0 döner.
     */
    private fun extractScalpScore(fullData: JSONObject?): Double {
        // Reads analysis.SCALP.score from the raw signal JSON. A missing object or score, a null
        // fullData and any exception all give 0.0, which puts such a candidate at the bottom of
        // the ranking.
        if (fullData == null) return 0.0
        return try {
            fullData.optJSONObject("analysis")
                ?.optJSONObject("SCALP")
                ?.optDouble("score", 0.0) ?: 0.0
        } catch (e: Exception) {
            0.0
        }
    }

    /**
    * Pencere kapandığında çağrılır. Bekleyen adayları skora, eşitlikte favori
    * durumuna göre sıralar ve limit dahilinde olanları sırayla işleme alır.
    */
    private fun processAutoModeWindow() {
        // Adayları atomik olarak sırala ve bekleyen listeyi temizle
        val candidates = synchronized(_pendingAutoCandidates) {
            // Highest score first, favourites before others on equal scores. For example A(0.8,
            // not fav), B(0.8, fav) and C(0.9, not fav) are taken as C, B, A.
            val sorted = _pendingAutoCandidates.sortedWith(
                compareByDescending<PendingAutoCandidate> { it.score }.thenByDescending { it.isFav }
            )
            // Clearing under the same lock as the copy means a signal that arrives during
            // evaluation goes into a fresh list and opens a new window.
            _pendingAutoCandidates.clear()
            sorted
        }
        // Reached when a window ends with no candidates, so there is nothing to evaluate.
        if (candidates.isEmpty()) return

        Log.d(TAG, "\u011f\u0178\u008e\u00af [AUTO-MODE] Pencere kapand\u00c4\u00b1, ${candidates.size} aday uyum+skora g\u00c3\u00b6re de\u00c4\u0178erlendiriliyor: ${candidates.joinToString { "${it.coin}(${it.score})" }}")

        // Aktif işlemlerin anlık görüntüsü; tüm adaylar için aynı görüntü kullanılır.
        val activeTradesSnapshot = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        // This count is taken once and not updated inside the loop. Within one window, capacity
        // grows only through coins added to _currentlyProcessingCoins.
        val activeAutoCountSnapshot = activeTradesSnapshot.count { it.is_auto == 1 }
        val autoRiskProfile = _autoRiskProfile.value
        // The limit is read once per window for the current auto profile, so a profile change
        // during evaluation applies from the next window.
        val maxAutoModeLimitValue = getAutoModeLimit(autoRiskProfile)

        for (cand in candidates) {
            // Already upper-cased by processIncomingSignal.
            val upperCoin = cand.coin

            // Aktif/açık bir işlemde aynı coinin varlığını kontrol et
            val isAlreadyInTradeSnapshot = activeTradesSnapshot.any { it.coin.equals(upperCoin, ignoreCase = true) }
            // Checks the live list as well as the snapshot, so a trade that arrived after the
            // snapshot still blocks a second opening for the coin.
            val isAlreadyTradingSnapshot = _virtualTrades.value.any {
                it.coin.equals(upperCoin, ignoreCase = true) && (it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED")
            }
            val isAlreadyInTradeFinal = isAlreadyInTradeSnapshot || isAlreadyTradingSnapshot

            // ATOMİK GATE: kapasite ve kilit bu senkronize blok içinde kontrol edilir;
            // kilit, işlem başlatılmadan önce alınır.
            synchronized(_currentlyProcessingCoins) {
                // Aktif otomatik işlemler + şu an işlenen coinler limitle karşılaştırılır.
                val prospectiveAutoCount = activeAutoCountSnapshot + _currentlyProcessingCoins.size
                Log.d(TAG, "\u011f\u0178\u00a4\u2013 [AUTO-MODE] S\u00c4\u00b1ral\u00c4\u00b1 De\u00c4\u0178erlendirme: $upperCoin | Skor: ${cand.score} | Fav: ${cand.isFav} | Active: $activeAutoCountSnapshot | Processing: ${_currentlyProcessingCoins.size} | Limit: $maxAutoModeLimitValue | Profile: $autoRiskProfile")

                // Capacity, an existing trade and an in-flight reservation are all checked inside
                // the lock. With limit 5, 3 active auto trades and nothing in flight, the first
                // two accepted candidates see 3 and 4, and the third sees 5 and is skipped.
                if (prospectiveAutoCount < maxAutoModeLimitValue && !isAlreadyInTradeFinal && !_currentlyProcessingCoins.contains(upperCoin)) {
                    // The reservation is added before the coroutine starts, so the next candidate
                    // in this loop already counts it.
                    _currentlyProcessingCoins.add(upperCoin)
                    Log.d(TAG, "\u011f\u0178\u00a4\u2013 [AUTO-MODE] $upperCoin i\u00c5\u0178leme al\u00c4\u00b1n\u00c4\u00b1yor (skor=${cand.score})... (Limit: $prospectiveAutoCount/$maxAutoModeLimitValue)")

                    // Each accepted candidate opens in its own coroutine, so the loop finishes
                    // without waiting for any save.
                    viewModelScope.launch {
                        // Every path below that gives up or finishes must call this, or the coin
                        // stays reserved and keeps taking up a slot.
                        fun releaseLock() {
                            synchronized(_currentlyProcessingCoins) {
                                _currentlyProcessingCoins.remove(upperCoin)
                            }
                        }

                        // Commas are removed before parsing, so "1,234.5" becomes 1234.5. A
                        // missing or unparsable price gives 0.0, which takes the fallback branch.
                        val requestPrice = cand.fullData?.optString("price", "0")?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        // optInt gives 0 when the key is missing, and -1 only when fullData is
                        // null. Both end up as leverage 5 below.
                        val cachedRecommendedLeverage = cand.fullData?.optInt("recommendedLeverage") ?: -1

                        // Needs both the signal JSON and a positive price, so catch-up signals,
                        // which carry no JSON, can never open a trade here.
                        val tradeData = if (cand.fullData != null && requestPrice > 0.0) {
                            val tp2Value = cand.fullData.optString("tp2", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            val tp3Value = cand.fullData.optString("tp3", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            val stopValue = cand.fullData.optString("stop", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            // TP1 is the midpoint between entry and TP2. For example price 100 and
                            // tp2 110 give tp1 105, and for a short, price 100 and tp2 90 give 95.
                            val tp1Value = requestPrice + (tp2Value - requestPrice) / 2
                            TradeData(
                                signal = cand.direction,
                                price = requestPrice,
                                tp1 = tp1Value,
                                tp2 = tp2Value,
                                tp3 = tp3Value,
                                stopLoss = stopValue,
                                leverage = cachedRecommendedLeverage.takeIf { it > 0 } ?: 5,
                                leverageReason = "Otonom Strateji"
                            )
                        } else {
                            Log.w(TAG, "âš ï¸ [AUTO-MODE] $upperCoin iÃ§in geÃ§erli veri bulunamadÄ±, iÅŸlem oluÅŸturulamadÄ±.")
                            // The reservation is released before the early return, so the coin can
                            // be considered again in a later window.
                            releaseLock()
                            return@launch
                        }
                        // The AGRESIF sizing branch returns the balance argument unchanged.
                        val positionSize = calculateSuggestedPositionSize(102.31, "AGRESIF")

                        // Kilit, kayıt sonucu ne olursa olsun onComplete içinde bırakılır.
                        saveTradeToHistory(tradeData, upperCoin, cand.direction, "0", cachedRecommendedLeverage.takeIf { it > 0 } ?: 5, positionSize, 1, autoRiskProfile, { savedSuccessfully ->
                            releaseLock()
                            // The callback also runs after refusals inside saveTradeToHistory,
                            // such as the 25-trade cap or a duplicate, so the reservation is
                            // released in those cases too.
                            Log.d(TAG, if (savedSuccessfully) "âœ… [AUTO-MODE] $upperCoin baÅŸarÄ±yla aÃ§Ä±ldÄ±." else "âš ï¸ [AUTO-MODE] $upperCoin aÃ§Ä±lÄ±ÅŸ baÅŸarÄ±sÄ±z (backend cevabÄ±), kilit temizlendi.")
                        }, {})
                    }
                } else {
                    // These checks are independent, so a skipped candidate can log more than one
                    // reason.
                    if (prospectiveAutoCount >= maxAutoModeLimitValue) {
                        Log.d(TAG, "\u00e2\u008f\u00b8\u00ef\u00b8\u008f [AUTO-MODE] Limit dolu ($prospectiveAutoCount/$maxAutoModeLimitValue). $upperCoin atland\u00c4\u00b1 (skor=${cand.score}).")
                    }
                    if (isAlreadyInTradeFinal) {
                        Log.d(TAG, "\u011f\u0178\u0161\u00ab [AUTO-MODE] $upperCoin zaten aktif i\u00c5\u0178lemde, atland\u00c4\u00b1.")
                    }
                    if (_currentlyProcessingCoins.contains(upperCoin)) {
                        Log.d(TAG, "\u00e2\u008f\u00b3 [AUTO-MODE] $upperCoin \u00c5\u0178u an i\u00c5\u0178leniyor, m\u00c3\u00bckerrer istek engellendi.")
                    }
                }
            }
        }
    }

    /**
     * Kanal temas sinyali girişi. Sadece oturum açık ve AGRESİF otomatik mod açıkken,
     * engellenmemiş coinin sinyalini kuyruğa ekler.
     */
    fun processChannelTouchAlarm(coin: String, direction: String, entry: Double, stop: Double, target: Double) {
        // Upper-cased before the blocked check, so the case-insensitive comparison and the later
        // queue entries use one spelling.
        val upperCoin = coin.uppercase()
        if (!_loggedIn.value) return
        // Only auto mode with the AGRESIF profile accepts channel signals. Any other state drops
        // the signal without a log line.
        if (!_isAutoModeEnabled.value || _autoRiskProfile.value != "AGRESIF") {
            return
        }
        val isBlocked = _blockedCoins.value.any { it.equals(upperCoin, ignoreCase = true) }
        if (isBlocked) {
            Log.d(TAG, "🚫 [KANAL-TEMAS] $upperCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            return
        }

        // The flag is set inside the lock, so when signals arrive close together exactly one
        // caller sees it false and launches the runner. The others just add their signal.
        var launchRunner = false
        synchronized(_channelTouchQueue) {
            _channelTouchQueue.addLast(ChannelTouchSignal(upperCoin, direction, entry, stop, target))
            Log.d(TAG, "📥 [KANAL-TEMAS] $upperCoin kuyruğa alındı (kuyrukta: ${_channelTouchQueue.size}).")
            if (!_channelTouchQueueRunning) {
                _channelTouchQueueRunning = true
                launchRunner = true
            }
        }
        if (launchRunner) {
            // The runner is launched outside the lock, so the lock is never held while the
            // coroutine starts.
            viewModelScope.launch { runChannelTouchQueue() }
        }
    }

    /**
     * Kuyruktaki sinyaller tek tek çekilip açılır; her sinyalden sonra 5 sn beklenir.
     * Kuyruk boşalınca çalışma bayrağı kapatılır.
     */
    private suspend fun runChannelTouchQueue() {
        // Takes one signal per pass in arrival order and ends by clearing its running flag once
        // the queue is empty.
        while (true) {
            val sig = synchronized(_channelTouchQueue) {
                if (_channelTouchQueue.isEmpty()) {
                    _channelTouchQueueRunning = false
                    null
                } else {
                    _channelTouchQueue.removeFirst()
                }
            }
            // A null result means the flag was already cleared under the lock, so returning here
            // leaves no signal behind.
            if (sig == null) return

            // openChannelTouchSignal returns before its save finishes, so the delay spaces the
            // start of each opening, not its completion.
            openChannelTouchSignal(sig)

            // Five seconds between openings means ten queued signals take about 45 s of delays to
            // get through.
            kotlinx.coroutines.delay(5000)
        }
    }

    /**
     * Kuyruktan çekilen tek kanal temas sinyalini işlem olarak açar.
     * Giriş/stop/hedef sinyalden gelir; TP1 = giriş ile hedef arasının ortası.
     */
    private fun openChannelTouchSignal(sig: ChannelTouchSignal) {
        val upperCoin = sig.coin
        // The cap here is a fixed 20 and does not use getAutoModeLimit, so channel trades can go
        // beyond the user's AGRESIF limit.
        val MAX_AUTO = 20

        val activeTradesSnapshot = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        val activeAutoCount = activeTradesSnapshot.count { it.is_auto == 1 }
        // Any open trade on the coin blocks a channel opening, manual or auto, in any direction.
        val isAlreadyInTrade = activeTradesSnapshot.any { it.coin.equals(upperCoin, ignoreCase = true) }
        // Checked in this order: existing trade, in-flight reservation, capacity. Only when all
        // pass is the coin reserved, inside the same lock.
        synchronized(_currentlyProcessingCoins) {
            val prospectiveAutoCount = activeAutoCount + _currentlyProcessingCoins.size
            when {
                isAlreadyInTrade -> {
                    Log.d(TAG, "🚫 [KANAL-TEMAS] $upperCoin zaten aktif işlemde, atlandı.")
                    return
                }
                _currentlyProcessingCoins.contains(upperCoin) -> {
                    Log.d(TAG, "⏳ [KANAL-TEMAS] $upperCoin şu an işleniyor, mükerrer istek engellendi.")
                    return
                }
                // Counts active auto trades plus every reserved coin. With 18 active and 2
                // reserved the sum is 20 and the signal is dropped.
                prospectiveAutoCount >= MAX_AUTO -> {
                    Log.d(TAG, "⏸️ [KANAL-TEMAS] AGRESİF dolu ($prospectiveAutoCount/$MAX_AUTO), $upperCoin açılmadı.")
                    return
                }
                else -> { _currentlyProcessingCoins.add(upperCoin) }
            }
        }

        val entry = sig.entry
        val target = sig.target
        // TP1 is the midpoint between entry and target. Entry 50 with target 60 gives 55, and a
        // short with entry 50 and target 40 gives 45.
        val tp1 = entry + (target - entry) / 2.0

        // Kanal temas işlemleri sabit 20x kaldıraç ve 100 sanal bakiye üzerinden AGRESİF profille açılır.
        val channelTouchLeverage = 20
        val virtualBalance = 100.0
        val posSizingOverride = "AGRESIF"

        val tradeData = TradeData(
            signal = sig.direction,
            price = entry,
            tp1 = tp1,
            tp2 = target,
            stopLoss = sig.stop,
            leverage = channelTouchLeverage,
            recommendedLeverage = 20,
            leverageReason = "Kanal-Temas"
        )

        // AGRESIF sizing returns the balance, so the position size is 100.0.
        val positionSize = this.calculateSuggestedPositionSize(virtualBalance, posSizingOverride)

        Log.d(TAG, "🤖 [KANAL-TEMAS] $upperCoin ${sig.direction} işleme alınıyor giriş=$entry stop=${sig.stop} tp1(orta)=$tp1 tp2(hedef)=$target")

        // Kanal temas kilidi - uçuştaki set'ten coini çıkarır.
        fun releaseLock() {
            synchronized(_currentlyProcessingCoins) {
                _currentlyProcessingCoins.remove(upperCoin)
            }
        }

        // entryPrice is null, so the saved entry is tradeData.price, which is the signal's entry.
        // onComplete releases the reservation on every exit of saveTradeToHistory, and onSuccess
        // only logs.
        saveTradeToHistory(tradeData, upperCoin, sig.direction, null, channelTouchLeverage, positionSize, 1, posSizingOverride, { _ ->
            releaseLock()
        }, {
            Log.d(TAG, "✅ [KANAL-TEMAS] $upperCoin başarıyla açıldı.")
        })
    }

/**
 * Takes an Agresif-V2 signal with its own TP1, TP2 and stop, checks login, AGRESIF auto mode and
 * the blocked list, and adds it to the Agresif-V2 queue, starting the single runner when none is
 * active. Every refused signal returns without queueing.
 */
fun processAgresifV2Alarm(coin: String, direction: String, entry: Double, tp1: Double, tp2: Double, stop: Double) {
        // Locale.ROOT keeps upper-casing the same whatever the device language is.
        val cleanCoin = coin.uppercase(Locale.ROOT)

        // 1. KULLANICI GİRİŞ YAPMIŞ MI?
        if (_loggedIn.value != true) return

        // 2. OTO-MOD (CANLI İŞLEM) AÇIK MI VE PROFİL AGRESİF Mİ?
        val isAutoroute = _isAutoModeEnabled.value == true && _autoRiskProfile.value == "AGRESIF"
        // A refused route returns without a log line, like the channel-touch entry.
        if (!isAutoroute) {
            return
        }

        // ==========================================================================================
        // COIN ENGELLEME KONTROLÜ
        // COIN BLOCK CHECK
        // ==========================================================================================
        if (_blockedCoins.value.any { it.equals(cleanCoin, ignoreCase = true) }) {            Log.d(TAG, "🚫 [AGRESIF-V2] $cleanCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            // A blocked coin never enters the queue.
            return
        }

        // ==========================================================================================
        // Sinyali kuyruğa ekle (sıralı işle)
        // Add signal to queue (process sequentially)
        // ==========================================================================================
        var launchRunner = false
        // Same single-runner scheme as the channel queue: the flag changes only under the queue's
        // lock.
        synchronized(_agresifV2Queue) {
            _agresifV2Queue.addLast(
                AgresifV2Signal(
                    coin = cleanCoin,
                    direction = direction,
                    entry = entry,
                    tp1 = tp1,
                    tp2 = tp2,
                    stop = stop
                )
            )
            Log.d(
                TAG,
                "📥 [AGRESIF-V2] $cleanCoin kuyruğa alındı (kuyrukta: ${_agresifV2Queue.size})."
            )

            if (!_agresifV2QueueRunning) {
                _agresifV2QueueRunning = true
                launchRunner = true
            }
        }

        if (launchRunner) {
            viewModelScope.launch {
                runAgresifV2Queue()
            }
        }
    }

    // Kuyruktaki sinyalleri 5 saniye arayla tek tek açar; kuyruk boşalınca durur.
    private suspend fun runAgresifV2Queue() {
        // Same loop as runChannelTouchQueue: one signal per pass, five seconds apart, and the flag
        // is cleared under the lock when the queue is found empty.
        while (true) {
            val sig = synchronized(_agresifV2Queue) {
                if (_agresifV2Queue.isEmpty()) {
                    _agresifV2QueueRunning = false
                    null
                } else {
                    _agresifV2Queue.removeFirst()
                }
            }
            if (sig == null) return
            openAgresifV2Signal(sig)
            delay(5000L)
        }
    }

    /**
     * Opens one queued Agresif-V2 signal. Unlike the channel path, the signal's own TP1 and TP2
     * are used as they are.
     */
    private fun openAgresifV2Signal(sig: AgresifV2Signal) {
        val cleanCoin = sig.coin

        // Anlık güncel açık işlemleri oku
        val currentActiveTrades = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        // Counts only is_auto trades toward the cap, but any open trade on the coin blocks the
        // opening.
        val activeAutoCount = currentActiveTrades.count { it.is_auto == 1 }
        val isCoinAlreadyActive = currentActiveTrades.any { it.coin.equals(cleanCoin, ignoreCase = true) }

        // The decision is made inside the lock and the early return comes after it, so the lock is
        // never held across the save call.
        val alreadyProcessing: Boolean
        synchronized(_currentlyProcessingCoins) {
            // Henüz işlem listesine yazılmamış ama açılışı devam eden coinleri de sayıma dahil ediyoruz.
            // ==========================================================================================
            val currentlyProcessingAutoCount = activeAutoCount + _currentlyProcessingCoins.size

            alreadyProcessing = when {
                isCoinAlreadyActive -> {
                    Log.d(
                        TAG,
                        "🚫 [AGRESIF-V2] $cleanCoin zaten aktif işlemde, atlandı."
                    )
                    true
                }

                _currentlyProcessingCoins.contains(cleanCoin) -> {
                    Log.d(
                        TAG,
                        "⏳ [AGRESIF-V2] $cleanCoin şu an işleniyor, mükerrer istek engellendi."
                    )
                    true
                }

                // A fixed cap of 20 auto trades, the same as the channel path and separate from
                // getAutoModeLimit.
                currentlyProcessingAutoCount >= 20 -> {
                    Log.d(
                        TAG,
                        "⏸️ [AGRESIF-V2] AGRESİF dolu ($currentlyProcessingAutoCount/20), $cleanCoin açılmadı."
                    )
                    true
                }

                else -> {
                    // The reservation is taken while the lock is still held, so a second signal
                    // for the coin seen right after this is refused as in flight.
                    _currentlyProcessingCoins.add(cleanCoin)
                    false
                }
            }
        }

        // Nothing to release here: the coin was reserved only on the path that returns false.
        if (alreadyProcessing) return

        // İşlem emrini hazırla
        val tradeData = TradeData(
            signal = sig.direction,
            price = sig.entry,
            tp1 = sig.tp1,
            tp2 = sig.tp2,
            stopLoss = sig.stop,
            leverage = 20,
            amount = 20.0,
            entryCoin = "Agresif-V2"
        )

        // AGRESIF sizing returns the balance, so the position size is 100.0.
        val suggestedAmount = calculateSuggestedPositionSize(100.0, "AGRESIF")

        Log.d(
            TAG,
            "🤖 [AGRESIF-V2] $cleanCoin ${sig.direction} işleme alınıyor " +
                    "giriş=${sig.entry} stop=${sig.stop} tp1=${sig.tp1} tp2=${sig.tp2}"
        )

        // onComplete releases the reservation whatever the outcome, and onSuccess only logs.
        saveTradeToHistory(
            tradeData = tradeData,
            coinSymbol = cleanCoin,
            signal = sig.direction,
            entryPrice = null,
            leverage = 20,
            positionSize = suggestedAmount,
            isAuto = 1,
            riskProfile = "AGRESIF",
            onComplete = {
                synchronized(_currentlyProcessingCoins) {
                    _currentlyProcessingCoins.remove(cleanCoin)
                }
            },
            onSuccess = {
                Log.d(
                    TAG,
                    "✅ [AGRESIF-V2] $cleanCoin başarıyla açıldı."
                )
            }
        )
    }

    /**
     * LIQUIDITY HUNT alarmları için otomatik işlem tetikleyici.
     * Sadece:
     *  - Kullanıcı giriş yapmış olmalı
     *  - Oto-mod (CANLI İŞLEM) açık olmalı
     *  - Risk profili AGRESİF olmalı
     *  - Gerçek işlem açık olmalı
     * koşullarını sağlıyorsa tetikleyicileri kuyruğa alır.
     *
     * @param longZone  LONG stop_hunt varsa zone fiyatı, yoksa null
     * @param shortZone SHORT stop_hunt varsa zone fiyatı, yoksa null
     */
    fun processLiquidityHuntAlarm(
        coin: String,
        longZone: Double?,
        shortZone: Double?,
        stopPct: Double,
        tp1Pct: Double,
        tp2Pct: Double
    ) {
        // Locale.ROOT upper-casing gives the blocked check and the session keys below one
        // spelling.
        val cleanCoin = coin.uppercase(Locale.ROOT)

        // 1. KULLANICI GİRİŞ YAPMIŞ MI?
        if (_loggedIn.value != true) {
            // Guests never queue triggers.
            return
        }

        // 2. OTO-MOD (CANLI İŞLEM) AÇIK MI VE PROFİL AGRESİF Mİ?
        val isAutoroute = _isAutoModeEnabled.value == true && _autoRiskProfile.value == "AGRESIF"
        // The auto route requires both the enabled flag and the exact profile "AGRESIF".
        if (!isAutoroute) {
            return
        }

// 3. GERÇEK İŞLEM AÇIK MI?
        if (!_realTradingEnabled.value) {
            // Real trading must be on as well, a gate the other two strategy paths do not have.
            return
        }

        // 4. COIN ENGELLEME KONTROLÜ (Kişisel Engeliniz)
        if (_blockedCoins.value.any { it.equals(cleanCoin, ignoreCase = true) }) {
            // A blocked coin is dropped before anything is recorded in the session set.
            Log.d(TAG, "🚫 [LIQUIDITY HUNT] $cleanCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            return
        }

        // 5. Mevcut açık işlemlerde aynı koinin açık pozisyonu var mı?
        val currentActiveTrades = _virtualTrades.value.filter {
            // Checked only when the alarm arrives. The placement step later does not check again
            // and takes no reservation in _currentlyProcessingCoins.
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        if (currentActiveTrades.any { it.coin.equals(cleanCoin, ignoreCase = true) }) {
            Log.d(TAG, "🚫 [LIQUIDITY HUNT] $cleanCoin zaten aktif işlemde, atlandı.")
            return
        }

        // 6. LONG/SHORT bazlı mükerrer gönderim koruması (oturum başına bir kez)
        //    NOT: Farklı yönler (LONG ve SHORT) birbirinden bağımsızdır.
        val triggersToProcess = listOfNotNull(
            longZone?.let { LiquidityHuntTrigger(cleanCoin, "LONG", it) },
            shortZone?.let { LiquidityHuntTrigger(cleanCoin, "SHORT", it) }
        )
        // With both zones null there is nothing to place and nothing is recorded.
        if (triggersToProcess.isEmpty()) return

        var launchRunner = false
        // Building the key, checking it and queueing happen under one lock, so two alarms for the
        // same coin and direction cannot both get in.
        synchronized(_liquidityHuntQueue) {
            triggersToProcess.forEach { trig ->
                val sentKey = "${trig.coin}-${trig.direction}"
                // For example BTCUSDT-LONG and BTCUSDT-SHORT are separate keys, so one LONG and
                // one SHORT trigger can each be queued once. The key stays even if the server
                // later rejects the trigger.
                if (!_liquidityHuntSentThisSession.contains(sentKey)) {
                    _liquidityHuntSentThisSession.add(sentKey)
                    _liquidityHuntQueue.addLast(trig)
                    Log.d(TAG, "📥 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} @ ${trig.zonePrice} kuyruğa alındı (kuyrukta: ${_liquidityHuntQueue.size}).")
                }
            }
            // The runner starts only when something was actually queued, so a call whose triggers
            // were all duplicates starts nothing.
            if (!_liquidityHuntQueueRunning && _liquidityHuntQueue.isNotEmpty()) {
                _liquidityHuntQueueRunning = true
                launchRunner = true
            }
        }

        if (launchRunner) {
            viewModelScope.launch { runLiquidityHuntQueue() }
        }
    }

    // Kuyruktaki tetikleyicileri 5 saniye arayla tek tek yerleştirir; kuyruk boşalınca durur.
    private suspend fun runLiquidityHuntQueue() {
        // Same single-runner loop as the other queues, taking one trigger every five seconds.
        while (true) {
            val trig = synchronized(_liquidityHuntQueue) {
                if (_liquidityHuntQueue.isEmpty()) {
                    _liquidityHuntQueueRunning = false
                    null
                } else {
                    _liquidityHuntQueue.removeFirst()
                }
            }
            if (trig == null) return
            // placeLiquidityHuntTrigger launches its own coroutine, so the five-second delay
            // spaces the request starts, not their completions.
            placeLiquidityHuntTrigger(trig)
            delay(5000L)
        }
    }

    /**
     * Sends one trigger order to the server and shows a toast with the result. Server rejection
     * and connection errors are reported only by toast or log and never retried.
     */
    private fun placeLiquidityHuntTrigger(trig: LiquidityHuntTrigger) {
        // With an empty token the trigger is dropped, but its session key stays recorded.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                Log.d(
                    TAG,
                    "\ud83c\udfa3 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} @ ${trig.zonePrice} tetik emri yaz\u0131l\u0131yor..."
                )
                val res = repository.liquidityHuntPlaceTrigger("Bearer $token", trig.coin, trig.direction, trig.zonePrice)
                // Success requires both an HTTP success and success == true in the body. Anything
                // else shows the server message or a fixed fallback text.
                if (res.isSuccessful && res.body()?.success == true) {
                    Log.d(
                        TAG,
                        "\u2705\ud83c\udfa3 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} tetik emri ba\u015far\u0131yla yaz\u0131ld\u0131."
                    )
                    showToast(
                        "\ud83c\udfa3 ${trig.coin} ${trig.direction} b\u00f6lgesine tetik emri yaz\u0131ld\u0131 @ ${trig.zonePrice}"
                    )
                } else {
                    val msg = res.body()?.message ?: "bilinmeyen hata"
                    Log.d(TAG, "\u26d4 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} reddedildi: $msg")
                    showToast("\u26d4 ${trig.coin} ${trig.direction} tetik emri reddedildi: $msg")
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u274c [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} ba\u011flant\u0131 hatas\u0131", e)
            }
        }
    }

    /** Switching on again keeps the auto profile that was chosen last. */
    fun setAutoModeEnabled(enabled: Boolean) = setAutoMode(enabled, _autoRiskProfile.value)

    /**
     * Choosing a profile goes through the same path as switching auto mode on, so a full profile
     * is refused the same way.
     */
    fun setAutoRiskProfile(profile: String) = setAutoMode(true, profile)

    /**
     * Turning auto mode on checks that the chosen profile's limit still has room for one more auto
     * trade before it changes the profile or the flag. Turning it off only clears the flag,
     * persists it and tells the server.
     */
    fun setAutoMode(enabled: Boolean, profile: String? = null, customLimit: Int? = null) {
        if (enabled) {
            val currentAutoList = _virtualTrades.value.filter {
                (it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED") && it.is_auto == 1
            }
            // Counts only open auto trades. Manual trades never take up an auto-mode slot.
            val activeAutoCount = currentAutoList.size
            // Without a profile argument the manual risk profile is used, not the current auto
            // profile. setAutoModeEnabled passes the auto profile explicitly for that reason.
            val requestedProfile = (profile ?: _riskProfile.value).uppercase(Locale.ROOT)
            if (customLimit != null) {
                // A custom limit is stored first, so getAutoModeLimit on the next line reads the
                // clamped value back.
                persistAutoModeLimit(requestedProfile, customLimit)
            }
            val requestedLimit = getAutoModeLimit(requestedProfile)
            // Without a custom limit, the limit in effect is still sent to the server, even when
            // the switch is refused below.
            if (customLimit == null) {
                viewModelScope.launch {
                    try {
                        if (token.isNotEmpty()) {
                            repository.updateAutoModeLimit("Bearer $token", requestedProfile, requestedLimit)
                        }
                    } catch (e: Exception) {
                        // Server sync failure is ignored; the local limit stays in effect
                    }
                }
            }
            // At least one free slot is required. With 5 open auto trades and limit 5, needToClose
            // is 1 and the third format argument is 4.
            if (activeAutoCount >= requestedLimit) {
                val needToClose = activeAutoCount - requestedLimit + 1
                showToast(
                    getContext().getString(
                        R.string.cvm_auto_mode_switch_blocked,
                        activeAutoCount,
                        requestedProfile,
                        requestedLimit - 1,
                        needToClose
                    )
                )
                Log.d(
                    TAG,
                    "\u011f\u0178\u0161\u00ab [AUTO-MODE] $requestedProfile moduna ge\u00c3\u00a7i\u00c5\u0178 reddedildi: $activeAutoCount/$requestedLimit dolu, yer yok."
                )
                // Refusal returns before any state changes, so the previous profile and the
                // enabled flag stay as they were.
                return
            }
            // The profile is stored upper-cased, which is the form the strategy entry points
            // compare against.
            _autoRiskProfile.value = requestedProfile
            Log.d(
                TAG,
                "\u011f\u0178\u00a4\u2013 [AUTO-MODE] Profil $requestedProfile olarak ayarland\u00c4\u00b1 (devam eden oto-i\u00c5\u0178lem: $activeAutoCount/$requestedLimit, yeni a\u00c3\u00a7\u00c4\u00b1labilecek: ${requestedLimit - activeAutoCount})."
            )
            // The two prefs writes are separate apply() calls. Both are queued in order, so
            // AUTO_RISK_PROFILE is written after AUTO_MODE_ACTIVE.
            _isAutoModeEnabled.value = true
            prefs.edit().putBoolean("AUTO_MODE_ACTIVE", true).apply()
            prefs.edit().putString("AUTO_RISK_PROFILE", _autoRiskProfile.value).apply()
            syncAutoModeStateToServer(true, requestedProfile)
            return
        }
        // Switching off keeps the auto profile and its stored limit, so setAutoModeEnabled(true)
        // returns to the same profile.
        _isAutoModeEnabled.value = false
        prefs.edit().putBoolean("AUTO_MODE_ACTIVE", false).apply()
        syncAutoModeStateToServer(false, _autoRiskProfile.value)
    }

    /**
     * Sends the enabled flag and profile to the server in the background. It does nothing while
     * the token is empty and ignores both the response and any exception.
     */
    private fun syncAutoModeStateToServer(enabled: Boolean, profile: String) {
        viewModelScope.launch {
            try {
                if (token.isNotEmpty()) {
                    repository.updateAutoModeState("Bearer $token", enabled, profile)
                    Log.d(
                        TAG,
                        "\u00e2\u0161\u2122\u00ef\u00b8 [SYNC] Auto mode state synced to server: enabled=$enabled profile=$profile"
                    )
                }
            } catch (e: Exception) {
                // Server sync failure is ignored; the local state stays in effect
            }
        }
    }

    /**
     * No range checks are made here. Any integer reaches the panel and later saves.
     */
    fun setManualLeverage(lev: Int) {
        _manualLeverage.value = lev
    }

    fun setManualMargin(margin: Double) {
        _manualMargin.value = margin
    }

    /**
     * The Float argument is widened to Double, so a value such as 4.1f is stored as roughly
     * 4.099999904632568.
     */
    fun setManualStopPercent(stop: Float) {
        _manualStopPercent.value = stop.toDouble()
    }

    fun setManualTP1Multiplier(m: Double) {
        _manualTP1Multiplier.value = m
    }

    fun setManualTP2Multiplier(m: Double) {
        _manualTP2Multiplier.value = m
    }

    fun setManualDirectionOverride(direction: String?) {
        _manualDirectionOverride.value = direction
    }

    /**
     * The pro panel's manual settings as one value, so a screen can change one field with copy().
     */
    data class ManualTrade(
        val direction: String?,
        val leverage: Int,
        val margin: Double,
        val stopPct: Double,
        val tp1Multiplier: Double,
        val tp2Multiplier: Double
    )

    /**
     * Builds a ManualTrade from the current flows, applies change, and writes every field back.
     * For example updateManualTrade { it.copy(leverage = 10) } rewrites all six flows, but only
     * leverage gets a new value.
     */
    fun updateManualTrade(change: (ManualTrade) -> ManualTrade) {
        val t = change(ManualTrade(_manualDirectionOverride.value, _manualLeverage.value, _manualMargin.value,
            _manualStopPercent.value, _manualTP1Multiplier.value, _manualTP2Multiplier.value))
        /**
         * Fields are written one after another, so a collector may see the new direction before
         * the new leverage.
         */
        setManualDirectionOverride(t.direction)
        setManualLeverage(t.leverage)
        setManualMargin(t.margin)
        /**
         * The Double is written straight to the flow, without going through setManualStopPercent,
         * so no Float rounding happens here.
         */
        _manualStopPercent.value = t.stopPct
        setManualTP1Multiplier(t.tp1Multiplier)
        setManualTP2Multiplier(t.tp2Multiplier)
    }

    /**
     * The profile is stored exactly as given, without upper-casing, and is read back as typed by
     * calculateSuggestedPositionSize and applyRiskProfileToTrade.
     */
    fun setRiskProfile(profile: String) {
        _riskProfile.value = profile
        prefs.edit().putString("RISK_PROFILE", profile).apply()
        viewModelScope.launch {
            try {
                if (token.isNotEmpty()) {
                    // Only a thrown exception is caught. The response is not inspected and the
                    // local value stays either way.
                    repository.updateRiskProfile("Bearer $token", profile)
                    Log.d(TAG, "\u00e2\u0161\u2122\u00ef\u00b8\u008f [SYNC] Risk profile synced to server: $profile")
                }
            } catch (e: Exception) {
                // Server sync failure is ignored; the local profile stays in effect
            }
        }
        // TP1 multiplier, TP2 multiplier, stop percent per profile
        val (tp1, tp2, sl) = when (profile) {
            "NORMAL" -> Triple(1.0, 2.0, 4.0)
            "AGRESIF" -> Triple(1.0, 2.0, 2.0)
            "KORUMALI" -> Triple(1.0, 2.0, 4.0)
            else -> Triple(1.0, 2.0, 4.0)
        }
        // Choosing a profile overwrites the manual panel values. AGRESIF sets a 2.0 stop percent
        // and every other profile 4.0, and TP multipliers are 1.0 and 2.0 for all.
        _manualTP1Multiplier.value = tp1
        _manualTP2Multiplier.value = tp2
        _manualStopPercent.value = sl
    }

    fun setProfessionalMode(enabled: Boolean) {
        _isProfessionalMode.value = enabled
        prefs.edit().putBoolean("PRO_MODE", enabled).apply()
        // Turning pro mode on keeps the current override, and turning it off clears it.
        if (!enabled) {
            // Leaving professional mode also clears the direction override
            _manualDirectionOverride.value = null
        }
    }

    /**
     * Balance 200 gives 100.0 for NORMAL, 200.0 for AGRESIF and 40.0 for KORUMALI or any other
     * profile string, including a lower-case "normal".
     */
    fun calculateSuggestedPositionSize(balance: Double, profileOverride: String? = null): Double {
        val targetProfile = profileOverride ?: _riskProfile.value
        return when (targetProfile) {
            "NORMAL" -> 0.5 * balance
            "AGRESIF" -> 1.0 * balance
            "KORUMALI" -> balance / 5.0
            else -> balance / 5.0
        }
    }

    fun applyRiskProfileToTrade(rawTrade: TradeData, profileOverride: String? = null, fallbackPrice: Double? = null): TradeData {
        // Pro manual entry means pro mode with no profile override. Any override, as the automatic
        // paths pass, uses the profile rules even in pro mode.
        val isProManualEntry = _isProfessionalMode.value && profileOverride == null
        // Only the exact strings LONG and SHORT count as a signal. Other values or null need the
        // pro manual path to go on.
        val hasAiSignal = rawTrade.direction == "LONG" || rawTrade.direction == "SHORT"
        
        // The trade's own price wins, then fallbackPrice. With neither, the trade is returned
        // unchanged.
        val entryPrice = rawTrade.price ?: fallbackPrice ?: return rawTrade
        // A trade with no signal outside pro manual entry, or with a price of zero or less, comes
        // back unchanged.
        if ((!hasAiSignal && !isProManualEntry) || entryPrice <= 0) return rawTrade
        
        // The direction comes from the panel override in pro manual entry, otherwise from the
        // trade's signal, otherwise LONG, which is reached only in pro manual entry without a
        // signal or override.
        val effectiveDir = if (isProManualEntry && _manualDirectionOverride.value != null) {
            _manualDirectionOverride.value!!
        } else if (hasAiSignal) {
            rawTrade.direction!!
        } else {
            "LONG"
        }
        val isLong = effectiveDir == "LONG"
        // With no ATR the fallback is 2.5 percent of the entry, so an entry of 200 gives an ATR of
        // 5.0.
        val atr = rawTrade.volatility?.atr ?: (entryPrice * 0.025) // Fallback %2.5 volatilite
        
        val profile = profileOverride ?: _riskProfile.value
        
        // The pro branch turns the stored stop percent into a fraction: 4.0 becomes 0.04. The TP
        // multipliers stay as ATR multiples.
        val (tp1Mult, tp2Mult, slPct) = if (_isProfessionalMode.value && profileOverride == null) {
            // Manuel Kullanıcı Girdisi (Pro Mod)
            Triple(_manualTP1Multiplier.value, _manualTP2Multiplier.value, _manualStopPercent.value / 100.0)
        } else {
            // Outside pro manual entry, 2.0 and 4.0 are read as percentages of price and 0.02 is
            // already a fraction.
            when (profile) {
                "NORMAL" -> Triple(2.0, 4.0, 0.02)
                "AGRESIF" -> Triple(2.0, 4.0, 0.02)
                "KORUMALI" -> Triple(2.0, 4.0, 0.02)
                else -> Triple(2.0, 4.0, 0.02)
            }
        }
        
        // Pro modda (manuel girdi) çarpanlar ATR katı olarak uygulanır,
        // diğer durumlarda fiyatın yüzdesi olarak eklenir.
        // On the Pro path, a 100.0 entry with ATR 2.5 and a TP1 multiplier of 2 gives a distance
        // of 5.0, so TP1 is 105.0. Otherwise a multiplier of 2.0 means 2% of price, a distance of
        // 2.0.
        val tp1Dist = if (isProManualEntry) atr * tp1Mult else entryPrice * (tp1Mult / 100.0)
        // TP2 uses the same rule as TP1. On the profile path with entry 100 that gives 104.0 for a
        // long.
        val tp2Dist = if (isProManualEntry) atr * tp2Mult else entryPrice * (tp2Mult / 100.0)
        
        val calculatedTP1 = if (isLong) entryPrice + tp1Dist else entryPrice - tp1Dist
        val calculatedTP2 = if (isLong) entryPrice + tp2Dist else entryPrice - tp2Dist
        // The stop is a fraction of price on both paths. A long at 100 with 0.02 stops at 98.0, a
        // short at 102.0, and a pro stop of 4.0 percent puts a long at 96.0.
        val calculatedStop = entryPrice * (if (isLong) 1 - slPct else 1 + slPct)

        // The entry band is kept when the trade has one, otherwise it becomes one point at the
        // entry price. Leverage and maxLeverage are always set to 20.
        return rawTrade.copy(
            direction = effectiveDir,
            price = entryPrice,
            tp1 = calculatedTP1,
            tp2 = calculatedTP2,
            stopLoss = calculatedStop,
            entry = rawTrade.entry ?: EntryData(entryPrice, entryPrice),
            leverage = 20,
            maxLeverage = 20
        )
    }

    // Bekleyen kapatma onaylarını sorgula
    private fun checkPendingCloseConfirmation() {
        // Called by the 20-second loop only while logged in. Exceptions are ignored and the next
        // poll tries again.
        viewModelScope.launch {
            try {
                val res = repository.getPendingCloseConfirmation("Bearer $token")
                if (res.isSuccessful) {
                    // A successful response without a pending item writes null, which closes any
                    // open modal.
                    _pendingCloseConfirmation.value = res.body()?.pending
                }
            } catch (e: Exception) { /* sessiz */ }
        }
    }

    fun confirmPendingClose() = respondCloseConfirmation(true)
    fun cancelPendingClose() = respondCloseConfirmation(false)

    // Kullanıcı kapatma onayını verdiğinde/iptal ettiğinde
    fun respondCloseConfirmation(approved: Boolean) {
        // Without a pending item there is nothing to answer. Clearing it before the request closes
        // the modal at once, and if the request fails, the next poll shows it again as long as the
        // server still has it pending.
        val pending = _pendingCloseConfirmation.value ?: return
        _pendingCloseConfirmation.value = null

        viewModelScope.launch {
            try {
                val res = repository.respondCloseConfirmation(
                    "Bearer $token",
                    CloseConfirmationRespondRequest(pending.id, approved)
                )
                // Success requires both an HTTP success and success == true in the body.
                // closed_count defaults to 0 when missing.
                if (res.isSuccessful && res.body()?.success == true) {
                    val closedCount = res.body()?.closed_count ?: 0
                    if (approved) {
                        // Only approval triggers a local notification, with a text that depends on
                        // whether any trade was closed.
                        AlarmNotificationService.sendTradeNotification(
                            context = getContext(),
                            title = getContext().getString(R.string.cvm_confirm_title),
                            message = if (closedCount > 0)
                                getContext().getString(R.string.cvm_confirm_msg_closed, closedCount)
                            else getContext().getString(R.string.cvm_confirm_msg_none)
                        )
                    }
                    // Any successful answer, approval or cancel, reloads all data, so trade lists
                    // reflect what the server did.
                    loadAllData()
                } else {
                    Log.d(TAG, "⚠️ Kapatma onayı yanıtı başarısız: ${res.body()?.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Kapatma onayı yanıtı hatası: ${e.message}")
            }
        }
    }

    /**
     * Reads the JSON map saved by saveAlarmCooldowns. A missing key does nothing, and a parse
     * error leaves the map as it was.
     */
    private fun loadAlarmCooldowns() {
        val cooldownsJson = alarmPrefs.getString("alarm_cooldowns_map", null)
        cooldownsJson?.let {
            try {
                // The TypeToken subclass keeps the generic Map<String, Long> type, which Gson
                // needs to turn values back into Long.
                val type = object : TypeToken<Map<String, Long>>() {}.type
                val cooldowns: Map<String, Long> = gson.fromJson(it, type)
                // Merges into the existing map: keys missing from the JSON keep their current
                // times.
                _alarmedCoinsWithTime.putAll(cooldowns)
                Log.d(TAG, "✅ Alarm cooldowns loaded: ${_alarmedCoinsWithTime.size} coins")
            } catch (e: Exception) {
                // Hata durumunda boş başla
            }
        }
    }

    /**
     * The whole map is written again on every change, and canShowAlarm calls this each time it
     * allows an alarm.
     */
    private fun saveAlarmCooldowns() {
        val cooldownsJson = gson.toJson(_alarmedCoinsWithTime)
        alarmPrefs.edit().putString("alarm_cooldowns_map", cooldownsJson).apply()
    }

    /**
     * The cursor only moves forward. With 100.0 stored, ts 90.0 changes nothing and ts 120.0
     * stores "120.0".
     */
    private fun updateAlarmSyncCursor(ts: Double) {
        val currentStr = alarmPrefs.getString("last_alarm_sync_ts", "0") ?: "0"
        // A missing or unparsable stored value counts as 0.0, which lets any positive timestamp
        // through.
        val current = currentStr.toDoubleOrNull() ?: 0.0
        if (ts > current) {
            alarmPrefs.edit().putString("last_alarm_sync_ts", ts.toString()).apply()
        }
    }

    /**
     * Fetches the signals the server sent since the stored cursor and passes each through
     * processIncomingSignal as a catch-up. onNotify is handed down unchanged for the notifications
     * that pass.
     */
    fun catchUpMissedSignals(onNotify: (String, String, String, String, Int) -> Unit) {
        if (token.isEmpty() || !_loggedIn.value) return

        val sinceStr = alarmPrefs.getString("last_alarm_sync_ts", "0") ?: "0"
        // A missing or unparsable cursor gives 0.0, and that value is sent as the since parameter.
        val since = sinceStr.toDoubleOrNull() ?: 0.0

        viewModelScope.launch {
            try {
                val res = repository.getRecentSignalAlarms("Bearer $token", since)
                if (res.isSuccessful) {
                    // An empty body ends the call without moving the cursor.
                    val body = res.body() ?: return@launch
                    if (body.alarms.isNotEmpty()) {
                        Log.d(TAG, "🔄 [CATCH-UP] ${body.alarms.size} kaçırılmış sinyal bulundu (since=$since).")
                    }
                    // Catch-up alarms carry no signal JSON and isCatchUp is true, so they can
                    // reach history and notifications but never the auto-mode window. Each one
                    // with a positive ts moves the cursor.
                    body.alarms.forEach { alarm ->
                        processIncomingSignal(
                            coin = alarm.coin,
                            direction = alarm.signal,
                            message = alarm.message,
                            messageEn = alarm.message_en,
                            fullData = null,
                            confluence = alarm.confluence,
                            ts = alarm.ts,
                            isCatchUp = true,
                            onNotify = onNotify
                        )
                    }
                    // The server time moves the cursor past the whole batch when it is later than
                    // the last alarm's ts.
                    if (body.server_time > 0) {
                        updateAlarmSyncCursor(body.server_time)
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "🔇 [CATCH-UP] Kaçırılmış sinyaller alınamadı: ${e.message}")
            }
        }
    }

    /**
     * Checking has a side effect: an allowed alarm records the current time at once, so a second
     * call for the same coin within three minutes returns false.
     */
    fun canShowAlarm(coin: String): Boolean {
        val now = System.currentTimeMillis()
        val normalizedCoin = coin.uppercase()
        // Keys are upper-cased, so btcusdt and BTCUSDT share one cooldown. A coin never seen
        // before reads 0L, and the difference from now is far above the cooldown.
        val lastAlarmTime = _alarmedCoinsWithTime[normalizedCoin] ?: 0L

        if (now - lastAlarmTime < ALARM_COOLDOWN_MS) {
            Log.d(TAG, "🔇 $coin için cooldown aktif, alarm gösterilmedi.")
            return false
        }

        _alarmedCoinsWithTime[normalizedCoin] = now
        // Persisted immediately, so a cooldown survives a process restart unless init clears it.
        saveAlarmCooldowns()
        return true
    }

    /**
     * Starts eight independent loads, each in its own coroutine. Their responses can arrive in any
     * order, and none depends on another having finished.
     */
    private fun loadAllData() {
        loadCoinBalance()
        loadCoinHistory()
        loadFavoriteTrades()
        loadFavoriteCoins()
        loadBlockedCoins()
        loadExchangeStatus()
        loadSignalAlertsStatus()
        // The analysis load is silent, so a missing cached analysis shows no error and uses no
        // credit refresh.
        loadAnalysis(_selectedCoin.value, silent = true)
    }

    /**
     * Reloads with errors shown, which also refreshes the credit balance when it succeeds.
     */
    fun refreshCurrentAnalysis() {
        loadAnalysis(_selectedCoin.value)
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // The device ID goes with the credentials.
                val res = repository.login(username, password, deviceId)
                // A successful status with an empty body counts as a failed login.
                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    token = body.token
                    _userId.value     = body.user_id
                    _userName.value   = body.username
                    _userEmail.value  = username
                    _userPlan.value   = body.plan ?: "free"
                    _referansKodu.value = body.referans_kodu
                    // The session is written in one apply(). init reads these keys on the next
                    // start and treats the stored token as logged in.
                    prefs.edit()
                        .putString("TOKEN", token)
                        .putInt("USER_ID", body.user_id)
                        .putString("USER_NAME", body.username)
                        .putString("USER_EMAIL", username)
                        .putString("USER_PLAN", body.plan ?: "free")
                        .apply()
                    _loggedIn.value = true
                    // Data loads start before the welcome toast is queued, and all of them use the
                    // new token.
                    loadAllData()
                    showToast(getContext().getString(R.string.cvm_welcome_user, body.username))
                } else {
                    _error.value = getContext().getString(R.string.cvm_login_failed)
                }
            } catch (e: Exception) {
                // Any exception, network or parsing, gives the same connection error text.
                _error.value = getContext().getString(R.string.cvm_server_conn_error)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun logout() {
        // Emptying the token makes every token-guarded method return early from now on.
        token = ""
        _userName.value  = "Misafir"
        _userEmail.value = ""
        _userPlan.value  = "free"
        // Clearing removes every key in coin_prefs, not just the ones written at login.
        prefs.edit().clear().apply()
        // statsPrefs and alarmPrefs are separate files and are left alone, so permanent counters,
        // alarm history and cooldowns stay for the next account. In-memory settings such as auto
        // mode, pro mode, blocked coins and hidden IDs also keep their values.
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
        // Reloads the selected coin silently with no Authorization header, only the device ID.
        loadAnalysis(_selectedCoin.value, silent = true)
    }

    fun loadCoinBalance() {
        if (token.isEmpty()) return
        // A failed response or exception keeps the previous balance.
        viewModelScope.launch { try { val res = repository.getCoinBalance("Bearer $token"); if (res.isSuccessful) _coinBalance.value = res.body() } catch (_: Exception) {} }
    }

    fun loadCoinHistory() {
        if (token.isEmpty()) return
        // A successful response without history gives an empty list. Failures keep the old list.
        viewModelScope.launch { try { val res = repository.getCoinHistory("Bearer $token"); if (res.isSuccessful) _coinHistory.value = res.body()?.history ?: emptyList() } catch (_: Exception) {} }
    }

    /**
     * Reads the enabled flag, the daily limit and the remaining count from one response. Failure
     * keeps the earlier values.
     */
    fun loadSignalAlertsStatus() {
        if (token.isEmpty()) return
        viewModelScope.launch {
            // 🔇 SESSIZ ÇAĞRI - hata olursa UI'da dokunma, sayfa zıplamasın
            try {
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

    /**
     * Toggles only when the requested value differs, so asking for the current value sends no
     * request.
     */
    fun updateSignalAlertsEnabled(enabled: Boolean) {
        if (enabled != _signalAlertsEnabled.value) toggleSignalAlerts()
    }

    /**
     * The new value shows at once. The server's answer, a failure or an exception then settles the
     * final value.
     */
    fun toggleSignalAlerts() {
        if (token.isEmpty()) return
        val newVal = !_signalAlertsEnabled.value
        // Optimistic update - server response gelmeden önce lokal değişir, UI anında güncellensin
        _signalAlertsEnabled.value = newVal
        viewModelScope.launch {
            try {
                val res = repository.toggleSignalAlerts("Bearer $token", newVal)
                if (res.isSuccessful) {
                    // The server's answer wins over the optimistic value, and a silent refresh
                    // then brings the limit and remaining count up to date.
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
        // Counts down only a known quota: 3 becomes 2, 0 stays 0 and null stays null. The local
        // count moves even for guests, and only the server call needs a token.
        _signalAlertsRemaining.value?.let { remaining ->
            _signalAlertsRemaining.value = (remaining - 1).coerceAtLeast(0)
        }
        if (token.isEmpty()) return
        // ✅ Bekleme YOK — viewModelScope.launch ateşle-unut
        viewModelScope.launch {
            try {
                // The server's answer is not read, so the local count can differ from the server
                // until the next loadSignalAlertsStatus.
                repository.consumeSignalAlert("Bearer $token")
                // Sessizce geçiyoruz — kullanıcıya geri bildirime gerek yok
            } catch (e: Exception) {
                // Hata sessizce yutulur, lokal kota korunur
            }
        }
    }

    /**
     * Favori trade listesini yeniden çek.
     */
    fun loadFavoriteTrades() {
        // Replaces the whole trade list with the server's list and feeds it to the permanent
        // counters. A failure keeps the old list.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.getFavoriteTrades("Bearer $token")
                if (res.isSuccessful) {
                    val trades = res.body()?.trades ?: emptyList()
                    // This replaces any live prices the ticker had set, and the ticker fills them
                    // again on its next pass.
                    _virtualTrades.value = trades
                    // The unfiltered list is passed, so hidden trades still count toward permanent
                    // stats.
                    updatePermanentStats(trades)
                }
            } catch (e: Exception) {}
        }
        // Called right away rather than after the response, so the real-stats request runs
        // alongside the trade request.
        loadRealTradeStats()
    }

    /**
     * Alias of loadFavoriteTrades().
     */
    fun onTradeUpdatePushed() {
        // Same as loadFavoriteTrades.
        loadFavoriteTrades()
    }

    /**
     * Borsadaki gerçek işlemleri senkronize eder ve listeyi yeniler.
     */
    fun syncRealTradesWithExchange() {
        // Asks the server to sync exchange trades, shows its message when there is one and reloads
        // the list. Failures show nothing.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.syncRealTrades("Bearer $token")
                if (res.isSuccessful) {
                    val msg = res.body()?.message
                    if (!msg.isNullOrBlank()) {
                        showToast("\u011f\u0178\u201d\u201e $msg")
                    }
                    loadFavoriteTrades()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * The list is reloaded only after the server confirms the removal. Failures leave it untouched
     * without a message.
     */
    fun removeFavoriteTrade(id: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.removeFavoriteTrade("Bearer $token", id)
                if (res.isSuccessful) loadFavoriteTrades()
            } catch (e: Exception) {}
        }
    }

    /**
     * Same as closeFavoriteTrade.
     */
    fun closeTrade(id: Int) = closeFavoriteTrade(id)

    /**
     * There is no separate half-close endpoint; the swing conversion is the server call that keeps
     * part of the position running.
     */
    fun halfCloseTrade(id: Int) = convertTradeToSwing(id)

    /**
     * Only an HTTP success gives the closed toast and a reload. A non-success response shows
     * nothing, and an exception shows a connection error.
     */
    fun closeFavoriteTrade(id: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.closeFavoriteTrade("Bearer $token", id)
                if (res.isSuccessful) {
                    showToast(getContext().getString(R.string.cvm_trade_closed))
                    loadFavoriteTrades()
                }
            } catch (e: Exception) { showToast(getContext().getString(R.string.cvm_conn_error)) }
        }
    }

    /**
     * Converts an active trade to a swing position.
     */
    fun convertTradeToSwing(id: Int) {
        // Needs both an HTTP success and success == true. Otherwise the server's message is shown,
        // or a fixed failure text when there is none.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.swingConvertFavoriteTrade("Bearer $token", id)
                if (res.isSuccessful && res.body()?.success == true) {
                    showToast(getContext().getString(R.string.cvm_converted_to_swing))
                    loadFavoriteTrades() // refresh list
                } else {
                    val msg = res.body()?.message ?: getContext().getString(R.string.cvm_swing_convert_failed)
                    showToast(msg)
                }
            } catch (e: Exception) { showToast(getContext().getString(R.string.cvm_conn_error)) }
        }
    }

    // =========================================================================================
    // TRADE KAYDETME / RAPORLAMA (Modlara Göre)
    // =========================================================================================

    fun saveTradeToHistory(
        tradeData: TradeData?,
        coinSymbol: String,
        signal: String,
        entryPrice: String? = null,
        leverage: Int = 20,
        positionSize: Double = 100.0,
        isAuto: Int = 0,
        riskProfile: String = _riskProfile.value,
        onComplete: (Boolean) -> Unit = {},
        onSuccess: () -> Unit = {}
    ) {
        // Refuses the save without a request when there is no token, when 25 trades are open, or
        // when the coin already has an open trade. Every exit, early or from the coroutine, calls
        // onComplete exactly once, which the auto paths rely on to free their reservation.
        val coin = coinSymbol
        // Only manual saves in pro mode are marked pro. Auto saves send is_pro = 0 even with pro
        // mode on.
        val isPro = if (isAuto == 0 && _isProfessionalMode.value) 1 else 0
        if (token.isEmpty()) { showToast(getContext().getString(R.string.cvm_login_required_save_trade)); onComplete(false); return }

        // MAX 25 TRADE KONTROLÜ
        val activeCount = _virtualTrades.value.count { it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED" }
        // The cap counts manual and auto open trades together. With 25 open, even an auto save is
        // refused with a toast.
        if (activeCount >= 25) {
            showToast(getContext().getString(R.string.cvm_max_trade_limit))
            onComplete(false)
            return
        }

        // DUPLIKASYON KONTROLÜ
        val hasDuplicate = _virtualTrades.value.any { trade ->
            trade.coin.equals(coin, ignoreCase = true) && (trade.status == "ACTIVE" || trade.status == "OPEN" || trade.status == "HALF_CLOSED")
        }
        // The match ignores case and direction, so a SHORT on a coin with an open LONG is refused
        // too. Auto saves skip the toast but still report false.
        if (hasDuplicate) {
            if (isAuto == 0) showToast(getContext().getString(R.string.cvm_coin_already_active, coin))
            onComplete(false)
            return
        }

        viewModelScope.launch {
            try {
                // Uygulamadaki fiyatın kesin ve doğru olduğundan emin olmak için Birebir Kopyalanan (Copy Snapshot) veriyi kullanıyoruz:
                // Trade verisi yoksa giriş fiyatı için entryPrice kullanılır
                val finalEntry = tradeData?.price ?: entryPrice?.toDoubleOrNull() ?: 0.0
                // A missing stop is sent as 0.0.
                val finalSL = tradeData?.stopLoss ?: 0.0

                // Pro modda tüm TP hedefleri, diğer modlarda ilk 3 hedef
                val originalTargets = tradeData?.getTargetValues() ?: emptyList()
                // The request carries tp1–tp3; empty slots are sent as 0.0 and later targets are
                // dropped.
                val requestTargets = if (isPro == 1) originalTargets else originalTargets.take(3)

                // direction falls back to signal when the trade data has none.
                val request = SaveTradeRequest(
                    coin = coin,
                    signal = signal,
                    direction = tradeData?.direction ?: signal,
                    entry_price = finalEntry,
                    stop_loss = finalSL,
                    tp1 = requestTargets.getOrElse(0) { 0.0 }, tp2 = requestTargets.getOrElse(1) { 0.0 }, tp3 = requestTargets.getOrElse(2) { 0.0 },
                    leverage = leverage, 
                    position_size = positionSize, 
                    is_auto = isAuto,
                    risk_profile = riskProfile,
                    is_pro = isPro
                )
                val res = repository.saveTrade("Bearer $token", request)
                if (res.isSuccessful) { 
                    // Auto saves show a toast but do not reload the list here, so a new auto trade
                    // appears at the next reload, as the bot opening more trades before that would
                    // also find.
                    if (isAuto == 1) {
                        showToast(getContext().getString(R.string.cvm_autobot_position_opened, coin, finalEntry.toString()))
                    } else {
                        // The signal string "ERROR" chooses a failure-style text even though the
                        // server accepted the save.
                        val toastMsg = if (signal == "ERROR") 
                            getContext().getString(R.string.cvm_fake_runner_failed, coin)
                        else 
                            if(isPro == 1) getContext().getString(R.string.cvm_pro_saved, coin) else getContext().getString(R.string.cvm_scalp_saved, coin)
                        showToast(toastMsg)
                        loadFavoriteTrades() 
                    }
                    // onSuccess runs before onComplete(true). If onSuccess throws, the exception
                    // is caught below, a failure toast is shown and onComplete(false) runs.
                    onSuccess()
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) { 
                // Cancellation is an Exception as well, so a cancelled save still calls
                // onComplete(false).
                if (isAuto == 1) showToast(getContext().getString(R.string.cvm_autobot_cmd_failed))
                else showToast(getContext().getString(R.string.cvm_db_save_status, "❌", e.localizedMessage ?: getContext().getString(R.string.label_error_name)))
                onComplete(false)
            }
        }
    }

    /**
     * Replaces the symbol list with the TRADING symbols in alphabetical order. Any failure leaves
     * the list empty and quiet.
     */
    private fun loadCoins() {
        viewModelScope.launch {
            try {
                val exchangeInfo = binanceApi.getExchangeInfo()
                val trading = exchangeInfo.symbols
                    .filter { it.status == "TRADING" }
                    .map { it.symbol }
                    .sorted()
                _coins.value = trading
            } catch (_: Exception) {}
        }
    }

    // ─── Coin Seçimi ─────────────────────────────────────────────
    fun selectCoin(coin: String) {
        // The selection changes before the load starts, so the ticker already prices the new coin
        // while its analysis is still loading.
        _selectedCoin.value = coin
        loadAnalysis(coin)
    }

    // ─── Analiz Yükle ────────────────────────────────────────────
    // Arka planda sessiz yenileme için silent=true kullanılabilir:
    // hataları kullanıcıya göstermez
    private fun loadAnalysis(coin: String, silent: Boolean = false) {
        // Cleared before the request, so the UI shows an empty card while loading and keeps it
        // empty on any failure.
        _analysisData.value       = null
        _manualDirectionOverride.value = null // Coin değişince manuel seçimi sıfırla
        // Silent loads leave an earlier error on screen instead of clearing it.
        if (!silent) _error.value = null

        viewModelScope.launch {
            try {
                // The Authorization header is added only when a token exists. The device ID is
                // always sent.
                val headers = mutableMapOf<String, String>()
                if (token.isNotEmpty()) headers["Authorization"] = "Bearer $token"
                headers["X-Device-ID"] = deviceId
                // Silent modda server'a da bildir
                if (silent) headers["X-Silent"] = "true"

                // The repository gets the whole header map and the coin symbol.
                val res = repository.analyzeCoin(headers, coin)

                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    Log.d(TAG, "ğŸ“¥ RAW JSON: ${gson.toJson(body)}")
                    // success false inside a successful HTTP response goes to the body-error
                    // branches below.
                    if (body.success) {
                        _analysisData.value = body.data
                        // Coin analizi tamamlandı → kredi bakiyesini güncelle
                        if (!silent) {
                            loadCoinBalance()
                        }
                        Log.d(TAG, "âœ… Analiz yÃ¼klendi: $coin | Signal: ${body.data?.signal?.FINAL_SIGNAL}")
                    } else if (silent) {
                        // Sessiz modda başarısız analizi göz ardı et
                        // Kullanıcıya hata gösterme, kart boşsa boş kalsın
                        Log.d(TAG, "â„¹ï¸\u008f Sessiz yÃ¼kleme: $coin iÃ§in henÃ¼z cache yok")
                    } else {
                        // Limit aşıldı — özel handler
                        if (body.error == "limit_reached") {
                            // Only non-silent loads raise the limit dialog. A silent load that
                            // hits the limit just logs.
                            _limitReachedData.value = body
                        } else {
                            _error.value = body.error ?: getContext().getString(R.string.cvm_analysis_failed)
                        }
                    }
                } else {
                    if (silent) {
                        Log.d(TAG, "â„¹ï¸\u008f Sessiz yÃ¼kleme baÅŸarÄ±sÄ±z (gÃ¶z ardÄ± edildi): ${res.code()}")
                    } else {
                        // The error body can be read only once, so it is kept in a local before
                        // any parsing.
                        val errBody = res.errorBody()?.string()
                        if (!errBody.isNullOrEmpty()) {
                            try {
                                val json = JSONObject(errBody)
                                // A limit_reached error body is parsed again with Gson as a full
                                // AnalysisResponse for the dialog.
                                if (json.optString("error") == "limit_reached") {
                                    _limitReachedData.value = gson.fromJson(errBody, AnalysisResponse::class.java)
                                } else {
                                    _error.value = json.optString("error", getContext().getString(R.string.cvm_server_error))
                                }
                            } catch (_: Exception) {
                                // A body that is not valid JSON gives a text that carries the HTTP
                                // status code.
                                _error.value = getContext().getString(R.string.cvm_server_error_code, res.code().toString())
                            }
                        } else {
                            _error.value = getContext().getString(R.string.cvm_server_error_code, res.code().toString())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "â\u009dŒ HATA: ${e.message}")
                // Silent loads hide connection errors. Visible ones show a fixed text.
                if (!silent) _error.value = getContext().getString(R.string.cvm_server_conn_error)
            }
        }
    }

    // ─── Gerçek zamanlı fiyat ticker ─────────────────────────────
    // Binance'den her 4 saniyede güncel fiyatı çeker
    // Seçili coin için currentPrice, sanal işlemler için current_price + pnl günceller
    val currentPrice: StateFlow<String?>
        get() = _currentPrice

    /**
     * Every 4 seconds sets the selected coin's price and recomputes current_price and pnl for open
     * virtual trades. A failed pass is skipped and the loop goes on.
     */
    private fun startPriceTicker() {
        // Cancelling first means a second call replaces the loop instead of adding another.
        priceTickerJob?.cancel()
        priceTickerJob = viewModelScope.launch {
            while (true) {
                try {
                    // One request returns all symbol prices, and each trade then looks up its own
                    // ticker in that list.
                    val prices = binanceApi.getPrices()

                    // 1. Seçili coin fiyatını güncelle
                    prices.find { it.symbol == _selectedCoin.value }?.let { _currentPrice.value = it.price }

                    // 2. Aktif sanal işlemlerin current_price + pnl güncelle
                    val currentTrades = _virtualTrades.value
                    // With no trades there is nothing to update, and the flow is not written.
                    if (currentTrades.isNotEmpty()) {
                        val updated = currentTrades.map { trade ->
                            var t = trade
                            // Refresh individual trade status
                            if (t.status == "ACTIVE" || t.status == "HALF_CLOSED") {
                                // ACTIVE and HALF_CLOSED trades also get a server status check on
                                // every tick, one request per trade every 4 seconds, and the
                                // answer merges in later, on its own.
                                refreshTradeStatus(t.id)
                            }
                            // Only open trades follow the ticker; a closed trade keeps its result.
                            val ticker = prices.find { it.symbol.equals(t.coin, ignoreCase = true) }
                                .takeIf { t.status == "ACTIVE" || t.status == "OPEN" || t.status == "HALF_CLOSED" }
                            // A closed trade, or one with no matching ticker or an unparsable
                            // price, keeps its previous current_price and pnl.
                            ticker?.price?.toDoubleOrNull()?.let { livePrice ->
                                val entry = t.entry_price ?: 0.0
                                // The trade's direction decides (any case); the signal only when
                                // there is no direction. Every other value is priced as short.
                                val isLong = t.direction?.equals("LONG", ignoreCase = true) ?: t.signal.equals("LONG", ignoreCase = true)
                                // PnL is the percentage price move without leverage. Entry 100 and
                                // live 105 give 5.0 for a long and -5.0 for a short, and a missing
                                // or zero entry gives 0.0.
                                val pnl = if (entry > 0) {
                                    if (isLong) (livePrice - entry) / entry * 100
                                    else (entry - livePrice) / entry * 100
                                } else 0.0
                                t = t.copy(current_price = livePrice, pnl = pnl)
                            }
                            t
                        }
                        // The flow is written even when no trade changed.
                        _virtualTrades.value = updated
                    }
                } catch (_: Exception) {}
                // The delay sits outside the try, so a failing request still waits 4 seconds
                // before the next pass.
                delay(4000)
            }
        }
    }

    /**
     * Fetches one trade from the server, notifies when its status changed, and merges the fields
     * into the local list. Failures are ignored.
     */
    private fun refreshTradeStatus(tradeId: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val response = repository.checkTradeStatus("Bearer ${token}", tradeId)
                if (response.isSuccessful && response.body()?.success == true) {
                    val serverTrade = response.body()?.trade ?: return@launch
                    val currentVirtualTrades = _virtualTrades.value.toMutableList()
                    // A trade removed from the list in the meantime is skipped.
                    val index = currentVirtualTrades.indexOfFirst { it.id == tradeId }
                    if (index != -1) {
                        val old = currentVirtualTrades[index]
                        // Statuses are compared before the merge, so a notification fires once per
                        // change that this client sees.
                        if (old.status != serverTrade.status) {
                            val title = getContext().getString(com.caltavel.R.string.cvm_trade_update_title, serverTrade.coin)
                            val msg = serverTrade.message ?: getContext().getString(com.caltavel.R.string.cvm_trade_status_fallback, serverTrade.status)
                            AlarmNotificationService.sendTradeNotification(getContext(), title, msg)
                        }
                        // Prices and stops are taken only when the server sends a positive value,
                        // so a server tp1 of 0.0 keeps the old tp1. Status, pnl and message fall
                        // back when null, while tp1_hit and tp2_hit always come from the server.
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
                        // The list copied at the start of this coroutine is written back whole, so
                        // other changes made to the flow in the meantime can be replaced by it.
                        _virtualTrades.value = currentVirtualTrades
                    }
                }
            } catch (e: Exception) { }
        }
    }

/**
 * Checks each favourite coin with the server one by one and raises an alarm for active signals
 * that pass the cooldown. One exception ends the loop for the coins left.
 */
fun checkFavoriteCoinsAlarm() {
    viewModelScope.launch {
        try {
            // distinct() removes exact duplicates, but not ones that differ only in case.
            for (coin in _favoriteCoins.value.distinct()) {
                val response = repository.signalCheck("Bearer ${token}", coin)
                if (response.isSuccessful && response.body()?.signal_active == true) {
                    val result = response.body()!!
                    // canShowAlarm shares the per-coin cooldown with processIncomingSignal, so a
                    // coin alarmed by a live signal is not alarmed again here within three
                    // minutes.
                    if (canShowAlarm(coin)) {
                        _alarmMessage.value = result.alarm_message
                        _alarmCoin.value = coin
                        _alarmTriggered.value = true
                        val hist = AlarmHistoryItem(
                            coin = coin,
                            message = result.alarm_message ?: "",
                            direction = result.direction ?: "",
                            time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                        )
                        // Prepends without the 50-entry cap that processIncomingSignal applies.
                        _alarmHistory.value = listOf(hist) + _alarmHistory.value
                        saveAlarmData()
                        AlarmNotificationService.sendAlarmNotification(getContext(), coin, result.alarm_message ?: "", result.direction ?: "")
                        // The 1.5-second pause follows only a shown alarm, spacing notifications
                        // for several coins.
                        kotlinx.coroutines.delay(1500)
                    }
                }
            }
        } catch (e: Exception) { }
    }
}


    /**
     * Keeps _alarmCoin, so the last alarmed coin survives a reset and is saved along with it.
     */
    fun resetAlarm() {
        _alarmTriggered.value = false
        _alarmMessage.value = null
        saveAlarmData()
    }

    /**
     * Closes the limit dialog without any server call.
     */
    fun dismissLimitDialog() {
        _limitReachedData.value = null
    }

    /**
     * Sends the exchange UID and closes the limit dialog on success. Without a token it shows a
     * login toast and sends nothing.
     */
    fun saveExchangeUid(uid: String) {
        if (token.isEmpty()) {
            showToast(getContext().getString(com.caltavel.R.string.cvm_login_required))
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.saveExchangeUid("Bearer ${token}", uid)
                // The body is a map, and success must be the Boolean true: a string "true" counts
                // as failure.
                if (response.isSuccessful && response.body()?.get("success") == true) {
                    showToast(getContext().getString(com.caltavel.R.string.cvm_uid_saved))
                    _limitReachedData.value = null
                } else {
                    showToast(getContext().getString(com.caltavel.R.string.cvm_uid_save_failed))
                }
            } catch (e: Exception) { 
                showToast(getContext().getString(com.caltavel.R.string.cvm_conn_error_excl)) 
            } finally { 
                _isLoading.value = false 
            }
        }
    }

    /**
     * Clears memory and disk in one go.
     */
    fun clearAlarmHistory() {
        _alarmHistory.value = emptyList()
        saveAlarmData()
    }

    /**
     * Same as deleteAlarmItem.
     */
    fun removeAlarmHistoryItem(item: AlarmHistoryItem) = deleteAlarmItem(item)

    fun deleteAlarmItem(item: AlarmHistoryItem) {
        // minus removes only the first element equal to item, so one of two identical entries
        // stays.
        _alarmHistory.value = _alarmHistory.value.minus(item)
        saveAlarmData()
    }

    /** Mevcut referans kodu. */
    val referansKodu: String? get() = _referansKodu.value

    /** Referans kodu paylaşım intent'ini üretir. */
    fun shareReferansKodu(context: android.content.Context): android.content.Intent? {
        // Without a referral code there is nothing to share, and null is returned.
        val kod = referansKodu ?: return null
        return android.content.Intent().apply {
            action = android.content.Intent.ACTION_SEND
            putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.cvm_referral_share_text, kod))
            type = "text/plain"
        }
    }

    /**
     * Local only: the trade stays on the server and still counts for limits and duplicates.
     */
    fun hideTrade(id: Int) {
        _hiddenTradeIds.value = _hiddenTradeIds.value + id
        saveHiddenTrades()
    }

    /**
     * Stores the IDs as a string set, since SharedPreferences has no integer set.
     */
    private fun saveHiddenTrades() {
        prefs.edit().putStringSet("HIDDEN_TRADES", _hiddenTradeIds.value.map { it.toString() }.toSet()).apply()
    }

    private fun loadHiddenTrades() {
        val saved = prefs.getStringSet("HIDDEN_TRADES", emptySet()) ?: emptySet()
        // Entries that are not numbers are dropped.
        _hiddenTradeIds.value = saved.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * Restores alarm fields and history. A history that cannot be parsed keeps the empty default,
     * and a JSON null also gives an empty list.
     */
    private fun loadAlarmData() {
        _alarmTriggered.value = alarmPrefs.getBoolean("alarm_triggered", false)
        _alarmMessage.value = alarmPrefs.getString("alarm_message", null)
        _alarmCoin.value = alarmPrefs.getString("alarm_coin", null)
        val historyJson = alarmPrefs.getString("alarm_history", null)
        if (historyJson != null) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<AlarmHistoryItem>>() {}.type
                // The TypeToken keeps the List<AlarmHistoryItem> type so Gson builds the right
                // element type.
                _alarmHistory.value = gson.fromJson(historyJson, type) ?: emptyList()
            } catch (e: Exception) {}
        }
    }

    /**
     * Writes all alarm fields together so the flag, message, coin and history on disk always
     * match.
     */
    private fun saveAlarmData() {
        alarmPrefs.edit()
            .putBoolean("alarm_triggered", _alarmTriggered.value)
            .putString("alarm_message", _alarmMessage.value)
            .putString("alarm_coin", _alarmCoin.value)
            .putString("alarm_history", gson.toJson(_alarmHistory.value))
            .apply()
    }

    /**
     * Sadece "CLOSED" durumundaki (tamamen kapanmış) işlemleri analiz listesinden siler.
     * Aktif işlemlere dokunmaz.
     */
    fun clearAllFavorites() {
        // Removes every closed trade one request at a time and then reloads. Individual responses
        // are not checked, and an exception stops the rest with no message.
        viewModelScope.launch {
            try {
                // Sadece CLOSED ile başlayan durumdaki işlemleri filtrele
                val completedTradeIds = _virtualTrades.value
                    .filter { it.status?.startsWith("CLOSED") == true }
                    .map { it.id }
                
                // Uses the same CLOSED prefix rule as the statistics, so only finished trades are
                // removed.
                if (completedTradeIds.isEmpty()) {
                    showToast(getContext().getString(R.string.cvm_no_completed_trades))
                    return@launch
                }

                completedTradeIds.forEach { id ->
                    repository.removeFavoriteTrade("Bearer $token", id)
                }
                
                // The reload shows what the server actually removed.
                loadFavoriteTrades()
                showToast(getContext().getString(R.string.cvm_completed_trades_cleared, completedTradeIds.size))
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Tüm aktif işlemleri kapatır. Tamamlanan (CLOSED) işlemlere dokunmaz.
     */
    fun closeAllTrades(stopAutoModeToo: Boolean = false) {
        // 0. Eğer istendiyse ve bot açıksa önce botu kapat
        if (stopAutoModeToo && _isAutoModeEnabled.value) {
            // setAutoMode(false) runs before the coroutine starts, so no new auto trade can be
            // queued while closing.
            setAutoMode(false)
            Log.d(TAG, "🛑 [AUTO-MODE] Tümünü Kapat ile birlikte bot da durduruldu.")
        }

        // Snapshot of open IDs taken when the coroutine starts. Trades opened after that are not
        // closed.
        viewModelScope.launch {
            try {
                // YALNIZCA aktif olanların ID'lerini topla (CLOSED olanlara dokunma!)
                val activeTradeIds = _virtualTrades.value
                    .filter { it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED" }
                    .map { it.id }
                
                // With nothing open, only a toast is shown and nothing is sent.
                if (activeTradeIds.isEmpty()) {
                    showToast(getContext().getString(R.string.cvm_no_active_trades))
                    return@launch
                }

                // The toast shows the count before any close request goes out.
                showToast(getContext().getString(R.string.cvm_trades_closing, activeTradeIds.size))

                // Her aktif işlem için close isteği at
                activeTradeIds.forEach { id ->
                    repository.closeFavoriteTrade("Bearer $token", id)
                }

                // Kısa bekleme sonrası listeyi sunucudan tazele
                kotlinx.coroutines.delay(1000)
                // Waits one second after the last close request so the reload reflects the closes.
                // Individual responses are not inspected.
                loadFavoriteTrades() 

                // The final text depends on whether the bot was also asked to stop, whether or not
                // it was running.
                val successMsg = if (stopAutoModeToo) R.string.cvm_all_trades_closed_bot_stopped else R.string.cvm_all_trades_closed
                showToast(getContext().getString(successMsg))
            } catch (e: Exception) {
                showToast(getContext().getString(R.string.cvm_conn_error))
            }
        }
    }

    /**
     * Registers and logs in in one step: on success the session is stored and all data loads like
     * a login. Failures set the error text and show it as a toast.
     */
    fun register(username: String, email: String, password: String, referrerCode: String?) {
        Log.d(TAG, "\u011f\u0178\u201c\u009d Kay\u00c4\u00b1t iste\u00c4\u0178i g\u00c3\u00b6nderiliyor: $username, $email")

        // Kayıt başlıyor bildirimi göster
        showToast(getContext().getString(R.string.cvm_register_started))

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.register(RegisterRequest(username, email, password, null, referrerCode, deviceId))

                if (response.isSuccessful && response.body()?.success == true) {
                    val body = response.body()!!
                    // A missing token becomes an empty string, and the user is still marked logged
                    // in, with every later token check returning early.
                    token = body.token ?: ""
                    _userId.value = body.user_id ?: 0
                    _userName.value = username
                    _userEmail.value = email
                    _userPlan.value = body.subscription_type ?: "free"
                    _referansKodu.value = body.referans_kodu

                    prefs.edit()
                        .putString("TOKEN", token)
                        .putInt("USER_ID", body.user_id ?: 0)
                        .putString("USER_NAME", username)
                        .putString("USER_EMAIL", email)
                        .putString("USER_PLAN", body.subscription_type ?: "free")
                        .apply()

                    _loggedIn.value = true
                    loadAllData()
                } else {
                    val errorBody = response.errorBody()?.string()
                    val errorMsg = if (!errorBody.isNullOrEmpty()) {
                        try {
                            val json = JSONObject(errorBody)
                            // getString throws when the key is missing, which falls back to the
                            // generic register text.
                            json.getString("message")
                        } catch (e: Exception) {
                            getContext().getString(R.string.cvm_register_failed)
                        }
                    } else {
                        getContext().getString(R.string.cvm_register_failed)
                    }

                    _error.value = errorMsg
                    showToast(errorMsg)
                }
            } catch (ex: Exception) {
                _error.value = getContext().getString(R.string.cvm_conn_error)
            } finally {
                _isLoading.value = false
            }
        }
    }


    /**
     * Şifremi unuttum — e-posta için sıfırlama kodu ister
     */
    fun forgotPassword(email: String, onResult: (success: Boolean, message: String) -> Unit) {
        // The result goes to onResult together with the server's message or a fixed text.
        // isLoading covers the whole request.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.forgotPassword(email)
                if (response.isSuccessful && response.body()?.success == true) {
                    onResult(true, response.body()?.message ?: getContext().getString(R.string.cvm_reset_code_sent))
                } else {
                    onResult(false, response.body()?.message ?: getContext().getString(R.string.cvm_action_failed_retry))
                }
            } catch (ex: Exception) {
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Şifre sıfırla — kodu doğrular, yeni şifreyi kaydeder
     */
    fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // Prefers the error body's message, then the body's message, then a fixed invalid-code
        // text.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.resetPassword(email, code, newPassword)
                if (response.isSuccessful && response.body()?.success == true) {
                    onResult(true, response.body()?.message ?: getContext().getString(R.string.cvm_password_updated))
                } else {
                    val errBody = response.errorBody()?.string()
                    val msg = if (!errBody.isNullOrEmpty()) {
                        try {
                            JSONObject(errBody).optString("message", getContext().getString(R.string.cvm_code_invalid_expired))
                        } catch (e: Exception) { getContext().getString(R.string.cvm_code_invalid_expired) }
                    } else {
                        response.body()?.message ?: getContext().getString(R.string.cvm_code_invalid_expired)
                    }
                    onResult(false, msg)
                }
            } catch (ex: Exception) {
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reads connection, exchange, key mask, date, connect permission and real-trading flag from
     * one response. A missing body sets the flags to false and the strings to null.
     */
    fun loadExchangeStatus() {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.getExchangeStatus("Bearer $token")
                if (res.isSuccessful) {
                    val body = res.body()
                    _exchangeConnected.value = body?.connected ?: false
                    _exchangeName.value = body?.exchange
                    _exchangeMaskedKey.value = body?.masked_key
                    _exchangeConnectedAt.value = body?.connected_at
                    _exchangeCanConnect.value = body?.can_connect ?: false
                    // Real trading follows the server every time the status loads, including after
                    // connect and disconnect.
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
        // Without a token onResult is called at once and the loading flag never changes.
        if (token.isEmpty()) {
            onResult(false, getContext().getString(R.string.cvm_login_required))
            return
        }
        _realTradingActionLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.toggleRealTrading("Bearer $token", enabled)
                if (res.isSuccessful && res.body()?.success == true) {
                    // Takes the server's value when present, otherwise the value that was asked
                    // for.
                    _realTradingEnabled.value = res.body()?.real_trading_enabled ?: enabled
                    val msg = res.body()?.message
                        ?: getContext().getString(if (enabled) R.string.cvm_real_trading_enabled else R.string.cvm_real_trading_disabled)
                    onResult(true, msg)
                } else {
                    val errBody = res.errorBody()?.string()
                    // The error body's message is preferred, then the body's message, then a fixed
                    // text.
                    val msg = if (errBody != null && errBody.isNotEmpty()) {
                        try { JSONObject(errBody).optString("message", getContext().getString(R.string.cvm_action_failed)) }
                        catch (_: Exception) { getContext().getString(R.string.cvm_action_failed) }
                    } else res.body()?.message ?: getContext().getString(R.string.cvm_action_failed)
                    onResult(false, msg)
                }
            } catch (e: Exception) {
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
        // Does nothing for guests or while no exchange is connected, so the loading flag stays
        // false.
        if (token.isEmpty() || !_exchangeConnected.value) return
        _exchangeBalanceLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.getExchangeBalance("Bearer $token")
                if (res.isSuccessful && res.body()?.success == true) {
                    _exchangeBalance.value = res.body()?.balance
                } else {
                    // Any failure clears the balance instead of keeping the last one.
                    _exchangeBalance.value = null
                }
            } catch (_: Exception) {
                _exchangeBalance.value = null
            } finally {
                _exchangeBalanceLoading.value = false
            }
        }
    }

    /**
     * Checks are made in order: session, key and secret, passphrase for one exchange, the
     * no-withdraw confirmation. The first one that fails reports through onResult and nothing is
     * sent.
     */
    fun connectExchange(exchange: String, apiKey: String, apiSecret: String, confirmNoWithdraw: Boolean, apiPassphrase: String = "", onResult: (Boolean, String) -> Unit) {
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
                // Key, secret and passphrase are trimmed, so spaces pasted by accident are not
                // sent.
                val res = repository.connectExchange("Bearer $token", exchange, apiKey.trim(), apiSecret.trim(), confirmNoWithdraw, apiPassphrase.trim())
                if (res.isSuccessful && res.body()?.success == true) {
                    loadExchangeStatus()
                    onResult(true, res.body()?.message ?: getContext().getString(R.string.cvm_exchange_api_connected))
                } else {
                    // An error body that is not JSON gives the connection-failed text. An empty
                    // error body falls through to the body message.
                    val msg = res.errorBody()?.string()?.takeIf { it.isNotEmpty() }?.let {
                        try { JSONObject(it).optString("message", getContext().getString(R.string.cvm_connection_failed)) } catch(e: Exception) { getContext().getString(R.string.cvm_connection_failed) }
                    } ?: res.body()?.message ?: getContext().getString(R.string.cvm_connection_failed)
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, getContext().getString(R.string.cvm_conn_error))
            } finally {
                _exchangeActionLoading.value = false
            }
        }
    }

    // Reports success or failure to the caller through onResult
    fun disconnectExchange(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // Without a token it returns without calling onResult.
        if (token.isEmpty()) return
        _exchangeActionLoading.value = true
        viewModelScope.launch {
            try {
                val res = repository.disconnectExchange("Bearer $token")
                // Loading is cleared before onResult runs, so the callback already sees it false.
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

    /**
     * Sends the profile data to the backend and, on success, stores the session like a normal
     * login. The raw error body goes into the error text on failure.
     */
    fun googleLoginToApi(name: String, email: String, googleId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                Log.d(TAG, "ğŸš€ Google Login Request: Name=$name, Email=$email")
                val request = GoogleLoginRequest(googleId, email, name, null, deviceId)
                val response = repository.googleLogin(request)

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    token = body.token ?: ""
                    // A missing user_id becomes 0. It is logged as critical but still saved, so
                    // the session goes on without a user ID.
                    val resolvedUserId = body.user_id ?: 0
                    if (resolvedUserId <= 0) {
                        Log.e(TAG, "⚠️ [KRİTİK] Google login yanıtında user_id boş/0 geldi - socket odasına katılamayacak!")
                    }
                    _userId.value = resolvedUserId
                    _userName.value = name
                    _userEmail.value = email
                    _userPlan.value = body.subscription_type ?: "free"
                    _referansKodu.value = body.referans_kodu

                    prefs.edit()
                        .putString("TOKEN", token)
                        .putInt("USER_ID", resolvedUserId)
                        .putString("USER_NAME", name)
                        .putString("USER_EMAIL", email)
                        .putString("USER_PLAN", body.subscription_type ?: "free")
                        .apply()

                    _loggedIn.value = true
                    loadAllData()
                    Log.d(TAG, "âœ… Google Login Success: $name")
                } else {
                    // The error body is put into the text unparsed.
                    val errorMsg = response.errorBody()?.string() ?: getContext().getString(R.string.cvm_unknown_error)
                    Log.e(TAG, "\u00e2\u009d\u0152 Google Login API Failed: $errorMsg")
                    _error.value = getContext().getString(R.string.cvm_google_login_failed, errorMsg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Google Login Exception: ${e.message}")
                _error.value = getContext().getString(R.string.cvm_google_login_error, e.message)
            } finally {
                _isLoading.value = false
            }
        }
    }

    // ===== Favorite Coins =====
    fun loadFavoriteCoins() {
        // Replaces the favourite list with the server's list. Failures keep the current list.
        if (token.isEmpty()) {
            Log.d(TAG, "\u00e2\u0161\u00a0\u00ef\u00b8\u008f loadFavoriteCoins aborted: Token empty")
            return
        }
        viewModelScope.launch {
            try {
                val response = repository.getFavorites("Bearer $token")
                if (response.isSuccessful) {
                    val favoritesList = response.body()?.favorites ?: emptyList()
                    _favoriteCoins.value = favoritesList
                    Log.d(TAG, "âœ… Favorites reloaded from server: $favoritesList")
                } else {
                    Log.e(TAG, "\u00e2\u009d\u0152 Favorites load failed: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Favorites load error", e)
            }
        }
    }

    fun toggleFavoriteCoin(coin: String) {
        if (token.isEmpty()) {
            showToast(getContext().getString(R.string.cvm_login_required_follow))
            return
        }
        // Works on a copy. Membership is case-sensitive, so BTCUSDT and btcusdt count as different
        // entries.
        val currentList = _favoriteCoins.value.toMutableList()
        // The same flag decides the server call and the rollback.
        val wasRemoving = currentList.contains(coin)
        if (wasRemoving) currentList.remove(coin) else currentList.add(coin)
        _favoriteCoins.value = currentList.toList()
        Log.d(TAG, "\u00e2\u00ad\u0090 Star Toggle: $coin | New List: ${_favoriteCoins.value}")

        viewModelScope.launch {
            try {
                val response = if (wasRemoving) {
                    repository.removeFavorite("Bearer $token", coin)
                } else {
                    repository.addFavorite("Bearer $token", coin)
                }
                // A refused change is undone on the same copy, so any other favourite change made
                // in between is overwritten. An exception only logs and keeps the optimistic list.
                if (!response.isSuccessful) {
                    // Server rejected the change: restore the previous list
                    if (wasRemoving) currentList.add(coin) else currentList.remove(coin)
                    _favoriteCoins.value = currentList.toList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Favorite toggle error", e)
            }
        }
    }

    // ===== Blocked Coins (Engellenen Coinler) =====
    fun loadBlockedCoins() {
        // Replaces the blocked list with the server's list. Failures keep the current list.
        if (token.isEmpty()) {
            Log.d(TAG, "\u00e2\u0161\u00a0\u00ef\u00b8\u008f loadBlockedCoins aborted: Token empty")
            return
        }
        viewModelScope.launch {
            try {
                val response = repository.getBlockedCoins("Bearer $token")
                if (response.isSuccessful) {
                    val blockedList = response.body()?.blocked_coins ?: emptyList()
                    _blockedCoins.value = blockedList
                    Log.d(TAG, "âœ… Blocked coins reloaded from server: $blockedList")
                } else {
                    Log.e(TAG, "\u00e2\u009d\u0152 Blocked coins load failed: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Blocked coins load error", e)
            }
        }
    }

    fun toggleBlockedCoin(coin: String) {
        if (token.isEmpty()) {
            showToast(getContext().getString(R.string.cvm_login_required_block))
            return
        }
        // The local list changes before the request, and it keeps the change whatever the server
        // answers.
        val currentList = _blockedCoins.value.toMutableList()
        val wasRemoving = currentList.contains(coin)
        if (wasRemoving) currentList.remove(coin) else currentList.add(coin)
        _blockedCoins.value = currentList.toList()
        Log.d(TAG, "ğŸš« Block Toggle: $coin | New List: ${_blockedCoins.value}")

        viewModelScope.launch {
            try {
                if (wasRemoving) {
                    val response = repository.removeBlockedCoin("Bearer $token", coin)
                    if (response.isSuccessful) {
                        Log.i(TAG, "âœ… Coin unblocked: $coin")
                    }
                } else {
                    val response = repository.addBlockedCoin("Bearer $token", coin)
                    if (response.isSuccessful) {
                        Log.i(TAG, "ğŸš« Coin blocked: $coin")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Block toggle error", e)
            }
        }
    }

    /**
     * Posts through viewModelScope, so callers running on other threads still create the toast on
     * the main dispatcher.
     */
    private fun showToast(message: String) {
        viewModelScope.launch {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    fun pingServer() { }
    /**
     * Same as logout.
     */
    fun clearStaleTokenAndReset() {
        logout()
    }

    /**
     * Order matters here: cursor, language, login gate, blocked gate, history, auto-mode window,
     * then three notification gates. A signal refused for notification may already have been
     * recorded or added to the window.
     */
    fun processIncomingSignal(coin: String, direction: String, message: String, messageEn: String? = null, fullData: JSONObject?, confluence: Int, ts: Double = 0.0, isCatchUp: Boolean = false, onNotify: (String, String, String, String, Int) -> Unit) {
        var finalMessage = message
        val upperCoin = coin.uppercase()
        
        Log.d(TAG, "ğŸ“¡ [SIGNAL RECEIVED] $upperCoin | Direction: $direction | Message: $message | CatchUp: $isCatchUp")

        // Senkron imleci, sinyal aşağıda elense bile ilerletilir
        if (ts > 0) updateAlarmSyncCursor(ts)

        // Dil "en" ise ve İngilizce mesaj mevcutsa onu kullan
        if (LocaleHelper.getLanguage(getContext()) == "en" && !messageEn.isNullOrBlank()) {
            // Only a non-blank English text replaces the original message.
            finalMessage = messageEn
        }

        // 1. Giris kontrolu — oturum acana kadar hicbir sinyal islenmez
        if (!_loggedIn.value) {
            // The cursor has already moved, so signals refused for a guest are not fetched again
            // by catch-up.
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [GUEST] $upperCoin sinyali misafir modda oldu\u00c4\u0178umuz i\u00c3\u00a7in i\u00c5\u0178lenmedi.")
            return
        }

        // 1.5. Engelli coin kontrolu
        if (_blockedCoins.value.any { it.equals(upperCoin, ignoreCase = true) }) {
            // Blocked coins stop before history, auto mode and notifications.
            Log.d(TAG, "\u011f\u0178\u0161\u00ab [BLOCKED] $upperCoin bu kullan\u00c4\u00b1c\u00c4\u00b1 taraf\u00c4\u00b1ndan ki\u00c5\u0178isel olarak engellenmi\u00c5\u0178, sinyal hi\u00c3\u00a7 i\u00c5\u0178lenmedi.")
            return
        }

        // isFav drives the favourite filter, history marking, window ranking and title choice.
        // signalAlertsAllowed is true with alerts on and either no quota or one above zero.
        val isFav = _favoriteCoins.value.any { it.equals(upperCoin, ignoreCase = true) }

        // Sinyal alarmları açık olmalı ve kalan hak olmalı (remaining null = limit yok)
        val signalAlertsAllowed = _signalAlertsEnabled.value &&
                (_signalAlertsRemaining.value?.let { it > 0 } ?: true)

        // 1.6. Alarm Gecmisi — sinyal alarmlari aciksa ve favori filtresinden geciyorsa
        // en basa eklenir, son 50 kayit tutulur.
        if (signalAlertsAllowed && (!_onlyFavoriteAlarms.value || isFav)) {
            // The time of receipt, not ts, goes into the entry, formatted in the device locale.
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val signalTs = sdf.format(Date())
            // Prepends and keeps the 50 newest entries.
            _alarmHistory.value = (listOf(AlarmHistoryItem(upperCoin, finalMessage, direction, signalTs, isFav, confluence)) + _alarmHistory.value).take(50)
            saveAlarmData()
        } else if (!signalAlertsAllowed) {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [SIGNAL-ALERTS] $upperCoin sinyal bildirimleri kapal\u00c4\u00b1/g\u00c3\u00bcnl\u00c3\u00bck limit doldu, ge\u00c3\u00a7mi\u00c5\u0178e eklenmedi.")
        } else {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [FILTER] $upperCoin favori de\u00c4\u0178il, ge\u00c3\u00a7mi\u00c5\u0178e de eklenmedi.")
        }

        // 1.7. Otomatik Mod — canlı sinyal doğrudan işlenmez; kısa bir "rekabet penceresine"
        // eklenir. Pencere kapanınca tüm adaylar birlikte değerlendirilir.
        // Not: sadece canlı sinyaller kuyruğa girer; catch-up sinyaller rekabete girmez.
        if (!isCatchUp && _isAutoModeEnabled.value && _loggedIn.value && (!_onlyFavoriteAlarms.value || isFav)) {
            // A missing score gives 0.0, so such candidates rank last in the window.
            val scalpScore = extractScalpScore(fullData)
            synchronized(_pendingAutoCandidates) {
                // Removing the earlier entry first leaves one candidate per coin, and the newest
                // direction and data win.
                _pendingAutoCandidates.removeAll { it.coin.equals(upperCoin, ignoreCase = true) }
                _pendingAutoCandidates.add(
                    PendingAutoCandidate(upperCoin, direction, scalpScore, fullData, isFav, confluence)
                )
            }
            Log.d(TAG, "\u011f\u0178\u008e\u00af [AUTO-MODE] $upperCoin rekabet penceresine eklendi (uyum=$confluence, skor=$scalpScore). " +
                    "Pencerede ${_pendingAutoCandidates.size} aday var.")
            // Only one window runs at a time. Later signals join the running window and do not
            // extend its deadline.
            if (autoWindowJob?.isActive != true) {
                autoWindowJob = viewModelScope.launch {
                    // Evaluation runs after the delay. An exception is only logged, and the
                    // candidates were already cleared from the list.
                    delay(AUTO_WINDOW_MS)
                    try {
                        processAutoModeWindow()
                    } catch (e: Exception) {
                        Log.e(TAG, "\u00e2\u009d\u0152 [AUTO-MODE] Pencere de\u00c4\u0178erlendirme hatas\u00c4\u00b1: ${e.message}")
                    } finally {
                        // Cleared in finally, so the next signal can open a new window even after
                        // an error.
                        autoWindowJob = null
                    }
                }
            }
        } else if (isCatchUp && _isAutoModeEnabled.value && _loggedIn.value) {
            // Catch-up sinyalinin verisi bayattır; bununla otomatik işlem açılmaz.
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [AUTO-MODE] $upperCoin catch-up (ka\u00c3\u00a7\u00c4\u00b1r\u00c4\u00b1lm\u00c4\u00b1\u00c5\u0178) sinyal \u00e2\u20ac\u201d bayat veriyle ger\u00c3\u00a7ek i\u00c5\u0178lem a\u00c3\u00a7\u00c4\u00b1lmaz, sadece ge\u00c3\u00a7mi\u00c5\u0178e/bildirime i\u00c5\u0178lenir.")
        } else if (_isAutoModeEnabled.value && _loggedIn.value && _onlyFavoriteAlarms.value && !isFav) {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [AUTO-MODE] $upperCoin favori de\u00c4\u0178il, filtre A\u00c3\u2021IK \u00e2\u20ac\u201d bot bu sinyali de\u00c4\u0178erlendirmiyor.")
        }

        // 2. Sinyal bildirimleri kapalıysa ya da günlük limit doluysa bildirim gösterilmez.
        if (!signalAlertsAllowed) {
            // History may already have been skipped for the same reason, and the auto-mode window
            // was still fed.
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [SIGNAL-ALERTS] $upperCoin bildirimi opt-in kapal\u00c4\u00b1/g\u00c3\u00bcnl\u00c3\u00bck limit dolu oldu\u00c4\u0178u i\u00c3\u00a7in g\u00c3\u00b6sterilmedi.")
            return
        }

        // 3. Sessiz Mod kontrolü
        if (_notificationsMuted.value) {
            // Muting silences only the notification.
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [MUTE] $upperCoin bildirimi kullan\u00c4\u00b1c\u00c4\u00b1 taraf\u00c4\u00b1ndan sessize al\u00c4\u00b1nd\u00c4\u00b1\u00c4\u0178\u00c4\u00b1 i\u00c3\u00a7in g\u00c3\u00b6sterilmedi.")
            return
        }

        // 4. Favori filtreleme
        if (_onlyFavoriteAlarms.value && !isFav) {
            // Same favourite filter as for history and auto mode.
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [FILTER] $upperCoin favori de\u00c4\u0178il, bildirim susturuldu.")
            return
        }

        // [SWING] ve [STRONG] başlık/mesaj sarmalaması
        var finalMessageStr = finalMessage
        // Confluence 3 or more beats 2, and only signals below 2 choose between the favourite and
        // market titles. For example confluence 1 on a favourite gets the favourite title.
        val customTitle = when {
            confluence >= 3 -> getContext().getString(com.caltavel.R.string.cvm_notif_title_swing, direction)
            confluence == 2 -> getContext().getString(com.caltavel.R.string.cvm_notif_title_strong, direction)
            isFav -> getContext().getString(com.caltavel.R.string.cvm_notif_title_favorite)
            else -> getContext().getString(com.caltavel.R.string.cvm_notif_title_market)
        }
        // Only confluence 2 and above wrap the message body. Lower levels send it as it is.
        if (confluence >= 3) {
            finalMessageStr = getContext().getString(com.caltavel.R.string.cvm_notif_body_swing, finalMessage, direction)
        } else if (confluence == 2) {
            finalMessageStr = getContext().getString(com.caltavel.R.string.cvm_notif_body_strong, finalMessage, direction)
        }

        // canShowAlarm izin verirse bildirim gönderilir
        if (canShowAlarm(upperCoin)) {
            // canShowAlarm has just recorded the time, so another signal for this coin within
            // three minutes is dropped here.
            Log.d(TAG, "\u011f\u0178\u201d\u201d [NOTIFY] Sinyal Bildirimi G\u00c3\u00b6nderiliyor: $upperCoin (Uyum: $confluence/3)")
            // A quota unit is used only when a notification actually goes out.
            consumeSignalAlertLocally()
            onNotify(upperCoin, direction, finalMessageStr, customTitle, confluence)

            // Eğer bu coin şu an seçiliyse veriyi de güncelle
            if (upperCoin == _selectedCoin.value) {
                // A loaded analysis for the selected coin gets direction as the first argument of
                // its signal's copy, or a new FusionResult from it. Without a loaded analysis
                // nothing changes.
                _analysisData.value?.let { currentData ->
                    _analysisData.value = currentData.copy(
                        signal = currentData.signal?.copy(direction) ?: FusionResult(direction)
                    )
                }
            }
        }
    }

    /**
     * A queued channel-touch signal. TP1 is derived from entry and target when it opens.
     */
    private data class ChannelTouchSignal(val coin: String, val direction: String, val entry: Double, val stop: Double, val target: Double)

    /**
     * A queued Agresif-V2 signal. Its TP1 and TP2 are used as given.
     */
    private data class AgresifV2Signal(val coin: String, val direction: String, val entry: Double, val tp1: Double, val tp2: Double, val stop: Double)

    // ── Liquidity Hunt ──────────────────────────────────────────────────
    private data class LiquidityHuntTrigger(
        val coin:       String,
        val direction:  String,
        val zonePrice:  Double
    )

    /**
     * A window candidate. Ranking uses score, then isFav, and fullData provides price, targets and
     * leverage at opening.
     */
    private data class PendingAutoCandidate(
        val coin:            String,
        val direction:       String,
        val score:           Double,
        val fullData:        JSONObject?,
        val isFav:           Boolean,
        val confluenceLevel: Int = 0
    )

}
