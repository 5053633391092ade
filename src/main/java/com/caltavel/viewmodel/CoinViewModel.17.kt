package com.caltavel.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.AlarmHistoryItem
import com.caltavel.AnalysisData
import com.caltavel.FusionResult
import com.caltavel.utils.LocaleHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file holds part 17 of 18 of CoinViewModel: the intake path for incoming trading signals.
// It filters signals, records alarm history, starts auto-mode evaluation and sends notifications,
// and it also declares two private signal holder types.
// Members used here but declared in other parts:
//   val context: Context
//   private fun extractScalpScore(fullData: JSONObject?): Double
//   private fun processAutoModeWindow()
//   private fun updateAlarmSyncCursor(ts: Double)
//   fun canShowAlarm(coin: String): Boolean
//   private fun consumeSignalAlertLocally()
//   private fun saveAlarmData()
//   class PendingAutoCandidate(coin: String, direction: String, score: Double, fullData: JSONObject?, isFav: Boolean, confluence: Int)
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Non-null while an auto-mode competition window is open.
     */
    private var autoWindowJob: Job? = null

    private lateinit var _selectedCoin: MutableStateFlow<String>

    private lateinit var _analysisData: MutableStateFlow<AnalysisData?>

    private lateinit var _signalAlertsEnabled: MutableStateFlow<Boolean>
    private lateinit var _signalAlertsRemaining: MutableStateFlow<Int?>

    private lateinit var _isAutoModeEnabled: MutableStateFlow<Boolean>

    /**
     * Gates run in a fixed order. Guest and blocked-coin signals stop before anything is recorded,
     * while the sync cursor has already advanced. History and auto-mode come before the mute and
     * favorite notification filters, so a muted signal is still logged and can still be traded.
     */
    fun processIncomingSignal(coin: String, direction: String, message: String, messageEn: String? = null, fullData: JSONObject?, confluence: Int, ts: Double = 0.0, isCatchUp: Boolean = false, onNotify: (String, String, String, String, Int) -> Unit) {
        var finalMessage = message
        val upperCoin = coin.uppercase()
        
        Log.d(TAG, "ğŸ“¡ [SIGNAL RECEIVED] $upperCoin | Direction: $direction | Message: $message | CatchUp: $isCatchUp")

        // Senkron imleci, sinyal aşağıda elense bile ilerletilir
        if (ts > 0) updateAlarmSyncCursor(ts)

        // Dil "en" ise ve İngilizce mesaj mevcutsa onu kullan
        if (LocaleHelper.getLanguage(context) == "en" && !messageEn.isNullOrBlank()) {
            // This chosen text feeds both the alarm history and the notification body.
            finalMessage = messageEn
        }

        // 1. Giris kontrolu — oturum acana kadar hicbir sinyal islenmez
        if (!_loggedIn.value) {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [GUEST] $upperCoin sinyali misafir modda oldu\u00c4\u0178umuz i\u00c3\u00a7in i\u00c5\u0178lenmedi.")
            return
        }

        // 1.5. Engelli coin kontrolu
        if (_blockedCoins.value.any { it.equals(upperCoin, ignoreCase = true) }) {
            Log.d(TAG, "\u011f\u0178\u0161\u00ab [BLOCKED] $upperCoin bu kullan\u00c4\u00b1c\u00c4\u00b1 taraf\u00c4\u00b1ndan ki\u00c5\u0178isel olarak engellenmi\u00c5\u0178, sinyal hi\u00c3\u00a7 i\u00c5\u0178lenmedi.")
            return
        }

        val isFav = _favoriteCoins.value.any { it.equals(upperCoin, ignoreCase = true) }

        // Sinyal alarmları açık olmalı ve kalan hak olmalı (remaining null = limit yok)
        val signalAlertsAllowed = _signalAlertsEnabled.value &&
                (_signalAlertsRemaining.value?.let { it > 0 } ?: true)

        // 1.6. Alarm Gecmisi — sinyal alarmlari aciksa ve favori filtresinden geciyorsa
        // en basa eklenir, son 50 kayit tutulur.
        if (signalAlertsAllowed && (!_onlyFavoriteAlarms.value || isFav)) {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val signalTs = sdf.format(Date())
            // The newest entry goes first and the list is capped at 50. With 50 stored, adding one
            // gives 51, and take(50) drops the oldest.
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
            // The score is computed outside the lock, so only the list edit is held under
            // synchronization.
            val scalpScore = extractScalpScore(fullData)
            synchronized(_pendingAutoCandidates) {
                // Only one pending candidate is kept per coin, so a newer signal for the same coin
                // within the window replaces the earlier one.
                _pendingAutoCandidates.removeAll { it.coin.equals(upperCoin, ignoreCase = true) }
                _pendingAutoCandidates.add(
                    PendingAutoCandidate(upperCoin, direction, scalpScore, fullData, isFav, confluence)
                )
            }
            Log.d(TAG, "\u011f\u0178\u008e\u00af [AUTO-MODE] $upperCoin rekabet penceresine eklendi (uyum=$confluence, skor=$scalpScore). " +
                    "Pencerede ${_pendingAutoCandidates.size} aday var.")
            // Only the first candidate starts a window. Later candidates join the running one and
            // are judged together when AUTO_WINDOW_MS elapses.
            if (autoWindowJob?.isActive != true) {
                autoWindowJob = viewModelScope.launch {
                    delay(AUTO_WINDOW_MS)
                    try {
                        processAutoModeWindow()
                    } catch (e: Exception) {
                        Log.e(TAG, "\u00e2\u009d\u0152 [AUTO-MODE] Pencere de\u00c4\u0178erlendirme hatas\u00c4\u00b1: ${e.message}")
                    } finally {
                        // Clearing the job here, even after an exception or cancellation, lets the
                        // next live signal open a fresh window.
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
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [SIGNAL-ALERTS] $upperCoin bildirimi opt-in kapal\u00c4\u00b1/g\u00c3\u00bcnl\u00c3\u00bck limit dolu oldu\u00c4\u0178u i\u00c3\u00a7in g\u00c3\u00b6sterilmedi.")
            // History and auto-mode handling have already run, so this return suppresses only the
            // notification.
            return
        }

        // 3. Sessiz Mod kontrolü
        if (_notificationsMuted.value) {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [MUTE] $upperCoin bildirimi kullan\u00c4\u00b1c\u00c4\u00b1 taraf\u00c4\u00b1ndan sessize al\u00c4\u00b1nd\u00c4\u00b1\u00c4\u0178\u00c4\u00b1 i\u00c3\u00a7in g\u00c3\u00b6sterilmedi.")
            return
        }

        // 4. Favori filtreleme
        if (_onlyFavoriteAlarms.value && !isFav) {
            Log.d(TAG, "\u011f\u0178\u201d\u2021 [FILTER] $upperCoin favori de\u00c4\u0178il, bildirim susturuldu.")
            return
        }

        // [SWING] ve [STRONG] başlık/mesaj sarmalaması
        var finalMessageStr = finalMessage
        // Confluence decides the title before favorite status does. A favorite with confluence 3
        // gets the swing title, and the favorite title applies only below 2.
        val customTitle = when {
            confluence >= 3 -> context.getString(com.caltavel.R.string.cvm_notif_title_swing, direction)
            confluence == 2 -> context.getString(com.caltavel.R.string.cvm_notif_title_strong, direction)
            isFav -> context.getString(com.caltavel.R.string.cvm_notif_title_favorite)
            else -> context.getString(com.caltavel.R.string.cvm_notif_title_market)
        }
        // The body is wrapped only for confluence 2 or higher. Lower confluence sends the plain,
        // possibly English, message.
        if (confluence >= 3) {
            finalMessageStr = context.getString(com.caltavel.R.string.cvm_notif_body_swing, finalMessage, direction)
        } else if (confluence == 2) {
            finalMessageStr = context.getString(com.caltavel.R.string.cvm_notif_body_strong, finalMessage, direction)
        }

        // canShowAlarm izin verirse bildirim gönderilir
        if (canShowAlarm(upperCoin)) {
            Log.d(TAG, "\u011f\u0178\u201d\u201d [NOTIFY] Sinyal Bildirimi G\u00c3\u00b6nderiliyor: $upperCoin (Uyum: $confluence/3)")
            // The remaining alert count is consumed only when a notification actually goes out.
            // Adding to history alone never consumes it.
            consumeSignalAlertLocally()
            onNotify(upperCoin, direction, finalMessageStr, customTitle, confluence)

            // Eğer bu coin şu an seçiliyse veriyi de güncelle
            if (upperCoin == _selectedCoin.value) {
                // Nothing changes if no analysis is loaded. Otherwise the rest of the data is
                // kept, and a FusionResult is created when there is no signal yet.
                _analysisData.value?.let { currentData ->
                    _analysisData.value = currentData.copy(
                        signal = currentData.signal?.copy(direction) ?: FusionResult(direction)
                    )
                }
            }
        }
    }

    private data class ChannelTouchSignal(val coin: String, val direction: String, val entry: Double, val stop: Double, val target: Double)

    private data class AgresifV2Signal(val coin: String, val direction: String, val entry: Double, val tp1: Double, val tp2: Double, val stop: Double)
}
