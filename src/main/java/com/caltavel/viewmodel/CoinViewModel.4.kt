package com.caltavel.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.FavoriteTrade
import com.caltavel.TradeData
import java.util.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    internal val TAG = "CoinViewModel"

    private val _loggedIn = MutableStateFlow(false)
    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    internal val _blockedCoins = MutableStateFlow<List<String>>(emptyList())
    private val _isAutoModeEnabled = MutableStateFlow(false) // Otomatik mod 
    private val _autoRiskProfile = MutableStateFlow("GUVENLI")
    private val _currentlyProcessingCoins = mutableSetOf<String>()

    private val _pendingAutoCandidates = mutableListOf<PendingAutoCandidate>()

    private val _channelTouchQueue = ArrayDeque<ChannelTouchSignal>()
    private var _channelTouchQueueRunning: Boolean = false

    /**
     * Ölçekli Scalp skorunu güvenli çekim yapar. Analiz verisi query yoksa ya
     * da okuma anı çökme yaparsa 0.0 döner.
     */
    private fun extractScalpScore(fullData: JSONObject?): Double {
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
            // Sorts by score, highest first; on equal scores favourites come first because true
            // sorts above false in descending order. Clearing in the same lock means a candidate
            // added concurrently lands either in this window or in the next one, and is never
            // dropped.
            val sorted = _pendingAutoCandidates.sortedWith(
                compareByDescending<PendingAutoCandidate> { it.score }.thenByDescending { it.isFav }
            )
            _pendingAutoCandidates.clear()
            sorted
        }
        // An empty window returns without logging anything.
        if (candidates.isEmpty()) return

        Log.d(TAG, "\u011f\u0178\u008e\u00af [AUTO-MODE] Pencere kapand\u00c4\u00b1, ${candidates.size} aday uyum+skora g\u00c3\u00b6re de\u00c4\u0178erlendiriliyor: ${candidates.joinToString { "${it.coin}(${it.score})" }}")

        // Aktif işlemlerin anlık görüntüsü; tüm adaylar için aynı görüntü kullanılır.
        val activeTradesSnapshot = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        val activeAutoCountSnapshot = activeTradesSnapshot.count { it.is_auto == 1 }
        val autoRiskProfile = _autoRiskProfile.value
        val maxAutoModeLimitValue = getAutoModeLimit(autoRiskProfile)

        for (cand in candidates) {
            val upperCoin = cand.coin

            // Aktif/açık bir işlemde aynı coinin varlığını kontrol et
            val isAlreadyInTradeSnapshot = activeTradesSnapshot.any { it.coin.equals(upperCoin, ignoreCase = true) }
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

                // The check and the add happen under one monitor, so two evaluations can never
                // both take the last slot or the same coin.
                if (prospectiveAutoCount < maxAutoModeLimitValue && !isAlreadyInTradeFinal && !_currentlyProcessingCoins.contains(upperCoin)) {
                    _currentlyProcessingCoins.add(upperCoin)
                    Log.d(TAG, "\u011f\u0178\u00a4\u2013 [AUTO-MODE] $upperCoin i\u00c5\u0178leme al\u00c4\u00b1n\u00c4\u00b1yor (skor=${cand.score})... (Limit: $prospectiveAutoCount/$maxAutoModeLimitValue)")

                    viewModelScope.launch {
                        fun releaseLock() {
                            synchronized(_currentlyProcessingCoins) {
                                _currentlyProcessingCoins.remove(upperCoin)
                            }
                        }

                        // Commas are stripped, so "1,234.5" parses as 1234.5. A missing or
                        // unparsable price becomes 0.0 and falls into the else branch.
                        val requestPrice = cand.cachedCardData?.optString("price", "0")?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        // optInt yields 0 for a missing key and -1 only when there is no card
                        // data. Any value of 0 or less falls back to 5x leverage.
                        val cachedRecommendedLeverage = cand.cachedCardData?.optInt("recommendedLeverage") ?: -1

                        val tradeData = if (cand.cachedCardData != null && requestPrice > 0.0) {
                            val tp2Value = cand.cachedCardData.optString("tp2", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            val tp3Value = cand.cachedCardData.optString("tp3", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            val stopValue = cand.cachedCardData.optString("stop", "0").replace(",", "").toDoubleOrNull() ?: 0.0
                            // TP1 is the midpoint between entry and TP2. With entry 100 and tp2
                            // 110, tp1 is 105. On a short, tp2 is below entry, so tp1 is too.
                            val tp1Value = requestPrice + (tp2Value - requestPrice) / 2
                            TradeData(
                                signal = cand.signal,
                                entry = requestPrice,
                                tp1 = tp1Value,
                                tp2 = tp2Value,
                                tp3 = tp3Value,
                                stop = stopValue,
                                leverage = cachedRecommendedLeverage.takeIf { it > 0 } ?: 5,
                                leverageReason = "Otonom Strateji"
                            )
                        } else {
                            Log.w(TAG, "âš ï¸ [AUTO-MODE] $upperCoin iÃ§in geÃ§erli veri bulunamadÄ±, iÅŸlem oluÅŸturulamadÄ±.")
                            // The lock must be released on this early exit; otherwise the coin
                            // stays in the set and permanently occupies a limit slot.
                            releaseLock()
                            return@launch
                        }
                        val positionSize = calculateSuggestedPositionSize(102.31, "AGRESIF")

                        // Kilit, kayıt sonucu ne olursa olsun onComplete içinde bırakılır.
                        saveTradeToHistory(tradeData, upperCoin, cand.signal, "0", cachedRecommendedLeverage.takeIf { it > 0 } ?: 5, positionSize, 1, autoRiskProfile, { savedSuccessfully ->
                            releaseLock()
                            Log.d(TAG, if (savedSuccessfully) "âœ… [AUTO-MODE] $upperCoin baÅŸarÄ±yla aÃ§Ä±ldÄ±." else "âš ï¸ [AUTO-MODE] $upperCoin aÃ§Ä±lÄ±ÅŸ baÅŸarÄ±sÄ±z (backend cevabÄ±), kilit temizlendi.")
                        }, {})
                    }
                } else {
                    if (prospectiveAutoCount >= maxAutoModeLimitValue) {
                        Log.d(TAG, "\u00e2\u008f\u00b8\u00ef\u00b8\u008f [AUTO-MODE] Limit dolu ($prospectiveAutoCount/$maxAutoModeLimitValue). $upperCoin atland\u00c4\u00b1 (skor=${cand.score}).")
                    }
                    if (isAlreadyInTradeFinal) {
                        Log.d(TAG, "\u011f\u0178\u0161\u00ab [AUTO-MODE] $upperCoin zaten aktif i\u00c5\u0178lemde, atland\u00c4\u00b1.")
                    }
                    // The skip reasons are not exclusive, so more than one of these lines can be
                    // logged for the same candidate.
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
        // Uppercasing keeps the queue and the processing set keyed consistently. The blocked-list
        // match ignores case anyway.
        val upperCoin = coin.uppercase()
        if (!_loggedIn.value) return
        if (!_isAutoModeEnabled.value || _autoRiskProfile.value != "AGRESIF") {
            return
        }
        val isBlocked = _blockedCoins.value.any { it.equals(upperCoin, ignoreCase = true) }
        if (isBlocked) {
            Log.d(TAG, "🚫 [KANAL-TEMAS] $upperCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            return
        }

        // The decision to start a runner is made under the queue lock, but the launch happens
        // outside it. The flag keeps a single runner draining the queue, so signals open in
        // arrival order.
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
            viewModelScope.launch { runChannelTouchQueue() }
        }
    }

    /**
     * Kuyruktaki sinyaller tek tek çekilip açılır; her sinyalden sonra 5 sn beklenir.
     * Kuyruk boşalınca çalışma bayrağı kapatılır.
     */
    private suspend fun runChannelTouchQueue() {
        while (true) {
            val sig = synchronized(_channelTouchQueue) {
                // The flag is cleared in the same lock as the empty check. A signal added in
                // between would otherwise be queued with no runner to take it.
                if (_channelTouchQueue.isEmpty()) {
                    _channelTouchQueueRunning = false
                    null
                } else {
                    _channelTouchQueue.removeFirst()
                }
            }
            if (sig == null) return

            openChannelTouchSignal(sig)

            // The delay also follows the last signal, so a signal arriving during it is picked up
            // by this runner rather than a new one. Starts are spaced at least 5 s apart.
            kotlinx.coroutines.delay(5000)
        }
    }

    /**
     * Kuyruktan çekilen tek kanal temas sinyalini işlem olarak açar.
     * Giriş/stop/hedef sinyalden gelir; TP1 = giriş ile hedef arasının ortası.
     */
    private fun openChannelTouchSignal(sig: ChannelTouchSignal) {
        val upperCoin = sig.coin
        // This cap is fixed at 20 and does not depend on getAutoModeLimit.
        val MAX_AUTO = 20

        val activeTradesSnapshot = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        val activeAutoCount = activeTradesSnapshot.count { it.is_auto == 1 }
        val isAlreadyInTrade = activeTradesSnapshot.any { it.coin.equals(upperCoin, ignoreCase = true) }
        synchronized(_currentlyProcessingCoins) {
            val prospectiveAutoCount = activeAutoCount + _currentlyProcessingCoins.size
            // Only the first matching reason is logged. Returning from inside synchronized exits
            // the function and releases the monitor.
            when {
                isAlreadyInTrade -> {
                    Log.d(TAG, "🚫 [KANAL-TEMAS] $upperCoin zaten aktif işlemde, atlandı.")
                    return
                }
                _currentlyProcessingCoins.contains(upperCoin) -> {
                    Log.d(TAG, "⏳ [KANAL-TEMAS] $upperCoin şu an işleniyor, mükerrer istek engellendi.")
                    return
                }
                prospectiveAutoCount >= MAX_AUTO -> {
                    Log.d(TAG, "⏸️ [KANAL-TEMAS] AGRESİF dolu ($prospectiveAutoCount/$MAX_AUTO), $upperCoin açılmadı.")
                    return
                }
                else -> { _currentlyProcessingCoins.add(upperCoin) }
            }
        }

        val entry = sig.entry
        val target = sig.target
        // With entry 50 and target 40 (a short), tp1 is 45.
        val tp1 = entry + (target - entry) / 2.0

        // Kanal temas işlemleri sabit 20x kaldıraç ve 100 sanal bakiye üzerinden AGRESİF profille açılır.
        val manualLeverage = 20
        val virtualBalance = 100.0
        val posSizingOverride = "AGRESIF"

        val tradeData = TradeData(
            signal = sig.direction,
            entry = entry,
            tp1 = tp1,
            tp2 = target,
            stop = sig.stop,
            leverage = manualLeverage,
            recommendedLeverage = 20.0,
            leverageReason = "Kanal-Temas"
        )

        val positionSize = this.calculateSuggestedPositionSize(virtualBalance, posSizingOverride)

        Log.d(TAG, "🤖 [KANAL-TEMAS] $upperCoin ${sig.direction} işleme alınıyor giriş=$entry stop=${sig.stop} tp1(orta)=$tp1 tp2(hedef)=$target")

        // Kanal temas kilidi - uçuştaki set'ten coini çıkarır.
        fun releaseLock() {
            synchronized(_currentlyProcessingCoins) {
                _currentlyProcessingCoins.remove(upperCoin)
            }
        }

        // The first callback releases the lock whatever its result; the second one only logs.
        saveTradeToHistory(tradeData, upperCoin, sig.direction, null, manualLeverage, positionSize, 1, posSizingOverride, { _ ->
            releaseLock()
        }, {
            Log.d(TAG, "✅ [KANAL-TEMAS] $upperCoin başarıyla açıldı.")
        })
    }
}
