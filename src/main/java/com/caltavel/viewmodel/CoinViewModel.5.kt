package com.caltavel.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.FavoriteTrade
import com.caltavel.TradeData
import java.util.ArrayDeque
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {

    internal val TAG = "CoinViewModel"

    private val _autoRiskProfile = MutableStateFlow("AGRESIF")


// ==========================================================
    // ARKA PLAN KUYRUK DURUMU
    // ==========================================================
    private var _liquidityHuntQueueRunning = false

    private var _agresifV2QueueRunning = false

private val _isAutoModeEnabled = MutableStateFlow(false)





    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())
    private val _loggedIn = MutableStateFlow(false)

    internal val _blockedCoins = MutableStateFlow<List<String>>(emptyList())
    private val _agresifV2Queue = ArrayDeque<AgresifV2Signal>()

    // ==========================================================================================
    // KUYRUKLAR VE SET'LER
    // QUEUES & SETS
    // ==========================================================================================

    private val _liquidityHuntQueue = ArrayDeque<LiquidityHuntTrigger>()

    // Açılışı devam eden (henüz işlem listesine düşmemiş) coinler
    private val _currentlyProcessingCoins = mutableSetOf<String>()

    private val _realTradingEnabled = MutableStateFlow(false)

private val _liquidityHuntSentThisSession = java.util.Collections.synchronizedSet(mutableSetOf<String>())

