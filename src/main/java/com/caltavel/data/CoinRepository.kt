/*
 * Wraps each ApiService call in a suspend function and returns its raw Retrofit Response, so
 * callers never build most request types themselves. Most methods take the caller's token and pass
 * it straight on; the rest first turn plain arguments into a request object or a settings map. The
 * only state kept is the api reference, so calls can be made in any order and nothing is cached.
 * Checking isSuccessful and reading the body are left to the caller. Three settings methods share
 * the single updateUserSettings endpoint, each sending a small map of string values.
 */
package com.caltavel.data

import com.caltavel.AnalysisResponse
import com.caltavel.BlockCoinRequest
import com.caltavel.BlockedCoinsResponse
import com.caltavel.CloseConfirmationRespondRequest
import com.caltavel.CloseConfirmationRespondResponse
import com.caltavel.CoinBalanceResponse
import com.caltavel.CoinHistoryResponse
import com.caltavel.ConnectExchangeRequest
import com.caltavel.ConnectExchangeResponse
import com.caltavel.ExchangeBalanceResponse
import com.caltavel.ExchangeStatusResponse
import com.caltavel.FavoriteAddResponse
import com.caltavel.FavoriteCoinRequest
import com.caltavel.FavoriteRemoveResponse
import com.caltavel.FavoriteTradeAddResponse
import com.caltavel.FavoriteTradeRemoveResponse
import com.caltavel.FavoriteTradeRequest
import com.caltavel.FavoriteTradesResponse
import com.caltavel.FavoritesResponse
import com.caltavel.ForgotPasswordRequest
import com.caltavel.ForgotPasswordResponse
import com.caltavel.GoogleLoginRequest
import com.caltavel.LoginRequest
import com.caltavel.LoginResponse
import com.caltavel.PendingCloseConfirmationResponse
import com.caltavel.RecentAlarmsResponse
import com.caltavel.RegisterRequest
import com.caltavel.RegisterResponse
import com.caltavel.ResetPasswordRequest
import com.caltavel.ResetPasswordResponse
import com.caltavel.SaveTradeRequest
import com.caltavel.SaveTradeResponse
import com.caltavel.SignalAlertsConsumeResponse
import com.caltavel.SignalAlertsStatusResponse
import com.caltavel.SignalAlertsToggleRequest
import com.caltavel.SignalAlertsToggleResponse
import com.caltavel.SignalCheckResponse
import com.caltavel.SimpleResponse
import com.caltavel.ToggleRealTradingRequest
import com.caltavel.ToggleRealTradingResponse
import com.caltavel.TradeStatsResponse
import com.caltavel.TradeStatusResponse
import com.caltavel.UserProfileResponse
import com.caltavel.api.ApiService
import retrofit2.Response

/**
 * No method here catches anything, so any exception thrown by an api call reaches the caller
 * unchanged.
 */
class CoinRepository(private val api: ApiService) {

    /**
     * Builds the LoginRequest from the three arguments; deviceId stays null unless the caller
     * supplies one.
     */
    suspend fun login(username: String, password: String, deviceId: String? = null): Response<LoginResponse> {
        return api.login(LoginRequest(username, password, deviceId))
    }

    suspend fun register(request: RegisterRequest): Response<RegisterResponse> {
        return api.register(request)
    }

    suspend fun googleLogin(request: GoogleLoginRequest): Response<RegisterResponse> {
        return api.googleLogin(request)
    }

    suspend fun getUserProfile(token: String): Response<UserProfileResponse> {
        return api.getUserProfile(token)
    }

    suspend fun forgotPassword(email: String): Response<ForgotPasswordResponse> {
        return api.forgotPassword(ForgotPasswordRequest(email))
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): Response<ResetPasswordResponse> {
        return api.resetPassword(ResetPasswordRequest(email, code, newPassword))
    }

    /**
     * Sends a one-entry settings map with the profile exactly as given, unlike
     * updateAutoModeLimit, which lowercases it into its key.
     */
    suspend fun updateRiskProfile(token: String, profile: String): Response<SimpleResponse> {
        return api.updateUserSettings(token, mapOf("risk_profile" to profile))
    }

