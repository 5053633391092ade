package com.caltavel.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.FavoriteTrade
import com.caltavel.R
import com.caltavel.TradeData
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the favorite/virtual trade list and opens positions for manual, pro and auto modes; every
 * server call is skipped while the token is empty.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CoinRepository()
    private val _isProfessionalMode = MutableStateFlow(false)
    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _riskProfile = MutableStateFlow("swing")

    private var token: String = ""

    /**
     * Favori trade listesini yeniden çek.
     */
    fun loadFavoriteTrades() {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.getFavoriteTrades("Bearer $token")
                if (res.isSuccessful) {
                    // A successful response with no body clears the list. A failed response or
                    // exception leaves the old list unchanged.
                    val trades = res.body()?.trades ?: emptyList()
                    _virtualTrades.value = trades
                }
            } catch (e: Exception) {}
        }
        // Runs right away, without waiting for the launched fetch to finish. Skipped together with
        // it when the token is empty.
        loadRealTradeStats()
    }

    /**
     * Alias of loadFavoriteTrades().
     */
    fun onTradeUpdatePushed() {
        loadFavoriteTrades()
    }

    /**
     * Borsadaki gerçek işlemleri senkronize eder ve listeyi yeniler.
     */
    fun syncRealTradesWithExchange() {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.syncRealTrades("Bearer $token")
                if (res.isSuccessful) {
                    val resp = res.body()
                    val msg = resp?.message
                    if (!msg.isNullOrBlank()) {
                        showErrorToast("\u011f\u0178\u201d\u201e $msg")
                    }
                    // Reloads after every successful sync, whether or not a message was shown.
                    loadFavoriteTrades()
                }
            } catch (e: Exception) {}
        }
    }

    fun removeFavoriteTrade(id: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.removeFavoriteTrade("Bearer $token", id)
                if (res.isSuccessful) loadFavoriteTrades()
            } catch (e: Exception) {}
        }
    }

    fun closeFavoriteTrade(id: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.closeFavoriteTrade("Bearer $token", id)
                if (res.isSuccessful) {
                    showErrorToast(getContext().getString(R.string.cvm_trade_closed))
                    loadFavoriteTrades()
                }
            } catch (e: Exception) { showErrorToast(getContext().getString(R.string.cvm_conn_error)) }
        }
    }

    /**
     * Converts an active trade to a swing position.
     */
    fun convertTradeToSwing(id: Int) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val res = repository.swingConvertFavoriteTrade("Bearer $token", id)
                // Both the HTTP status and the body's success flag must hold. Otherwise the server
                // message is shown, or the default text if there is none.
                if (res.isSuccessful && res.body()?.success == true) {
                    showErrorToast(getContext().getString(R.string.cvm_converted_to_swing))
                    loadFavoriteTrades() // refresh list
                } else {
                    val msg = res.body()?.message ?: getContext().getString(R.string.cvm_swing_convert_failed)
                    showErrorToast(msg)
                }
            } catch (e: Exception) { showErrorToast(getContext().getString(R.string.cvm_conn_error)) }
        }
    }

    // =========================================================================================
    // TRADE KAYDETME / RAPORLAMA (Modlara Göre)
    // =========================================================================================

    fun saveTradeToHistory(
        tradeData: TradeData?,
        coin: String,
        signal: String,
        fallbackPrice: String? = null,
        leverage: Int = 20,
        positionSize: Double = 100.0,
        isAuto: Int = 0,
        riskProfile: String = _riskProfile.value,
        onComplete: (Boolean) -> Unit = {},
        onSuccess: () -> Unit = {}
    ) {
        // Auto wins over pro mode. Any isAuto other than 0 or 1 gives neither, so the mode becomes
        // MANUAL.
        val isPro = if (isAuto == 0 && _isProfessionalMode.value) 1 else 0
        if (token.isEmpty()) { showErrorToast(getContext().getString(R.string.cvm_login_required_save_trade)); onComplete(false); return }

        // MAX 25 TRADE KONTROLÜ
        val activeCount = _virtualTrades.value.count { it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED" }
        // Counted from the cached list, not the server. With 25 trades that are ACTIVE, OPEN or
        // HALF_CLOSED, the 26th is refused.
        if (activeCount >= 25) {
            showErrorToast(getContext().getString(R.string.cvm_max_trade_limit))
            onComplete(false)
            return
        }

        // DUPLIKASYON KONTROLÜ
        val hasDuplicate = _virtualTrades.value.any { trade ->
            trade.coin.equals(coin, ignoreCase = true) && (trade.status == "ACTIVE" || trade.status == "OPEN" || trade.status == "HALF_CLOSED")
        }
        // Coin match ignores case. Auto saves are refused without a toast.
        if (hasDuplicate) {
            if (isAuto == 0) showErrorToast(getContext().getString(R.string.cvm_coin_already_active, coin))
            onComplete(false)
            return
        }

        viewModelScope.launch {
            try {
                // Uygulamadaki fiyatın kesin ve doğru olduğundan emin olmak için Birebir Kopyalanan (Copy Snapshot) veriyi kullanıyoruz:
                // Trade verisi yoksa giriş fiyatı için fallbackPrice kullanılır
                val finalEntry = tradeData?.entry ?: fallbackPrice?.toDoubleOrNull() ?: 0.0
                val finalSL = tradeData?.stop_loss ?: 0.0

                // Pro modda tüm TP hedefleri, diğer modlarda ilk 3 hedef
                val originalTargets = tradeData?.getTargetValues()?.sortedForDisplay("LONG") ?: emptyList()
                // Non-pro keeps the first 3 targets. Empty slots are sent as 0.0, and targets past
                // the eighth are dropped. For example, 5 targets in manual mode give tp1–tp3 and
                // tp4–tp8 = 0.0.
                val allTPsForFile = if (isPro == 1) originalTargets else originalTargets.take(3)

                // Wrap with current State
                val stateKey = "${coin}-${(if (isAuto == 1) "AUTO" else if(isPro == 1) "PRO" else "MANUAL")}"

                val request = CreatePositionRequest(
                    auth_token = token,
                    coin = coin,
                    mode = if (isAuto == 1) "AUTO" else if(isPro == 1) "PRO" else "MANUAL",
                    recommended_leverage = tradeData?.recommended_leverage ?: leverage,
                    entry = finalEntry,
                    stopLoss = finalSL,
                    de_risking_strategy = tradeData?.de_risking_strategy,
                    tp1 = allTPsForFile.getOrElse(0) { 0.0 }, tp2 = allTPsForFile.getOrElse(1) { 0.0 }, tp3 = allTPsForFile.getOrElse(2) { 0.0 },
                    tp4 = allTPsForFile.getOrElse(3) { 0.0 },
                    tp5 = allTPsForFile.getOrElse(4) { 0.0 },
                    tp6 = allTPsForFile.getOrElse(5) { 0.0 },
                    tp7 = allTPsForFile.getOrElse(6) { 0.0 },
                    tp8 = allTPsForFile.getOrElse(7) { 0.0 },
                    type = signal, 
                    leverage = leverage, 
                    pos_size_percent = positionSize, 
                    action = "OPEN",
                    bot_state_json = org.json.JSONObject(_botStates.value).apply { 
                        // Built on the existing bot states, so other keys are kept.
                        put(stateKey, org.json.JSONObject().apply { 
                            put("recommendedLeverage", tradeData?.recommended_leverage ?: leverage)
                            put("deRiskingStrategy", org.json.JSONArray((tradeData?.de_risking_strategy as? List<String>) ?: (tradeData?.de_risking_strategy as? List<String>) ?: emptyList<String>()))
                        }) 
                    }.toString(),
                    risk_profile = riskProfile
                )
                val res = repository.savePosition(request)
                if (res.isSuccessful) { 
                    // LOCAL STATE'İ ANINDA GÜNCELLE
                    _botStates.value = request.bot_state_json

                    // Only the manual/pro path reloads the list here.
                    if (isAuto == 1) {
                        showErrorToast(getContext().getString(R.string.cvm_autobot_position_opened, coin, finalEntry.fmt()))
                    } else {
                        val toastMsg = if (signal == "ERROR") 
                            getContext().getString(R.string.cvm_fake_runner_failed, coin)
                        else 
                            if(isPro == 1) getContext().getString(R.string.cvm_pro_saved, coin) else getContext().getString(R.string.cvm_scalp_saved, coin)
                        showErrorToast(toastMsg)
                        loadFavoriteTrades() 
                    }
                    // onSuccess runs before onComplete(true).
                    onSuccess()
                    onComplete(true)
                } else {
                    // A non-success HTTP response reports false with no toast.
                    onComplete(false)
                }
            } catch (e: Exception) { 
                if (isAuto == 1) showErrorToast(getContext().getString(R.string.cvm_autobot_cmd_failed))
                else showErrorToast(getContext().getString(R.string.cvm_db_save_status, "❌", e.localizedMessage ?: getContext().getString(R.string.label_error_name)))
                onComplete(false)
            }
        }
    }

}
