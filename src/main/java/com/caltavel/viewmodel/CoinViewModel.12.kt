package com.caltavel.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.R
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * gson, prefs and alarmPrefs are lateinit, so any load or save method called before they are
 * assigned throws UninitializedPropertyAccessException.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CoinViewModel"
    private lateinit var gson: Gson
    private lateinit var prefs: android.content.SharedPreferences
    private lateinit var alarmPrefs: android.content.SharedPreferences

    private fun getContext() = getApplication<Application>().applicationContext

    // Otomatik İşlem Modu (Bot Durumu)
    private val _isAutoModeEnabled = MutableStateFlow(false)

    // --- ALARM STATES ---
    private val _alarmMessage = MutableStateFlow<String?>(null)
    private val _alarmCoin = MutableStateFlow<String?>(null)
    private val _alarmTriggered = MutableStateFlow(false)
    private val _alarmHistory = MutableStateFlow<List<AlarmHistoryItem>>(emptyList())

    fun clearAlarmHistory() {
        _alarmHistory.value = emptyList()
        saveAlarmData()
    }

    fun deleteAlarmItem(item: AlarmHistoryItem) {
        // minus removes only the first element equal to item; later duplicates stay in the
        // history.
        _alarmHistory.value = _alarmHistory.value.minus(item)
        saveAlarmData()
    }

    // --- REFERRAL STATES ---
    private val _referansKodu = MutableStateFlow<String?>(null)

    /** Mevcut referans kodu. */
    val referansKodu: String? get() = _referansKodu.value

    /** Referans kodu paylaşım intent'ini üretir. */
    fun shareReferansKodu(context: android.content.Context): android.content.Intent? {
        // Returns null while no referral code is set, so the caller gets no share intent.
        val kod = referansKodu ?: return null
        return android.content.Intent().apply {
            action = android.content.Intent.ACTION_SEND
            putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.cvm_referral_share_text, kod))
            type = "text/plain"
        }
    }

    // --- HIDDEN TRADES ---
    private val _hiddenTradeIds = MutableStateFlow<Set<Int>>(emptySet())
    fun hideTrade(id: Int) {
        // This is a set, so hiding the same id twice changes nothing, though it is still saved
        // again.
        _hiddenTradeIds.value = _hiddenTradeIds.value + id
        saveHiddenTrades()
    }

    private fun saveHiddenTrades() {
        // A StringSet holds only strings, so ids are stored as decimal text and parsed back on
        // load.
        prefs.edit().putStringSet("HIDDEN_TRADES", _hiddenTradeIds.value.map { it.toString() }.toSet()).apply()
    }

    private fun loadHiddenTrades() {
        val saved = prefs.getStringSet("HIDDEN_TRADES", emptySet()) ?: emptySet()
        // Entries that do not parse as Int are dropped rather than failing the load.
        _hiddenTradeIds.value = saved.mapNotNull { it.toIntOrNull() }.toSet()
    }

    private fun loadAlarmData() {
        _alarmTriggered.value = alarmPrefs.getBoolean("alarm_triggered", false)
        _alarmMessage.value = alarmPrefs.getString("alarm_message", null)
        _alarmCoin.value = alarmPrefs.getString("alarm_coin", null)
        val historyJson = alarmPrefs.getString("alarm_history", null)
        if (historyJson != null) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<AlarmHistoryItem>>() {}.type
                // Malformed JSON is swallowed and the history keeps its previous value; a null
                // parse result becomes an empty list.
                _alarmHistory.value = gson.fromJson(historyJson, type) ?: emptyList()
            } catch (e: Exception) {}
        }
    }

    private fun saveAlarmData() {
        // All four keys go in one edit, and apply() writes them asynchronously.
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
        viewModelScope.launch {
            try {
                // Sadece CLOSED ile başlayan durumdaki işlemleri filtrele
                val completedTradeIds = _virtualTrades.value
                    .filter { it.status?.startsWith("CLOSED") == true }
                    .map { it.id }
                
                // When nothing is completed, no server call is made and the list is not reloaded.
                if (completedTradeIds.isEmpty()) {
                    showErrorToast(getContext().getString(R.string.cvm_no_completed_trades))
                    return@launch
                }

                // Removals run one at a time. An exception stops the rest, skips the reload and is
                // silently ignored.
                completedTradeIds.forEach { id ->
                    repository.removeFavoriteTrade("Bearer $token", id)
                }
                
                loadFavoriteTrades()
                showErrorToast(getContext().getString(R.string.cvm_completed_trades_cleared, completedTradeIds.size))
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
            // The bot is stopped before the coroutine starts, so it is off even if the close calls
            // later fail.
            setAutoMode(false)
            Log.d(TAG, "🛑 [AUTO-MODE] Tümünü Kapat ile birlikte bot da durduruldu.")
        }

        viewModelScope.launch {
            try {
                // YALNIZCA aktif olanların ID'lerini topla (CLOSED olanlara dokunma!)
                val activeTradeIds = _virtualTrades.value
                    .filter { it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED" }
                    .map { it.id }
                
                if (activeTradeIds.isEmpty()) {
                    showErrorToast(getContext().getString(R.string.cvm_no_active_trades))
                    return@launch
                }

                showErrorToast(getContext().getString(R.string.cvm_trades_closing, activeTradeIds.size))

                // Her aktif işlem için close isteği at
                activeTradeIds.forEach { id ->
                    repository.closeFavoriteTrade("Bearer $token", id)
                }

                // Kısa bekleme sonrası listeyi sunucudan tazele
                kotlinx.coroutines.delay(1000)
                // The list is reloaded only after all close calls finish and 1000 ms have passed.
                loadFavoriteTrades() 

                val successMsg = if (stopAutoModeToo) R.string.cvm_all_trades_closed_bot_stopped else R.string.cvm_all_trades_closed
                showErrorToast(getContext().getString(successMsg))
            } catch (e: Exception) {
                // A failure partway through can leave some trades closed and others open, and the
                // list is not reloaded.
                showErrorToast(getContext().getString(R.string.cvm_conn_error))
            }
        }
    }
}