    suspend fun updateAutoModeLimit(token: String, profile: String, limit: Int): Response<SimpleResponse> {
        // The key carries the lowercased profile, so profile "Aggressive" with limit 5 sends
        // auto_mode_limit_aggressive = "5". Each profile therefore gets its own key, and the
        // number is sent as a string like every value in this map.
        val key = "auto_mode_limit_${profile.lowercase()}"
        return api.updateUserSettings(token, mapOf(key to limit.toString()))
    }

    suspend fun updateAutoModeState(token: String, enabled: Boolean, profile: String): Response<SimpleResponse> {
        // Both values go in one request: the boolean becomes "1" or "0", and the profile is stored
        // under auto_risk_profile, a different key from the risk_profile that updateRiskProfile
        // writes.
        return api.updateUserSettings(token, mapOf(
            "auto_mode_enabled"  to (if (enabled) "1" else "0"),
            "auto_risk_profile"  to profile
        ))
    }

    // ── Coin für Exchanges ───────────────────────────────────────────────
    suspend fun connectExchange(token: String, exchange: String, apiKey: String, apiSecret: String, confirmNoWithdraw: Boolean, apiPassphrase: String? = null): Response<ConnectExchangeResponse> {
        // apiPassphrase is null unless given, and confirmNoWithdraw is forwarded as passed, with
        // no check at this layer.
        return api.connectExchange(token, ConnectExchangeRequest(exchange, apiKey, apiSecret, confirmNoWithdraw, apiPassphrase))
    }

    suspend fun getExchangeStatus(token: String): Response<ExchangeStatusResponse> {
        return api.getExchangeStatus(token)
    }

    suspend fun disconnectExchange(token: String): Response<SimpleResponse> {
        return api.disconnectExchange(token)
    }

    suspend fun toggleRealTrading(token: String, enabled: Boolean): Response<ToggleRealTradingResponse> {
        // Wraps the flag in a ToggleRealTradingRequest; whether the switch took effect is known
        // only from the returned response.
        return api.toggleRealTrading(token, ToggleRealTradingRequest(enabled))
    }

    suspend fun getExchangeBalance(token: String): Response<ExchangeBalanceResponse> {
        return api.getExchangeBalance(token)
    }

    suspend fun syncRealTrades(token: String): Response<SimpleResponse> {
        return api.syncRealTrades(token)
    }

    suspend fun getPendingCloseConfirmation(token: String): Response<PendingCloseConfirmationResponse> {
        return api.getPendingCloseConfirmation(token)
    }

    suspend fun respondCloseConfirmation(token: String, request: CloseConfirmationRespondRequest): Response<CloseConfirmationRespondResponse> {
        // Unlike most methods here, this takes a prebuilt request, so its fields are chosen
        // entirely by the caller.
        return api.respondCloseConfirmation(token, request)
    }

    suspend fun getCoinBalance(token: String): Response<CoinBalanceResponse> {
        return api.getCoinBalance(token)
    }

    suspend fun getCoinHistory(token: String): Response<CoinHistoryResponse> {
        return api.getCoinHistory(token)
    }

    // ── Signal-Alarme ────────────────────────────────────────────────────
    suspend fun getSignalAlertsStatus(token: String): Response<SignalAlertsStatusResponse> {
        return api.getSignalAlertsStatus(token)
    }

    suspend fun toggleSignalAlerts(token: String, enabled: Boolean? = null): Response<SignalAlertsToggleResponse> {
        // enabled defaults to null and is wrapped as is, so a call without it builds
        // SignalAlertsToggleRequest(null) rather than picking true or false here.
        return api.toggleSignalAlerts(token, SignalAlertsToggleRequest(enabled))
    }

    suspend fun consumeSignalAlert(token: String): Response<SignalAlertsConsumeResponse> {
        return api.consumeSignalAlert(token)
    }