fun processAgresifV2Alarm(coin: String, direction: String, entry: Double, tp1: Double, tp2: Double, stop: Double) {
        // Locale.ROOT keeps the uppercasing locale-independent. Under a Turkish locale, "i" would
        // otherwise become a dotted capital İ and fail to match coin names.
        val cleanCoin = coin.uppercase(Locale.ROOT)

        // 1. KULLANICI GİRİŞ YAPMIŞ MI?
        if (_loggedIn.value != true) return

        // 2. OTO-MOD (CANLI İŞLEM) AÇIK MI VE PROFİL AGRESİF Mİ?
        val isAutoroute = _isAutoModeEnabled.value == true && _autoRiskProfile.value == "AGRESIF"
        if (!isAutoroute) {
            return
        }

        // ==========================================================================================
        // COIN ENGELLEME KONTROLÜ
        // COIN BLOCK CHECK
        // ==========================================================================================
        if (_blockedCoins.value.any { it.equals(cleanCoin, ignoreCase = true) }) {            Log.d(TAG, "🚫 [AGRESIF-V2] $cleanCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            return
        }

        // ==========================================================================================
        // YORUM / TRANSLATION:
        // Sinyali kuyruğa ekle (sıralı işle)
        // Add signal to queue (process sequentially)
        // ==========================================================================================
        var queueStartedNeeded = false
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

            // Only the caller that flips this flag starts a runner, so one coroutine drains the
            // queue at a time. The launch happens outside the lock, and the runner clears the flag
            // under the same lock.
            if (!_agresifV2QueueRunning) {
                _agresifV2QueueRunning = true
                queueStartedNeeded = true
            }
        }

        if (queueStartedNeeded) {
            viewModelScope.launch {
                runAgresifV2Queue()
            }
        }
    }

    // Kuyruktaki sinyalleri 5 saniye arayla tek tek açar; kuyruk boşalınca durur.
    private suspend fun runAgresifV2Queue() {
        while (true) {
            val sig = synchronized(_agresifV2Queue) {
                if (_agresifV2Queue.isEmpty()) {
                    // The flag is cleared in the same locked step that finds the queue empty. A
                    // signal added right after that sees the flag false and starts a new runner,
                    // so nothing is left stranded.
                    _agresifV2QueueRunning = false
                    null
                } else {
                    _agresifV2Queue.removeFirst()
                }
            }
            if (sig == null) return
            openAgresifV2Signal(sig)
            // Signals are opened one at a time, 5 s apart, so a burst of alarms is spread out
            // rather than fired at once.
            delay(5000L)
        }
    }

    private fun openAgresifV2Signal(sig: AgresifV2Signal) {
        val cleanCoin = sig.coin

        // Anlık güncel açık işlemleri oku
        val currentActiveTrades = _virtualTrades.value.filter {
            // These three statuses count as an open position, both for the duplicate-coin check
            // and for the auto-trade count.
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        val isAlreadyAutoActive = currentActiveTrades.count { it.is_auto == 1 }
        val isCoinAlreadyActive = currentActiveTrades.any { it.coin.equals(cleanCoin, ignoreCase = true) }

        val alreadyProcessing: Boolean
        synchronized(_currentlyProcessingCoins) {
            // Henüz işlem listesine yazılmamış ama açılışı devam eden coinleri de sayıma dahil ediyoruz.
            // ==========================================================================================
            val currentlyProcessingAutoCount = isAlreadyAutoActive + _currentlyProcessingCoins.size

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

                // The cap is 20 auto trades, in flight or open. For example, 18 open plus 2 in
                // flight gives 20, and the signal is skipped.
                currentlyProcessingAutoCount >= 20 -> {
                    Log.d(
                        TAG,
                        "⏸️ [AGRESIF-V2] AGRESİF dolu ($currentlyProcessingAutoCount/20), $cleanCoin açılmadı."
                    )
                    true
                }

                else -> {
                    // Reserves the coin until saveTradeToHistory calls onComplete. If that
                    // callback never runs, the coin stays counted and blocked.
                    _currentlyProcessingCoins.add(cleanCoin)
                    false
                }
            }
        }

        if (alreadyProcessing) return

        // İşlem emrini hazırla
        val tradeData = TradeData(
            signal = sig.direction,
            entry = sig.entry,
            tp1 = sig.tp1,
            tp2 = sig.tp2,
            stop = sig.stop,
            leverage = 20,
            amount = 20.0,
            entryCoin = "Agresif-V2"
        )

        val suggestedAmount = calculateSuggestedPositionSize(100.0, "AGRESIF")

        Log.d(
            TAG,
            "🤖 [AGRESIF-V2] $cleanCoin ${sig.direction} işleme alınıyor " +
                    "giriş=${sig.entry} stop=${sig.stop} tp1=${sig.tp1} tp2=${sig.tp2}"
        )

        saveTradeToHistory(
            tradeData = tradeData,
            coin = cleanCoin,
            signal = sig.direction,
            fallbackPrice = null,
            leverage = 20,
            positionSize = suggestedAmount,
            isAuto = 1,
            riskProfile = "AGRESIF",
            onComplete = {
                synchronized(_currentlyProcessingCoins) {
                    // Releases the reservation whether or not the open succeeded, since this is
                    // onComplete rather than onSuccess.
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
        val cleanCoin = coin.uppercase(Locale.ROOT)

        // 1. KULLANICI GİRİŞ YAPMIŞ MI?
        if (_loggedIn.value != true) {
            return
        }

        // 2. OTO-MOD (CANLI İŞLEM) AÇIK MI VE PROFİL AGRESİF Mİ?
        val isAutoroute = _isAutoModeEnabled.value == true && _autoRiskProfile.value == "AGRESIF"
        if (!isAutoroute) {
            return
        }

// 3. GERÇEK İŞLEM AÇIK MI?
        if (!_realTradingEnabled.value) {
            return
        }

        // 4. COIN ENGELLEME KONTROLÜ (Kişisel Engeliniz)
        if (_blockedCoins.value.any { it.equals(cleanCoin, ignoreCase = true) }) {
            Log.d(TAG, "🚫 [LIQUIDITY HUNT] $cleanCoin bu kullanıcı tarafından kişisel olarak engellenmiş, atlandı.")
            return
        }

        // 5. Mevcut açık işlemlerde aynı koinin açık pozisyonu var mı?
        val currentActiveTrades = _virtualTrades.value.filter {
            it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED"
        }
        // This check runs only when the alarm arrives. Trades opened while a trigger waits in the
        // queue are not rechecked here.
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
        // Nothing is queued when both zones are null.
        if (triggersToProcess.isEmpty()) return

        var queueStartedNeeded = false
        synchronized(_liquidityHuntQueue) {
            triggersToProcess.forEach { trig ->
                val sentKey = "${trig.coin}-${trig.direction}"
                // The key is stored before the trigger is placed, so each coin and direction pair
                // is queued at most once per session. This holds even if placing it later fails.
                // The keys are "BTC-LONG" and "BTC-SHORT", so each direction is tracked
                // separately.
                if (!_liquidityHuntSentThisSession.contains(sentKey)) {
                    _liquidityHuntSentThisSession.add(sentKey)
                    _liquidityHuntQueue.addLast(trig)
                    Log.d(TAG, "📥 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} @ ${trig.zonePrice} kuyruğa alındı (kuyrukta: ${_liquidityHuntQueue.size}).")
                }
            }
            // If every trigger was already sent this session, the queue may still be empty, and no
            // runner is started.
            if (!_liquidityHuntQueueRunning && _liquidityHuntQueue.isNotEmpty()) {
                _liquidityHuntQueueRunning = true
                queueStartedNeeded = true
            }
        }

        if (queueStartedNeeded) {
            viewModelScope.launch { runLiquidityHuntQueue() }
        }
    }

    // Kuyruktaki tetikleyicileri 5 saniye arayla tek tek yerleştirir; kuyruk boşalınca durur.
    private suspend fun runLiquidityHuntQueue() {
        while (true) {
            val trig = synchronized(_liquidityHuntQueue) {
                if (_liquidityHuntQueue.isEmpty()) {
                    // Same handoff as the AGRESIF-V2 runner: the running flag is cleared only
                    // under the queue lock, once the queue is empty.
                    _liquidityHuntQueueRunning = false
                    null
                } else {
                    _liquidityHuntQueue.removeFirst()
                }
            }
            if (trig == null) return
            placeLiquidityHuntTrigger(trig)
            // Triggers are placed 5 s apart.
            delay(5000L)
        }
    }

}
