package com.caltavel.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.FavoriteTrade
import com.caltavel.R
import com.caltavel.data.CoinRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CoinViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "CoinViewModel"

    private val prefs: SharedPreferences =
        application.getSharedPreferences("CaltaVel", Context.MODE_PRIVATE)

    val repository = CoinRepository(BitunixService.apiService)
    private var token: String = ""

    private val _virtualTrades = MutableStateFlow<List<FavoriteTrade>>(emptyList())

    // Number of running auto trades (ACTIVE / OPEN / HALF_CLOSED with is_auto == 1)
    private val activeAutoCount: StateFlow<Int> = _virtualTrades
        .map { trades ->
            trades.count {
                (it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED") && it.is_auto == 1
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Manual settings live only in memory and reset to these defaults with each new ViewModel.
     */
    private val _manualLeverage = MutableStateFlow(50)
    val manualLeverage: StateFlow<Int> = _manualLeverage.asStateFlow()
    private val _manualMargin = MutableStateFlow(5.0)
    val manualMargin: StateFlow<Double> = _manualMargin.asStateFlow()
    private val _manualStopPercent = MutableStateFlow(0.5)
    val manualStopPercent: StateFlow<Double> = _manualStopPercent.asStateFlow()
    private val _manualTP1Multiplier = MutableStateFlow(2.5)
    val manualTP1Multiplier: StateFlow<Double> = _manualTP1Multiplier.asStateFlow()
    private val _manualTP2Multiplier = MutableStateFlow(5.0)
    val manualTP2Multiplier: StateFlow<Double> = _manualTP2Multiplier.asStateFlow()

    private val _manualDirectionOverride = MutableStateFlow<String?>(null)
    val manualDirectionOverride: StateFlow<String?> = _manualDirectionOverride.asStateFlow()

    /**
     * These flags are restored from preferences when the ViewModel is created.
     */
    private val _isProfessionalMode = MutableStateFlow(prefs.getBoolean("PRO_MODE", false))

    // Auto-mode & Risk Profile state
    private val _riskProfile = MutableStateFlow(prefs.getString("RISK_PROFILE", "NORMAL") ?: "NORMAL")

    private val _isAutoModeEnabled = MutableStateFlow(prefs.getBoolean("AUTO_MODE_ACTIVE", false))

    private val _autoRiskProfile = MutableStateFlow(prefs.getString("AUTO_RISK_PROFILE", "NORMAL") ?: "NORMAL")

    private fun placeLiquidityHuntTrigger(trig: LiquidityHuntTrigger) {
        // Without a token nothing is sent and no toast is shown.
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                Log.d(
                    TAG,
                    "\ud83c\udfa3 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} @ ${trig.zonePrice} tetik emri yaz\u0131l\u0131yor..."
                )
                val res = repository.liquidityHuntPlaceTrigger("Bearer $token", trig.coin, trig.direction, trig.zonePrice)
                if (res.isSuccessful && res.body()?.success == true) {
                    Log.d(
                        TAG,
                        "\u2705\ud83c\udfa3 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} tetik emri ba\u015far\u0131yla yaz\u0131ld\u0131."
                    )
                    showErrorToast(
                        "\ud83c\udfa3 ${trig.coin} ${trig.direction} b\u00f6lgesine tetik emri yaz\u0131ld\u0131 @ ${trig.zonePrice}"
                    )
                } else {
                    // Falls back to a generic message when the body or its message is null.
                    val msg = res.body()?.message ?: "bilinmeyen hata"
                    Log.d(TAG, "\u26d4 [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} reddedildi: $msg")
                    showErrorToast("\u26d4 ${trig.coin} ${trig.direction} tetik emri reddedildi: $msg")
                }
            } catch (e: Exception) {
                // Connection failures are only logged; the user sees no toast.
                Log.e(TAG, "\u274c [LIQUIDITY HUNT] ${trig.coin} ${trig.direction} ba\u011flant\u0131 hatas\u0131", e)
            }
        }
    }

    fun setAutoMode(enabled: Boolean, profile: String? = null, customLimit: Int? = null) {
        if (enabled) {
            // Counted from the current list rather than activeAutoCount, whose derived value is
            // updated asynchronously and can lag behind.
            val currentAutoList = _virtualTrades.value.filter {
                (it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED") && it.is_auto == 1
            }
            val activeAutoCount = currentAutoList.size
            // Uppercased with Locale.ROOT so the device locale cannot change the letters; the
            // result must match the profile keys exactly.
            val requestedProfile = (profile ?: _riskProfile.value).uppercase(Locale.ROOT)
            // A custom limit is stored before the lookup below, so requestedLimit already reflects
            // it.
            if (customLimit != null) {
                persistAutoModeLimit(requestedProfile, customLimit)
            }
            val requestedLimit = getAutoModeLimit(requestedProfile)
            if (customLimit == null) {
                // Only a stored limit is pushed to the server. This runs even if the switch is
                // blocked below.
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
            // A full profile blocks the switch. needToClose brings the count to limit - 1, leaving
            // one free slot: 7 running with limit 5 means closing 3, leaving 4.
            if (activeAutoCount >= requestedLimit) {
                val needToClose = activeAutoCount - requestedLimit + 1
                showErrorToast(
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
                return
            }
            // The profile and enabled flag change only after the capacity check, so a blocked
            // request leaves the previous state untouched.
            _autoRiskProfile.value = requestedProfile
            Log.d(
                TAG,
                "\u011f\u0178\u00a4\u2013 [AUTO-MODE] Profil $requestedProfile olarak ayarland\u00c4\u00b1 (devam eden oto-i\u00c5\u0178lem: $activeAutoCount/$requestedLimit, yeni a\u00c3\u00a7\u00c4\u00b1labilecek: ${requestedLimit - activeAutoCount})."
            )
            _isAutoModeEnabled.value = true
            // Two separate asynchronous edits; each is written on its own.
            prefs.edit().putBoolean("AUTO_MODE_ACTIVE", true).apply()
            prefs.edit().putString("AUTO_RISK_PROFILE", _autoRiskProfile.value).apply()
            syncAutoModeStateToServer(true, requestedProfile)
            return
        }
        // Disabling skips the limit check and reports the last applied auto profile.
        _isAutoModeEnabled.value = false
        prefs.edit().putBoolean("AUTO_MODE_ACTIVE", false).apply()
        syncAutoModeStateToServer(false, _autoRiskProfile.value)
    }

    /**
     * Does nothing without a token. Failures are swallowed, so the local state can differ from the
     * server.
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

    fun setManualLeverage(lev: Int) {
        _manualLeverage.value = lev
    }

    fun setManualMargin(margin: Double) {
        _manualMargin.value = margin
    }

    fun setManualStopPercent(stop: Double) {
        _manualStopPercent.value = stop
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
     * Also overwrites the manual TP and stop values. Every profile sets TP1 1.0 and TP2 2.0, and
     * only AGRESIF uses a 2.0 stop instead of 4.0.
     */
    fun setRiskProfile(profile: String) {
        _riskProfile.value = profile
        prefs.edit().putString("RISK_PROFILE", profile).apply()
        viewModelScope.launch {
            try {
                if (token.isNotEmpty()) {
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
        _manualTP1Multiplier.value = tp1
        _manualTP2Multiplier.value = tp2
        _manualStopPercent.value = sl
    }

    fun setProfessionalMode(enabled: Boolean) {
        _isProfessionalMode.value = enabled
        prefs.edit().putBoolean("PRO_MODE", enabled).apply()
        if (!enabled) {
            // Leaving professional mode also clears the direction override
            _manualDirectionOverride.value = null
        }
    }

    /**
     * profileOverride wins over the stored profile and is matched case-sensitively. With a balance
     * of 100: NORMAL 50, AGRESIF 100, KORUMALI or any unknown profile 20.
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

}