    suspend fun getRecentSignalAlarms(token: String, since: Double): Response<RecentAlarmsResponse> {
        // since is forwarded unchanged, with no unit or range check at this layer.
        return api.getRecentSignalAlarms(token, since)
    }

    /**
     * This is the only call that takes a header map instead of a token, so the caller must
     * assemble every header the request needs.
     */
    suspend fun analyzeCoin(headers: Map<String, String>, coin: String): Response<AnalysisResponse> {
        return api.analyzeCoin(headers, coin)
    }

    suspend fun getTradeStats(token: String): Response<TradeStatsResponse> {
        return api.getTradeStats(token)
    }

    suspend fun getFavorites(token: String): Response<FavoritesResponse> {
        return api.getFavorites(token)
    }

    suspend fun addFavorite(token: String, coin: String): Response<FavoriteAddResponse> {
        return api.addFavorite(token, FavoriteCoinRequest(coin))
    }

    suspend fun removeFavorite(token: String, coin: String): Response<FavoriteRemoveResponse> {
        // Adding sends the coin inside a FavoriteCoinRequest body, but removal passes the coin
        // string straight to the api next to the token.
        return api.removeFavorite(token, coin)
    }

    // ── Favoriten-Trades ─────────────────────────────────────────────────
    suspend fun getFavoriteTrades(token: String): Response<FavoriteTradesResponse> {
        return api.getFavoriteTrades(token)
    }

    suspend fun addFavoriteTrade(token: String, request: FavoriteTradeRequest): Response<FavoriteTradeAddResponse> {
        return api.addFavoriteTrade(token, request)
    }

    suspend fun removeFavoriteTrade(token: String, id: Int): Response<FavoriteTradeRemoveResponse> {
        // Favorite trades are addressed by numeric id rather than by coin, unlike the plain
        // favorites above.
        return api.removeFavoriteTrade(token, id)
    }

    suspend fun closeFavoriteTrade(token: String, id: Int): Response<SimpleResponse> {
        return api.closeFavoriteTrade(token, id)
    }

    suspend fun checkTradeStatus(token: String, id: Int): Response<TradeStatusResponse> {
        return api.checkTradeStatus(token, id)
    }

    suspend fun swingConvertFavoriteTrade(token: String, id: Int): Response<SimpleResponse> {
        return api.swingConvertFavoriteTrade(token, id)
    }

    // ── Gesperrte Coins ──────────────────────────────────────────────────
    suspend fun getBlockedCoins(token: String): Response<BlockedCoinsResponse> {
        return api.getBlockedCoins(token)
    }

    suspend fun addBlockedCoin(token: String, coin: String): Response<SimpleResponse> {
        // Blocking wraps the coin in BlockCoinRequest, while removeBlockedCoin below passes it as
        // a plain string, the same pattern as the favorites pair.
        return api.addBlockedCoin(token, BlockCoinRequest(coin))
    }

    suspend fun removeBlockedCoin(token: String, coin: String): Response<SimpleResponse> {
        return api.removeBlockedCoin(token, coin)
    }

    // ── Signal-Checker ───────────────────────────────────────────────────
    suspend fun signalCheck(token: String, coin: String): Response<SignalCheckResponse> {
        return api.signalCheck(token, coin)
    }

    suspend fun saveTrade(token: String, request: SaveTradeRequest): Response<SaveTradeResponse> {
        return api.saveTrade(token, request)
    }

    /**
     * No return type is declared, so it is whatever api.saveExchangeUid returns; the uid is sent
     * as a one-entry map.
     */
    suspend fun saveExchangeUid(token: String, uid: String) =
        api.saveExchangeUid(token, mapOf("uid" to uid))

    /**
     * One map holds the string values together with the Double zonePrice, so the price is passed
     * as a number rather than formatted text, and the return type is inferred as in
     * saveExchangeUid.
     */
    suspend fun liquidityHuntPlaceTrigger(token: String, coin: String, direction: String, zonePrice: Double) =
        api.liquidityHuntPlaceTrigger(token, mapOf("coin" to coin, "direction" to direction, "zone_price" to zonePrice))
}
