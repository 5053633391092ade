package com.caltavel.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltavel.BlockCoinRequest
import com.caltavel.GoogleLoginRequest
import com.caltavel.R
import com.caltavel.data.CoinRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the signed-in user's session as state flows and mirrors it into SharedPreferences. An
 * empty token means signed out: the favorite and blocked calls check for it first.
 */
class CoinViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var TAG: String
    private lateinit var repository: CoinRepository
    private lateinit var prefs: SharedPreferences

    private lateinit var token: String
    private lateinit var _userId: MutableStateFlow<Int>
    private lateinit var _loggedIn: MutableStateFlow<Boolean>
    private lateinit var _error: MutableStateFlow<String>
    private lateinit var _isLoading: MutableStateFlow<Boolean>
    private lateinit var _userName: MutableStateFlow<String>
    private lateinit var _userEmail: MutableStateFlow<String>
    private lateinit var _userPlan: MutableStateFlow<String>
    private lateinit var _referansKodu: MutableStateFlow<String?>

    private lateinit var _favoriteCoins: MutableStateFlow<List<String>>
    private lateinit var _blockedCoins: MutableStateFlow<List<String>>
    private lateinit var blockedCoins: StateFlow<List<String>>

    private lateinit var deviceId: String

    /**
     * The loading flag is set on entry and cleared in finally, so it resets on success, on an API
     * failure and on an exception.
     */
    fun googleLoginToApi(name: String, email: String, id: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                Log.d(TAG, "ğŸš€ Google Login Request: Name=$name, Email=$email")
                val request = GoogleLoginRequest(id, email, name, null, deviceId)
                val response = repository.googleLogin(request)

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // A null token is stored as an empty string. The favorite and blocked methods
                    // treat that as signed out.
                    token = body.token ?: ""
                    val resolvedUserId = body.user_id ?: 0
                    // A missing user_id becomes 0. Zero or a negative id is only logged; the login
                    // still completes with that id.
                    if (resolvedUserId <= 0) {
                        Log.e(TAG, "⚠️ [KRİTİK] Google login yanıtında user_id boş/0 geldi - socket odasına katılamayacak!")
                    }
                    _userId.value = resolvedUserId
                    _userName.value = name
                    _userEmail.value = email
                    // A null subscription_type falls back to "free", the same default written to
                    // prefs below.
                    _userPlan.value = body.subscription_type ?: "free"
                    _referansKodu.value = body.referans_kodu

                    // apply() saves in the background. The token field is already assigned here,
                    // before the logged-in flag flips and loadAllData runs.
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
                    // Uses the server's error body as the message, or the unknown-error string
                    // when there is none.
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
        if (token.isEmpty()) {
            Log.d(TAG, "\u00e2\u0161\u00a0\u00ef\u00b8\u008f loadFavoriteCoins aborted: Token empty")
            return
        }
        viewModelScope.launch {
            try {
                val response = repository.getFavorites("Bearer $token")
                if (response.isSuccessful) {
                    // A successful reply with no body clears favorites to an empty list rather
                    // than keeping the old one.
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
            showErrorToast(getContext().getString(R.string.cvm_login_required_follow))
            return
        }
        // Optimistic update: the new list is published before the server answers. For example,
        // toggling "ETH" on ["BTC"] shows ["BTC", "ETH"] at once.
        val currentList = _favoriteCoins.value.toMutableList()
        val wasRemoving = currentList.contains(coin)
        if (wasRemoving) currentList.remove(coin) else currentList.add(coin)
        _favoriteCoins.value = currentList.toList()
        Log.d(TAG, "\u00e2\u00ad\u0090 Star Toggle: $coin | New List: ${_favoriteCoins.value}")

        viewModelScope.launch {
            try {
                // wasRemoving is captured before launch, so the request matches the local change
                // even if the list changes meanwhile.
                val response = if (wasRemoving) {
                    repository.removeFavorite("Bearer $token", coin)
                } else {
                    repository.addFavorite("Bearer $token", coin)
                }
                // Only a non-success reply reverts the change. A thrown exception is logged and
                // the optimistic list stays.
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
            showErrorToast(getContext().getString(R.string.cvm_login_required_block))
            return
        }
        // Same optimistic update as favorites. The reply here is only logged.
        val currentList = _blockedCoins.value.toMutableList()
        val wasRemoving = currentList.contains(coin)
        if (wasRemoving) currentList.remove(coin) else currentList.add(coin)
        _blockedCoins.value = currentList.toList()
        Log.d(TAG, "ğŸš« Block Toggle: $coin | New List: ${_blockedCoins.value}")

        viewModelScope.launch {
            try {
                if (wasRemoving) {
                    // These endpoints take the raw token inside the request body, not as a Bearer
                    // header.
                    val response = repository.unblockCoin(BlockCoinRequest(token, coin))
                    if (response.isSuccessful) {
                        Log.i(TAG, "âœ… Coin unblocked: $coin")
                    }
                } else {
                    val response = repository.blockCoin(BlockCoinRequest(token, coin))
                    if (response.isSuccessful) {
                        Log.i(TAG, "ğŸš« Coin blocked: $coin")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u00e2\u009d\u0152 Block toggle error", e)
            }
        }
    }

    private fun showErrorToast(message: String) {
        // viewModelScope runs on the main dispatcher, so the toast is shown on the UI thread
        // whatever thread calls this.
        viewModelScope.launch {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    fun pingServer() { }
    fun clearStaleTokenAndReset() {
        logout()
    }
}
