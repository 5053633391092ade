package com.caltavel.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AnalysisData
import com.caltavel.AnalysisResponse
import com.caltavel.FavoriteTrade
import com.caltavel.R
import com.caltavel.api.BinanceApi
import com.caltavel.data.CoinRepository
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file holds the coin list loading, the analysis request and the periodic price
// ticker of the CoinViewModel class, and uses these members declared elsewhere in the class:
//   fun getContext(): Context
//   fun loadCoinBalance()
//   private fun refreshTradeStatus(id: Int)
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var TAG: String
    private lateinit var repository: CoinRepository
    private lateinit var binanceApi: BinanceApi
    private val gson = Gson()
    private lateinit var token: String

    private lateinit var _coins: MutableStateFlow<List<String>>
    private lateinit var _selectedCoin: MutableStateFlow<String?>
    private lateinit var _analysisData: MutableStateFlow<AnalysisData?>
    private lateinit var _error: MutableStateFlow<String?>
    // Sanal yönetim
    private lateinit var _virtualTrades: MutableStateFlow<List<FavoriteTrade>>

    // Limit aşıldığında gelen veriyi tut
    private lateinit var _limitReachedData: MutableStateFlow<AnalysisResponse?>

    private lateinit var _manualDirectionOverride: MutableStateFlow<String?>

    private lateinit var deviceId: String

    private lateinit var _currentPrice: MutableStateFlow<String?>

    private fun loadCoins() {
        viewModelScope.launch {
            try {
                val exchangeInfo = binanceApi.getExchangeInfo()
                // Only symbols in TRADING status are kept, sorted alphabetically; on failure the
                // previous list stays.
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
        _selectedCoin.value = coin
        loadAnalysis(coin)
    }

    // ─── Analiz Yükle ────────────────────────────────────────────
    // Arka planda sessiz yenileme için silent=true kullanılabilir:
    // hataları kullanıcıya göstermez
    private fun loadAnalysis(coin: String, silent: Boolean = false) {
        // Cleared before the request so the previous coin's analysis is never shown for the new
        // one; a silent load keeps any existing error.
        _analysisData.value       = null
        _manualDirectionOverride.value = null // Coin değişince manuel seçimi sıfırla
        if (!silent) _error.value = null

        viewModelScope.launch {
            try {
                val headers = mutableMapOf<String, String>()
                // An empty token sends no Authorization header, only the device id.
                if (token.isNotEmpty()) headers["Authorization"] = "Bearer $token"
                headers["X-Device-ID"] = deviceId
                // Silent modda server'a da bildir
                if (silent) headers["X-Silent"] = "true"

                val res = repository.analyzeCoin(headers, coin)

                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    Log.d(TAG, "ğŸ“¥ RAW JSON: ${gson.toJson(body)}")
                    if (body.success) {
                        _analysisData.value = body.data
                        // Coin analizi tamamlandı → kredi bakiyesini güncelle
                        if (!silent) {
                            // Balance refresh happens only after a non-silent successful analysis.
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
                            // A limit response goes to its own flow instead of _error.
                            _limitReachedData.value = body
                        } else {
                            _error.value = body.error ?: getContext().getString(R.string.cvm_analysis_failed)
                        }
                    }
                } else {
                    if (silent) {
                        Log.d(TAG, "â„¹ï¸\u008f Sessiz yÃ¼kleme baÅŸarÄ±sÄ±z (gÃ¶z ardÄ± edildi): ${res.code()}")
                    } else {
                        val errBody = res.errorBody()?.string()
                        if (!errBody.isNullOrEmpty()) {
                            try {
                                val json = JSONObject(errBody)
                                // optString returns an empty string when the key is absent, so
                                // only an explicit limit_reached matches.
                                if (json.optString("error") == "limit_reached") {
                                    _limitReachedData.value = gson.fromJson(errBody, AnalysisResponse::class.java)
                                } else {
                                    _error.value = json.optString("error", getContext().getString(R.string.cvm_server_error))
                                }
                            } catch (_: Exception) {
                                // An error body that is not JSON falls back to the generic message
                                // with the HTTP code.
                                _error.value = getContext().getString(R.string.cvm_server_error_code, res.code().toString())
                            }
                        } else {
                            _error.value = getContext().getString(R.string.cvm_server_error_code, res.code().toString())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "â\u009dŒ HATA: ${e.message}")
                // Connection failures in silent mode are only logged.
                if (!silent) _error.value = getContext().getString(R.string.cvm_server_conn_error)
            }
        }
    }

    // ─── Gerçek zamanlı fiyat ticker ─────────────────────────────
    // Binance'den her 4 saniyede güncel fiyatı çeker
    // Seçili coin için currentPrice, sanal işlemler için live_price + pnl günceller
    private var priceTickerJob: Job? = null

    val currentPrice: StateFlow<String?>
        get() = _currentPrice

    private fun startPriceTicker() {
        // Cancel any earlier ticker first so only one polling loop writes the flows.
        priceTickerJob?.cancel()
        priceTickerJob = viewModelScope.launch {
            while (true) {
                try {
                    val prices = binanceApi.getPrices()

                    // 1. Seçili coin fiyatını güncelle
                    prices.find { it.symbol == _selectedCoin.value }?.let { _currentPrice.value = it.price }

                    // 2. Aktif sanal işlemlerin live_price + pnl güncelle
                    val currentTrades = _virtualTrades.value
                    if (currentTrades.isNotEmpty()) {
                        val updated = currentTrades.map { trade ->
                            var t = trade
                            // Refresh individual trade status
                            if (t.status == "ACTIVE" || t.status == "HALF_CLOSED") {
                                // Runs for every ACTIVE or HALF_CLOSED trade on every tick, and
                                // its result is not part of this mapped list.
                                refreshTradeStatus(t.id)
                            }
                            val ticker = prices.find { it.symbol.equals(t.coin, ignoreCase = true) }
                            // A trade with no matching ticker or an unparsable price keeps its
                            // previous live_price and pnl.
                            ticker?.price?.toDoubleOrNull()?.let { livePrice ->
                                val entry = t.entry_price ?: 0.0
                                // Either field saying LONG (any case) makes the trade long; every
                                // other value is priced as short.
                                val isLong = t.direction.equals("LONG", ignoreCase = true) || t.signal.equals("LONG", ignoreCase = true)
                                // PnL is a percentage. With entry 100 and live 110 it is 10.0 for
                                // a long and -10.0 for a short. A missing or zero entry gives 0.0,
                                // which also avoids dividing by zero.
                                val pnl = if (entry > 0) {
                                    if (isLong) (livePrice - entry) / entry * 100
                                    else (entry - livePrice) / entry * 100
                                } else 0.0
                                t = t.copy(live_price = livePrice, pnl = pnl)
                            }
                            t
                        }
                        // Replaces the whole list with copies built from the snapshot read at the
                        // start of this tick.
                        _virtualTrades.value = updated
                    }
                } catch (_: Exception) {}
                // The delay sits outside the try, so a failed fetch still waits 4 seconds before
                // retrying. The loop ends only when the job is cancelled: delay throws once the
                // job is cancelled, even if the catch above swallowed a cancellation.
                delay(4000)
            }
        }
    }

}
