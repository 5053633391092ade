package com.caltavel.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.CloseConfirmationRespondRequest
import com.caltavel.EntryData
import com.caltavel.PendingCloseConfirmation
import com.caltavel.R
import com.caltavel.TradeData
import com.caltavel.data.CoinRepository
import com.caltavel.service.AlarmNotificationService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG: String
    private val repository: CoinRepository
    private val gson: Gson
    private val alarmPrefs: SharedPreferences
    private var token: String

    // ── Bekleyen kapatma onayı ─────────────────────────────────────
    private val _pendingCloseConfirmation: MutableStateFlow<PendingCloseConfirmation?>

    // ── Seçili coin ────────────────────────────────────────────────
    private val _loggedIn: MutableStateFlow<Boolean>
    private val _selectedCoin: MutableStateFlow<String>

    // FIRLAMA ENGELLEYİCİ: Coin bazlı alarm önbelleği ve süre takibi
    // Key: Coin Name, Value: Last Alarm Timestamp (ms)
    private val _alarmedCoinsWithTime: MutableMap<String, Long>

    private val ALARM_COOLDOWN_MS: Long

    // ── Risk Profili ───────────────────────────────────────────────
    private val _riskProfile: MutableStateFlow<String>
    private val _isProfessionalMode: MutableStateFlow<Boolean>
    private val _manualStopPercent: MutableStateFlow<Double>
    private val _manualTP1Multiplier: MutableStateFlow<Double>
    private val _manualTP2Multiplier: MutableStateFlow<Double>
    private val _manualDirectionOverride: MutableStateFlow<String?>

    /**
     * Returns rawTrade unchanged when there is no usable price, or when there is neither a
     * LONG/SHORT signal nor a Pro manual entry. A profileOverride always disables the Pro manual
     * path.
     */
    fun applyRiskProfileToTrade(rawTrade: TradeData, profileOverride: String? = null, fallbackPrice: Double? = null): TradeData {
        val isProManualEntry = _isProfessionalMode.value && profileOverride == null
        val hasAiSignal = rawTrade.direction == "LONG" || rawTrade.direction == "SHORT"
        
        val entryPrice = rawTrade.price ?: fallbackPrice ?: return rawTrade
        if ((!hasAiSignal && !isProManualEntry) || entryPrice <= 0) return rawTrade
        
        // The manual direction override wins only on the Pro manual path. Without any signal or
        // override, the direction defaults to LONG.
        val effectiveDir = if (isProManualEntry && _manualDirectionOverride.value != null) {
            _manualDirectionOverride.value!!
        } else if (hasAiSignal) {
            rawTrade.direction!!
        } else {
            "LONG"
        }
        val isLong = effectiveDir == "LONG"
        // With no ATR, a 100.0 entry uses an ATR of 2.5.
        val atr = rawTrade.volatility?.atr ?: (entryPrice * 0.025) // Fallback %2.5 volatilite
        
        val profile = profileOverride ?: _riskProfile.value
        
        val (tp1Mult, tp2Mult, slPct) = if (_isProfessionalMode.value && profileOverride == null) {
            // Manuel Kullanıcı Girdisi (Pro Mod)
            Triple(_manualTP1Multiplier.value, _manualTP2Multiplier.value, _manualStopPercent.value / 100.0)
        } else {
            // Every profile currently maps to the same 2/4/2% triple.
            when (profile) {
                "NORMAL" -> Triple(2.0, 4.0, 0.02)
                "AGRESIF" -> Triple(2.0, 4.0, 0.02)
                "KORUMALI" -> Triple(2.0, 4.0, 0.02)
                else -> Triple(2.0, 4.0, 0.02)
            }
        }
        
        // Pro modda (manuel girdi) çarpanlar ATR katı olarak uygulanır,
        // diğer durumlarda fiyatın yüzdesi olarak eklenir.
        val isManualProInput = _isProfessionalMode.value && profileOverride == null
        
        // On the Pro path, a 100.0 entry with ATR 2.5 and a TP1 multiplier of 2 gives a distance
        // of 5.0, so TP1 is 105.0. Otherwise a multiplier of 2.0 means 2% of price, a distance of
        // 2.0.
        val tp1Dist = if (isManualProInput) atr * tp1Mult else entryPrice * (tp1Mult / 100.0)
        val tp2Dist = if (isManualProInput) atr * tp2Mult else entryPrice * (tp2Mult / 100.0)
        
        val calculatedTP1 = if (isLong) entryPrice + tp1Dist else entryPrice - tp1Dist
        val calculatedTP2 = if (isLong) entryPrice + tp2Dist else entryPrice - tp2Dist
        // The stop is always a percentage of price, even in Pro mode. A 2% stop on a 100.0 LONG
        // gives 98.0, and on a SHORT gives 102.0.
        val calculatedStop = entryPrice * (if (isLong) 1 - slPct else 1 + slPct)

        // An existing entry range is kept. Leverage is always set to 20, whatever the input.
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
        viewModelScope.launch {
            try {
                val res = repository.getPendingCloseConfirmation("Bearer $token")
                if (res.isSuccessful) {
                    // A successful response with no body or no pending item clears the prompt.
                    // Failures keep the previous value.
                    _pendingCloseConfirmation.value = res.body()?.pending
                }
            } catch (e: Exception) { /* sessiz */ }
        }
    }

    // Kullanıcı kapatma onayını verdiğinde/iptal ettiğinde
    fun respondCloseConfirmation(approved: Boolean) {
        val pending = _pendingCloseConfirmation.value ?: return
        // The prompt is cleared before the request, so a second tap returns early instead of
        // answering twice. It is not restored if the request fails.
        _pendingCloseConfirmation.value = null

        viewModelScope.launch {
            try {
                val res = repository.respondCloseConfirmation(
                    "Bearer $token",
                    CloseConfirmationRespondRequest(pending.id, approved)
                )
                if (res.isSuccessful && res.body()?.success == true) {
                    val closedCount = res.body()?.closed_count ?: 0
                    if (approved) {
                        AlarmNotificationService.sendTradeNotification(
                            context = getContext(),
                            title = getContext().getString(R.string.cvm_confirm_title),
                            message = if (closedCount > 0)
                                getContext().getString(R.string.cvm_confirm_msg_closed, closedCount)
                            else getContext().getString(R.string.cvm_confirm_msg_none)
                        )
                    }
                    // Data is reloaded after any successful answer, including a rejection, so
                    // server-side closes show up.
                    loadAllData()
                } else {
                    Log.d(TAG, "⚠️ Kapatma onayı yanıtı başarısız: ${res.body()?.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Kapatma onayı yanıtı hatası: ${e.message}")
            }
        }
    }

    private fun loadAlarmCooldowns() {
        val cooldownsJson = alarmPrefs.getString("alarm_cooldowns_map", null)
        cooldownsJson?.let {
            try {
                val type = object : TypeToken<Map<String, Long>>() {}.type
                val cooldowns: Map<String, Long> = gson.fromJson(it, type)
                // This merges into the map rather than replacing it. Malformed JSON leaves the map
                // unchanged.
                _alarmedCoinsWithTime.putAll(cooldowns)
                Log.d(TAG, "✅ Alarm cooldowns loaded: ${_alarmedCoinsWithTime.size} coins")
            } catch (e: Exception) {
                // Hata durumunda boş başla
            }
        }
    }

    private fun saveAlarmCooldowns() {
        val cooldownsJson = gson.toJson(_alarmedCoinsWithTime)
        alarmPrefs.edit().putString("alarm_cooldowns_map", cooldownsJson).apply()
    }

    private fun updateAlarmSyncCursor(ts: Double) {
        val currentStr = alarmPrefs.getString("last_alarm_sync_ts", "0") ?: "0"
        val current = currentStr.toDoubleOrNull() ?: 0.0
        // The cursor only moves forward, so an older server time never rewinds it.
        if (ts > current) {
            alarmPrefs.edit().putString("last_alarm_sync_ts", ts.toString()).apply()
        }
    }

    fun catchUpMissedSignals(onNotify: (String, String, String, String, Int?) -> Unit) {
        if (token.isEmpty() || !_loggedIn.value) return

        val sinceStr = alarmPrefs.getString("last_alarm_sync_ts", "0") ?: "0"
        // A missing or unparseable cursor fetches from 0, meaning everything the server returns.
        val since = sinceStr.toDoubleOrNull() ?: 0.0

        viewModelScope.launch {
            try {
                val res = repository.getRecentSignalAlarms("Bearer $token", since)
                if (res.isSuccessful) {
                    val body = res.body() ?: return@launch
                    if (body.alarms.isNotEmpty()) {
                        Log.d(TAG, "🔄 [CATCH-UP] ${body.alarms.size} kaçırılmış sinyal bulundu (since=$since).")
                    }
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
                    // The cursor follows server time, not the device clock, and moves only after
                    // every alarm was handed to processIncomingSignal. On failure it stays put, so
                    // the next call retries the same window.
                    if (body.server_time > 0) {
                        updateAlarmSyncCursor(body.server_time)
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "🔇 [CATCH-UP] Kaçırılmış sinyaller alınamadı: ${e.message}")
            }
        }
    }

    fun canShowAlarm(coin: String): Boolean {
        val now = System.currentTimeMillis()
        // Keys are uppercased so "btc" and "BTC" share one cooldown.
        val normalizedCoin = coin.uppercase()
        // An unseen coin counts as last alarmed at 0, so its first alarm passes.
        val lastAlarmTime = _alarmedCoinsWithTime[normalizedCoin] ?: 0L

        if (now - lastAlarmTime < ALARM_COOLDOWN_MS) {
            Log.d(TAG, "🔇 $coin için cooldown aktif, alarm gösterilmedi.")
            return false
        }

        // The check also claims the slot: a true result starts a new cooldown and persists it, so
        // callers must only ask when they will actually show the alarm.
        _alarmedCoinsWithTime[normalizedCoin] = now
        saveAlarmCooldowns()
        return true
    }

    private fun loadAllData() {
        loadCoinBalance()
        loadCoinHistory()
        loadFavoriteTrades()
        loadFavoriteCoins()
        loadBlockedCoins()
        loadExchangeStatus()
        loadSignalAlertsStatus()
        // The selected coin is reloaded silently, unlike refreshCurrentAnalysis.
        loadAnalysis(_selectedCoin.value, silent = true)
    }

    fun refreshCurrentAnalysis() {
        loadAnalysis(_selectedCoin.value)
    }
}
