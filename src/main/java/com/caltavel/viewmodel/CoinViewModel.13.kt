package com.caltavel.viewmodel

import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.R
import com.caltavel.RegisterRequest
import com.caltavel.data.AppDatabase
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class CoinViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "CoinViewModel"

    private val prefs = application.getSharedPreferences("auth_prefs", android.content.Context.MODE_PRIVATE)

    private val repository = CoinRepository(
        alertsDao = AppDatabase.getInstance(application).alertsDao()
    )

    private var token: String = prefs.getString("TOKEN", "") ?: ""


    private val _loggedIn = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)

    private val _userName = MutableStateFlow<String>("")
    private val _userEmail = MutableStateFlow<String>("")
    private val _userPlan  = MutableStateFlow<String>("")
    private val _referansKodu = MutableStateFlow<String?>(null)

    // ── Cihaz kimliği ──────────────────
    // Sistemin Android ID'sini cihazın model / marka / cihaz / üretici
    // bilgilerinden oluşan etiketle birleştirir.
    private val deviceId: String = run {
        // ANDROID_ID can come back null, so "unknown" keeps deviceId non-null and the registration
        // request always carries a value, for example "unknown:MODEL|BRAND|DEVICE|MANUFACTURER".
        val androidId = Settings.Secure.getString(
            application.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        val label = "${Build.MODEL}|${Build.BRAND}|${Build.DEVICE}|${Build.MANUFACTURER}"
        "$androidId:$label"
    }

    fun register(u: String, e: String, p: String, r: String?) {
        Log.d(TAG, "\u011f\u0178\u201c\u009d Kay\u00c4\u00b1t iste\u00c4\u0178i g\u00c3\u00b6nderiliyor: $u, $e")

        // Kayıt başlıyor bildirimi göster
        showErrorToast(getContext().getString(R.string.cvm_register_started))

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.register(RegisterRequest(u, e, p, null, r, deviceId))

                // Success needs both a 2xx status and success == true in the body; a 2xx reply
                // with success false falls to the else branch, where errorBody() is null and the
                // generic message is shown.
                if (response.isSuccessful && response.body()?.success == true) {
                    // The check above proves the body is non-null here.
                    val body = response.body()!!
                    // A missing token is kept as an empty string, matching the default read at
                    // startup, so token is never null.
                    token = body.token ?: ""
                    _userName.value = u
                    _userEmail.value = e
                    _userPlan.value = body.subscription_type ?: "free"
                    _referansKodu.value = body.referans_kodu

                    prefs.edit()
                        .putString("TOKEN", token)
                        .putString("USER_NAME", u)
                        .putString("USER_EMAIL", e)
                        .putString("USER_PLAN", body.subscription_type ?: "free")
                        .apply()

                    // The user fields and prefs are set first, so observers reacting to loggedIn
                    // already see the user's data.
                    _loggedIn.value = true
                    loadAllData()
                } else {
                    // The error body stream can be read only once, so it is read into a string
                    // before parsing.
                    val errorBody = response.errorBody()?.string()
                    val errorMsg = if (!errorBody.isNullOrEmpty()) {
                        try {
                            val json = JSONObject(errorBody)
                            // getString throws if "message" is absent; the catch below then uses
                            // the generic message, as it does for a body that is not JSON.
                            json.getString("message")
                        } catch (e: Exception) {
                            getContext().getString(R.string.cvm_register_failed)
                        }
                    } else {
                        getContext().getString(R.string.cvm_register_failed)
                    }

                    _error.value = errorMsg
                    showErrorToast(errorMsg)
                }
            } catch (ex: Exception) {
                // Connection failures only set _error and show no toast, unlike server-side
                // failures.
                _error.value = getContext().getString(R.string.cvm_conn_error)
            } finally {
                // Runs on every path, so the loading flag never stays stuck after a failure.
                _isLoading.value = false
            }
        }
    }


    /**
     * Şifremi unuttum — e-posta için sıfırlama kodu ister
     */
    fun forgotPassword(email: String, onResult: (success: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = repository.forgotPassword(email)
                if (response.isSuccessful && response.body()?.success == true) {
                    onResult(true, response.body()?.message ?: getContext().getString(R.string.cvm_reset_code_sent))
                } else {
                    // Unlike resetPassword, the error body is not read here; for non-2xx replies
                    // body() is null, so the local fallback text is used.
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
                            // optString falls back when the key is missing; the catch covers a
                            // body that is not JSON.
                            JSONObject(errBody).optString("message", getContext().getString(R.string.cvm_code_invalid_expired))
                        } catch (e: Exception) { getContext().getString(R.string.cvm_code_invalid_expired) }
                    } else {
                        // An empty error body means a 2xx reply with success false, whose message
                        // sits in the normal body.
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

    private val _exchangeConnected = MutableStateFlow(false)
    val exchangeConnected: StateFlow<Boolean> = _exchangeConnected

    // Görüntüleme ve bağlanabilirlik için ayrı state'ler
    private val _exchangeName       = MutableStateFlow("")
    private val _exchangeMaskedKey  = MutableStateFlow("")
    private val _exchangeConnectedAt = MutableStateFlow("")
    private val _exchangeCanConnect = MutableStateFlow(false)
    private val _exchangeActionLoading = MutableStateFlow(false)

    val exchangeName:        StateFlow<String>  = _exchangeName
    val exchangeMaskedKey:   StateFlow<String>  = _exchangeMaskedKey
    val exchangeConnectedAt: StateFlow<String>  = _exchangeConnectedAt
    val exchangeCanConnect:  StateFlow<Boolean> = _exchangeCanConnect
    val exchangeActionLoading: StateFlow<Boolean> = _exchangeActionLoading

}
