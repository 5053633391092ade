/*
 * Declares the app server's HTTP calls as a Retrofit interface. Each method is a suspend function
 * whose relative path resolves against the Retrofit base URL. Each reply comes back wrapped in a
 * Response, so a non-2xx status does not throw: callers must check isSuccessful and handle a null
 * body, while network failures still throw. Login, Google login, registration and the two password
 * calls send no token. Every other call except analyzeCoin takes the token as its Authorization
 * header, sent exactly as passed, so any scheme prefix must already be part of that string.
 */
package com.caltavel.api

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
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Replies with RegisterResponse, the same type register returns, so a Google sign-in and a new
     * registration can be read through one reply path.
     */
    @POST("api/auth/google")
    suspend fun googleLogin(@Body request: GoogleLoginRequest): Response<RegisterResponse>

    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("api/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ForgotPasswordResponse>

    @POST("api/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ResetPasswordResponse>

    @GET("api/user/profile")
    suspend fun getUserProfile(@Header("Authorization") token: String): Response<UserProfileResponse>

    @GET("api/user/coins/balance")
    suspend fun getCoinBalance(@Header("Authorization") token: String): Response<CoinBalanceResponse>

    @GET("api/user/coins/history")
    suspend fun getCoinHistory(@Header("Authorization") token: String): Response<CoinHistoryResponse>

    /**
     * Takes a whole header map instead of a single Authorization header, so the caller decides
     * every header on this request. Retrofit path-encodes coin, so BTCUSDT yields
     * api/android/analyze/BTCUSDT.
     */
    @GET("api/android/analyze/{coin}")
    suspend fun analyzeCoin(
        @HeaderMap headers: Map<String, String>,
        @Path("coin") coin: String
    ): Response<AnalysisResponse>

    @POST("api/trade/save")
    suspend fun saveTrade(
        @Header("Authorization") token: String,
        @Body request: SaveTradeRequest
    ): Response<SaveTradeResponse>

    /**
     * The Int id is written into the path as decimal text, so id 42 requests api/check-trade/42.
     */
    @GET("api/check-trade/{id}")
    suspend fun checkTradeStatus(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<TradeStatusResponse>

    @GET("api/stats")
    suspend fun getTradeStats(
        @Header("Authorization") token: String
    ): Response<TradeStatsResponse>

    @GET("api/favorites")
    suspend fun getFavorites(
        @Header("Authorization") token: String
    ): Response<FavoritesResponse>

    /**
     * Favorites are added through a FavoriteCoinRequest body, but removeFavorite takes the coin as
     * a URL path segment instead.
     */
    @POST("api/favorites")
    suspend fun addFavorite(
        @Header("Authorization") token: String,
        @Body request: FavoriteCoinRequest
    ): Response<FavoriteAddResponse>

    @DELETE("api/favorites/{coin}")
    suspend fun removeFavorite(
        @Header("Authorization") token: String,
        @Path("coin") coin: String
    ): Response<FavoriteRemoveResponse>

    @GET("api/favorite-trades")
    suspend fun getFavoriteTrades(
        @Header("Authorization") token: String
    ): Response<FavoriteTradesResponse>

    @POST("api/favorite-trades")
    suspend fun addFavoriteTrade(
        @Header("Authorization") token: String,
        @Body request: FavoriteTradeRequest
    ): Response<FavoriteTradeAddResponse>

    /**
     * Deletes by integer id; for example, id 7 sends DELETE api/favorite-trades/7.
     */
    @DELETE("api/favorite-trades/{id}")
    suspend fun removeFavoriteTrade(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<FavoriteTradeRemoveResponse>

    @GET("api/signal-check/{coin}")
    suspend fun signalCheck(
        @Header("Authorization") token: String,
        @Path("coin") coin: String
    ): Response<SignalCheckResponse>

    @POST("api/liquidity-hunt/place-trigger")
    suspend fun liquidityHuntPlaceTrigger(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<SimpleResponse>

    @GET("api/close-confirmation/pending")
    suspend fun getPendingCloseConfirmation(
        @Header("Authorization") token: String
    ): Response<PendingCloseConfirmationResponse>

    @POST("api/close-confirmation/respond")
    suspend fun respondCloseConfirmation(
        @Header("Authorization") token: String,
        @Body request: CloseConfirmationRespondRequest
    ): Response<CloseConfirmationRespondResponse>

    /**
     * Retrofit formats since with Double's toString, so 12.5 is sent as since=12.5. Values of ten
     * million or more switch to exponent form, for example 1.7E9.
     */
    @GET("api/signal-alarms/recent")
    suspend fun getRecentSignalAlarms(
        @Header("Authorization") token: String,
        @Query("since") since: Double
    ): Response<RecentAlarmsResponse>

    /**
     * A POST with no body, so the request carries only the Authorization header.
     */
    @POST("api/sync-real-trades")
    suspend fun syncRealTrades(
        @Header("Authorization") token: String
    ): Response<SimpleResponse>

    /**
     * Like syncRealTrades, this sends no body. The id in the path is the only argument besides the
     * token; for example, id 5 posts to api/favorite-trades/close/5, and swingConvertFavoriteTrade
     * follows the same shape.
     */
    @POST("api/favorite-trades/close/{id}")
    suspend fun closeFavoriteTrade(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<SimpleResponse>

    @POST("api/favorite-trades/swing/{id}")
    suspend fun swingConvertFavoriteTrade(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<SimpleResponse>

    @POST("api/user/toggle-real-trading")
    suspend fun toggleRealTrading(
        @Header("Authorization") token: String,
        @Body request: ToggleRealTradingRequest
    ): Response<ToggleRealTradingResponse>

    @GET("api/user/exchange-status")
    suspend fun getExchangeStatus(
        @Header("Authorization") token: String
    ): Response<ExchangeStatusResponse>

    /**
     * The body is a flat string-to-string map, so every setting value must be turned into text
     * before the call.
     */
    @POST("api/user/settings")
    suspend fun updateUserSettings(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards String>
    ): Response<SimpleResponse>

    @GET("api/user/exchange-balance")
    suspend fun getExchangeBalance(
        @Header("Authorization") token: String
    ): Response<ExchangeBalanceResponse>

    @POST("api/user/connect-exchange")
    suspend fun connectExchange(
        @Header("Authorization") token: String,
        @Body request: ConnectExchangeRequest
    ): Response<ConnectExchangeResponse>

    @POST("api/user/disconnect-exchange")
    suspend fun disconnectExchange(
        @Header("Authorization") token: String
    ): Response<SimpleResponse>

    /**
     * Unlike the typed calls, the reply is parsed into a plain map, so callers read its fields by
     * key and must cast each value themselves. The body likewise holds only string values.
     */
    @POST("api/user/save-uid")
    suspend fun saveExchangeUid(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("api/blocked-coins")
    suspend fun getBlockedCoins(
        @Header("Authorization") token: String
    ): Response<BlockedCoinsResponse>

    @POST("api/blocked-coins")
    suspend fun addBlockedCoin(
        @Header("Authorization") token: String,
        @Body request: BlockCoinRequest
    ): Response<SimpleResponse>

    /**
     * Blocked coins follow the favorites pattern: they are added through a BlockCoinRequest body
     * and removed with DELETE by coin in the path.
     */
    @DELETE("api/blocked-coins/{coin}")
    suspend fun removeBlockedCoin(
        @Header("Authorization") token: String,
        @Path("coin") coin: String
    ): Response<SimpleResponse>

    @GET("api/signal-alerts/status")
    suspend fun getSignalAlertsStatus(
        @Header("Authorization") token: String
    ): Response<SignalAlertsStatusResponse>

    @POST("api/signal-alerts/toggle")
    suspend fun toggleSignalAlerts(
        @Header("Authorization") token: String,
        @Body body: SignalAlertsToggleRequest
    ): Response<SignalAlertsToggleResponse>

    /**
     * A bodyless POST; only the token is sent.
     */
    @POST("api/signal-alerts/consume")
    suspend fun consumeSignalAlert(
        @Header("Authorization") token: String
    ): Response<SignalAlertsConsumeResponse>
}
